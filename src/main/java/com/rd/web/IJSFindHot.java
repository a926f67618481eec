package com.rd.web;

import android.webkit.JavascriptInterface;

/**
 * What the hot-list page asks of the app through its script bridge ("android").
 */
public interface IJSFindHot {

    /** Opens a user's page. */
    @JavascriptInterface
    void UserHome(String userId);

    /** Plays a video; the argument is the address of the video's data. */
    @JavascriptInterface
    void PlayVideo(String dataUrl);

    /** Opens the video search. */
    @JavascriptInterface
    void FindVideo();
}
