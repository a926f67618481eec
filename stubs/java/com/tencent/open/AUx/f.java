/*
 * Stand-in, not the real library: Tencent open SDK's thread helper (obfuscated name kept); a() is
 * the handler of the main thread.
 */
package com.tencent.open.AUx;

import android.os.Handler;
import android.os.Looper;

public final class f {

	private f() {
	}

	public static Handler a() {
		return new Handler(Looper.getMainLooper());
	}
}
