package com.rd.xpkuisdk.crop;

import android.graphics.RectF;

/**
 * The crop rectangle inside the photo rectangle (both in photo pixels), optionally held to an
 * aspect ratio, and moved by the edges selected for a drag.
 */
final class CropModel {
    /** The selection that moves the whole rectangle. */
    static final int MOVE_BLOCK = 16;

    private final RectF photo = new RectF();
    private final RectF crop = new RectF();
    private float aspectWidth, aspectHeight;
    private int selectedEdges;
    private float tolerance, handleTolerance, edgeTolerance;

    CropModel(RectF photo, RectF crop) {
        reset(crop, photo);
    }

    /**
     * A new crop in a new photo, with no aspect ratio held and nothing selected.
     */
    void reset(RectF crop, RectF photo) {
        this.photo.set(photo);
        aspectWidth = aspectHeight = 0;
        selectedEdges = 0;
        setCropRect(crop);
    }

    RectF getCropRect() {
        return new RectF(crop);
    }

    RectF getPhotoRect() {
        return new RectF(photo);
    }

    void fillCropRect(RectF out) {
        out.set(crop);
    }

    /**
     * Takes rect, cut to the photo.
     */
    void setCropRect(RectF rect) {
        crop.set(rect);
        if (!crop.intersect(photo)) {
            crop.set(photo);
        }
    }

    /**
     * Holds the crop to width:height: the largest such rectangle inside the photo, centred where
     * the crop was as far as the photo allows.
     *
     * @return false for a size that is not positive, or an empty photo
     */
    boolean setAspectRatio(float width, float height) {
        if (width <= 0 || height <= 0 || photo.isEmpty()) {
            return false;
        }
        aspectWidth = width;
        aspectHeight = height;
        float w = photo.width(), h = w * height / width;
        if (h > photo.height()) {
            h = photo.height();
            w = h * width / height;
        }
        float left = crop.centerX() - w / 2, top = crop.centerY() - h / 2;
        left = Math.max(photo.left, Math.min(photo.right - w, left));
        top = Math.max(photo.top, Math.min(photo.bottom - h, top));
        crop.set(left, top, left + w, top + h);
        return true;
    }

    /** Lets the crop take any shape again. */
    void clearAspectRatio() {
        aspectWidth = aspectHeight = 0;
    }

    boolean isAspectLocked() {
        return aspectWidth > 0 && aspectHeight > 0;
    }

    /**
     * @param edges MOVE_BLOCK, or 0 to select nothing
     * @return whether something is selected
     */
    boolean selectEdge(int edges) {
        selectedEdges = edges;
        return edges != 0;
    }

    int getSelectedEdges() {
        return selectedEdges;
    }

    /**
     * Moves the crop by dx, dy while it is selected, staying inside the photo.
     */
    void moveCrop(float dx, float dy) {
        if ((selectedEdges & MOVE_BLOCK) != 0) {
            dx = Math.max(photo.left - crop.left, Math.min(photo.right - crop.right, dx));
            dy = Math.max(photo.top - crop.top, Math.min(photo.bottom - crop.bottom, dy));
            crop.offset(dx, dy);
        }
    }

    /**
     * Whether x, y is on the crop, within the touch tolerance of its border.
     */
    boolean contains(float x, float y) {
        return crop.left - tolerance <= x && x <= crop.right + tolerance
                && crop.top - tolerance <= y && y <= crop.bottom + tolerance;
    }

    /** How far from a handle a touch still takes it, in photo pixels. */
    void setHandleTolerance(float tolerance) {
        handleTolerance = tolerance;
        this.tolerance = Math.max(handleTolerance, edgeTolerance);
    }

    /** How far from an edge a touch still takes it, in photo pixels. */
    void setEdgeTolerance(float tolerance) {
        edgeTolerance = tolerance;
        this.tolerance = Math.max(handleTolerance, edgeTolerance);
    }
}
