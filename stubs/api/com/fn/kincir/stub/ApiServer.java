package com.fn.kincir.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * A small working stand-in of the app's backend API, for tests and the start: the real backend
 * can't be had. An HTTP server on 127.0.0.1 serving every path of ServerService under /v1, keeping
 * its data in memory and computing every answer from what the app sent, in the JSON shapes of the
 * entity classes inside an envelope {"result": ..., "pagination": {"next": full URL}}. Idols and
 * the video / music catalogue come from seed.json beside it. An unknown token, a failed login and
 * other refusals answer a non-2xx status with a plain-text message.
 */
public class ApiServer {

	private static final Gson GSON = new Gson();
	private static final int PAGE = 10, EMBEDDED = 5;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Seed seed;
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> tokens = new HashMap<>();
	private final List<Member> members = new ArrayList<>();
	private final List<Shout> shouts = new ArrayList<>();
	private final List<Rel> rels = new ArrayList<>();
	/** One rising sequence gives every id: users, shouts, comments, cools, fans, friendships. */
	private int seq;

	/** Binds an ephemeral port on 127.0.0.1 and starts serving. */
	public static ApiServer start() throws IOException {
		return new ApiServer();
	}

	private ApiServer() throws IOException {
		seed = GSON.fromJson(new InputStreamReader(ApiServer.class.getResourceAsStream("seed.json"),
				StandardCharsets.UTF_8), Seed.class);
		for (Idol i : seed.idols) {
			addImage(i.photo);
			addImage(i.banner);
		}
		for (Item i : seed.videos) addImage(i.image);
		for (Item i : seed.tracks) addImage(i.image);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** The base URL of the API, ending in /v1: the value for the system property kincir.api. */
	public String endpoint() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- read-only lookups for tests ----

	/** The shouts posted to an idol, newest first: id, uid, type, content, preview (a map or null), cools, comments. */
	public synchronized List<Map<String, Object>> shoutsTo(int idolId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Shout s : newest(shouts, x -> x.id)) {
			if (s.idol != idolId) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", String.valueOf(s.id));
			m.put("uid", s.uid);
			m.put("type", s.type);
			m.put("content", s.content);
			m.put("preview", s.preview);
			m.put("cools", s.cools.size());
			m.put("comments", s.comments.size());
			out.add(m);
		}
		return out;
	}

	/** The uid of the account with this email, or null. */
	public synchronized String uidOf(String email) {
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u.id;
		return null;
	}

	public synchronized boolean isFan(String uid, int idolId) {
		return member(uid, idolId) != null;
	}

	/** "friend", "waiting" (a asked b), "response" (b asked a) or null. */
	public synchronized String friendState(String a, String b) {
		Rel r = rel(a, b);
		return r == null ? null : r.accepted ? "friend" : r.a.equals(a) ? "waiting" : "response";
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/v1", "");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			q.put("", path);
			if (path.startsWith("/img/")) {
				out = image(path.substring(5));
				type = out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else {
				JsonObject body = "POST".equals(ex.getRequestMethod())
						? new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
						: new JsonObject();
				// Reading a page is a call out, made without holding the data lock.
				JsonObject answer = path.equals("/crawl/link") ? env(crawl(q.get("link")), null) : route(ex.getRequestMethod(), path, q, body);
				out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Err e) {
			code = e.code;
			type = "text/plain; charset=UTF-8";
			out = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			code = 400;
			type = "text/plain; charset=UTF-8";
			out = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private byte[] image(String name) {
		byte[] b = images.get(name);
		if (b == null) throw new Err(404, "No such image");
		return b;
	}

	private synchronized JsonObject route(String method, String path, Map<String, String> q, JsonObject body) {
		String[] p = path.split("/");
		String last = p[p.length - 1];
		if (method.equals("POST")) {
			if (path.equals("/account/signup")) return signup(body);
			if (path.equals("/account/login")) return login(body);
			User me = auth(str(body, "access_token"));
			if (path.equals("/shout/new_post")) return newPost(me, body, "text");
			if (path.equals("/shout/new_post_media")) return newPost(me, body, str(body, "typed_media"));
			if (path.equals("/shout/new_comment")) return newComment(me, body);
			if (path.equals("/shout/cool")) return cool(me, shout(str(body, "shout_id")));
			if (path.startsWith("/user/be_friend/")) return beFriend(me, last, user(str(body, "user_target")));
			if (path.startsWith("/user/fans_to/")) return fansTo(me, idol(last));
			throw new Err(404, "Not found: " + path);
		}
		if (path.equals("/idol/info")) return idolInfo(q);
		if (path.equals("/idol/sounds")) {
			Idol i = q.get("idol_id") != null ? idol(q.get("idol_id")) : seed.idols.stream().filter(x -> x.url.equals(q.get("idol_url"))).findFirst().orElseThrow(() -> new Err(404, "No such idol"));
			return shoutPage(null, s -> s.idol == i.id && s.type.equals("sounds"), q, "count", true);
		}
		if (path.equals("/idol/fans_list")) {
			Idol i = idol(q.get("idol_id"));
			List<Member> fans = newest(members.stream().filter(m -> m.idol == i.id).collect(Collectors.toList()), m -> m.id);
			return page(fans, m -> m.id, m -> {
				User u = user(m.uid);
				return obj("id", u.id, "user", u.fullname, "friends", friendsOf(u.id).size(), "photo", photo(u.photo));
			}, "max_memberid", q, num(q.get("count"), PAGE), false);
		}
		User me = auth(q.get("access_token"));
		switch (path) {
		case "/me/timeline":
			List<String> mine = friendsOf(me.id);
			mine.add(me.id);
			return shoutPage(me, s -> mine.contains(s.uid), q, "count", true);
		case "/user/timeline":
			User u = user(q.get("user_id"));
			return shoutPage(me, s -> s.uid.equals(u.id), q, "count", true);
		case "/user/photos":
			User g = user(q.get("user_id"));
			return shoutPage(me, s -> s.uid.equals(g.id) && s.type.equals("images"), q, "limit", true);
		case "/idol/timeline":
			Idol i = idol(q.get("idol_id"));
			String t = q.get("type");
			return shoutPage(me, s -> s.idol == i.id && (t == null || !TYPES.containsValue(t) || s.type.equals(t)), q, "count", true);
		case "/user/coolbox":
			User c = user(q.get("user_id"));
			String f = q.get("filter") == null ? null : TYPES.get(q.get("filter"));
			return shoutPage(me, s -> s.cools.containsKey(c.id) && (f == null || s.type.equals(f)), q, "count", false);
		case "/user/info":
			return env(userInfo(me, user(q.get("user_id"))), null);
		case "/user/idol":
			return userIdols(me, user(q.get("user_id")), q);
		case "/user/friends":
			User x = user(q.get("user_id"));
			List<Rel> fr = newest(rels.stream().filter(r -> r.accepted && (r.a.equals(x.id) || r.b.equals(x.id))).collect(Collectors.toList()), r -> r.id);
			return page(fr, r -> r.id, r -> {
				User o = user(r.a.equals(x.id) ? r.b : r.a);
				return flags(obj("friend_id", String.valueOf(r.id), "id", o.id, "user", o.fullname, "photo", photo(o.photo),
						"friends", friendsOf(o.id).size(), "mutual_friend", String.valueOf(mutual(o.id, me.id))), o, me);
			}, "max_friendid", q, num(q.get("limit"), PAGE), true);
		case "/me/list_request_friends":
			List<Object> asks = new ArrayList<>();
			for (Rel r : newest(rels, r -> r.id)) {
				if (r.accepted || !r.b.equals(me.id)) continue;
				User o = user(r.a);
				asks.add(obj("id", o.id, "fullname", o.fullname, "mutual_count", mutual(o.id, me.id), "photo", photo(o.photo)));
			}
			return env(obj("count", asks.size(), "data", asks), null);
		case "/search":
			return search(me, q.get("s") == null ? "" : q.get("s").toLowerCase(Locale.ROOT));
		case "/find/youtube":
			return env(obj("data", find(seed.videos, q.get("s")).stream().map(v -> obj("title", v.title, "url", abs(v.url),
					"thumbnails", obj("high", img(v.image)))).collect(Collectors.toList())), null);
		case "/find/soundcloud":
			return env(obj("data", find(seed.tracks, q.get("s")).stream().map(v -> obj("title", v.title, "url", abs(v.url),
					"thumbnail", img(v.image))).collect(Collectors.toList())), null);
		}
		if (path.startsWith("/get_list_cools/")) {
			Shout s = shout(last);
			List<Map.Entry<String, Integer>> cools = newest(new ArrayList<>(s.cools.entrySet()), e -> e.getValue());
			return page(cools, e -> e.getValue(), e -> like(user(e.getKey()), me), "max_likeid", q, PAGE, false);
		}
		if (path.startsWith("/more_comment/")) return page(newest(shout(last).comments, c -> c.id), c -> c.id, this::comment, "max_id", q, PAGE, false);
		if (path.startsWith("/shout/get_comment/")) {
			for (Shout s : shouts) for (Comment c : s.comments) if (String.valueOf(c.id).equals(last)) return env(comment(c), null);
			throw new Err(404, "No such comment");
		}
		throw new Err(404, "Not found: " + path);
	}

	// ---- accounts and users ----

	private JsonObject signup(JsonObject b) {
		User u = new User();
		u.fullname = str(b, "fullname");
		u.email = str(b, "email");
		u.password = str(b, "password");
		if (empty(u.fullname) || empty(u.email) || empty(u.password)) throw new Err(400, "Name, email and password are required");
		if (uidOf(u.email) != null) throw new Err(409, "This email is already registered");
		u.gender = str(b, "gender");
		u.birthDate = str(b, "birth_date");
		u.province = str(b, "province");
		u.id = String.valueOf(++seq);
		u.photo = "user" + u.id + ".png";
		addImage(u.photo);
		users.add(u);
		return session(u);
	}

	private JsonObject login(JsonObject b) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(str(b, "email")) && u.password.equals(str(b, "password"))) return session(u);
		}
		throw new Err(403, "Wrong email or password");
	}

	private JsonObject session(User u) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, u);
		return env(obj("token", token, "uid", u.id, "name", u.fullname), null);
	}

	private User auth(String token) {
		User u = token == null ? null : tokens.get(token);
		if (u == null) throw new Err(401, "Your session has ended. Please log in again.");
		return u;
	}

	private User user(String id) {
		for (User u : users) if (u.id.equals(id)) return u;
		throw new Err(404, "No such user");
	}

	private JsonObject userInfo(User me, User u) {
		return flags(obj("fullname", u.fullname, "friend", String.valueOf(friendsOf(u.id).size()),
				"mutual_friend", String.valueOf(mutual(u.id, me.id)), "photo", photo(u.photo), "gender", u.gender,
				"birth_date", u.birthDate, "province", u.province), u, me);
	}

	/** The friend state of u toward me, in the flags the entities carry. */
	private JsonObject flags(JsonObject o, User u, User me) {
		Rel r = rel(me.id, u.id);
		o.addProperty("isFriend", r != null && r.accepted);
		o.addProperty("isWaiting", r != null && !r.accepted && r.a.equals(me.id));
		o.addProperty("isResponse", r != null && !r.accepted && r.b.equals(me.id));
		return o;
	}

	private JsonObject like(User u, User me) {
		JsonObject o = flags(obj("id", u.id, "name", u.fullname, "friends", String.valueOf(friendsOf(u.id).size()),
				"mutual", String.valueOf(mutual(u.id, me == null ? "" : me.id)), "cool_type", "cool", "photo", photo(u.photo)), u, me == null ? u : me);
		o.addProperty("isMe", u == me);
		return o;
	}

	// ---- friends ----

	private Rel rel(String a, String b) {
		for (Rel r : rels) if ((r.a.equals(a) && r.b.equals(b)) || (r.a.equals(b) && r.b.equals(a))) return r;
		return null;
	}

	private List<String> friendsOf(String uid) {
		List<String> out = new ArrayList<>();
		for (Rel r : rels) {
			if (r.accepted && r.a.equals(uid)) out.add(r.b);
			if (r.accepted && r.b.equals(uid)) out.add(r.a);
		}
		return out;
	}

	private int mutual(String a, String b) {
		List<String> fa = friendsOf(a);
		fa.retainAll(friendsOf(b));
		return fa.size();
	}

	private JsonObject beFriend(User me, String action, User target) {
		Rel r = rel(me.id, target.id);
		String status;
		if (action.equals("request")) {
			if (target == me) throw new Err(400, "You can't befriend yourself");
			if (r == null) {
				r = new Rel();
				r.id = ++seq;
				r.a = me.id;
				r.b = target.id;
				rels.add(r);
			}
			status = r.accepted ? "friend" : "waiting";
		} else if (action.equals("approve")) {
			if (r == null || r.accepted || !r.b.equals(me.id)) throw new Err(404, "No friend request from this user");
			r.accepted = true;
			r.id = ++seq;
			status = "friend";
		} else if (action.equals("remove")) {
			rels.remove(r);
			status = "removed";
		} else {
			throw new Err(404, "Unknown friend action: " + action);
		}
		return env(obj("data", obj("status", status)), null);
	}

	// ---- idols ----

	private Idol idol(String id) {
		for (Idol i : seed.idols) if (String.valueOf(i.id).equals(id)) return i;
		throw new Err(404, "No such idol");
	}

	private Member member(String uid, int idol) {
		for (Member m : members) if (m.uid.equals(uid) && m.idol == idol) return m;
		return null;
	}

	private int fans(Idol i) {
		return (int) members.stream().filter(m -> m.idol == i.id).count();
	}

	private JsonObject idolJson(Idol i, User me) {
		return obj("id", i.id, "name", i.title, "url", i.url, "fans", fans(i), "photo", photo(i.photo),
				"isfans", me != null && member(me.id, i.id) != null);
	}

	private JsonObject idolInfo(Map<String, String> q) {
		Idol i = idol(q.get("idol_id"));
		User me = q.get("access_token") == null ? null : auth(q.get("access_token"));
		return env(obj("id", i.id, "title", i.title, "url", i.url, "created_at", i.createdAt, "fansname", i.fansname,
				"fans", fans(i), "verified", "1", "photo", photo(i.photo), "socmed_link", i.links,
				"isfans", me != null && member(me.id, i.id) != null, "banner", obj("url", img(i.banner))), null);
	}

	private JsonObject fansTo(User me, Idol i) {
		Member m = member(me.id, i.id);
		if (m != null) {
			members.remove(m);
		} else {
			m = new Member();
			m.id = ++seq;
			m.uid = me.id;
			m.idol = i.id;
			members.add(m);
		}
		return env(obj("type", members.contains(m) ? "fans" : "unfans", "fans", fans(i)), null);
	}

	/** The idols a user is a fan of, in the order joined (or shuffled with order_rand), paged by offset. */
	private JsonObject userIdols(User me, User u, Map<String, String> q) {
		List<Idol> list = new ArrayList<>();
		for (Member m : members) if (m.uid.equals(u.id)) list.add(idol(String.valueOf(m.idol)));
		if ("true".equals(q.get("order_rand"))) Collections.shuffle(list);
		int offset = num(q.get("offset"), 0), end = Math.min(list.size(), offset + num(q.get("limit"), PAGE));
		List<JsonObject> data = list.subList(Math.min(offset, end), end).stream().map(i -> idolJson(i, me)).collect(Collectors.toList());
		return env(obj("count", list.size(), "data", data), end < list.size() ? next(q, "offset", end) : null);
	}

	// ---- shouts ----

	private static final Map<String, String> TYPES = new HashMap<>();
	static {
		TYPES.put("texts", "text");
		TYPES.put("images", "images");
		TYPES.put("videos", "video");
		TYPES.put("sounds", "sounds");
		TYPES.put("pages", "pages");
		TYPES.put("image", "images");
		TYPES.put("video", "video");
		TYPES.put("link", "pages");
		TYPES.put("text", "text");
	}

	private Shout shout(String id) {
		for (Shout s : shouts) if (String.valueOf(s.id).equals(id)) return s;
		throw new Err(404, "No such shout");
	}

	private JsonObject newPost(User me, JsonObject b, String typed) {
		Idol i;
		try {
			i = idol(str(b, "origin_id"));
		} catch (Err e) {
			throw new Err(400, "Choose an idol to shout to");
		}
		String media = str(b, "media"), type = TYPES.get(typed);
		if (type == null) throw new Err(400, "Unknown media type: " + typed);
		Shout s = new Shout();
		s.id = ++seq;
		if (type.equals("text")) {
			if (empty(str(b, "message"))) throw new Err(400, "Write something to shout");
		} else if (empty(media)) {
			throw new Err(400, "Nothing to post");
		} else if (type.equals("images")) {
			byte[] bytes = Base64.getMimeDecoder().decode(media);
			String name = "shout" + s.id + (bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
			images.put(name, bytes);
			s.preview = preview(type, img(name), img(name), null, null);
		} else if (type.equals("pages")) {
			JsonObject page = crawl(media);
			s.preview = preview(type, str(page, "image"), media, str(page, "title"), null);
		} else {
			Item item = (type.equals("video") ? seed.videos : seed.tracks).stream().filter(x -> abs(x.url).equals(media))
					.findFirst().orElseThrow(() -> new Err(404, "Not in the catalogue: " + media));
			s.preview = preview(type, img(item.image), media, item.title, item.uploader);
			if (type.equals("video")) s.preview.put("video_src", "youtube");
		}
		s.uid = me.id;
		s.idol = i.id;
		s.type = type;
		s.content = str(b, "message");
		s.time = now();
		shouts.add(s);
		return env(obj("id", String.valueOf(s.id), "post_to", obj("name", i.title)), null);
	}

	private static Map<String, String> preview(String type, String image, String url, String title, String uploader) {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("type", type);
		p.put("preview", image);
		p.put("url", url);
		p.put("title", title);
		p.put("uploader", uploader);
		return p;
	}

	/** A shout as Timeline.Response.Data, seen by me (null when the call carries no token). */
	private JsonObject shoutJson(Shout s, User me) {
		User u = user(s.uid);
		Idol i = idol(String.valueOf(s.idol));
		List<Comment> cs = newest(s.comments, c -> c.id);
		List<Comment> shown = cs.subList(0, Math.min(EMBEDDED, cs.size()));
		JsonObject comments = obj("comment_count", String.valueOf(cs.size()),
				"data", shown.stream().map(this::comment).collect(Collectors.toList()));
		if (cs.size() > shown.size()) {
			comments.add("pagination", obj("next", endpoint() + "/more_comment/" + s.id + "?max_id=" + shown.get(shown.size() - 1).id));
		}
		List<String> coolers = new ArrayList<>(s.cools.keySet());
		Collections.reverse(coolers);
		return obj("shout_id", String.valueOf(s.id), "user_id", u.id, "username", u.fullname, "user_type", "user",
				"post_to", obj("id", i.id, "title", i.title, "url", i.url), "shout_type", obj("type", s.type),
				"content", s.content, "time", s.time, "likes", s.cools.size(),
				"cool", me != null && s.cools.containsKey(me.id) ? "cool" : "", "comments", comments,
				"preview", s.preview, "photo", img(u.photo),
				"data_likes", coolers.subList(0, Math.min(EMBEDDED, coolers.size())).stream().map(c -> like(user(c), me)).collect(Collectors.toList()));
	}

	/** The shouts that pass the filter, newest first, as a page by max_id of countParam (or PAGE) items. */
	private JsonObject shoutPage(User me, Predicate<Shout> filter, Map<String, String> q, String countParam, boolean wrap) {
		List<Shout> list = newest(shouts.stream().filter(filter).collect(Collectors.toList()), s -> s.id);
		return page(list, s -> s.id, s -> shoutJson(s, me), "max_id", q, num(q.get(countParam), PAGE), wrap);
	}

	private JsonObject cool(User me, Shout s) {
		boolean cooled = s.cools.remove(me.id) == null;
		if (cooled) s.cools.put(me.id, ++seq);
		return env(obj("type", cooled ? "cool" : "uncool"), null);
	}

	private JsonObject newComment(User me, JsonObject b) {
		Shout s = shout(str(b, "shout_id"));
		if (empty(str(b, "comment"))) throw new Err(400, "Write a comment first");
		Comment c = new Comment();
		c.id = ++seq;
		c.uid = me.id;
		c.content = str(b, "comment");
		c.time = now();
		s.comments.add(c);
		return env(obj("comment_id", String.valueOf(c.id), "shout_id", String.valueOf(s.id)), null);
	}

	private JsonObject comment(Comment c) {
		User u = user(c.uid);
		return obj("id", String.valueOf(c.id), "username", u.fullname, "time", c.time, "content", c.content, "photo", img(u.photo));
	}

	// ---- search, catalogue and link preview ----

	private JsonObject search(User me, String s) {
		List<JsonObject> idols = seed.idols.stream().filter(i -> i.title.toLowerCase(Locale.ROOT).contains(s))
				.map(i -> idolJson(i, me)).collect(Collectors.toList());
		List<JsonObject> people = users.stream().filter(u -> u != me && u.fullname.toLowerCase(Locale.ROOT).contains(s))
				.map(u -> flags(obj("id", u.id, "user", u.fullname, "friends", String.valueOf(friendsOf(u.id).size()),
						"photo", photo(u.photo)), u, me)).collect(Collectors.toList());
		List<JsonObject> videos = find(seed.videos, s).stream().map(v -> obj("video_title", v.title,
				"video_preview", img(v.image), "video_source", "youtube", "video_url", abs(v.url))).collect(Collectors.toList());
		List<JsonObject> sounds = find(seed.tracks, s).stream().map(v -> obj("track_title", v.title,
				"track_uploader", v.uploader, "track_poster", img(v.image))).collect(Collectors.toList());
		return env(obj("data", obj("idols", idols, "users", people, "videos", videos, "sounds", sounds)), null);
	}

	/** Catalogue items whose title or uploader holds the query. */
	private static List<Item> find(List<Item> items, String s) {
		String k = s == null ? "" : s.toLowerCase(Locale.ROOT);
		return items.stream().filter(i -> (i.title + " " + i.uploader).toLowerCase(Locale.ROOT).contains(k)).collect(Collectors.toList());
	}

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern META = Pattern.compile("<meta[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONTENT = Pattern.compile("content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	/** Reads the title and og:image of the page at link; only loopback pages are read. */
	private static JsonObject crawl(String link) {
		try {
			URL url = new URL(link);
			if (!url.getHost().equals("127.0.0.1") && !url.getHost().equals("localhost")) throw new Err(400, "Only pages on this machine can be read");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200) throw new Err(404, "The page answered " + c.getResponseCode());
			String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Matcher t = TITLE.matcher(html);
			String image = null;
			for (Matcher m = META.matcher(html); m.find() && image == null; ) {
				Matcher ct = CONTENT.matcher(m.group());
				if (m.group().contains("og:image") && ct.find()) image = new URL(url, ct.group(1)).toString();
			}
			return obj("title", t.find() ? t.group(1).trim() : link, "image", image, "url", link);
		} catch (IOException e) {
			throw new Err(404, "The page can't be read: " + e.getMessage());
		}
	}

	// ---- paging and JSON ----

	private static <T> List<T> newest(List<T> list, ToIntFunction<T> id) {
		List<T> out = new ArrayList<>(list);
		out.sort((x, y) -> Integer.compare(id.applyAsInt(y), id.applyAsInt(x)));
		return out;
	}

	/**
	 * Of items ordered by falling id, those below the value of param (all when it is absent), at
	 * most n, as a list, or wrapped as {"data": list}; next carries the last id given when more remain.
	 */
	private <T> JsonObject page(List<T> items, ToIntFunction<T> id, Function<T, JsonObject> json, String param, Map<String, String> q, int n, boolean wrap) {
		int max = num(q.get(param), Integer.MAX_VALUE);
		List<T> below = items.stream().filter(t -> id.applyAsInt(t) < max).collect(Collectors.toList());
		List<T> shown = below.subList(0, Math.min(n, below.size()));
		List<JsonObject> data = shown.stream().map(json).collect(Collectors.toList());
		return env(wrap ? obj("data", data) : data,
				below.size() > shown.size() ? next(q, param, id.applyAsInt(shown.get(shown.size() - 1))) : null);
	}

	private String next(Map<String, String> q, String param, int value) {
		Map<String, String> m = new LinkedHashMap<>(q);
		m.put(param, String.valueOf(value));
		return endpoint() + q.get("") + "?" + m.entrySet().stream().filter(e -> !e.getKey().isEmpty())
				.map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
	}

	private static JsonObject env(Object result, String next) {
		JsonObject o = obj("result", result);
		if (next != null) o.add("pagination", obj("next", next));
		return o;
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	private JsonObject photo(String name) {
		return obj("small", img(name), "medium", img(name));
	}

	private String img(String name) {
		return name == null ? null : endpoint() + "/img/" + name;
	}

	private String abs(String url) {
		return endpoint() + "/" + url;
	}

	/** A small solid PNG whose colour comes from its name, for seed pictures and new accounts. */
	private void addImage(String name) {
		BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) b.setRGB(x, y, name.hashCode() & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(b, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		images.put(name, out.toByteArray());
	}

	/** The query's parameters; handle adds the request path under the key "", for next links. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) q.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
			}
		}
		return q;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static int num(String s, int dflt) {
		return empty(s) ? dflt : Integer.parseInt(s);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// ---- data ----

	/** A refusal: answered with its status and its message as plain text. */
	private static class Err extends RuntimeException {
		final int code;

		Err(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class Seed {
		List<Idol> idols;
		List<Item> videos;
		List<Item> tracks;
	}

	private static class Idol {
		int id;
		String title, url, fansname, photo, banner;
		@SerializedName("created_at")
		String createdAt;
		Map<String, String> links;
	}

	/** A catalogue video or track; url is relative to the endpoint, image names a seed picture. */
	private static class Item {
		String title, uploader, url, image;
	}

	private static class User {
		String id, fullname, email, password, gender, birthDate, province, photo;
	}

	private static class Member {
		int id, idol;
		String uid;
	}

	/** A friendship; a asked b, accepted once b approved. */
	private static class Rel {
		int id;
		String a, b;
		boolean accepted;
	}

	private static class Shout {
		int id, idol;
		String uid, type, content, time;
		Map<String, String> preview;
		/** Who cooled it, in order, with the id of each cool. */
		Map<String, Integer> cools = new LinkedHashMap<>();
		List<Comment> comments = new ArrayList<>();
	}

	private static class Comment {
		int id;
		String uid, content, time;
	}
}
