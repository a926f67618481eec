package com.rd.web;

import android.webkit.JavascriptInterface;

/**
 * What the category home page asks of the app through its script bridge ("android").
 */
public interface IJSSquareeBack {

    /** Opens a web page. */
    @JavascriptInterface
    void WebUrlJump(String url);

    /** Plays a video given its id. */
    @JavascriptInterface
    void PlayVideo(String vid);

    /** Shows a category's tab. */
    @JavascriptInterface
    void ListVideo(int classId, int index);

    /** Opens a topic's videos. */
    @JavascriptInterface
    void ListTheme(String theme, int themeId);

    /** Opens an app, or downloads it when it is not installed. */
    @JavascriptInterface
    void AppDown(String apkPackage, String fileUrl, long fileSize, String appName);

    /** Opens an event's page of topics. */
    @JavascriptInterface
    void WebUrlEventJump(String url);
}
