/*
 * Slides the outgoing clip out to the right while the incoming one comes in from the left,
 * mirroring the left slide. Clip A's rect pair shifts one output width right. Clip B's pair goes
 * from one width left of its crop to the crop itself. The source rect falls back from display rect
 * to crop rect to full frame, and the target crop falls back to full frame. Clip B's shifted rect
 * is passed first.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 向右滑动转场
 */
public class TransitionRight extends Transition {


    public static final Parcelable.Creator<TransitionRight> CREATOR = new Parcelable.Creator<TransitionRight>() {
        public TransitionRight createFromParcel(Parcel in) {
            TransitionRight obj = new TransitionRight();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionRight[] newArray(int size) {
            return new TransitionRight[size];
        }
    };

    private TransitionRight() {
    }

    public TransitionRight(final ImageObject clipFrom, final ImageObject clipTo, int duration) {
        super(clipFrom, clipTo);
        // Durations below 1000 ms are raised to 1000.
        this.duration = Math.max(duration, 1000);
        setClips(clipFrom, clipTo);
        attachClips(clipFrom, clipTo);
    }

    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionRight(clipFrom, clipTo, duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();

        getClipA().setScaleType(1);
        ImageObject clipFrom = selectClip(true);
        Rect cropFrom = clipFrom.getDisplayRect();
        new Rect();
        if (cropFrom.isEmpty())
            cropFrom = clipFrom.getCropRect();
        if(cropFrom.isEmpty())
            cropFrom.set(0, 0, getWidth(), getHeight());

        Rect posFrom = new Rect(cropFrom);
        // With width 1280, (0,0,1280,720) pairs with (1280,0,2560,720), just right of the frame.
        posFrom.offset(getWidth(), 0);
        getClipA().setRectsWithSize(cropFrom, posFrom, getWidth(), getHeight());

        getClipB().setScaleType(1);
        Rect posTo = selectTarget(true).getCropRect();
        Rect posFrom2;
        if (posTo.isEmpty()) {
            // With no target crop, both rects start as the full output frame.
            posFrom2 = new Rect(0, 0, getWidth(), getHeight());
            posTo.set(posFrom2);

        } else {
            // Copied before the shift below so posFrom2 keeps the unshifted target.
            posFrom2 = new Rect(posTo);
        }
        // Applies to both branches: (0,0,1280,720) becomes (-1280,0,0,720).
        posTo.offset(-getWidth(), 0);
        getClipB().setRectsWithSize(posTo, posFrom2, getWidth(), getHeight());


        return true;
    }
}
