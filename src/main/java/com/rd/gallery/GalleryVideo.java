package com.rd.gallery;

import android.net.Uri;

/**
 * A video of the media store (listed like a picture, with its duration).
 */
public final class GalleryVideo extends GalleryMedia {

    private final long duration;

    GalleryVideo(Uri uri, String path, long size, long dateTaken, long duration) {
        super(uri, path, size, dateTaken);
        this.duration = duration;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }
}
