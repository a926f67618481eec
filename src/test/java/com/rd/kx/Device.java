/*
 * Builds the simulated phone for the app's tests from Robolectric shadows. setUp mounts external
 * storage and registers a back camera (index 0, orientation 90) and a front one (index 1,
 * orientation 270), with flash, effect and zoom values given to the back one. It also installs a
 * microphone source and registers Media under the media store authority. showSurface and frame
 * then drive a camera screen by hand: the first delivers the surface callbacks at the preview
 * size, and the second pushes one preview frame into the camera the view holds. Media's rows live
 * in a static list shared across tests.
 */
package com.rd.kx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone under the app in the tests: a mounted memory card, a back camera (torch, colour
 * effects, zoom) and a front one, a microphone that gives its sound as time passes, and the
 * media store's video table.
 */
final class Device {

	/**
	 * Used both for the size change showSurface emits and for the byte count of each frame built
	 * by frame.
	 */
	static final int PREVIEW_W = 640, PREVIEW_H = 480;

	private Device() {
	}

	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stubhost.Host.newProcess();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// Supported values are comma-separated lists as Camera.Parameters reads them; max-zoom 30
		// gives zoom steps 0 to 30.
		parameters.set("flash-mode-values", "off,torch");
		parameters.set("effect-values", "none,mono,negative,sepia");
		parameters.set("effect", "none");
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "30");
		parameters.set("zoom", "0");
		camera.release();
		// the microphone: a rising tone, each read taking as long as its sound lasts
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
				try {
					// Blocks as long as the samples last at 44100 per second, so a read of 4410
					// samples takes 100 ms and recording runs at real time; an interrupt ends the
					// read with 0 samples.
					Thread.sleep(length * 1000L / 44100);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < length; i++) {
					// Each sample is its index times 64; from index 512 the short cast wraps (512
					// * 64 = 32768 becomes -32768).
					buffer[offset + i] = (short) (i * 64);
				}
				return length;
			}
		});
		// Drops rows left by an earlier test; lastId is not reset, so ids keep rising across
		// tests.
		Media.videos.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	static void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** The window system makes the camera screen's preview surface, as it does when the screen shows. */
	static void showSurface(Activity screen) {
		SurfaceView view = screen.findViewById(R.id.svCameraPreview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Creation on every registered callback first, then the size change.
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, PREVIEW_W, PREVIEW_H);
	}

	/** The camera that the camera view has open. */
	static Camera camera(CameraCoderView view) {
		// Reads the view's private camera field by reflection and returns whatever it holds.
		return ReflectionHelpers.getField(view, "camera");
	}

	/** The camera hands the view a preview frame (NV21) of one grey. */
	static void frame(CameraCoderView view, int grey) {
		// NV21 size: a 640 * 480 = 307200-byte luma plane plus a 153600-byte interleaved chroma
		// plane, 460800 in all.
		byte[] frame = new byte[PREVIEW_W * PREVIEW_H * 3 / 2];
		java.util.Arrays.fill(frame, 0, PREVIEW_W * PREVIEW_H, (byte) grey);
		// 128 in every chroma byte means no colour, so the frame is a flat grey of the given luma.
		java.util.Arrays.fill(frame, PREVIEW_W * PREVIEW_H, frame.length, (byte) 128);
		shadowOf(camera(view)).invokePreviewCallback(frame);
	}

	/**
	 * The media store's videos on the card: inserted, updated and deleted by id, listed with any
	 * columns asked.
	 */
	public static class Media extends ContentProvider {
		static final List<ContentValues> videos = new ArrayList<ContentValues>();
		private static long lastId;

		/**
		 * The row gets the current time as date taken, the file's length as size (0 for a missing
		 * file), its name as title and a fixed Camera bucket.
		 */
		static ContentValues add(String path, long duration) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, path);
			row.put(MediaStore.Video.VideoColumns.DURATION, duration);
			row.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
			row.put(MediaStore.MediaColumns.SIZE, new java.io.File(path).length());
			row.put(MediaStore.MediaColumns.TITLE, new java.io.File(path).getName());
			row.put(MediaStore.Video.VideoColumns.BUCKET_ID, "1");
			row.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, "Camera");
			return insertRow(row);
		}

		private static synchronized ContentValues insertRow(ContentValues values) {
			// Copies the values so the id put here is not written into the caller's object.
			ContentValues row = new ContentValues(values);
			row.put(MediaStore.MediaColumns._ID, ++lastId);
			videos.add(row);
			return row;
		}

		/**
		 * Only URIs whose path begins external/video are served; any other URI matches no row.
		 */
		private static boolean video(Uri uri) {
			return uri.getPathSegments().size() > 1 && uri.getPathSegments().get(0).equals("external")
					&& uri.getPathSegments().get(1).equals("video");
		}

		private static synchronized List<ContentValues> rows(Uri uri, String selection) {
			List<ContentValues> found = new ArrayList<ContentValues>();
			// The id comes from the last segment when there are more than three
			// (external/video/media/5 gives 5), else from a selection "_id=N" with spaces removed
			// ("_id = 5" gives 5); with neither, every row matches and other selections and args
			// are ignored.
			String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment()
					: selection != null && selection.replace(" ", "").startsWith("_id=")
							? selection.replace(" ", "").substring(4) : null;
			for (ContentValues row : videos) {
				// Ids are compared as strings, so a selection of 05 does not match id 5.
				if (video(uri) && (id == null || row.getAsString(MediaStore.MediaColumns._ID).equals(id))) {
					found.add(row);
				}
			}
			return found;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the caller's projection; a column the row lacks comes back null.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows(uri, selection)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new id to the given URI, so .../video/media with id 4 gives
			// .../video/media/4.
			return video(uri) ? ContentUris.withAppendedId(uri, insertRow(values).getAsLong(MediaStore.MediaColumns._ID))
					: null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			List<ContentValues> rows = rows(uri, selection);
			for (ContentValues row : rows) {
				// Merges the new values into the stored rows in place and returns how many
				// matched.
				row.putAll(values);
			}
			return rows.size();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			List<ContentValues> rows = rows(uri, selection);
			synchronized (Media.class) {
				videos.removeAll(rows);
			}
			return rows.size();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
