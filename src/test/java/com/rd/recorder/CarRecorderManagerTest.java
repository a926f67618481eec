/*
 * Covers CarRecorderManager's static lifecycle. In setUp, initSdk creates the storage folders and
 * runs the key check. attach puts a GLCameraView into a layout and wires a RecordStateListener,
 * and release in tearDown undoes the setup. The listener records each callback as a string in
 * events, so tests compare exact sequences. Further tests cover recorder broadcasts, recording
 * under the refused key and the live cover upload through LiveUploadApi, checked against
 * StubServer's live service.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.recorder.http.LiveUploadApi;
import com.rd.recorder.util.StorageDirs;
import com.rd.recorder.view.GLPreviewView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubhost.Host;
import stubserver.LiveService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarRecorderManagerTest {

	/**
	 * A thread-safe list, because listener callbacks and the test's reads may run on different
	 * threads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final RecordStateListener listener = new RecordStateListener() {
		public void onStart2() { events.add("start"); }
		public void onStop() { events.add("stop"); }
		public void onProgress(int progress) { events.add("progress"); }
		// Error codes are recorded with their value, for example "error -2" for the camera failure
		// broadcast.
		public void onError(int code) { events.add("error " + code); }
		public void onTimeUpdate(int progress) { events.add("time"); }
		public void onPause2() { events.add("pause"); }
	};
	private Activity activity;
	private RelativeLayout layout;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.liveService.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// As SdkManager.init starts the recorder SDK.
		CarRecorderManager.initSdk(activity.getApplicationContext(), "tag", "app", "0", "");
	}

	@After
	public void tearDown() {
		CarRecorderManager.release(activity);
	}

	/** As the camera screen sets the recorder up. */
	private void attach() {
		CarRecorderManager.attach(layout, listener);
		CarRecorderManager.setupDefaultConfig();
	}

	@Test
	public void initSdkMakesTheFoldersAndTheKeyCheckRefuses() {
		// Each of the six folders under RdLive must hold a .nomedia file, which tells Android's
		// media scanner to skip it.
		File root = new File(Environment.getExternalStorageDirectory(), "RdLive");
		for (String dir : new String[] { "sys/log", "sys/database", "images", "videos/recording", "videos/moments", "videos/emergency" }) {
			assertTrue(dir, new File(root, dir + "/.nomedia").isFile());
		}
		// With the empty key passed in setUp, the key check refuses: both enable checks are false
		// and the secret is empty.
		assertFalse(Recorder.enable());
		assertFalse(Recorder.enableLac());
		assertEquals("", Recorder.getAppSecret());
	}

	@Test
	public void attachAddsThePreviewAndHandsRecorderMessagesToTheListener() {
		attach();
		assertEquals(1, layout.getChildCount());
		GLCameraView preview = (GLCameraView) layout.getChildAt(0);
		// The preview fills the layout's width and wraps a GLPreviewView as its first child.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().width);
		assertTrue(preview.getChildAt(0) instanceof GLPreviewView);

		activity.sendBroadcast(RecorderMessageReceiver.newFailureIntent("camera"));
		activity.sendBroadcast(RecorderMessageReceiver.newStartIntent(0, 1, 1, ""));
		// Broadcasts are delivered on the main looper, so it is idled before events is read; the
		// listener calls follow the send order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("error -2", "start"), events);
	}

	@Test
	public void recordingUnderTheRefusedKeyReportsItsStop() throws Exception {
		attach();
		File output = new File(Environment.getExternalStorageDirectory(), "record.mp4");
		// Under the refused key, starting reports onStop at once, and the recorder never enters
		// recording.
		CarRecorderManager.startRecording(output.getPath(), null);
		assertEquals(Arrays.asList("stop"), events);
		assertFalse(CarRecorderManager.isRecording());

		CarRecorderManager.stopRecording();
		// The sleep and idle give any background stop work time to post. events must still hold a
		// single stop, and no output file may exist.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("stop"), events);
		assertFalse(output.exists());
	}

	@Test
	public void liveCoverIsUploadedAndThenRemoved() throws Exception {
		// A 48x64 JPEG at quality 85 is written to a new image file, and its bytes are kept to
		// compare with what the server receives.
		File cover = new File(StorageDirs.newImageFile("jpg"));
		Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(cover)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
		byte[] bytes = Files.readAllBytes(cover.toPath());
		// What the recorder holds once a live address has come back for live id "live-7".
		CarRecorderManager.pendingUploadTag = "live-7";
		LiveUploadApi.requestUploadPath(new UploadResultHandler(Looper.getMainLooper(), cover.getPath()), "live-7");
		// The upload ends with the local cover deleted, so the file's disappearance marks
		// completion before the server's record is checked.
		Host.waitFor(() -> !cover.exists());

		LiveService.Upload upload = StubServer.liveService.upload("live-7");
		assertNotNull(upload);
		assertEquals(cover.getName(), upload.fileName);
		assertArrayEquals(bytes, upload.data);
	}
}
