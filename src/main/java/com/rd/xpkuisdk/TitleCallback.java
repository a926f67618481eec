/*
 * Callback that receives a title string.
 */
package com.rd.xpkuisdk;

public interface TitleCallback {
    public void onTitle(String title);

}
