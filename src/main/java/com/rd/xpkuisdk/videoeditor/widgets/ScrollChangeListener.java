/*
 * Receives a timeline's scroll offset on scroll, on settle and on touch-down.
 */
package com.rd.xpkuisdk.videoeditor.widgets;

public interface ScrollChangeListener {
    void onScrolled(int newPosition, boolean isPlaying);

    void onScrollSettled(int newPosition, boolean isPlaying);

    void onTouchDown(int newPosition, boolean isPlaying);
}
