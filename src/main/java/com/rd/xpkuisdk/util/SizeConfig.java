package com.rd.xpkuisdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Thumbnail sizes in pixels for the screen's density: the frames of the timelines, and the square
 * pictures of the filter and theme lists.
 */
public final class SizeConfig {

    public static int thumbWidth, thumbHeight;
    public static int thumbnailSize;

    static {
        apply(Resources.getSystem().getDisplayMetrics());
    }

    private SizeConfig() {
    }

    public static void init(Context context) {
        apply(context.getResources().getDisplayMetrics());
    }

    private static void apply(DisplayMetrics metrics) {
        thumbHeight = Math.round(50 * metrics.density);
        thumbWidth = thumbHeight;
        thumbnailSize = Math.round(60 * metrics.density);
    }
}
