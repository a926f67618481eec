package com.rd.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.rd.login.UserLogin;

import org.json.JSONObject;

/**
 * The signed-in account: who is logged in, as the log-in reply gave it, kept in
 * SharedPreferences so that it outlives the process. Logging in or out sends the broadcast
 * "登录。注销action" + product type that the screens listen for.
 */
public final class UserSession {

	/** This app's product number on the servers. */
	public static final int PRODUCT_TYPE = 2;
	/** The broadcast sent when the account logs in or out. */
	public static final String LOGIN_ACTION = "登录。注销action" + PRODUCT_TYPE;

	/** The SharedPreferences file that holds the account. */
	public static final String PREFS = "user_session";

	private static final UserSession instance = new UserSession();
	private static volatile Context context;

	private static volatile String userId = "";
	private static volatile String token = "";
	private static volatile String userName = "";
	private static volatile String avatarUrl = "";
	private static volatile String address = "";
	private static volatile int sex;
	private static volatile int accountId;

	private UserSession() {
	}

	public static UserSession getInstance() {
		return instance;
	}

	/** Keeps the application context and reads the stored account. */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		init();
	}

	/** Reads the stored account again (another screen may have logged in or out). */
	public static synchronized void init() {
		if (context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		userId = prefs.getString("guid", "");
		token = prefs.getString("token", "");
		userName = prefs.getString("nickname", "");
		avatarUrl = prefs.getString("avatar", "");
		address = prefs.getString("address", "");
		sex = prefs.getInt("sex", 0);
		accountId = prefs.getInt("accountid", 0);
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isLoggedIn() {
		return !TextUtils.isEmpty(userId);
	}

	/** The account's guid on the servers; "" when logged out. */
	public static String getUserId() {
		return userId;
	}

	public static String getToken() {
		return token;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getAvatarUrl() {
		return avatarUrl;
	}

	public static String getAddress() {
		return address;
	}

	/** 0 male, 1 female. */
	public static int getSex() {
		return sex;
	}

	public static int getAccountId() {
		return accountId;
	}

	public static int getProductType() {
		return PRODUCT_TYPE;
	}

	/** Tells the user why log-in is needed and opens the log-in screen (request code 20). */
	public static void showLogin(Activity activity, int hintRes) {
		Toast.makeText(activity, hintRes, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(activity, UserLogin.class);
		intent.putExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin", true);
		activity.startActivityForResult(intent, 20);
	}

	/**
	 * Stores the account of a log-in reply's data (guid, token, nickname, avatar, sex, address,
	 * accountid) and announces it.
	 */
	static synchronized void signIn(JSONObject data) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit();
		editor.putString("guid", data.optString("guid"));
		editor.putString("token", data.optString("token"));
		editor.putString("nickname", data.optString("nickname"));
		editor.putString("avatar", data.optString("avatar"));
		editor.putString("address", data.optString("address"));
		editor.putInt("sex", data.optInt("sex"));
		editor.putInt("accountid", data.optInt("accountid"));
		editor.commit();
		init();
		context.sendBroadcast(new Intent(LOGIN_ACTION));
	}

	/** Forgets the stored account (log-out); the caller announces it with LOGIN_ACTION. */
	public static synchronized void signOut() {
		if (context != null) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		}
		userId = token = userName = avatarUrl = address = "";
		sex = 0;
		accountId = 0;
	}

	/** Keeps the account's new avatar address. */
	static synchronized void setAvatarUrl(String url) {
		avatarUrl = url == null ? "" : url;
		if (context != null) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("avatar", avatarUrl).commit();
		}
	}
}
