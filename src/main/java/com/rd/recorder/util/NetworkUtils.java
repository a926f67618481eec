/*
 * Small device checks: SDK-level tests for API 16 and API 18, and a classification of the current
 * network connection.
 */
package com.rd.recorder.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkUtils {
    public NetworkUtils() {
    }

    public static boolean supportsJellyBean() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean supportsJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    // Returns 0 when offline, 2 for wifi, 1 for mobile, 3 for anything else.
    public static int getNetworkType(Context context) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE, and types 0 and 1 below are
        // ConnectivityManager.TYPE_MOBILE and TYPE_WIFI.
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            NetworkInfo.State gprs = NetworkInfo.State.UNKNOWN;
            NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
            NetworkInfo mobileInfo = conn.getNetworkInfo(0);
            if (mobileInfo != null) {
                gprs = mobileInfo.getState();
            }

            NetworkInfo wifiInfo = conn.getNetworkInfo(1);
            if (wifiInfo != null) {
                wifi = wifiInfo.getState();
            }

            // Wifi wins when both are connected. An active network where neither wifi nor mobile
            // is connected yields 3.
            return wifi.equals(NetworkInfo.State.CONNECTED) ? 2 : (gprs.equals(NetworkInfo.State.CONNECTED) ? 1 : 3);
        } else {
            return 0;
        }
    }
}
