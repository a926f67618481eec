package com.rd.gallery;

import android.content.ContentUris;
import android.net.Uri;

import java.io.File;

/**
 * A picture of the media store (or a video: {@link GalleryVideo}).
 */
public class GalleryMedia {

    private final Uri uri;
    private final String path;
    private final long size;
    private final long dateTaken;

    GalleryMedia(Uri uri, String path, long size, long dateTaken) {
        this.uri = uri;
        this.path = path;
        this.size = size;
        this.dateTaken = dateTaken;
    }

    /** Its row in the media store. */
    public final long getId() {
        return ContentUris.parseId(uri);
    }

    /** Unique for each item: its media store address. */
    public final String getKey() {
        return uri.toString();
    }

    public final String getPath() {
        return path;
    }

    /** In bytes. */
    public final long getSize() {
        return size;
    }

    /** When it was taken, in milliseconds since 1970. */
    public final long getDateTaken() {
        return dateTaken;
    }

    /** Whether it has a file with content. */
    public final boolean isValid() {
        return size > 0 && canLoadThumbnail();
    }

    /** Whether its file is there to make a thumbnail from. */
    public final boolean canLoadThumbnail() {
        return path != null && path.length() > 0 && new File(path).isFile();
    }
}
