package com.rd.gallery;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * The result of a media store query, read item by item until it is closed.
 */
public final class GalleryImageList {

    private final Cursor cursor;
    private final Uri[] bases;
    private final int[] ends;
    private final boolean video;

    /**
     * @param bases the table of each part of the cursor; ends: the place after each part's last row
     */
    GalleryImageList(Cursor cursor, Uri[] bases, int[] ends, boolean video) {
        this.cursor = cursor;
        this.bases = bases;
        this.ends = ends;
        this.video = video;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /** The item at that place (a GalleryVideo in a list of videos), or null outside the list. */
    public GalleryMedia getImageAt(int index) {
        if (cursor == null || !cursor.moveToPosition(index)) {
            return null;
        }
        Uri base = bases[0];
        for (int i = 0; i < ends.length; i++) {
            if (index < ends[i]) {
                base = bases[i];
                break;
            }
        }
        Uri uri = ContentUris.withAppendedId(base, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
        if (video) {
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
            double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LATITUDE));
            double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.LONGITUDE));
            return new GalleryVideo(uri, path, size, date, duration, title, latitude, longitude);
        }
        return new GalleryMedia(uri, path, size, date);
    }

    /** The albums of the listed items: bucket id to album name. */
    public HashMap<String, String> getBucketIds() {
        HashMap<String, String> buckets = new HashMap<String, String>();
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
            int name = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            do {
                buckets.put(cursor.getString(id), cursor.getString(name));
            } while (cursor.moveToNext());
        }
        return buckets;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
