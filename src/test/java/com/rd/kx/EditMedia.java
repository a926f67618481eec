package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.xpk.editor.XpkTestMedia;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;

/**
 * What the tests of the app's editing screens share: the device's part (a media player that knows
 * each file's length and picture size, surfaces that come up, a media store of videos), videos made
 * for a test and a look into the files the screens write.
 */
final class EditMedia {

	private EditMedia() {
	}

	/** A video on the device's storage: count solid frames of frameMs each, of the given colours. */
	static File video(String name, int width, int height, int frameMs, int... colors) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		return XpkTestMedia.video(dir, name, width, height, 0, frameMs, colors);
	}

	/**
	 * The device: its storage mounted, its media player playing any MP4 for its length (see
	 * DevicePlayer for its picture).
	 */
	static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's folders on this test's storage (a previous test's are left behind)
		com.rd.common.AppCacheDir.init(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String path = DevicePlayer.path(source);
			Mp4 mp4 = Mp4.read(path);
			// MP3 of 128 kbit/s: 16 bytes a millisecond
			int duration = mp4 != null ? mp4.duration : path.endsWith(".mp3") ? (int) (new File(path).length() / 16) : 1000;
			return new ShadowMediaPlayer.MediaInfo(duration, 0);
		});
	}

	/**
	 * The device's media player, as Robolectric's, that also knows the picture's size: it reports it
	 * as preparing starts, as a device's player does before it is prepared.
	 */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		@RealObject
		private MediaPlayer player;

		private int width, height;

		static String path(DataSource source) {
			String name = ReflectionHelpers.getField(source, "dataSource");
			return name.startsWith("file:") ? Uri.parse(name).getPath() : name;
		}

		@Implementation
		@Override
		protected void prepareAsync() {
			tellSize();
			super.prepareAsync();
		}

		@Implementation
		@Override
		protected void prepare() {
			tellSize();
			super.prepare();
		}

		/** The picture's size, told (as a device does) before the player is prepared. */
		private void tellSize() {
			Mp4 mp4 = getDataSource() == null ? null : Mp4.read(path(getDataSource()));
			if (mp4 != null) {
				width = mp4.width;
				height = mp4.height;
				getHandler().post(() -> {
					MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player,
							"mOnVideoSizeChangedListener");
					if (listener != null) {
						listener.onVideoSizeChanged(player, width, height);
					}
				});
			}
		}

		@Implementation
		@Override
		protected int getVideoWidth() {
			return width;
		}

		@Implementation
		@Override
		protected int getVideoHeight() {
			return height;
		}
	}

	/**
	 * The device's VideoView, as Robolectric's, that plays on the device's media player: it opens
	 * the file as it is given, tells its listeners, and plays on the player's clock.
	 */
	@Implements(VideoView.class)
	public static class DeviceVideoView extends ShadowVideoView {
		private MediaPlayer player;
		private boolean prepared;

		@Implementation
		@Override
		protected void setVideoPath(String path) {
			super.setVideoPath(path);
			open(path);
		}

		@Implementation
		@Override
		protected void setVideoURI(Uri uri) {
			super.setVideoURI(uri);
			open(uri.getPath());
		}

		private void open(String path) {
			release();
			player = new MediaPlayer();
			try {
				player.setDataSource(path);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			player.setOnPreparedListener(mp -> {
				prepared = true;
				setDuration(mp.getDuration());
				if (getOnPreparedListener() != null) {
					getOnPreparedListener().onPrepared(mp);
				}
			});
			player.setOnCompletionListener(mp -> {
				if (getOnCompletionListener() != null) {
					getOnCompletionListener().onCompletion(mp);
				}
			});
			player.prepareAsync();
		}

		private void release() {
			if (player != null) {
				player.release();
				player = null;
				prepared = false;
			}
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			if (prepared) {
				player.start();
			}
		}

		@Implementation
		@Override
		protected void pause() {
			super.pause();
			if (prepared && player.isPlaying()) {
				player.pause();
			}
		}

		@Implementation
		@Override
		protected void seekTo(int ms) {
			super.seekTo(ms);
			if (prepared) {
				player.seekTo(ms);
			}
		}

		@Implementation
		@Override
		protected boolean isPlaying() {
			return prepared && player.isPlaying();
		}

		@Implementation
		@Override
		protected int getCurrentPosition() {
			return prepared ? player.getCurrentPosition() : super.getCurrentPosition();
		}

		@Implementation
		@Override
		protected void stopPlayback() {
			super.stopPlayback();
			release();
		}
	}

	/** The device's media scanner: music files it is given join the media store, and it tells so. */
	@Implements(MediaScannerConnection.class)
	public static class DeviceScanner {
		@Implementation
		protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				File file = new File(path);
				String name = file.getName();
				Uri uri = MediaStoreProvider.addAudio(file, name.substring(0, name.lastIndexOf('.')));
				if (callback != null) {
					callback.onScanCompleted(path, uri);
				}
			}
		}
	}

	/**
	 * The surfaces of the screen's video views come up, as the window system would bring them (but
	 * for GL views: there is no GL here).
	 */
	static void surfaces(View root) {
		if (root instanceof android.opengl.GLSurfaceView && !(root instanceof com.rd.kx.gl2view.SurfaceVideoView)) {
			return;
		} else if (root instanceof VideoView) {
			return; // the device's VideoView plays without one
		} else if (root instanceof SurfaceView) {
			SurfaceView view = (SurfaceView) root;
			for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(view.getHolder());
				callback.surfaceChanged(view.getHolder(), 0, 320, 320);
			}
		} else if (root instanceof TextureView) {
			TextureView view = (TextureView) root;
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				surfaces(((ViewGroup) root).getChildAt(i));
			}
		}
	}

	/** Taps the item of a HorizontalListView (or any row of items) whose text is the title. */
	static void tap(View list, String title) {
		View item = find(list, title);
		if (item == null) {
			throw new AssertionError("no item " + title);
		}
		while (!item.isClickable()) {
			item = (View) item.getParent();
		}
		item.performClick();
	}

	private static View find(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The editor opened on a video as the main screen's edit opens it, its preview ready. */
	static VideoEditorAcitivity editor(VideoItem item) {
		VideoEditorAcitivity editor = Host.start(VideoEditorAcitivity.class,
				new Intent().putExtra("video_info_key", item.toBundle()));
		surfaces(editor.getWindow().getDecorView());
		PlaybackView view = editor.findViewById(R.id.gvPreviewPlayer);
		XpkTestMedia.waitFor(() -> view.getDuration() > 0);
		return editor;
	}

	static VideoItem item(File file) {
		VideoItem item = new VideoItem();
		item.setPath(file.getPath());
		item.setTitle("一段视频");
		item.setDate(new Date(file.lastModified()));
		return item;
	}

	/** The intent of the screen open() opened last. */
	static Intent sent;

	/** Taps a function of the editor and opens the screen it starts for a result. */
	static <T extends Activity> T open(VideoEditorAcitivity editor, String function, Class<T> screen) {
		return open(editor, editor.findViewById(R.id.lvVideoEditorFunctionItemList), function, screen);
	}

	/** Taps the item of the list and opens the screen it starts for a result. */
	static <T extends Activity> T open(Activity editor, View list, String item, Class<T> screen) {
		tap(list, item);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// (the screens started without a result pass by)
		XpkTestMedia.waitFor(() -> (started[0] = shadowOf(editor).getNextStartedActivityForResult()) != null
				&& started[0].requestCode >= 0);
		sent = started[0].intent;
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, sent).setup().get();
		surfaces(opened.getWindow().getDecorView());
		return opened;
	}

	static Intent result(Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		XpkTestMedia.waitFor(() -> shadow.getResultCode() == Activity.RESULT_OK && screen.isFinishing());
		return shadow.getResultIntent();
	}

	/** The item that the editor's Next hands to the share screen. */
	static VideoItem shared(VideoEditorAcitivity editor) {
		editor.findViewById(R.id.btnNavigationNext1).performClick();
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(VideoShareActivity.class.getName(), share.getComponent().getClassName());
		return VideoShareHelper.videoItemFromBundle(share.getBundleExtra("video_info_key"));
	}

	/** Picks an item of the list dialog shown last. */
	static void choose(int which) {
		android.widget.ListView items = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		items.performItemClick(items.getChildAt(which), which, which);
	}

	/** The message of the dialog shown last (null for a dialog of no message). */
	static String message() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	/** Opens the screen that the activity started last, by the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent sent = shadowOf(from).getNextStartedActivity();
		if (sent == null || !screen.getName().equals(sent.getComponent().getClassName())) {
			throw new AssertionError("started " + sent);
		}
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/** The media store of the device: its videos on external storage, by id (queried whole or one by its Uri). */
	public static class MediaStoreProvider extends ContentProvider {
		static final List<Object[]> videos = new ArrayList<Object[]>();
		static final List<Object[]> audio = new ArrayList<Object[]>();

		static void install() {
			videos.clear();
			audio.clear();
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		}

		/** Adds a video of the file: id, path, size, date, album, title, duration. */
		static Uri add(long id, File file, long duration) {
			videos.add(new Object[] { id, file.getPath(), file.length(), file.lastModified(), "1", "Camera",
					file.getName(), duration, null, null });
			return Uri.parse("content://media/external/video/media/" + id);
		}

		/** Adds a piece of music of the file (an MP3 of 128 kbit/s), named by its title. */
		static Uri addAudio(File file, String title) {
			audio.add(new Object[] { (long) audio.size() + 1, title, file.getPath(), file.length() / 16 });
			return Uri.parse("content://media/external/audio/media/" + audio.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPathSegments().contains("audio")) {
				return audio(projection);
			}
			String[] names = { "_id", "_data", "_size", "datetaken", "bucket_id", "bucket_display_name", "title",
					"duration", "latitude", "longitude" };
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String> segments = uri.getPathSegments();
			for (Object[] row : videos) {
				if (segments.size() > 3 && !segments.get(3).equals(String.valueOf(row[0]))
						|| !segments.get(0).equals("external") || !segments.contains("video")) {
					continue;
				}
				Object[] out = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					for (int k = 0; k < names.length; k++) {
						if (names[k].equals(projection[i])) {
							out[i] = row[k];
						}
					}
				}
				cursor.addRow(out);
			}
			return cursor;
		}

		private static Cursor audio(String[] projection) {
			String[] names = { "_id", "title", "_data", "duration" };
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : audio) {
				Object[] out = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					for (int k = 0; k < names.length; k++) {
						if (names[k].equals(projection[i])) {
							out[i] = row[k];
						}
					}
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

		/** A video the app adds: its file, as the device's media scanner keeps it. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
			Long duration = values.getAsLong("duration");
			return add(100 + videos.size(), file, duration == null ? 0 : duration);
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

	/** What a written MP4 of uncompressed RGB frames holds: length, picture size, frames. */
	static final class Mp4 {
		int duration, width, height;
		final List<int[]> frames = new ArrayList<int[]>();
		private byte[] data;

		static Mp4 read(String path) {
			try {
				Mp4 mp4 = new Mp4();
				mp4.data = Files.readAllBytes(new File(path).toPath());
				mp4.walk(0, mp4.data.length);
				return mp4.duration > 0 ? mp4 : null;
			} catch (IOException e) {
				return null;
			}
		}

		private List<Long> offsets = new ArrayList<Long>();
		private List<Integer> times = new ArrayList<Integer>();

		private void walk(int from, int to) {
			ByteBuffer b = ByteBuffer.wrap(data);
			for (int at = from; at + 8 <= to; ) {
				int size = b.getInt(at);
				String type = new String(data, at + 4, 4);
				if (size < 8) {
					return;
				}
				if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
						|| type.equals("stbl")) {
					walk(at + 8, at + size);
				} else if (type.equals("mvhd")) {
					duration = (int) ((long) b.getInt(at + 24) * 1000 / b.getInt(at + 20));
				} else if (type.equals("tkhd")) {
					width = b.getInt(at + 8 + 76) >> 16;
					height = b.getInt(at + 8 + 80) >> 16;
				} else if (type.equals("stco")) {
					for (int i = 0; i < b.getInt(at + 12); i++) {
						offsets.add((long) b.getInt(at + 16 + 4 * i));
					}
				} else if (type.equals("stts")) {
					for (int i = 0; i < b.getInt(at + 12); i++) {
						for (int k = 0; k < b.getInt(at + 16 + 8 * i); k++) {
							times.add(b.getInt(at + 20 + 8 * i));
						}
					}
				}
				at += size;
			}
			if (from == 0) {
				for (long offset : offsets) {
					int[] rgb = new int[width * height];
					for (int i = 0; i < rgb.length; i++) {
						int p = (int) offset + 3 * i;
						rgb[i] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
					}
					frames.add(rgb);
				}
			}
		}

		/** The colour of the frame shown at the time (in the file's time scale of ms). */
		int colorAt(int ms, int x, int y) {
			int t = 0;
			for (int i = 0; i < frames.size(); i++) {
				t += times.get(i);
				if (ms < t) {
					return frames.get(i)[y * width + x];
				}
			}
			throw new AssertionError("no frame at " + ms);
		}
	}
}
