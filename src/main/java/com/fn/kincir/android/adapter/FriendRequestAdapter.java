package com.fn.kincir.android.adapter;

/**
 * Named only by an unused field in LeftFragment, which fills its three friend request slots itself.
 */
public class FriendRequestAdapter {
}
