package com.rd.service;

import com.rd.account.UserSession;
import com.rd.model.VideoPlatform;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;

import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the account's comments on videos.
 */
public final class CommentApi {

	private static final String COMMENT_API = "http://api.vidora.example/vidora/openapi/comment/";

	private CommentApi() {
	}

	/**
	 * Posts a comment on a video, or a reply to one of its comments.
	 * 
	 * @param replyId the id of the comment answered; "" for a new comment
	 */
	public static void postComment(HttpCallback callback, VideoPlatform platform, String fid,
			String text, String replyId) {
		HttpPoster.post(COMMENT_API + "post", callback,
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("platform", String.valueOf(platform)),
				new BasicNameValuePair("content", text),
				new BasicNameValuePair("replyid", replyId == null ? "" : replyId));
	}
}
