package com.rd.lib.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.rd.recorder.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Facts about the app, the device and its screen.
 */
public final class AppInfo {

    /** Video containers that the editor opens. */
    private static final Set<String> VIDEO_TYPES = new HashSet<String>(Arrays.asList("mp4", "3gp",
            "3g2", "m4v", "mov", "mkv", "webm"));

    private static boolean debuggable;

    private AppInfo() {
    }

    /** Reads the facts that are fixed for the run: whether the app is a debuggable build. */
    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether temporary files (video shots, thumbnails) are kept after use: in debuggable builds. */
    public static boolean isCacheRetained() {
        return debuggable;
    }

    /** The device's Android id, "" when the system has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Copies an asset to a file, replacing the file.
     * 
     * @return false when the asset is missing or the file cannot be written
     */
    public static boolean copyAsset(AssetManager assets, String assetName, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(assetName);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** The application's label. */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null ? context.getPackageName() : label.toString();
    }

    /** The app's version name ("" when the package is unknown). */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * getDensity());
    }

    /**
     * The channel the app was published through (the manifest's "UMENG_CHANNEL" meta-data),
     * "default" when the manifest names none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        return "default";
    }

    /**
     * The query a web page's address takes in its "%s": the system (os=2, Android), the app's
     * version and its channel.
     */
    public static String getUrlParam(Context context) {
        return "os=2&versions=" + getVersionName(context) + "&channel=" + getChannel(context);
    }

    /** Whether a package of that name is installed. */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The height of the status bar, in pixels; 0 when the system does not say. */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * @return 0 when offline, 1 for mobile data, 2 for Wi-Fi, 3 for any other network
     */
    public static int getNetworkType(Context context) {
        return NetworkUtils.getNetworkType(context);
    }

    /**
     * @return 0 when offline, 2 when connected by any network
     */
    public static int getNetworkState(Context context) {
        return getNetworkType(context) == 0 ? 0 : 2;
    }

    /** Whether the file's type is one the editor opens, judged by its extension. */
    public static boolean isSupported(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 && VIDEO_TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    /** Whether the system UI (navigation bar) can be hidden. */
    public static boolean isSystemUiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
