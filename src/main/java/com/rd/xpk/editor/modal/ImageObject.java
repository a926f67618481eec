/*
 * Image node whose crop and output rectangles live in MediaObject's native data as packed longs.
 * The constructor, setCropRects and setRotation choose a fit mode from the aspect ratio.
 * setViewSize turns that mode and the view size into a crop rectangle. For scale types 2 and 3 it
 * makes a crop/output pair differing by a 1.05 scale about the view centre. Rotation by 90 or 270
 * swaps the width and height that every aspect computation sees.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

public class ImageObject extends MediaObject {

    /* fit modes: fit inside the view, or fill it and crop */
    private static final int FIT_MODE_FIT = 1, FIT_MODE_FILL = 2;

    /* scale types whose second rect is the first one scaled by 1.05 (or the reverse) */
    private static final int SCALE_SHRINK = 2, SCALE_EXPAND = 3;

    protected ImageObject() {
    }

    public ImageObject(String strFilePath, int duration, int surface_width, int surface_height) {
        // Zero or negative durations become 4000.
        if (duration <= 0) {
            duration = 4000;
        }
        setWidth(surface_width);
        setHeight(surface_height);
        super.setDuration(duration);
        setPath(strFilePath);
        setDefaultScaleType();
        // A taller-than-wide image or a set source rectangle switches to FIT_MODE_FIT; a wide
        // image without one keeps FIT_MODE_FILL.
        if (getAspectRatio() < 1 || !getEffectiveRect().isEmpty()) {
            fitMode = FIT_MODE_FIT;
        }
    }

    /**
     * The native state comes from MediaObject's copy constructor; only the Java-side fit mode is
     * copied here.
     */
    public ImageObject(ImageObject obj) {
        super(obj);
        fitMode = obj.fitMode;
    }

    protected int getMediaType() {
        final int iType = MEDIA_IMAGE;
        setId(hashCode());
        return iType;
    }

    /**
     * Its initializer runs after MediaObject's constructor, so it is FIT_MODE_FILL when the
     * constructor bodies here begin.
     */
    protected int fitMode = FIT_MODE_FILL;

    public final void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    public final void setCropRects(Rect crop, Rect output) {
        native_setData(SOURCE_RECT, null != crop ? packRect(crop) : 0);
        // With any positive scale type and a non-empty crop, the output becomes a copy of the
        // crop; a null rect stores 0.
        if (native_getInteger(IMAGE_SCALE) > 0 && crop != null && !crop.isEmpty()) {
            output = new Rect(crop);
        }
        native_setData(SOURCE_OUT_RECT, null != output ? packRect(output) : 0);
        // Recomputed as in the constructor, now against the new source rectangle.
        if (!(getAspectRatio() < 1) && getEffectiveRect().isEmpty()) {
            //set default
            fitMode = FIT_MODE_FILL;
        } else {
            fitMode = FIT_MODE_FIT;
        }
    }

    /**
     * Writes CROP_RECT and OUT_RECT, not the source rects; the source size changes only when both
     * dimensions are positive.
     */
    public final void setRectsWithSize(Rect crop, Rect output, int sourceWidth, int sourceHeight) {
        native_setData(CROP_RECT, null != crop ? packRect(crop) : 0);
        native_setData(OUT_RECT, null != output ? packRect(output) : 0);
        if (sourceWidth > 0 && sourceHeight > 0) {
            setSourceWidth(sourceWidth);
            setSourceHeight(sourceHeight);
        }
    }

    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        // The image bytes follow the base layout, in the same order writeToParcel uses.
        native_setData(DATA, source.createByteArray());

        fitMode = source.readInt();
    }

    final void setTransitionIn(Transition in) {
        native_setData(EVENT_IN, in.getId());
    }

    public void setFramePath(final String strPath) {
        putPath(1, 0, strPath);
    }

    /**
     * clear path!
     */
    public void setImageData(byte[] imageData) {
        // Null or empty data is ignored; otherwise the path is cleared and the size set to 1x1, so
        // getAspectRatio gives 1 until a source rectangle is set.
        if (null != imageData && imageData.length > 0) {
            this.setPath((String) null);
            this.setWidth(1);
            this.setHeight(1);
            native_setData(DATA, imageData);
        }
    }

    public final int getRotation() {
        return native_getInteger(ROTATE);
    }

    /**
     * 0 shows the picture as it is, 1 mirrors it left to right.
     */
    public final int getFlipType() {
        return native_getInteger(FLIP);
    }

    public final void setFlipType(int flipType) {
        native_setData(FLIP, flipType);
    }

    @Override
    public final void setDuration(int duration) {
        super.setDuration(duration);
    }

    @Override
    public void setViewSize(final int width, final int height) {
        final Rect r = new Rect(0, 0, width, height);
        final float aspectRatio = getAspectRatio();
        // Example, fill mode, view 1000x500, image ratio 1.5: gap is 1000 and crop 666, so r is
        // (0,-83,1000,583), overflowing vertically. Fit mode, image ratio 1: gap is 500, so r is
        // (250,0,750,500).
        if (aspectRatio != 1.0f * width / height) {
            int gap;
            int crop;
            int tmp;
            switch (fitMode) {
                case FIT_MODE_FILL:
                    float surfaceAspectRatio = 1.0f * width / height;
                    if ((surfaceAspectRatio > aspectRatio)) {
                        gap = width;
                    } else {
                        gap = (int) (height * aspectRatio);
                    }

                    if ((surfaceAspectRatio < aspectRatio)) {
                        crop = height;
                    } else {
                        crop = (int) (width / aspectRatio);
                    }

                    r.left = (width - gap) / 2;
                    r.right = r.left + gap;
                    r.top = (height - crop) / 2;
                    r.bottom = r.top + crop;
                    break;
                default:
                    //FIT_MODE_FIT:
                    gap = (int) (height * aspectRatio);
                    if (width >= gap) {
                        tmp = (width - gap) / 2;
                        r.left = tmp;
                        r.right = tmp + gap;
                        r.top = 0;
                        r.bottom = height;
                    } else {
                        tmp = (int) (width / aspectRatio);
                        r.left = 0;
                        r.right = width;

                        gap = (height - tmp) / 2;
                        r.top = gap;
                        r.bottom = gap + tmp;
                    }
                    break;
            }
            setRectsWithSize(r, null, width, height);
        }
        // Runs even when the ratios match and r is the whole view. A view of 1000x500 maps
        // (0,0,1000,500) to (-25,-12.5,1025,512.5); EXPAND uses that as output, SHRINK as crop.
        if (native_getInteger(IMAGE_SCALE) == SCALE_EXPAND) {
            RectF cropF = new RectF(r);
            RectF outputF = new RectF();
            Matrix m = new Matrix();
            m.setScale(1.05f, 1.05f, width / 2.0f, height / 2.0f);
            m.mapRect(outputF, cropF);

            setRectFsWithSize(cropF, outputF, width, height);
        } else if (native_getInteger(IMAGE_SCALE) == SCALE_SHRINK) {
            RectF cropF = new RectF(r);
            RectF outputF = new RectF();
            Matrix m = new Matrix();
            m.setScale(1.05f, 1.05f, width / 2.0f, height / 2.0f);
            m.mapRect(outputF, cropF);

            setRectFsWithSize(outputF, cropF, width, height);
        }
    }

    private void setRectFsWithSize(RectF crop, RectF output, int sourceWidth, int sourceHeight) {
        native_setData(CROP_RECT, null != crop ? packRectF(crop) : 0);
        native_setData(OUT_RECT, null != output ? packRectF(output) : 0);
        if (sourceWidth > 0 && sourceHeight > 0) {
            setSourceWidth(sourceWidth);
            setSourceHeight(sourceHeight);
        }
    }

    final void setTransitionOut(Transition out) {
        native_setData(EVENT_OUT, out.getId());
    }

    public MediaObject copy() {
        return new ImageObject(this);
    }

    public void setRotation(final int rotation) {
        // Only the remainder modulo 360 is kept, so 450 becomes 90; -90 stays -90, which also
        // swaps width and height.
        native_setData(ROTATE, rotation % 360);
        // Recomputed because the swap changes the aspect ratio.
        if (!(getAspectRatio() < 1) && getEffectiveRect().isEmpty()) {
            //set default
            fitMode = FIT_MODE_FILL;
        } else {
            fitMode = FIT_MODE_FIT;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        Object o = copy();

        return o;
    }

    public final int getExtraValue() {
        return native_getInteger(EXTRA);
    }

    public final void setLayerIndex(int layerIndex) {
        native_setData(LAYER_INDEX, layerIndex);
    }

    public final void setExtraValue(int extra) {
        native_setData(EXTRA, extra);
    }

    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {

        public ImageObject createFromParcel(Parcel source) {
            ImageObject photoObject = new ImageObject();
            photoObject.readFromParcel(source);

            return photoObject;
        }

        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }

    };

    public final Rect getCropRect() {
        // Unpacks the four 16-bit fields written by packRect.
        long rects = native_getLong(CROP_RECT);
        return unpackRect(rects);
    }

    final public void setScaleType(int scaleType) {
        native_setData(IMAGE_SCALE, scaleType);
    }

    public final Rect getDisplayRect() {
        long rects = native_getLong(OUT_RECT);
        return unpackRect(rects);
    }

    public final Rect getSourceRect() {
        long rects = native_getLong(SOURCE_RECT);

        return unpackRect(rects);
    }

    /**
     * Subclasses may override this to measure against another rectangle; here it is the one set by
     * setCropRects.
     */
    protected Rect getEffectiveRect() {
        return getSourceRect();
    }

    /**
     * Example: 1920x1080 rotated by 90 with no source rect gives 1080/1920 = 0.5625, which counts
     * as taller than wide.
     */
    public final float getAspectRatio() {
        final float aspectRatio;
        Rect r = getEffectiveRect();
        if (r.isEmpty()) {
            aspectRatio = 1.0f * getWidth() / getHeight();
        } else {
            aspectRatio = 1.0f * r.width() / r.height();
        }
        return aspectRatio;
    }

    public void setDefaultScaleType() {
        // setViewSize then makes the output 5 percent larger than the crop.
        native_setData(IMAGE_SCALE, SCALE_EXPAND);
    }

    // width and height are swapped while the image is rotated by 90 or 270 degrees
    public final int getWidth() {
        return native_getInteger(ROTATE) % 180 == 0 ? super.getWidth() : super.getHeight();
    }

    public final int getHeight() {
        return native_getInteger(ROTATE) % 180 == 0 ? super.getHeight() : super.getWidth();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: base layout, image bytes, then fit mode.
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(DATA));
        dest.writeInt(fitMode);
    }
}
