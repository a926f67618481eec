/*
 * Sends a follow or unfollow request for the signed-in user and turns the server's reply into a
 * success flag and a message. setLiked picks the endpoint, the HTTP callback parses the reply, and
 * deliver routes the outcome to the like or unlike method of the one LikeCallback given at
 * construction.
 */
package com.rd.service;

import android.content.Context;

import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Follows ("likes") and unfollows other users for the account; each answer reaches the callback
 * on the main thread with the server's message.
 */
public final class LikeManager {

	private static final String USER_API = "http://api.vidora.example/vidora/openapi/user/";

	private final LikeCallback callback;

	public interface LikeCallback {
		void onLikeResult(boolean isSuccess, String message);

		void onUnlikeResult(boolean isSuccess, String message);
	}

	public LikeManager(Context context, LikeCallback callback) {
		this.callback = callback;
		// UserSession is set up here only when it has no context yet, so getUserId has a session
		// to read when setLiked runs.
		if (UserSession.getContext() == null) {
			UserSession.init(context);
		}
	}

	/** Follows the user (liked true) or stops following them (false). */
	public void setLiked(final boolean liked, String guid) {
		HttpPoster.post(USER_API + (liked ? "addidol" : "delidol"), new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				boolean ok = false;
				String message;
				try {
					JsonResponse response = new JsonResponse(content);
					// Only result 1 counts as success; a missing result throws, so ok stays false
					// and the fixed busy text takes the place of the server's message.
					ok = response.getInt("result") == 1;
					message = response.optString("data", "");
				} catch (JSONException e) {
					message = "服务器繁忙,请稍后重试";
				}
				deliver(liked, ok, message);
			}

			@Override
			public void onFailure(Throwable error) {
				deliver(liked, false, "网络繁忙,稍后再试");
			}
		}, new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("idolguid", guid));
	}

	void deliver(boolean liked, boolean ok, String message) {
		if (liked) {
			callback.onLikeResult(ok, message);
		} else {
			callback.onUnlikeResult(ok, message);
		}
	}
}
