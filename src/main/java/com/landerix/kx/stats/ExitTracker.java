package com.landerix.kx.stats;

import android.content.Context;

import com.rd.common.AppCacheDir;
import com.rd.ianalysis.AnalysisProxy;

/**
 * Tells the analytics that the user is leaving the app, so its session ends and its events are
 * sent before the process goes.
 */
public final class ExitTracker {

	private ExitTracker() {
	}

	public static void onExit() {
		Context context = AppCacheDir.getContext();
		if (context != null) {
			AnalysisProxy.onKillProcess(context);
		}
	}
}
