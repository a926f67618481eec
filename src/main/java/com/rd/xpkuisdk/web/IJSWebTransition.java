package com.rd.xpkuisdk.web;

import android.webkit.JavascriptInterface;

/**
 * What the transition store's page calls in the app.
 */
public interface IJSWebTransition {
    /** Download the transition archive at url; desc_url is the transition's description. */
    @JavascriptInterface
    void DownTranstion(String id, String name, String url, String desc_url);

    /** Use the downloaded transition of that id. */
    @JavascriptInterface
    void useTheTranstion(String id, String ids);

    @JavascriptInterface
    void progress1(String code, String type);
}
