/*
 * Builds media store queries for pictures or videos and gathers their rows into one
 * GalleryImageList. A caller gets an ImageListParam from a factory method, may set its bucketId,
 * and passes it to makeImageList. That method queries the internal table, then the external one
 * while storage is mounted, each sorted by date taken with the newest first. The cursors are
 * joined in that order, so the newest-first order holds only within each storage. The summed row
 * counts go into ends, which lets GalleryImageList tell which table a row came from.
 */
package com.rd.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the pictures and videos of the media store, newest first.
 */
public final class ImageManager {

    /** Which storage to list. */
    public enum DataLocation {
        /**
         * NONE selects neither table in makeImageList, so its list is empty; EXTERNAL also yields
         * nothing while storage is not mounted.
         */
        NONE, INTERNAL, EXTERNAL, ALL
    }

    /** What to list: pictures or videos, from where, and of which album (bucket). */
    public static final class ImageListParam {
        public DataLocation location;
        public boolean video;
        /**
         * Null lists every album; otherwise only the rows whose bucket id equals it are listed.
         */
        public String bucketId;

        ImageListParam(DataLocation location, boolean video) {
            this.location = location;
            this.video = video;
        }
    }

    /** The videos of the external storage. */
    public static final Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private ImageManager() {
    }

    /** The pictures, to read their albums with {@link GalleryImageList#getBucketIds()}. */
    public static ImageListParam getBucketsParam(DataLocation location) {
        return new ImageListParam(location, false);
    }

    /** The pictures; set bucketId for those of one album. */
    public static ImageListParam getImageListParam(DataLocation location) {
        return new ImageListParam(location, false);
    }

    /** The videos of every storage. */
    public static ImageListParam createParam() {
        return new ImageListParam(DataLocation.ALL, true);
    }

    /** The videos of every storage, or (all false) those of the storage in use only. */
    public static ImageListParam createParam(boolean all) {
        // When all is false, this picks EXTERNAL if storage is mounted and INTERNAL otherwise.
        return new ImageListParam(all ? DataLocation.ALL
                : hasStorage() ? DataLocation.EXTERNAL : DataLocation.INTERNAL, true);
    }

    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static GalleryImageList makeImageList(ContentResolver resolver, ImageListParam param) {
        List<Uri> bases = new ArrayList<Uri>();
        if (param.location == DataLocation.INTERNAL || param.location == DataLocation.ALL) {
            bases.add(param.video ? MediaStore.Video.Media.INTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        }
        // The external table is queried only while mounted, even for ALL, so ALL can come down to
        // the internal table alone.
        if ((param.location == DataLocation.EXTERNAL || param.location == DataLocation.ALL) && hasStorage()) {
            bases.add(param.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        List<String> columns = new ArrayList<String>();
        if (param.video) {
            columns.addAll(Arrays.asList(GalleryColumns.PROJECTION));
        } else {
            columns.add(MediaStore.MediaColumns._ID);
            columns.add(MediaStore.MediaColumns.DATA);
            columns.add(MediaStore.MediaColumns.SIZE);
            columns.add(MediaStore.Images.ImageColumns.DATE_TAKEN);
            columns.add(MediaStore.Images.ImageColumns.BUCKET_ID);
            columns.add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        }
        String selection = param.bucketId == null ? null : MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
        String[] args = param.bucketId == null ? null : new String[]{param.bucketId};
        String order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        List<Cursor> cursors = new ArrayList<Cursor>();
        List<Uri> found = new ArrayList<Uri>();
        // ends[i] is the running row count after the i-th cursor that was not null. For example, 3
        // internal and 5 external rows give [3, 8], and row 4 maps to the external table because
        // it is not below 3 but is below 8.
        int[] ends = new int[bases.size()];
        int count = 0;
        for (Uri base : bases) {
            Cursor cursor = resolver.query(base, columns.toArray(new String[columns.size()]), selection, args, order);
            // A null cursor is skipped, which leaves its table out of both found and ends.
            if (cursor != null) {
                count += cursor.getCount();
                ends[cursors.size()] = count;
                cursors.add(cursor);
                found.add(base);
            }
        }
        // With no cursor the list is null and counts 0; a single cursor is used as it is, with no
        // merge.
        Cursor cursor = cursors.isEmpty() ? null
                : cursors.size() == 1 ? cursors.get(0) : new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
        // Trims ends to the tables that answered, so its entries pair with found; a skipped query
        // would otherwise leave a trailing zero.
        int[] used = new int[found.size()];
        System.arraycopy(ends, 0, used, 0, used.length);
        return new GalleryImageList(cursor, found.toArray(new Uri[found.size()]), used, param.video);
    }
}
