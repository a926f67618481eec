package com.rd.xpkuisdk.model;

import android.graphics.Rect;

/**
 * One thumbnail frame of a clip on the timeline strip: which frame bitmap, the part of it shown
 * and where on the strip it is drawn.
 */
public class ClipFrame {

    public int frameIndex;
    public final Rect srcRect;
    public final Rect dstRect;
    /** The frame lies under a transition into the next clip. */
    public final boolean hasTransition;
    /** The frame repeats the bitmap of the frame before it. */
    public final boolean isDuplicate;

    public ClipFrame(int frameIndex, Rect srcRect, Rect dstRect, boolean hasTransition, boolean isDuplicate) {
        this.frameIndex = frameIndex;
        this.srcRect = srcRect;
        this.dstRect = dstRect;
        this.hasTransition = hasTransition;
        this.isDuplicate = isDuplicate;
    }
}
