package com.rd.im.chat;

import java.util.Locale;

/**
 * Turns a user id of the contact list into the chat server's user name, which is kept in lower
 * case.
 */
public final class UserIdResolver {

	private UserIdResolver() {
	}

	public static String resolve(String hxUserId) {
		return hxUserId == null ? null : hxUserId.trim().toLowerCase(Locale.US);
	}
}
