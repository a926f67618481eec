package com.rd.gallery;

import android.provider.MediaStore;

/**
 * The columns read for a video of the media store, in this order: 0 id, 1 file, 2 size, 3 date
 * taken, 4 album id, 5 album name, 6 title, 7 duration, 8 latitude, 9 longitude.
 */
public final class GalleryColumns {

    @SuppressWarnings("deprecation")
    public static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.LATITUDE,
            MediaStore.Video.VideoColumns.LONGITUDE,
    };

    private GalleryColumns() {
    }
}
