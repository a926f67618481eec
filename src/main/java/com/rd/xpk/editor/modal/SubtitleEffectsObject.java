/*
 * An ImageObject variant with media type 5 that is sized when constructed and can carry a path.
 * Timed text is appended through putPath with index -1, one timestamp and string per call. View
 * size changes are ignored. It parcels exactly as its parent does.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class SubtitleEffectsObject extends ImageObject {

    public final static Parcelable.Creator<SubtitleEffectsObject> CREATOR = new Parcelable.Creator<SubtitleEffectsObject>() {

        @Override
        public SubtitleEffectsObject createFromParcel(Parcel source) {
            SubtitleEffectsObject mo = new SubtitleEffectsObject();
            mo.readFromParcel(source);
            return mo;
        }

        @Override
        public SubtitleEffectsObject[] newArray(int size) {
            return new SubtitleEffectsObject[size];
        }
    };

    protected SubtitleEffectsObject() {
        super();
    }

    /**
     * Width and height are set directly; no path is assigned here, unlike the three-argument
     * constructor.
     */
    public SubtitleEffectsObject(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public SubtitleEffectsObject(SubtitleEffectsObject subtitleEffectsObject) {
        super(subtitleEffectsObject);
    }

    public SubtitleEffectsObject(String path, int width, int height) {
        setPath(path);
        setWidth(width);
        setHeight(height);
    }

    @Override
    protected final int getMediaType() {

        // Each call also overwrites the id with this object's hash code before returning 5.
        setId(hashCode());
        return 5;
    }

    @Override
    protected final void readFromParcel(Parcel source) {
        super.readFromParcel(source);
    }

    /**
     * Left empty, so view size changes never reach this object.
     */
    @Override
    public final void setViewSize(int width, int height) {

    }

    @Override
    public final boolean setTimeline(int start, int end) {
        return super.setTimeline(start, end);
    }

    /**
     * Returns the result of putPath, so a false result means the entry was not stored.
     */
    public final boolean setTimedText(long timeStamp, String text) {
        return putPath(-1, timeStamp, text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
