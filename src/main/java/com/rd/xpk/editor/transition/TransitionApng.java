/*
 * Slides vertically between two clips. Clip A's rect pair runs from its crop to a copy pushed down
 * by the output height less the source top. Clip B's pair runs from one output height above to its
 * crop. prepare takes the source rect from the display rect, then the crop rect, then the full
 * frame, and the target from its crop rect or the full frame. Durations under 1000 ms are raised
 * to 1000.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

import java.io.File;
import java.security.InvalidParameterException;

/**
 * Apng 过渡
 */
public class TransitionApng extends Transition {


    /**
     * Uses the private constructor, which skips the file check; the path comes only from the
     * parcel.
     */
    public static final Parcelable.Creator<TransitionApng> CREATOR = new Parcelable.Creator<TransitionApng>() {
        public TransitionApng createFromParcel(Parcel in) {
            TransitionApng obj = new TransitionApng();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionApng[] newArray(int size) {
            return new TransitionApng[size];
        }
    };

    private TransitionApng() {
    }

    public TransitionApng(final ImageObject clipFrom, final ImageObject clipTo, String apng_path, int duration) {
        super(clipFrom, clipTo);
        // Bad paths fail here rather than at playback; createTransition sends the stored path back
        // through this check, so copying throws if the file has since been removed.
        if (TextUtils.isEmpty(apng_path) || !new File(apng_path).exists()) {
            throw new InvalidParameterException("Apng file path is null or not exists!");
        }
        // Durations under one second are raised: 400 becomes 1000.
        this.duration = Math.max(duration, 1000);
        setClips(clipFrom, clipTo);
        attachClips(clipFrom, clipTo);
        this.path = apng_path;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Read after the base fields, matching the order writeToParcel writes them.
        this.path = in.readString();
    }

    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionApng(clipFrom, clipTo, this.path, this.duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();
        getClipA().setScaleType(0);
        ImageObject clipFrom = selectClip(true);
        Rect cropFrom = clipFrom.getDisplayRect();
        // Falls back from the display rect to the crop rect, then to the full output size.
        if (cropFrom.isEmpty())
            cropFrom = selectClip(true).getCropRect();
        if (cropFrom.isEmpty())
            cropFrom.set(0, 0, getWidth(), getHeight());
        getClipA().setRangeOffsets(0, 0);
        getClipA().setRectsWithSize(cropFrom, null, getWidth(), getHeight());
        getClipB().setScaleType(0);
        // Clip B takes its frames from the APNG path instead of its own image.
        getClipB().setFramePath(path);
        Rect cropTo = selectTarget(true).getCropRect();
        if (cropTo.isEmpty())
            cropTo.set(0, 0, getWidth(), getHeight());
        getClipB().setRectsWithSize(cropTo, null, getWidth(), getHeight());
        getClipB().setRangeOffsets(0, 0);
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(path);
    }

    private String path;
}
