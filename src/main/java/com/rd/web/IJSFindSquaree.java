package com.rd.web;

import android.webkit.JavascriptInterface;

/**
 * What the square page asks of the app through its script bridge ("android").
 */
public interface IJSFindSquaree {

    /** Opens an event's page of topics. */
    @JavascriptInterface
    void WebUrlEventJump(String url);

    /** Opens a topic's videos. */
    @JavascriptInterface
    void ListTheme(String theme, int themeId);

    /** Opens the video search. */
    @JavascriptInterface
    void FindVideo();

    /** Opens a web page. */
    @JavascriptInterface
    void WebUrlJump(String url);

    /** Opens a category's video list. */
    @JavascriptInterface
    void ClassVideoList(String url);

    /** Opens an app, or downloads it when it is not installed. */
    @JavascriptInterface
    void AppDown(String apkPackage, String fileUrl, long fileSize, String appName);

    @JavascriptInterface
    void PlayVideo(String dataUrl);
}
