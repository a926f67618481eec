package com.rd.xpkuisdk.web;

import android.webkit.JavascriptInterface;

/**
 * What the music library's music page calls in the app.
 */
public interface IJSSinger {
    /** Use the downloaded piece of that id. */
    @JavascriptInterface
    void SelectedMusic(String id, String ids);

    /** Download the piece at url. */
    @JavascriptInterface
    void DowningMusic(String url, String id, long size, String name, String path);

    @JavascriptInterface
    void FansListJump(String usermark);

    @JavascriptInterface
    void DetailsInfo(String url);
}
