/*
 * Stand-in, not the real library: Umeng feedback's reply (obfuscated name kept): b() its text,
 * c() when it was written. The user's replies are of this class, the developer's of com4.
 */
package com.umeng.fb.AUx;

import java.util.Date;

public class com5 {

	final String content;
	final long time;
	boolean sent;

	com5(String content, long time, boolean sent) {
		this.content = content;
		this.time = time;
		this.sent = sent;
	}

	public String b() {
		return content;
	}

	public Date c() {
		return new Date(time);
	}
}
