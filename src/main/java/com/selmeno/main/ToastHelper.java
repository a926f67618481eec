/*
 * Shows text through one shared Toast, reusing it and replacing its text, and hides it after the
 * given number of milliseconds by posting a cancel task that each new call first removes.
 */
package com.selmeno.main;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class ToastHelper {
	private static Toast toast;
	private static Handler handler = new Handler();
	private static Runnable hideToastTask = new Runnable() {
		public void run() {
			toast.cancel();
		}
	};

	public static void showToast(Context context, String text,int during) {
		handler.removeCallbacks(hideToastTask);
		if (toast != null) {
			toast.setText(text);
		} else {
			toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
		}
		handler.postDelayed(hideToastTask, during);
		toast.show();
	}
	
}
