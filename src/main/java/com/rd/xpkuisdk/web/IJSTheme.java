package com.rd.xpkuisdk.web;

import android.webkit.JavascriptInterface;

/**
 * What the theme store's page calls in the app.
 */
public interface IJSTheme {
    /** Download the theme archive at url. */
    @JavascriptInterface
    void DownTheme(String id, String name, String url);
}
