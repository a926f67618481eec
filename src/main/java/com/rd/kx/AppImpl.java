package com.rd.kx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rd.account.UserSession;
import com.rd.common.UserManager;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.utils.MediaUtils;
import com.rd.xpkuisdk.SdkManager;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;

/**
 * The app's Application: sets up settings, the signed-in account, media helpers, sharing and push, the
 * editing SDK (its libraries and app-key check) and the editor's own libraries, and keeps the open screens
 * so that the app can be left as a whole.
 */
public class AppImpl extends Application {

	private static AppImpl instance;

	private final ArrayList<Activity> activities = new ArrayList<Activity>();
	private boolean sdkReady;
	private boolean mainEntryActive;

	public static AppImpl getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
		AppSettings.init(this);
		UserManager.getInstance().init(this);
		MediaUtils.init(this);
		XGPushManager.registerPush(this);
		try {
			MobileVideoEditorJNI.loadLibraries();
			// The app has no key of the SDK's own: its check answers as the server says.
			SdkManager.initialize(this, getPackageName(), "", UserSession.getUserId());
			sdkReady = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/** Whether the SDKs' set-up completed: their libraries loaded and SdkManager initialised. */
	public boolean isSdkReady() {
		return sdkReady;
	}

	public void setMainEntryActive(boolean active) {
		mainEntryActive = active;
	}

	/**
	 * Closes every screen of the app and frees the SDK's resources; with kill, the process ends too.
	 */
	public void exitApp(boolean kill) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		SdkManager.shutdown(this);
		if (kill) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
