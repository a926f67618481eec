package com.rd.kx.config;

import android.content.Context;
import android.text.TextUtils;

import com.rd.account.UserSession;

/**
 * Values the title screen fills in for a new video: the author is the signed-in user.
 */
public final class ConfigManager {

	private static final ConfigManager instance = new ConfigManager();

	private ConfigManager() {
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	/** Reads the stored account, which another screen may have changed. */
	public void init(Context context) {
		UserSession.init(context);
	}

	/** The signed-in user's name, or the given text when nobody is signed in. */
	public String getAuthorName(String emptyValue) {
		String name = UserSession.getUserName();
		return UserSession.isLoggedIn() && !TextUtils.isEmpty(name) ? name : emptyValue;
	}
}
