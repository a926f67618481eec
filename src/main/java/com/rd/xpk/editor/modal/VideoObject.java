/*
 * An ImageObject for video with media type 1. Playback speed is stored as a factor of 100, and a
 * pending rotation as a native integer. Zoom regions are kept as two parallel native arrays: array
 * 0 holds packed rects and array 1 holds the zoom values at the same index. Remaining duration is
 * divided by the speed. The regions are written after the parent's parcel data and read back in
 * the same pairs.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject extends ImageObject {

    public final static Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {

        @Override
        public VideoObject createFromParcel(Parcel source) {
            VideoObject mo = new VideoObject();
            mo.readFromParcel(source);
            return mo;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    private VideoObject() {
        super();

        setFitMode(1);
    }

    /**
     * Sets native slot 18 to 100 and the fit mode to 1 after the basic size and duration.
     */
    private VideoObject(int duration, int width, int height) {
        super();

        setDuration(duration);
        setWidth(width);
        setHeight(height);

        native_setData(18, 100);
        setFitMode(1);
    }

    public VideoObject(VideoObject videoObject) {
        super(videoObject);
    }

    public VideoObject(String path, int duration, int width, int height) {
        this(duration, width, height);
        setPath(path);
    }

    /**
     * The volume factor, kept under AUDIO as for audio objects; 100 unless changed.
     */
    public final int getVolume() {
        return native_getInteger(AUDIO);
    }

    /**
     * The rotation recorded in the file, which playback applies to the frames on top of
     * getRotation() until it is cleared.
     */
    public final int getPendingRotation() {
        return native_getInteger(PENDING_ROTATE);
    }

    /**
     * The modulo keeps the sign, so 450 is stored as 90 and -90 stays -90.
     */
    public final void setPendingRotation(int rotation) {
        native_setData(PENDING_ROTATE, rotation % 360);
    }

    public final void clearPendingRotation() {
        native_setData(PENDING_ROTATE, 0);
    }

    public final int getRegionCount() {
        return native_getArrayDataSize(0);
    }

    /**
     * Empties both region arrays together and reports success only if neither removal returned a
     * negative result.
     */
    public final boolean clearRegions() {

        long r1 = native_removeArrayData(0);
        long r2 = native_removeArrayData(1);
        return (r1 >= 0 && r2 >= 0);
    }

    @Override
    protected final int getMediaType() {

        setId(hashCode());
        return 1;
    }

    /**
     * Appends to both arrays at the same index, so a rect and its zoom value stay paired for
     * getEffectiveRect and the parcel code.
     */
    public final void addRegion(Rect r, int zoomFactor) {
        native_setArrayData(0, -1, packRect(r));
        native_setArrayData(1, -1, zoomFactor);
    }

    @Override
    protected final void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        // Reads the rect and zoom pairs in the order writeToParcel wrote them, appending to
        // whatever regions are already held.
        int regionCount = source.readInt();
        for (int i = 0; i < regionCount; i++) {
            native_setArrayData(0, -1, source.readLong());
            native_setArrayData(1, -1, source.readLong());
        }
    }

    @Override
    public final void setImageData(byte[] data) {

    }

    /**
     * Accepts 0.25 to 4.0 inclusive and stores the speed times 100, truncated, so 1.5 is stored as
     * 150 and 0.333 as 33, which getSpeed reads back as 0.33. Out-of-range input returns false and
     * leaves the stored speed unchanged.
     */
    public final boolean setSpeed(float speed) {
        boolean result = false;
        if (speed >= 0.25 && speed <= 4.0F) {
            int factor = (int) (speed * 100);
            native_setData(19, factor);
            result = true;
        }
        return result;
    }

    @Override
    public final MediaObject copy() {

        return new VideoObject(this);
    }

    /**
     * Puts the fit mode back to 1 after rotating, the same mode the constructors set.
     */
    @Override
    public final void setRotation(int rotation) {

        super.setRotation(rotation);
        fitMode = 1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    protected final Rect getEffectiveRect() {

        // Fall back to the first region when no source rect is set
        Rect sourceRect = getSourceRect();
        if (sourceRect.isEmpty() && native_getArrayDataSize(0) > 0) {
            RegionBounds bounds = new RegionBounds();
            bounds.bounds = unpackRect(native_getArrayData(0, 0));
            bounds.value = (int) native_getArrayData(1, 0);
            sourceRect = bounds.bounds;
        }

        return sourceRect;
    }

    @Override
    public final void setDefaultScaleType() {

    }

    /**
     * Scales the parent's remaining time by the speed, so 10000 ms at speed 2.0 gives 5000. A
     * stored factor of 0 returns the parent's value unchanged instead of dividing by zero.
     */
    @Override
    public final int getRemainingDuration() {

        return getSpeed() != 0 ? (int) (super.getRemainingDuration() / getSpeed()) : super.getRemainingDuration();
    }

    @Override
    public String toString() {
        return String.format("%s,speed(%.3f),factor(%d)", super.toString(), getSpeed(), native_getInteger(18));
    }

    /**
     * The region count is written before the pairs so readFromParcel knows how many pairs to read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int regionCount = native_getArrayDataSize(0);
        dest.writeInt(regionCount);
        for (int i = 0; i < regionCount; i++) {
            dest.writeLong(native_getArrayData(0, i));
            dest.writeLong(native_getArrayData(1, i));
        }
    }

    public final float getSpeed() {
        int factor = native_getInteger(19);
        float speed = factor / 100f;
        return speed;
    }

    public static final class RegionBounds {
        public Rect bounds;
        public int value;
    }
}
