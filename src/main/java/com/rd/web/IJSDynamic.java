package com.rd.web;

import android.webkit.JavascriptInterface;

/**
 * What the news-feed page asks of the app through its script bridge ("android").
 */
public interface IJSDynamic {

    @JavascriptInterface
    void UserHome(String userId);

    @JavascriptInterface
    void ShareVideo(String dataUrl);

    @JavascriptInterface
    void PlayVideo(String dataUrl);

    /** Opens a video's comments. */
    @JavascriptInterface
    void PingList(String dataUrl);

    /** Opens the list of who liked a video. */
    @JavascriptInterface
    void ZanList(String listUrl);

    /** Likes a video. */
    @JavascriptInterface
    void ZanVideo(String dataUrl);

    /** Goes to finding people to follow. */
    @JavascriptInterface
    void FindUser();
}
