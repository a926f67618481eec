/*
 * Fills both clips of a transition with one solid color, white unless a subclass passes another
 * through the protected constructor. That constructor turns the color into four image bytes and
 * gives both clips the same array with rotation cleared. prepare stretches both clips over the
 * whole output with no crop and sets their range offsets from each clip's remaining duration.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 白场闪白
 */
public class TransitionBlinkWhite extends Transition {

    public static final Parcelable.Creator<TransitionBlinkWhite> CREATOR = new Parcelable.Creator<TransitionBlinkWhite>() {
        public TransitionBlinkWhite createFromParcel(Parcel in) {
            TransitionBlinkWhite obj = new TransitionBlinkWhite();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionBlinkWhite[] newArray(int size) {
            return new TransitionBlinkWhite[size];
        }
    };

    protected TransitionBlinkWhite() {
        //for stream reader
    }

    /**
     * @param clipFrom 源
     * @param clipTo   目标
     * @param duration 过渡时长 ms
     */
    public TransitionBlinkWhite(final ImageObject clipFrom, final ImageObject clipTo, int duration) {
        this(clipFrom, clipTo, duration,Color.WHITE);
    }

    protected TransitionBlinkWhite(final ImageObject clipFrom, final ImageObject clipTo, int duration,int color) {
        super(clipFrom, clipTo);
        // The floor here is 250 ms, lower than the slides' one second; e.g. 100 becomes 250.
        this.duration = Math.max(duration, 250);
        copyClips(clipFrom, clipTo, true);
        ByteBuffer colorBuffer = ByteBuffer.allocate(4);
        // Little-endian stores the color int's low byte first, so an ARGB value comes out as blue,
        // green, red, alpha; Color.BLACK yields 00 00 00 FF.
        colorBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) colorBuffer).rewind();
        colorBuffer.putInt(color);
        // One shared array is handed to both clips as their image data.
        byte[] revertColor = colorBuffer.array();
        getClipA().setRotation(0);
        getClipA().setImageData(revertColor);
        getClipB().setRotation(0);
        getClipB().setImageData(revertColor);
        // Runs after both clips have their color data and before they are attached.
        syncClipHandles();
        attachClips(clipFrom, clipTo);

    }


    @Override
    public Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionBlinkWhite(clipFrom, clipTo, duration);
    }

    @Override
    public final boolean prepare() {
        trimClips();

        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        getClipA().setScaleType(0);
        // Clip A's remaining duration goes in the first offset and clip B's in the second, the
        // opposite of the overlap transition.
        getClipA().setRangeOffsets(getClipA().getRemainingDuration(), 0);
        getClipA().setRectsWithSize(rect, null, getWidth(), getHeight());
        // Crop rects are cleared so the whole solid frame is shown.
        getClipA().setCropRects(null, null);
        getClipA().setRotation(0);

        getClipB().setScaleType(0);
        getClipB().setRectsWithSize(rect, null, getWidth(), getHeight());
        getClipB().setRangeOffsets(0, getClipB().getRemainingDuration());
        getClipB().setRotation(0);
        getClipB().setCropRects(null, null);

        return true;
    }
}
