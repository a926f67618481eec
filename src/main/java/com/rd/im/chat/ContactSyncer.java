package com.rd.im.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.account.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Keeps the chat partners' nicknames and avatars on the device, by chat user name, for the
 * conversation list and the chat screen.
 */
public final class ContactSyncer {

	private static final String PREFS = "chat_contacts";

	private ContactSyncer() {
	}

	public static void saveContacts(List<User> users) {
		Context context = UserSession.getContext();
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit();
		for (User user : users) {
			JSONObject json = new JSONObject();
			try {
				json.put("nick", user.getNick());
				json.put("avatar", user.getAvatar());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString(user.getUsername(), json.toString());
		}
		editor.commit();
	}

	/** The partner saved under the chat user name, or null. */
	public static User getContact(String username) {
		Context context = UserSession.getContext();
		if (context == null || username == null) {
			return null;
		}
		String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(
				username, null);
		if (stored == null) {
			return null;
		}
		User user = new User(username);
		try {
			JSONObject json = new JSONObject(stored);
			user.setNick(json.optString("nick", null));
			user.setAvatar(json.optString("avatar", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
}
