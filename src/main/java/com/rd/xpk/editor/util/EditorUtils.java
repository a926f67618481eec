/*
 * Static helpers: bitmap sample size, installed APK size, an API-level check and a start/elapsed
 * timer. init stores a tag provider and whether the app is debuggable, which Logger reads; before
 * init, debuggable is false and Logger stays silent.
 */
package com.rd.xpk.editor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;

public final class EditorUtils {

    private static TagProvider tagProvider;

    private static boolean debuggable;
    private static boolean logEnabled;

    private static long startTime;

    /**
     * Needs outWidth and outHeight already filled. It starts from the smaller rounded ratio, then
     * grows until the pixel count is at most twice the requested area. Example: 4000x3000 into
     * 1000x750 gives 4, as 12,000,000/16 = 750,000 ≤ 1,500,000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int heightRatio = Math.round((float) rawHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) rawWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            final float reqSize = reqWidth * reqHeight * 2;
            final float remainSize = rawWidth * rawHeight;
            float inSampleSize2X = (inSampleSize * inSampleSize);
            while (remainSize / inSampleSize2X > reqSize) {
                inSampleSize2X = (++inSampleSize * inSampleSize);
            }
        }
        return inSampleSize;
    }

    public static String getApkSize(Context context) {
        String size = "0";
        // Any failure, such as an unknown package, leaves "0".
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            //get apk file length
            size = new File(applicationInfo.publicSourceDir).length() + "";
        } catch (Exception e) {
            // keep "0"
        }
        return size;
    }

    public static void init(Context context, TagProvider provider) {
        EditorUtils.tagProvider = provider;
        EditorUtils.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        // Nothing in this class sets it to true.
        EditorUtils.logEnabled = false;
    }

    public static void logElapsed(String tag, String message) {
        // Measured from the last startTiming; before any call startTime is 0, so it reports uptime
        // since boot.
        Logger.debug(tag, String.format("%s use time:%dms*******************************", message, SystemClock.uptimeMillis() - startTime));
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    static boolean isDebuggable() {
        return debuggable;
    }

    public static String getTag() {
        return tagProvider != null ? tagProvider.getTag() : null;
    }


    public static boolean isApi18OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static void startTiming() {
        startTime = SystemClock.uptimeMillis();
    }

    public interface TagProvider {
        String getTag();
    }

}
