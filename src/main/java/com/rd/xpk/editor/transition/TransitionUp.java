/*
 * Vertical slide in the opposite direction to the down slide. Clip A's rect pair moves up by the
 * output height less the source top. Clip B's pair starts below the frame and ends at its crop.
 * The source rect comes from the display rect, then the crop rect, then the full frame, and the
 * target from its crop rect or the full frame. Durations under 1000 ms are raised to 1000.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 向上滑动转场
 */
public class TransitionUp extends Transition {


    public static final Parcelable.Creator<TransitionUp> CREATOR = new Parcelable.Creator<TransitionUp>() {
        public TransitionUp createFromParcel(Parcel in) {
            TransitionUp obj = new TransitionUp();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionUp[] newArray(int size) {
            return new TransitionUp[size];
        }
    };

    private TransitionUp() {
    }

    public TransitionUp(final ImageObject clipFrom, final ImageObject clipTo, int duration) {
        super(clipFrom, clipTo);
        // Minimum duration is 1000 ms.
        this.duration = Math.max(duration, 1000);
        setClips(clipFrom, clipTo);
        attachClips(clipFrom, clipTo);
    }

    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionUp(clipFrom, clipTo, duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();
        getClipA().setScaleType(1);
        ImageObject clipFrom = selectClip(true);
        Rect cropFrom = clipFrom.getDisplayRect();
        if (cropFrom.isEmpty())
            cropFrom = clipFrom.getCropRect();
        if(cropFrom.isEmpty())
            cropFrom.set(0, 0, getWidth(), getHeight());

        // Read once so both clips shift by the same amount.
        int top = cropFrom.top;
        Rect posFrom = new Rect(cropFrom);
        // Height 720, top 0: (0,0,1280,720) pairs with (0,-720,1280,0), just above the frame.
        posFrom.offset(0, -getHeight() + top);
        getClipA().setRectsWithSize(cropFrom, posFrom, getWidth(), getHeight());
        getClipB().setScaleType(1);
        Rect cropTo = selectTarget(true).getCropRect();
        Rect posTo;
        // Both rects become the full frame as separate objects so the offset below moves only
        // cropTo.
        if (cropTo.isEmpty()) {
            posTo = new Rect(0, 0, getWidth(), getHeight());
            cropTo = new Rect(posTo);
        } else {
            posTo = new Rect(cropTo);
        }
        // Same numbers: cropTo becomes (0,720,1280,1440) below the frame while posTo stays at the
        // target rect.
        cropTo.offset(0, -top + getHeight());
        getClipB().setRectsWithSize(cropTo, posTo, getWidth(), getHeight());
        return true;
    }
}
