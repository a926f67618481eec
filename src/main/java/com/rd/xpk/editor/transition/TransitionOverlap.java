/*
 * Keeps both clips in place, each at its own crop rect with no second rect, so nothing slides. The
 * two clips differ only in how range offsets are set. The source rect falls back from display rect
 * to crop rect to full frame, and the target rect from crop rect to full frame. Durations are
 * clamped to at least 1000 ms, and createTransition repeats the effect for a new clip pair.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 重叠渐变转场
 */
public class TransitionOverlap extends Transition {


    public static final Parcelable.Creator<TransitionOverlap> CREATOR = new Parcelable.Creator<TransitionOverlap>() {
        public TransitionOverlap createFromParcel(Parcel in) {
            TransitionOverlap obj = new TransitionOverlap();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionOverlap[] newArray(int size) {
            return new TransitionOverlap[size];
        }
    };

    private TransitionOverlap() {
    }

    public TransitionOverlap(final ImageObject clipFrom, final ImageObject clipTo,   int duration) {
        super(clipFrom, clipTo);
        // e.g. 300 ms becomes 1000.
        this.duration = Math.max(duration, 1000);
        setClips(clipFrom, clipTo);
        attachClips(clipFrom, clipTo);
    }

    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionOverlap(clipFrom, clipTo, duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();
        getClipA().setScaleType(0);
        ImageObject clipFrom = selectClip(true);
        Rect cropFrom = clipFrom.getDisplayRect();
        // Second lookup of the same source clip, used only when the display rect is empty.
        if (cropFrom.isEmpty())
            cropFrom = selectClip(true).getCropRect();
        if(cropFrom.isEmpty())
            cropFrom.set(0, 0, getWidth(), getHeight());

        // Clip A's remaining duration goes in the second offset and clip B's in the first, the
        // mirror of the order the blink transition uses.
        getClipA().setRangeOffsets(0, getClipA().getRemainingDuration());
        getClipA().setRectsWithSize(cropFrom, null, getWidth(), getHeight());

        getClipB().setScaleType(0);
        Rect cropTo = selectTarget(true).getCropRect();
        // An empty target crop falls back to the whole output.
        if(cropTo.isEmpty())
            cropTo.set(0, 0, getWidth(), getHeight());
        getClipB().setRectsWithSize(cropTo, null, getWidth(), getHeight());
        getClipB().setRangeOffsets(getClipB().getRemainingDuration(), 0);

        return true;
    }
}
