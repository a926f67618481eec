package com.rd.xpkuisdk.web;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.auX.theme.ThemeInfo;

import java.util.List;

/**
 * The editor's web pages (theme store, music library, transition store) and the settings of the
 * web views that show them. The addresses end in a query, so callers append "&name=value".
 */
public final class WebUtils {

    private static final String BASE = "http://api.example/app/openapi/";
    private static final String QUERY = "?os=2";

    private WebUtils() {
    }

    /**
     * Scripts and page storage on; pages come from the cache first when there is no network.
     */
    public static void init(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(AppInfo.getNetworkType(context) == 0 ? WebSettings.LOAD_CACHE_ELSE_NETWORK
                : WebSettings.LOAD_DEFAULT);
    }

    /**
     * The theme store, told which themes are downloaded (their ids, separated by commas).
     */
    public static String themelist(List<ThemeInfo> downloaded) {
        StringBuilder ids = new StringBuilder();
        for (ThemeInfo theme : downloaded) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(theme.getSortOrder());
        }
        return BASE + "sdk/themelist" + QUERY + "&themeidstr=" + ids;
    }

    /** The music library's page of singers, as the app's own music pages. */
    public static String singerlist() {
        return BASE + "music/singerlist" + QUERY;
    }

    /** The transition store. */
    public static String transitionlist() {
        return BASE + "sdk/transitionlist" + QUERY;
    }
}
