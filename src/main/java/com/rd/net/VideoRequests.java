package com.rd.net;

import android.content.Context;

import com.rd.account.UserSession;
import com.rd.lib.storage.AppInfo;

import org.apache.http.message.BasicNameValuePair;

/**
 * The video server's requests about one online video: where it plays, and likes ("zan").
 */
public final class VideoRequests {

	private static final String FILE_API = "http://api.vidora.example/vidora/openapi/upfile/";

	private VideoRequests() {
	}

	/**
	 * Asks for the play addresses of a video; the reply's data maps a source key (ending in
	 * iqiyi, youku, letv, or anything else for a web page) to its address.
	 */
	public static void getPlayUrls(String fid, HttpCallback callback) {
		HttpPoster.post(FILE_API + "getplayurl", callback, new BasicNameValuePair("fid", fid));
	}

	/**
	 * Likes a video for the account, on the calling thread.
	 * 
	 * @return the reply (code 0 when counted, data: a tip to show), or null when offline or the
	 *         request failed
	 */
	public static String zan(Context context, String fid) {
		if (AppInfo.getNetworkType(context) == 0) {
			return null;
		}
		return HttpPoster.post(FILE_API + "zan", new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("guid", UserSession.getUserId()));
	}

	/** Likes a video for the account; the reply (see {@link #zan(Context, String)}) goes to the callback. */
	public static void zanVideo(HttpCallback callback, String fid) {
		HttpPoster.post(FILE_API + "zan", callback, new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("guid", UserSession.getUserId()));
	}
}
