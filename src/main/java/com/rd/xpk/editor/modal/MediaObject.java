/*
 * Base for timeline media nodes whose properties are held in a native object addressed by integer
 * keys. Keys hold ints or longs, a path array, an offset array, and the bytes of path n under
 * PATHS plus n. Constructors create the native side and store the subclass's media type under
 * DATA, so getMediaType runs before subclass fields are initialized. Width/height pairs share one
 * long and rectangles use four 16-bit fields. Parcelling copies keys 0 to MAX_VALUE, then the
 * paths with their times; subclasses append after that.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Abstract media node.
 * <p>
 * <p>
 * Represents a common media node within a timeline,including
 * images,audio,...
 * <ul>
 * <li>{@link ImageObject}</li>
 * <li>{@link AudioObject}</li>
 * </ul>
 *
 */
public abstract class MediaObject implements Parcelable {

    /**
     * The id is set from this object's hash code so the copy is told apart from its source.
     */
    public MediaObject(MediaObject object) {
        native_setup(object);
        native_setData(CREATE, hashCode());
        native_setData(DATA, getMediaType());
    }

    protected MediaObject() {
        native_setup(null);
        native_setData(DATA, getMediaType());
    }

    protected abstract int getMediaType();

    /**
     * Negative times are refused and nothing is stored; end is not checked against start.
     */
    protected boolean setTimeline(int startTime, int endTime) {
        boolean result;
        if (startTime < 0 || endTime < 0) {
            result = false;
        } else {
            native_setData(TL_START, startTime);
            native_setData(TL_END, endTime);
            result = true;
        }
        return result;
    }

    protected final void setSourceWidth(int width) {
        if (width >= 0) {
            long rects = native_getLong(SOURCE_SIZE);
            // Width fills the high 32 bits and the low half is kept; e.g. 1280 with height 720
            // gives (1280 << 32) | 720.
            native_setData(SOURCE_SIZE, (((long) width) << 32) | (rects & 0xffffffffL));
        }
    }

    protected final void setSourceHeight(int height) {
        if (height >= 0) {
            long rects = native_getLong(SOURCE_SIZE);
            // Shifting right then left clears the low half before the non-negative height is ORed
            // in.
            rects = ((rects >> 32) << 32) | height;
            native_setData(SOURCE_SIZE, rects);
        }
    }

    protected int getWidth() {
        long rects = native_getLong(SIZE);
        return (int) (rects >> 32);
    }

    protected final void setWidth(final int sourceWidth) {
        if (sourceWidth >= 0) {
            native_getLong(SIZE);
            native_setData(SIZE, (((long) sourceWidth) << 32) | getHeight());
        }
    }

    protected int getHeight() {
        long rects = native_getLong(SIZE);
        return (int) (rects & 0xffffffffL);
    }

    protected final void setHeight(final int sourceHeight) {
        if (sourceHeight >= 0) {
            long rects = native_getLong(SIZE);
            rects = ((rects >> 32) << 32) | sourceHeight;
            native_setData(SIZE, rects);
        }
    }

    protected final void setId(int id) {
        native_setData(CREATE, id);
    }

    /**
     * Each side takes 16 bits, left lowest; a negative value is stored as value + 0xffff, so -1
     * becomes 0xfffe and unpackRect maps it back. Only -32767 to 32767 round-trip unchanged.
     */
    protected static long packRect(Rect rect) {
        long rects = 0;
        long value;
        value = rect.left;
        rects |= (value < 0 ? value + 0xffff : value) << 0;
        value = rect.top;
        rects |= (value < 0 ? value + 0xffff : value) << 0x10;
        value = rect.right;
        rects |= (value < 0 ? value + 0xffff : value) << 0x20;
        value = rect.bottom;
        rects |= (value < 0 ? value + 0xffff : value) << 0x30;

        return rects;
    }

    protected static long packRectF(RectF rectF) {
        // Math.round rounds half up, so -12.5 becomes -12.
        int left = Math.round(rectF.left);
        int top = Math.round(rectF.top);
        int right = Math.round(rectF.right);
        int bottom = Math.round(rectF.bottom);
        return packRect(new Rect(left, top, right, bottom));
    }

    protected static Rect unpackRect(long rects) {
        Rect rect = new Rect();
        rect.left = (int) (rects & 0xffff);
        if (rect.left > 0x7fff) {
            rect.left -= 0xffff;
        }
        rect.top = (int) ((rects >> 0x10) & 0xffff);
        if (rect.top > 0x7fff) {
            rect.top -= 0xffff;
        }
        rect.right = (int) ((rects >> 0x20) & 0xffff);
        if (rect.right > 0x7fff) {
            rect.right -= 0xffff;
        }
        rect.bottom = (int) ((rects >> 0x30) & 0xffff);
        if (rect.bottom > 0x7fff) {
            rect.bottom -= 0xffff;
        }
        return rect;
    }

    protected void setDuration(int duration) {
        native_setData(DURATION, duration);
    }

    public void setViewSize(int width, int height) {

    }

    public void setPath(String strFilePath) {
        putPath(0, 0, strFilePath);
    }

    protected final void setOffset(long offset) {
        native_setArrayData(OFFSET_ARRAY, 0, offset);
    }

    /* keys of the native data */
    protected static final int
            DATA = 0,            /* media type, or the raw image data */
            CREATE = 1,          /* object id */
            SIZE = 2,            /* width << 32 | height */
            DURATION = 3,
            LAYER_INDEX = 4,
            CL_START = 5,
            CL_END = 6,
            TL_START = 7,
            TL_END = 8,
            OFFSET_IN = 9,
            OFFSET_OUT = 10,
            EVENT_IN = 11,
            EVENT_OUT = 12,
            IMAGE_SCALE = 13,
            CROP_RECT = 14,
            OUT_RECT = 15,
            SOURCE_RECT = 16,
            SOURCE_OUT_RECT = 17,
            AUDIO = 18,
            ROTATE = 20,
            EXTRA = 21,
            SOURCE_SIZE = 22,    /* width << 32 | height */
            FLIP = 23,           /* 0 as is, 1 mirrored left to right */
            PENDING_ROTATE = 24, /* the rotation recorded in a video file */
            MAX_VALUE = 24;

    /* keys of the native arrays */
    protected static final int
            PATH_ARRAY = 3,      /* times of the paths */
            OFFSET_ARRAY = 4;

    /* key of the bytes of the first path; path n is at PATHS + n */
    protected static final int PATHS = 100;

    public static final int
            MEDIA_AUDIO = 3,
            MEDIA_IMAGE = 0,
            MEDIA_FRAMES = 6;


    private static final native void native_init();

    static {
        native_init();
    }

    protected final native byte[] native_getByteArray(int key);

    public abstract MediaObject copy();

    /**
     * Never assigned in Java; release and finalize call native_finalize only when it is nonzero.
     */
    protected long m_lNativeHandle;

    protected final native int native_setData(int key, byte[] data);

    protected final native void native_setData(int key, int value);

    protected final native void native_setData(int key, long value);

    protected final native long native_getLong(int key);

    protected final native int native_getInteger(int key);

    protected final native long native_getArrayData(int key, int index);

    protected final native void native_setArrayData(int key, int index, long value);

    protected final native int native_getArrayDataSize(int key);

    protected final native int native_removeArrayData(int key);

    private final native void native_setup(MediaObject object);

    private final native void native_finalize();

    public final void setStatus(int status) {
        this.status = status;
    }

    public final boolean isStatusUnset() {
        return this.status == Integer.MIN_VALUE;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void resetStatus() {
        this.status = Integer.MIN_VALUE;
    }

    /**
     * Integer.MIN_VALUE means unset; the value lives in Java but travels in the parcel.
     */
    private int status = Integer.MIN_VALUE;

    public final int getId() {
        return native_getInteger(CREATE);
    }

    public int getDuration() {
        return native_getInteger(DURATION);
    }

    public int getRemainingDuration() {
        // Example: duration 5000, no clip end, clip start 1200 gives 3800; a start past the end
        // gives 0.
        return Math.max(getClipEnd() - native_getInteger(CL_START), 0);
    }

    public final int getClipStart() {
        return native_getInteger(CL_START);
    }

    /**
     * Clip end, or the duration while no clip end is set.
     */
    public final int getClipEnd() {
        int ms = native_getInteger(CL_END);
        return ms == 0 ? getDuration() : ms;
    }

    private String getPathAt(final int index) {
        // Decoded with the platform default charset, matching getBytes in putPath.
        byte[] d = native_getByteArray(PATHS + index);
        return d != null ? new String(d) : null;
    }

    public String toString() {
        return String.format("%s,media path:%s,clip time(%d,%d),timeline(%d,%d),duration(%d,#%d)",
                super.toString(),
                getPathAt(0),
                native_getInteger(CL_START),
                getClipEnd(),
                native_getInteger(TL_START),
                native_getInteger(TL_END),
                getRemainingDuration(),
                getDuration());
    }

    public final int getTimelineStart() {
        return native_getInteger(TL_START);
    }

    public final int getTimelineEnd() {
        return native_getInteger(TL_END);
    }

    public final String getPath() {
        return getPathAt(0);
    }

    public boolean setClipRange(int iStartTime, int iEndTime) {
        boolean ret = false;
        // The end must be positive, the start before the duration and below the end; with duration
        // 5000, (1000,3000) is stored while (3000,3000) and (6000,7000) return false and store
        // nothing.
        if (iEndTime > 0 && iStartTime < getDuration()) {
            if (iStartTime < iEndTime || (iStartTime == iEndTime && iStartTime == 0)) {
                native_setData(CL_START, iStartTime);
                native_setData(CL_END, iEndTime);
                ret = true;
            }
        }
        return ret;
    }

    public final void setRangeOffsets(int offsetIn_, int offsetOut_) {
        native_setData(OFFSET_IN, offsetIn_);
        native_setData(OFFSET_OUT, offsetOut_);
    }

    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Layout: status, then one long per key 0..MAX_VALUE (25 longs, key 19 being the video speed),
     * then the path count, then each path's time and string.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        int i = 0;

        // Writes every scalar key, named or not; readFromParcel restores them in the same order.
        for (int e = MAX_VALUE; i <= e; i++) {
            dest.writeLong(native_getLong(i));
        }
        int size = native_getArrayDataSize(PATH_ARRAY);
        dest.writeInt(size);
        if (size > 0) {
            for (i = 0; i < size; i++) {
                long data = native_getArrayData(PATH_ARRAY, i);
                // Times are kept natively multiplied by 1000 and divided back here; negative times
                // are written as 0.
                dest.writeLong(data >= 0 ? data / 1000 : 0);
                dest.writeString(getPathAt(i));
            }
        }
    }

    protected final long getOffset() {
        return native_getArrayData(OFFSET_ARRAY, 0);
    }

    protected void readFromParcel(Parcel source) {
        status = source.readInt();
        int i = 0;
        for (int e = MAX_VALUE; i <= e; i++) {
            // DATA and CREATE are overwritten too, so the restored object keeps the written type
            // and id.
            native_setData(i, source.readLong());
        }

        int size = source.readInt();
        if (size > 0) {
            for (i = 0; i < size; i++) {
                long l = source.readLong();
                String strPath = source.readString();
                putPath(i, l, strPath);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Stores a path and its time at the given index; an index out of range appends.
     */
    protected final boolean putPath(final int index, final long time, final String pathData) {
        // An index below zero or past the end appends, and the bytes then go to the last index
        // after the store. The time is stored times 1000, a null path stores null bytes, and a
        // negative native result returns false.
        final int pathSize = native_getArrayDataSize(PATH_ARRAY);
        final boolean is_append = index < 0 || index >= pathSize;
        native_setArrayData(PATH_ARRAY, index, time * 1000);
        int result = native_setData(PATHS + (is_append ? (native_getArrayDataSize(PATH_ARRAY) - 1) : index), pathData == null ? null : pathData.getBytes());
        return result >= 0;

    }

    protected void finalize() throws Throwable {
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }

    /**
     * Frees the native object early; finalize makes the same check.
     */
    public void release() {
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }

}
