package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 向下滑动转场
 */
public class TransitionDown extends Transition {


    /**
     * Lets a parcel rebuild this exact subclass; the private constructor skips all clip setup, so
     * only parcel state is restored.
     */
    public static final Parcelable.Creator<TransitionDown> CREATOR = new Parcelable.Creator<TransitionDown>() {
        public TransitionDown createFromParcel(Parcel in) {
            TransitionDown obj = new TransitionDown();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionDown[] newArray(int size) {
            return new TransitionDown[size];
        }
    };

    private TransitionDown() {
    }

    public TransitionDown(final ImageObject clipA, final ImageObject clipB, int duration) {
        super(clipA, clipB);
        this.duration = Math.max(duration, 1000);
        setClips(clipA, clipB);
        attachClips(clipA, clipB);
    }

    @Override
    public final Transition createTransition(ImageObject clipA, ImageObject clipB) {
        return new TransitionDown(clipA, clipB, duration);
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

        // Read once so clip A's drop and clip B's rise use the same distance.
        int top = cropFrom.top;
        Rect posFrom = new Rect(cropFrom);
        // With a 720-high output and top 0, (0,0,1280,720) pairs with (0,720,1280,1440), just
        // below the frame; with top 40 the copy still lands with its top at 720.
        posFrom.offset(0, getHeight() - top);
        getClipA().setRectsWithSize(cropFrom, posFrom, getWidth(), getHeight());
        getClipB().setScaleType(1);
        Rect cropTo = selectTarget(true).getCropRect();
        Rect posTo;
        // An empty target crop becomes the full frame for both rects, as separate objects so the
        // later offset moves only cropTo.
        if (cropTo.isEmpty()) {
            posTo = new Rect(0, 0, getWidth(), getHeight());
            cropTo = new Rect(posTo);
        } else {
            posTo = new Rect(cropTo);
        }
        // Same numbers: cropTo becomes (0,-720,1280,0) above the frame while posTo stays at the
        // target rect.
        cropTo.offset(0, top - getHeight());
        getClipB().setRectsWithSize(cropTo, posTo, getWidth(), getHeight());
        return true;
    }
}
