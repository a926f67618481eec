/*
 * Stand-in, not the real library: LeCloud's delivery engine, which the video-on-demand player needs
 * running. init starts it for the application, destory (its spelling) stops it.
 */
package com.lecloud.common.cde;

import android.content.Context;

public final class LeCloud {

	private static Context context;

	private LeCloud() {
	}

	public static synchronized void init(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static synchronized void destory() {
		context = null;
	}

	/** Whether init has run and destory has not. */
	public static synchronized boolean isStarted() {
		return context != null;
	}
}
