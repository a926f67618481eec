package com.rd.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.rd.callback.ActionCallback;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.HttpUploader;
import com.rd.net.JsonResponse;
import com.rd.net.RequestManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's requests to the user server: log-in, the account's and other users' profiles,
 * the avatar (the account's own, and the author head of an uploaded video), the share report and
 * the comment permission of a video.
 */
public final class AvatarUploader {

	private static final String USER_API = "http://api.vidora.example/vidora/openapi/user/";
	private static final String FILE_API = "http://api.vidora.example/vidora/openapi/upfile/";
	private static final String COMMENT_API = "http://api.vidora.example/vidora/openapi/comment/";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AvatarUploader() {
	}

	/** The outcome of an avatar upload, told on the main thread. */
	public interface Callback {
		void onSuccess(String iconUrl);

		void onFailure();
	}

	/** Told the address of a user's head picture. */
	public interface OnHeadUrlListener {
		void onHeadUrl(String headUrl);
	}

	/**
	 * Logs in with an account (an e-mail address when type is 0, a phone number when 1) and the
	 * hash of its password. A granted log-in is stored in {@link UserSession}, which announces it.
	 * 
	 * @param showResult whether to tell the user, in a toast, how it went
	 */
	public static void login(final boolean showResult, Activity activity, String account,
			String passwordHash, int type) {
		final Context context = activity.getApplicationContext();
		if (UserSession.getContext() == null) {
			UserSession.init(context);
		}
		HttpPoster.post(USER_API + "login", new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				String message = "登录失败";
				try {
					JsonResponse response = new JsonResponse(content);
					if (response.getInt("result") == 1) {
						UserSession.signIn(response.getJSONObject("data"));
						message = "登录成功";
					} else {
						message = response.optString("data", message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (showResult) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (showResult) {
					Toast.makeText(context, "网络繁忙,稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}, new BasicNameValuePair("account", account),
				new BasicNameValuePair("password", passwordHash),
				new BasicNameValuePair("logintype", Integer.toString(type)),
				new BasicNameValuePair("product", Integer.toString(UserSession.getProductType())),
				new BasicNameValuePair("os", "2"));
	}

	/**
	 * Asks for the profile of the logged-in account (data.currentuser: counts, summary, covers).
	 * The reply goes to the callback unless the activity's requests are cancelled first
	 * ({@link RequestManager#cancelRequests}).
	 */
	public static void fetchUserInfo(Activity activity, HttpCallback callback, String userId) {
		HttpPoster.post(USER_API + "getmyinfo", RequestManager.track(activity, callback),
				new BasicNameValuePair("guid", userId),
				new BasicNameValuePair("token", UserSession.getToken()));
	}

	/**
	 * Asks for another user's card (data: avatar, nickname, sex, status: 0 when the account
	 * follows the user, uname, address, number).
	 */
	public static void getUserInfo(HttpCallback callback, String guid) {
		HttpPoster.post(USER_API + "getuserinfo", callback, new BasicNameValuePair("guid", guid),
				new BasicNameValuePair("myguid", UserSession.getUserId()));
	}

	/**
	 * Sends a picture as the account's avatar, on the calling thread; the callback hears the new
	 * avatar's address on the main thread.
	 */
	public static void upload(String path, final Callback callback) {
		List<NameValuePair> files = new ArrayList<NameValuePair>();
		files.add(new BasicNameValuePair("avatar", path));
		String content = HttpUploader.upload(USER_API + "uploadavatar", files, new NameValuePair[] {
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("token", UserSession.getToken()) });
		String url = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				JsonResponse response = new JsonResponse(content);
				if (response.getInt("result") == 1) {
					url = response.getJSONObject("data").getString("avatar");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final String iconUrl = url;
		if (iconUrl != null) {
			UserSession.setAvatarUrl(iconUrl);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (iconUrl != null) {
					callback.onSuccess(iconUrl);
				} else {
					callback.onFailure();
				}
			}
		});
	}

	/** Gives an uploaded video (fid) the account's name and avatar as its author. */
	public static void upload(Context context, String fid) {
		if (UserSession.getContext() == null) {
			UserSession.init(context);
		}
		HttpPoster.post(FILE_API + "setauthor", new HttpCallback(),
				new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("author", UserSession.getUserName()),
				new BasicNameValuePair("head", UserSession.getAvatarUrl()));
	}

	/** Reports that the account has shared a video to another app, which earns it score. */
	public static void upload(Context context) {
		if (UserSession.getContext() == null) {
			UserSession.init(context);
		}
		HttpPoster.post(USER_API + "sharescore", new HttpCallback(),
				new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("product", Integer.toString(UserSession.getProductType())));
	}

	/** Asks whether the account may comment on the video; the answer comes on the main thread. */
	public static void checkCommentPermission(final ActionCallback callback, String fid) {
		HttpPoster.post(COMMENT_API + "check", new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				try {
					JsonResponse response = new JsonResponse(content);
					if (response.getInt("result") == 1) {
						callback.onSuccess();
					} else {
						callback.onFailure(response.optString("data", "暂时不能评论"));
					}
				} catch (JSONException e) {
					callback.onFailure("服务器繁忙,请稍后重试");
				}
			}

			@Override
			public void onFailure(Throwable error) {
				callback.onFailure("网络繁忙,稍后再试");
			}
		}, new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("fid", fid));
	}
}
