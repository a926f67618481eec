/*
 * Frame-sequence node built on ImageObject: it reports MEDIA_FRAMES, stores an offset of 2 in the
 * offset array and adds an empty second path slot. Its parcel carries that offset after the
 * ImageObject layout.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;

public class BlendVideoObject extends ImageObject {

    protected final int getMediaType() {
        final int iType = MEDIA_FRAMES;
        setId(hashCode());
        return iType;
    }

    /**
     * Unlike ImageObject it sets no default duration or scale type; putPath(1, 0, null) adds an
     * empty entry after the main path at index 0.
     */
    public BlendVideoObject(String strMediaPath, int duration, int surface_width, int surface_height) {
        setDuration(duration);
        setWidth(surface_width);
        setHeight(surface_height);
        setOffset(2L);
        setPath(strMediaPath);
        putPath(1, 0, null);
    }

    private BlendVideoObject(BlendVideoObject obj) {
        super(obj);
    }

    /**
     * Frame paths cannot be changed on this type; callers always get IllegalArgumentException.
     */
    public final void setFramePath(String strPath) {
        throw new IllegalArgumentException("not support!");
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // readFromParcel reads this long back after the ImageObject fields, so the two must stay
        // in the same order.
        dest.writeLong((int) getOffset());
    }

    public final boolean setTimeline(int iStart, int iEnd) {
        return super.setTimeline(iStart, iEnd);
    }

    private BlendVideoObject() {
        super();
    }

    protected final void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        setOffset(source.readLong());
    }

    public static final Creator<BlendVideoObject> CREATOR = new Creator<BlendVideoObject>() {

        public BlendVideoObject createFromParcel(Parcel source) {
            BlendVideoObject photoObject = new BlendVideoObject();
            photoObject.readFromParcel(source);

            return photoObject;
        }

        public BlendVideoObject[] newArray(int size) {
            return new BlendVideoObject[size];
        }

    };

    public final MediaObject copy() {
        return new BlendVideoObject(this);
    }

    public Object clone() throws CloneNotSupportedException {
        Object o = copy();

        return o;
    }

}
