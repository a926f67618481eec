package com.rd.xpkuisdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

/**
 * Small helpers of the editor's screens: toasts, ids, screen rotation, and the recorder's
 * settings kept across runs.
 */
public final class ExitHelper {

    private static SharedPreferences prefs;

    private ExitHelper() {
    }

    /**
     * @param userAgent what the SDK's HTTP requests give as their User-Agent
     */
    public static void init(Context context, String userAgent) {
        prefs = context.getApplicationContext().getSharedPreferences("xpk_settings",
                Context.MODE_PRIVATE);
        if (userAgent != null && userAgent.length() > 0) {
            System.setProperty("http.agent", userAgent);
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** A new id, unique for each call; the editors give it to a word and to its view. */
    public static int nextId() {
        return View.generateViewId();
    }

    /** Whether the recorder keeps one clip instead of several. */
    public static boolean isSingleClipMode() {
        return prefs.getBoolean("single_clip", false);
    }

    public static void setSingleClipMode(boolean single) {
        prefs.edit().putBoolean("single_clip", single).apply();
    }

    /** Whether the recorder's watermark choice is locked. */
    public static boolean isSelectLocked() {
        return prefs.getBoolean("select_locked", false);
    }

    public static View getDecorView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Opens the system's settings page of the given app. */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The device angle rounded to 0, 90, 180 or 270. The last rounded angle is kept until the
     * device has turned 50 degrees past it, so the result does not flicker near a boundary.
     */
    public static int roundOrientation(int orientation, int lastOrientation) {
        boolean change;
        if (lastOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            change = true;
        } else {
            int dist = Math.abs(orientation - lastOrientation);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + 5;
        }
        if (change) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return lastOrientation;
    }

    /** The display's rotation in degrees. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
