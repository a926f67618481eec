/*
 * Stand-in, not the real library: Umeng feedback's agent (obfuscated names kept): a() is the
 * default conversation (AUx.com2), b() syncs it.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.AUx.com2;

public class aux_2 {

	private final com2 conversation;

	public aux_2(Context context) {
		conversation = new com2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public com2 a() {
		return conversation;
	}

	public void b() {
		conversation.a((com2.nul) null);
	}
}
