package com.rd.xpkuisdk.web;

import android.webkit.JavascriptInterface;

/**
 * What the music library's singer page calls in the app.
 */
public interface IJSWebMusic {
    /** Open the music page at url (of the singer tapped). */
    @JavascriptInterface
    void PersonalMusic(String url);
}
