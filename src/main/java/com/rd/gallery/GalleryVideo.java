package com.rd.gallery;

import android.net.Uri;

/**
 * A video of the media store (listed like a picture, with its duration, title and where it was
 * taken).
 */
public final class GalleryVideo extends GalleryMedia {

    private final long duration;
    private final String title;
    private final double latitude;
    private final double longitude;

    GalleryVideo(Uri uri, String path, long size, long dateTaken, long duration, String title,
            double latitude, double longitude) {
        super(uri, path, size, dateTaken);
        this.duration = duration;
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    /** 0 when unknown. */
    public double getLatitude() {
        return latitude;
    }

    /** 0 when unknown. */
    public double getLongitude() {
        return longitude;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }
}
