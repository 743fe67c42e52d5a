/*
 * Declares the app's REST calls as a Retrofit interface that ServerManager turns into a proxy.
 * Each void method with a Callback sends its request asynchronously and hands the parsed
 * HttpResponse, or an error, to that callback. Objects marked @Body are serialized to JSON, @Query
 * arguments become URL parameters and @Path arguments fill the braces in the route. Paged calls
 * take a max_id style cursor, and a null @Query value is left out of the URL.
 */
package com.fn.kincir.android.server;

import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.Cool;
import com.fn.kincir.android.entity.FansList;
import com.fn.kincir.android.entity.FansTo;
import com.fn.kincir.android.entity.Friend;
import com.fn.kincir.android.entity.FriendRequest;
import com.fn.kincir.android.entity.GetComment;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.HttpResponse2;
import com.fn.kincir.android.entity.IdolInfo;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.Login;
import com.fn.kincir.android.entity.PostComment;
import com.fn.kincir.android.entity.Register;
import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.entity.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ServerService {

    /**
     * Register.Request is serialized as the JSON body; doLogin below works the same way.
     */
    @POST("/account/signup")
    void register(@Body Register.Request request, Callback<HttpResponse<Register.Response>> callback);

    @POST("/account/login")
    void doLogin(@Body Login.Request request, Callback<HttpResponse<Login.Response>> callback);

    /**
     * With maxId null the URL carries only access_token.
     */
    @GET("/me/timeline")
    void getTimeline(@Query("access_token") String accessToken,
                     @Query("max_id") String maxId,
                     Callback<HttpResponse<Timeline.Response>> callback);

    /**
     * count travels as text, so callers pass numbers as strings such as "20".
     */
    @GET("/user/timeline")
    void getTimelineFriend(@Query("access_token") String accessToken,
                           @Query("user_id") String userId,
                           @Query("count") String count,
                           @Query("max_id") String maxId,
                           Callback<HttpResponse<Timeline.Response>> callback);

    /**
     * Authenticated by app_id rather than a user access_token.
     */
    @GET("/crawl/link")
    void searchShoutLink(@Query("app_id") String app_id,
                         @Query("link") String url,
                         Callback<HttpResponse<Shout.SearchLinkData>> callback);

    /**
     * Both searches send the text in the s parameter and differ only in route and result type.
     */
    @GET("/find/soundcloud")
    void searchShoutMusic(@Query("access_token") String accessToken,
                          @Query("s") String query,
                          Callback<HttpResponse<Shout.SearchMusicData>> callback);

    @GET("/find/youtube")
    void searchShoutVideo(@Query("access_token") String accessToken,
                          @Query("s") String query,
                          Callback<HttpResponse<Shout.SearchVideoData>> callback);

    /**
     * Text and media posts go to separate routes with separate body types but share
     * Shout.Response.
     */
    @POST("/shout/new_post")
    void shoutText(@Body Shout.TextRequest request, Callback<HttpResponse<Shout.Response>> cb);

    @POST("/shout/new_post_media")
    void shoutImage(@Body Shout.MediaRequest req, Callback<HttpResponse<Shout.Response>> cb);

    /**
     * Any of count, type, max_id or group passed as null is dropped from the URL.
     */
    @GET("/idol/timeline")
    void getIdolTimeline(
            @Query("access_token") String access_token,
            @Query("idol_id") String idol_id,
            @Query("count") String count,
            @Query("type") String type,
            @Query("max_id") String maxId,
            @Query("group") String group,
            Callback<HttpResponse<Timeline.Response>> callback);

    /**
     * Shares /user/idol with getIdols; this form sends order_rand as true or false and has no
     * max_id, while getIdols pages with max_id.
     */
    @GET("/user/idol")
    void getIdolsHome(
            @Query("access_token") String access_token,
            @Query("user_id") String userId,
            @Query("offset") String offset,
            @Query("limit") String limit,
            @Query("order_rand") boolean orderRand,
            Callback<HttpResponse<Idols.Response>> callback);

    @GET("/user/idol")
    void getIdols(
            @Query("access_token") String access_token,
            @Query("user_id") String id,
            @Query("offset") String offset,
            @Query("limit") String limit,
            @Query("max_id") String maxId,
            Callback<HttpResponse<Idols.Response>> callback);

    @GET("/user/{type}")
    void getGallery(
            @Path("type") String type,
            @Query("access_token") String access_token,
            @Query("user_id") String id,
            @Query("limit") String limit,
            @Query("max_id") String maxId,
            Callback<HttpResponse<Timeline.Response>> callback);

    @GET("/user/info")
    void getProfile(@Query("access_token") String accessToken,
                    @Query("user_id") String userId,
                    Callback<HttpResponse<User.Response>> cb);

    /**
     * Sends both an app_id and a user access_token.
     */
    @GET("/idol/info")
    void getIdolInfo(
            @Query("app_id") String app_id,
            @Query("idol_id") String id,
            @Query("access_token") String accessToken,
            Callback<HttpResponse<IdolInfo.Response>> cb);

    /**
     * Names the idol by both idol_url and idol_id; either may be null to leave it out.
     */
    @GET("/idol/sounds")
    void getMusicTimeline(@Query("app_id") String app_id,
                          @Query("idol_url") String idol_url,
                          @Query("idol_id") String idolId,
                          @Query("count") String count,
                          @Query("max_id") String maxId,
                          Callback<HttpResponse<Timeline.Response>> callback);

    /**
     * The payload is a list, and paging uses max_memberid instead of max_id.
     */
    @GET("/idol/fans_list")
    void getFansList(
            @Query("app_id") String app_id,
            @Query("idol_id") String id,
            @Query("count") String count,
            @Query("max_memberid") String maxMemberId,
            Callback<HttpResponse<List<FansList.Response>>> callback);

    /**
     * Friend pages are keyed by max_friendid and parsed into Friend.Response.
     */
    @GET("/user/friends")
    void getFriends(@Query("access_token") String accessToken,
                    @Query("user_id") String userId,
                    @Query("limit") String limit,
                    @Query("max_friendid") String maxFriendId,
                    Callback<HttpResponse<Friend.Response>> callback);

    @GET("/me/list_request_friends")
    void getFriendsRequest(@Query("access_token") String accessToken,
                           Callback<HttpResponse<FriendRequest.response>> callback);

    /**
     * Only the token and query text are sent; no paging parameter exists.
     */
    @GET("/search")
    void search(@Query("access_token") String accessToken,
                @Query("s") String query,
                Callback<HttpResponse<Search.Response>> callback);

    /**
     * Parsed through HttpResponse2 rather than HttpResponse, with a list of Timeline.Response.Data
     * as payload.
     */
    @GET("/user/coolbox")
    void getCoolbox(@Query("access_token") String accessToken,
                    @Query("user_id") String userId,
                    @Query("filter") String filter,
                    @Query("count") String count,
                    @Query("max_id") String maxId,
                    Callback<HttpResponse2<List<Timeline.Response.Data>>> callback);

    /**
     * shout_id goes into the path while the token and max_likeid go in the query string.
     */
    @GET("/get_list_cools/{shout_id}")
    void allLikes(
            @Query("access_token") String accessToken,
            @Path("shout_id") String shout_id,
            @Query("max_likeid") String maxId,
            Callback<HttpResponse<List<Timeline.Response.DataLikes>>> callback);

    /**
     * Same route as moreComments; without max_id it parses into the fieldless GetComment.Response.
     */
    @GET("/more_comment/{shout_id}")
    void getComment(
    		@Query("access_token") String accessToken,
            @Path("shout_id") String shout_id,
            Callback<HttpResponse<GetComment.Response>> callback);

    /**
     * A null maxId sends the same URL as getComment but parses a list of comment data.
     */
    @GET("/more_comment/{shout_id}")
    void moreComments(
            @Query("access_token") String accessToken,
            @Path("shout_id") String shout_id,
            @Query("max_id") String maxId,
            Callback<HttpResponse<List<Timeline.Response.Comments.Data>>> callback);

    /**
     * comment_id fills the path and must not be null.
     */
    @GET("/shout/get_comment/{comment_id}")
    void commentDetail(
            @Query("access_token") String accessToken,
            @Path("comment_id") String comment_id,
            Callback<HttpResponse<Timeline.Response.Comments.Data>> callback);

    @POST("/shout/new_comment")
    void postComment(@Body PostComment.Request req,
                     Callback<HttpResponse<PostComment.Response>> callback);

    @POST("/shout/cool")
    void shoutCool(@Body Cool.Request request,
                   Callback<HttpResponse<Cool.Response>> cb);

    /**
     * respondtype selects the route segment after be_friend, and BeFriend.Request forms the body.
     */
    @POST("/user/be_friend/{respondtype}")
    void beFriend(@Path("respondtype") String respondtype,
                   @Body BeFriend.Request req,
                   Callback<HttpResponse<BeFriend.Response>> cb);

    /**
     * idol_id goes in the path while FansTo.Request forms the body.
     */
    @POST("/user/fans_to/{idol_id}")
    void fansTo(@Path("idol_id") String idol_id,
                         @Body FansTo.Request req,
                         Callback<HttpResponse<FansTo.Response>> cb);
}
