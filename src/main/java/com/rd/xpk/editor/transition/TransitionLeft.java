/*
 * Slides the outgoing clip out to the left while the incoming one comes in from the right, each
 * clip getting a rect pair one output width apart. prepare builds clip A's pair from the source
 * display or crop rect. It builds clip B's pair from the target crop rect, falling back to the
 * full frame. Clip B's shifted rect is passed first, the reverse of clip A. Durations under 1000
 * ms are raised to 1000.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 向左滑动转场
 */
public class TransitionLeft extends Transition {


    public static final Parcelable.Creator<TransitionLeft> CREATOR = new Parcelable.Creator<TransitionLeft>() {
        public TransitionLeft createFromParcel(Parcel in) {
            TransitionLeft obj = new TransitionLeft();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionLeft[] newArray(int size) {
            return new TransitionLeft[size];
        }
    };

    private TransitionLeft() {
    }

    public TransitionLeft(final ImageObject clipFrom, final ImageObject clipTo, int duration) {
        super(clipFrom, clipTo);
        // e.g. a requested 500 ms becomes 1000.
        this.duration = Math.max(duration, 1000);
        setClips(clipFrom, clipTo);
        attachClips(clipFrom, clipTo);
    }

    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionLeft(clipFrom, clipTo, duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();

        getClipA().setScaleType(1);
        ImageObject clipFrom = selectClip(true);
        Rect cropFrom = clipFrom.getDisplayRect();
        // Falls back from display rect to crop rect, then to the full output size.
        if (cropFrom.isEmpty())
            cropFrom = clipFrom.getCropRect();
        if(cropFrom.isEmpty())
            cropFrom.set(0, 0, getWidth(), getHeight());

        Rect posFrom = new Rect(cropFrom);
        // With width 1280, (0,0,1280,720) pairs with (-1280,0,0,720), one frame to the left.
        posFrom.offset(-getWidth(), 0);
        getClipA().setRectsWithSize(cropFrom, posFrom, getWidth(), getHeight());

        getClipB().setScaleType(1);
        Rect posTo = selectTarget(true).getCropRect();
        Rect cropTo;
        // An empty target crop is reset to the frame just right of the output, e.g.
        // (1280,0,2560,720), paired with the full frame.
        if (posTo.isEmpty()) {
            posTo.set(getWidth(), 0, getWidth() * 2, getHeight());
            cropTo = new Rect(0, 0, getWidth(), getHeight());

        } else {
            cropTo = new Rect(posTo);
            // cropTo was copied before this shift, so it keeps the unshifted target rect.
            posTo.offset(getWidth(), 0);
        }
        // Argument order is the reverse of clip A's: the off-screen rect comes first.
        getClipB().setRectsWithSize(posTo, cropTo, getWidth(), getHeight());


        return true;
    }
}
