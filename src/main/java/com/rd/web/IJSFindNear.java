package com.rd.web;

import android.webkit.JavascriptInterface;

/**
 * What the nearby page asks of the app through its script bridge ("android"). Each argument is
 * the address of a video's data, a list's address or a user id, as named.
 */
public interface IJSFindNear {

    @JavascriptInterface
    void PlayVideo(String dataUrl);

    /** Opens the list of who liked a video. */
    @JavascriptInterface
    void ZanList(String listUrl);

    @JavascriptInterface
    void ShareVideo(String dataUrl);

    /** Likes a video. */
    @JavascriptInterface
    void ZanVideo(String dataUrl);

    /** Opens a video's comments. */
    @JavascriptInterface
    void PingList(String dataUrl);

    @JavascriptInterface
    void UserHome(String userId);
}
