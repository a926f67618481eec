package com.rd.upload;

import android.content.Context;

import com.rd.account.UserSession;

import java.util.Map;

/**
 * Reads the account's stored authorization (guid, token, nickname, avatar, ...) as saved by the
 * log-in.
 */
public final class AuthStore {

	private AuthStore() {
	}

	public static Map<String, ?> load(Context context) {
		return context.getSharedPreferences(UserSession.PREFS, Context.MODE_PRIVATE).getAll();
	}
}
