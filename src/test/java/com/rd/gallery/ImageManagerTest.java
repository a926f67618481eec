/*
 * Tests ImageManager's album, picture and video lists against a content provider registered under
 * the MediaStore authority. setUp writes small files to the cache directory, fills the provider's
 * static row arrays and registers it, so each list ImageManager makes through the resolver reads
 * those rows. The provider's query picks the array from the URI path, filters on a bucket id when
 * asked, and lays the values out in the order the projection asks for.
 */
package com.rd.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	/** The media store of a device: pictures in two albums and one video, on the external storage. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because setUp fills them while the provider object is created by Robolectric;
		 * values are positional: _id, _data, _size, datetaken, bucket_id, bucket_display_name, and
		 * duration on video rows only.
		 */
		public static Object[][] images, videos;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean external = uri.getPathSegments().get(0).equals("external");
			Object[][] rows = !external ? new Object[0][] : uri.getPathSegments().get(1).equals("video") ? videos : images;
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				// A null selection keeps every row; "bucket_id = ?" keeps rows whose fifth value
				// equals args[0], so bucket 10 keeps ids 1 and 2; any other selection drops all
				// rows.
				if (selection != null && !(selection.equals("bucket_id = ?") && row[4].equals(args[0]))) {
					continue;
				}
				Map<String, Object> values = new HashMap<String, Object>();
				// Names are matched to row values by position, so a six-value image row has no
				// duration entry.
				String[] names = { "_id", "_data", "_size", "datetaken", "bucket_id", "bucket_display_name", "duration" };
				for (int i = 0; i < row.length; i++) {
					values.put(names[i], row[i]);
				}
				Object[] out = new Object[projection.length];
				// A projected column that is not among the names, or that the row lacks, comes out
				// null.
				for (int i = 0; i < projection.length; i++) {
					out[i] = values.get(projection[i]);
				}
				cursor.addRow(out);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ContentResolver resolver;

	/**
	 * Writes three bytes so the path exists on disk; the rows' size of 3 matches the file's
	 * length.
	 */
	private static String file(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file.getAbsolutePath();
	}

	@Before
	public void setUp() throws Exception {
		// External storage is reported mounted before any list is made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider.images = new Object[][] {
				{ 1L, file("a.jpg"), 3L, 1000L, "10", "相机" },
				{ 2L, "/gone.jpg", 3L, 3000L, "10", "相机" },
				{ 3L, file("b.jpg"), 3L, 2000L, "20", "下载" } };
		MediaProvider.videos = new Object[][] { { 7L, file("c.mp4"), 3L, 5000L, "30", "视频", 4200L } };
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** The photo picker: albums first, then each album's pictures; the video picker: every video. */
	@Test
	public void listsAlbumsPicturesAndVideos() {
		// The bucket list comes from all three image rows, which share only two bucket ids, so two
		// albums with their display names result.
		GalleryImageList all = ImageManager.makeImageList(resolver,
				ImageManager.getBucketsParam(ImageManager.DataLocation.EXTERNAL));
		HashMap<String, String> buckets = all.getBucketIds();
		all.close();
		assertEquals(2, buckets.size());
		assertEquals("相机", buckets.get("10"));

		ImageManager.ImageListParam param = ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL);
		param.bucketId = "10";
		GalleryImageList album = ImageManager.makeImageList(resolver, param);
		assertEquals(2, album.getCount());
		GalleryMedia first = album.getImageAt(0);
		// Keys are the images content URI followed by the row's _id.
		assertEquals("content://media/external/images/media/1", first.getKey());
		assertTrue(first.isValid());
		assertFalse(album.getImageAt(1).isValid());
		album.close();

		// createParam makes a video list, as the GalleryVideo cast below requires.
		GalleryImageList videos = ImageManager.makeImageList(resolver, ImageManager.createParam());
		assertEquals(1, videos.getCount());
		GalleryVideo video = (GalleryVideo) videos.getImageAt(0);
		// The duration is the seventh value, which only the video row has.
		assertEquals(4200L, video.getDuration());
		assertEquals("content://media/external/video/media/7", video.getKey());
		videos.close();
	}
}
