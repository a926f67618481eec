package com.web.api;

import android.app.Activity;
import android.content.Context;

import com.rd.account.UserSession;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.HttpUploader;
import com.rd.net.JsonResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The video server's requests about the account's videos: where an upload goes, the state of an
 * upload, registering and sharing an uploaded video, favorites, deleting, and a video's details.
 */
public final class VideoApi {

	private static final String FILE_API = "http://video-api.example/openapi/upfile/";
	private static final String VIDEO_API = "http://video-api.example/openapi/video/";

	private VideoApi() {
	}

	/**
	 * Asks which platform the next upload goes to; the reply's body is the platform's name.
	 * 
	 * @return whether the request was sent
	 */
	public static boolean setForceVideoPlatform(HttpCallback callback) {
		HttpPoster.post(FILE_API + "getplatform", callback,
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("product", Integer.toString(UserSession.getProductType())));
		return true;
	}

	/**
	 * Asks the RD platform how far an upload of the file got.
	 * 
	 * @return whether the request was sent
	 */
	public static boolean getVideoStatus(String fid, HttpCallback callback) {
		HttpPoster.post(FILE_API + "getstatus", callback, new BasicNameValuePair("fid", fid));
		return true;
	}

	/** Shares an uploaded video to the platform's public page with the account's text. */
	public static void shareVideo(VideoPlatform platform, String fid, String text, String token) {
		HttpPoster.post(FILE_API + "sharevideo", new HttpCallback(),
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("platform", String.valueOf(platform)),
				new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("text", text == null ? "" : text),
				new BasicNameValuePair("token", token == null ? "" : token));
	}

	/**
	 * Registers a video uploaded to a platform with its details, screenshots and thumbnail, on the
	 * calling thread.
	 * 
	 * @return the reply (code 0 when registered, data.fid: the file id given), or null
	 */
	public static String addExtraInfo(Context context, int user, VideoPlatform platform, String vid,
			String fid, String title, String lduration, String[] shots, String thumbnail) {
		List<NameValuePair> files = new ArrayList<NameValuePair>();
		if (shots != null) {
			for (int i = 0; i < shots.length; i++) {
				files.add(new BasicNameValuePair("shot" + i, shots[i]));
			}
		}
		files.add(new BasicNameValuePair("thumbnail", thumbnail));
		return HttpUploader.upload(FILE_API + "addextrainfo", files, new NameValuePair[] {
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("user", Integer.toString(user)),
				new BasicNameValuePair("platform", String.valueOf(platform)),
				new BasicNameValuePair("vid", vid), new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("title", title == null ? "" : title),
				new BasicNameValuePair("duration", lduration) });
	}

	/**
	 * Adds the video to the account's favorites, or takes it out when it is in them; then runs
	 * done on the main thread.
	 */
	public static void toggleFavorite(final Activity activity, final IVideoItemInfo item,
			final Runnable done) {
		final boolean favorited = item.isFavorited();
		HttpPoster.post(FILE_API + (favorited ? "delfavorite" : "addfavorite"), new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					if (new JsonResponse(content).getInt("result") == 1) {
						item.setFavorited(!favorited);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				activity.runOnUiThread(done);
			}
		}, new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("vid", item.getVid()));
	}

	/**
	 * Posts the account's guid and a video id to a delete address (its published videos or its
	 * favorites), on the calling thread.
	 * 
	 * @return the reply (result 1 when deleted, videocounts: the count left), or null
	 */
	public static String deleteVideo(String url, String vid) {
		return HttpPoster.post(url, new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("vid", vid));
	}

	/** Asks for a video's details; the reply is a JSON array of video objects. */
	public static void getVideoInfo(String vid, HttpCallback callback) {
		HttpPoster.post(VIDEO_API + "videoinfo", callback, new BasicNameValuePair("vid", vid));
	}
}
