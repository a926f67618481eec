package com.rd.im.chat;

import android.app.Activity;
import android.content.Intent;

import com.rd.activity.Message_chat;

/**
 * Opens the chat with one partner.
 */
public final class ChatOpener {

	private ChatOpener() {
	}

	/** @param username the partner's chat user name (extra "userId") */
	public static void open(Activity activity, String username) {
		Intent intent = new Intent(activity, Message_chat.class);
		intent.putExtra("userId", username);
		activity.startActivity(intent);
	}
}
