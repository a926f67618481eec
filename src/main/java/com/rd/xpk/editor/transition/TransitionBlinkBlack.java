/*
 * Gives the blink transition a black fill by passing Color.BLACK to the parent's color
 * constructor; prepare, the 250 ms duration floor and parcel handling are inherited unchanged.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 黑场闪黑
 */
public class TransitionBlinkBlack extends TransitionBlinkWhite {

    /**
     * Lets a parcel rebuild this subclass rather than the white parent.
     */
    public static final Parcelable.Creator<TransitionBlinkBlack> CREATOR = new Parcelable.Creator<TransitionBlinkBlack>() {
        public TransitionBlinkBlack createFromParcel(Parcel in) {
            TransitionBlinkBlack obj = new TransitionBlinkBlack();
            obj.readFromParcel(in);
            return obj;
        }

        public TransitionBlinkBlack[] newArray(int size) {
            return new TransitionBlinkBlack[size];
        }
    };

    private TransitionBlinkBlack() {
    }

    public TransitionBlinkBlack(final ImageObject clipFrom, final ImageObject clipTo, int duration) {
        super(clipFrom, clipTo, duration, Color.BLACK);
    }


    /**
     * Overridden so copies stay black; the inherited version would build a white blink.
     */
    @Override
    public final Transition createTransition(ImageObject clipFrom, ImageObject clipTo) {
        return new TransitionBlinkBlack(clipFrom, clipTo, duration);
    }
}
