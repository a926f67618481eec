/*
 * Robolectric tests of LiveCameraActivity: opening it from the home and from the editor, recording
 * through the native recorder or, when the device lists only the "mips" ABI, through
 * MediaRecorder, and the screen's controls. Device sets up and tears down the shadowed camera
 * around each test, and every camera screen is given its preview surface before use. The helpers
 * fix the order of a recording: record clicks and waits for the recording flag; stop moves time
 * past the button's guard, clicks again and returns the intent that is started next. Started
 * intents are popped one at a time from the application's shadow, so each check sees the next
 * start.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoConfig;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.videolist.VideoListManager;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** The app's own camera (LiveCameraActivity), reached from the home's capture button or the editor's return. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraTest {

	@BeforeClass
	public static void servers() throws Exception {
		// Started once for the class; the camera tests share it.
		StubServer.start();
	}

	@Before
	public void setUp() {
		Device.setUp();
		// High quality is set before each test, which is why recordings are expected 640 wide
		// unless the quality test toggles it.
		CameraController.getInstance().setHighQuality(true);
	}

	@After
	public void tearDown() {
		// Undoes Device.setUp, so camera state does not carry into the next test.
		Device.tearDown();
	}

	private static Intent next() {
		// Pops the next started intent, or returns null when none is pending, which the full-card
		// test relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void idle(long millis) {
		// Moves the main looper's clock on, running posted and delayed tasks that fall due within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The camera as the editor's return for a camera clip starts it. */
	private static LiveCameraActivity camera() {
		// A plain intent with no extras, as the editor's return for a camera clip sends it.
		return shown(Host.start(LiveCameraActivity.class, new Intent()));
	}

	private static LiveCameraActivity shown(LiveCameraActivity camera) {
		// The tests assert that the camera previews only after this step has handed it the
		// surface.
		Device.showSurface(camera);
		return camera;
	}

	private static void record(LiveCameraActivity camera) {
		camera.findViewById(R.id.btnRecord).performClick();
		// The flag can be set after the click returns, so the helper polls for it.
		Host.waitFor(() -> camera.recording);
	}

	/** The record button again (past its 2.5 s guard): the screen the camera then opens. */
	private static Intent stop(LiveCameraActivity camera) {
		// 3000 ms is past the 2.5 s guard, so the next press counts as a stop.
		idle(3000);
		camera.findViewById(R.id.btnRecord).performClick();
		// The next screen is started after the click returns; the helper waits until an intent is
		// pending, then pops it.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
	}

	/** The media file at the path, as the app reads it: its duration, or -1 when unreadable. */
	private static long duration(String path) {
		// getMediaInfo fills the two objects passed in, and its return value is used as the
		// duration, -1 when the file cannot be read.
		return MobileVideoSnapshot.getMediaInfo(path, new VideoInfo(), new EffectSettings());
	}

	@Test
	public void homeCaptureRecordsAClipIntoTheEditor() throws Exception {
		// the home as the post-record screen returns to it
		MainEntryActivity home = Host.start(MainEntryActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		home.findViewById(R.id.btnCapture).performClick();
		// The capture button sends an intent to the camera screen, and the camera is then built
		// from that same intent.
		Intent sent = next();
		assertEquals(LiveCameraActivity.class.getName(), sent.getComponent().getClassName());
		LiveCameraActivity camera = shown(Robolectric.buildActivity(LiveCameraActivity.class, sent).setup().get());
		// Device.camera gives the Camera that the view has open, or null when none is open, as the
		// storage and torch tests show.
		Camera device = Device.camera(camera.cameraView);
		assertTrue(shadowOf(device).isPreviewing());
		// The preview is drawn on the holder of the svCameraPreview SurfaceView.
		assertEquals(((SurfaceView) camera.findViewById(R.id.svCameraPreview)).getHolder(),
				shadowOf(device).getPreviewDisplay());

		record(camera);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.tvTimer).getVisibility());
		// While recording, the timer shows and the camera switch is hidden.
		assertEquals(View.GONE, camera.findViewById(R.id.btnSwitchCamera).getVisibility());
		// a second press within the button's 2.5 s guard is not taken (a press taken holds the
		// button until the camera has answered): the recording goes on
		View button = camera.findViewById(R.id.btnRecord);
		button.performClick();
		// The ignored press leaves the button enabled; only a taken press holds the button.
		assertTrue(button.isEnabled());
		assertTrue(camera.recording);
		// Timing starts before the frames are fed, so the measured time bounds the clip's duration
		// from above.
		long start = System.nanoTime();
		for (int i = 0; i < 8; i++) {
			// Frame times run 40, 60, … 180 ms, with 60 ms of real time between frames.
			Device.frame(camera.cameraView, 40 + 20 * i);
			Thread.sleep(60);
		}
		Intent editor = stop(camera);
		// Nanoseconds are turned into milliseconds for comparison with the clip's duration.
		long elapsed = (System.nanoTime() - start) / 1000000;
		assertEquals(VideoEditorAcitivity.class.getName(), editor.getComponent().getClassName());
		// The editor gets source type 2 and activity type 1 for a camera clip.
		assertEquals(2, editor.getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0));
		assertEquals(1, editor.getIntExtra("video_title_activity_type_key", 0));
		Bundle clip = editor.getBundleExtra("video_info_key");
		String path = clip.getString("video_path");
		assertTrue(path.startsWith(StoragePaths.getRecordDir()));
		// the file holds what was recorded: eight frames of 60 ms and the sound, the stop waiting
		// for the microphone's last half second
		long duration = duration(path);
		// The duration handed to the editor must equal what the file itself reports.
		assertEquals(duration, clip.getLong("video_duration"));
		// The clip lasts at least 8 × 60 = 480 ms and at most the elapsed time plus 600 ms; with
		// 3900 ms elapsed, for example, up to 4500 ms passes.
		assertTrue(duration + " of " + elapsed, duration >= 8 * 60 && duration <= elapsed + 600);
		// The product 640 × 480 = 307200 is checked, so either orientation of width and height
		// passes.
		assertEquals(640 * 480, clip.getInt("video_width") * clip.getInt("video_height"));
		idle(500);
		// Half a second after the editor starts, the camera screen is finishing.
		assertTrue(camera.isFinishing());

		// the editor's Back goes to the camera, the clip kept in the list
		VideoEditorAcitivity edit = Robolectric.buildActivity(VideoEditorAcitivity.class, editor).setup().get();
		EditMedia.surfaces(edit.getWindow().getDecorView());
		// The editor's player must know the clip's duration before Back is pressed.
		XpkTestMedia.waitFor(() -> ((PlaybackView) edit.findViewById(R.id.gvPreviewPlayer)).getDuration() > 0);
		edit.onBackPressed();
		assertEquals(LiveCameraActivity.class.getName(), next().getComponent().getClassName());
		// Going back keeps the recorded path in VideoListManager's list.
		assertTrue(VideoListManager.getInstance().getDataPaths().contains(path));
	}

	@Test
	public void topicComesFromTheExtraOrTheThemeQueryAndGoesToMyVideos() {
		LiveCameraActivity camera = Host.start(LiveCameraActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("kx://camera?theme=%E5%A4%8F%E5%A4%A9")));
		TextView button = camera.findViewById(R.id.btnQualityOrBlackScreen);
		// While idle, this button is labelled my videos and opens the main screen.
		assertEquals(camera.getString(R.string.myvideos), button.getText().toString());
		button.performClick();
		Intent mine = next();
		assertEquals(MainActivity.class.getName(), mine.getComponent().getClassName());
		// assertEquals on the flags allows exactly CLEAR_TOP and SINGLE_TOP and nothing else.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, mine.getFlags());
		assertTrue(mine.getBooleanExtra("gotomefragment,,刷新ui onactivityresult", false));
		assertTrue(mine.getBooleanExtra("fromlivecamera", false));
		assertEquals("夏天", mine.getStringExtra("参与话题.."));

		camera = Host.start(LiveCameraActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("kx://camera?theme=%E5%A4%8F%E5%A4%A9")).putExtra("参与话题..", "春天"));
		camera.findViewById(R.id.btnQualityOrBlackScreen).performClick();
		assertEquals("春天", next().getStringExtra("参与话题.."));
	}

	@Test
	public void withoutStorageADialogClosesTheCamera() {
		// Storage is removed before the screen starts: no camera opens and a dialog explains why.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		LiveCameraActivity camera = camera();
		assertNull(Device.camera(camera.cameraView));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(camera.getString(R.string.record_no_external_storage), message(dialog));
		dialog.findViewById(R.id.btn_positive).performClick();
		// After the dialog is confirmed, the screen finishes within half a second.
		idle(500);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void aFullCardShowsItsMessageAndRecordsNothing() {
		LiveCameraActivity camera = camera();
		// the card now lies where nothing can be written or is free
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc/kx-card"));
		// Pressing record on the full card shows the space message and starts nothing; the button
		// stays usable.
		camera.findViewById(R.id.btnRecord).performClick();
		idle(100);
		assertEquals("内存空间不足，无法录制视频！", message(ShadowDialog.getLatestDialog()));
		assertFalse(camera.recording);
		assertNull(next());
		assertTrue(camera.findViewById(R.id.btnRecord).isEnabled());
	}

	/** A device that the native recorder does not serve records through MediaRecorder. */
	private static LiveCameraActivity fallbackCamera() {
		// A device whose only ABI is "mips" puts the screen into fallback mode; this has to be set
		// before the camera is created.
		ShadowBuild.setSupportedAbis(new String[] { "mips" });
		LiveCameraActivity camera = camera();
		assertTrue(camera.fallbackMode);
		return camera;
	}

	private static ShadowMediaRecorder recorder(LiveCameraActivity camera) {
		// The recorder is read from the view's private field mediaRecorder by reflection.
		MediaRecorder recorder = ReflectionHelpers.getField(camera.cameraView, "mediaRecorder");
		return shadowOf(recorder);
	}

	@Test
	public void fallbackRecordsThroughMediaRecorder() throws Exception {
		LiveCameraActivity camera = fallbackCamera();
		record(camera);
		ShadowMediaRecorder recorder = recorder(camera);
		// The recorder is configured with the camera as video source, AAC audio at 44100 Hz, a
		// width of 640 from the high-quality setting, and the app's maximum duration.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
		assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
		assertEquals(44100, recorder.getAudioSamplingRate());
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(com.rd.kx.modal.AppSettings.getMaxDuration(), recorder.getMaxDuration());
		// In fallback mode the close-or-pause button is hidden while recording.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.btnCloseOrPauseRecord).getVisibility());
		// the device's encoder writes the clip
		File out = new File(recorder.getOutputPath());
		// Writes a real clip at the recorder's output path: three frames of 500 ms, which gives
		// the 1500 ms expected below.
		XpkTestMedia.video(out.getParentFile(), out.getName(), 64, 48, 90, 500, 0x3080c0, 0x3080c0, 0x3080c0);

		Intent editor = stop(camera);
		assertEquals(VideoEditorAcitivity.class.getName(), editor.getComponent().getClassName());
		Bundle clip = editor.getBundleExtra("video_info_key");
		assertEquals(out.getPath(), clip.getString("video_path"));
		assertEquals(1500, clip.getLong("video_duration"));
		// The width read from the file is 48, the smaller side of the 64 × 48 frames.
		assertEquals(48, clip.getInt("video_width"));
	}

	@Test
	public void limitsStopTheRecordingWithTheirMessage() throws Exception {
		// Each limit is paired with the message at the same index: duration reached with the
		// duration text, file size reached with the space text.
		int[] limits = { MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
				MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED };
		int[] messages = { R.string.record_video_duration_time, R.string.record_video_not_enough_space };
		for (int i = 0; i < limits.length; i++) {
			LiveCameraActivity camera = fallbackCamera();
			record(camera);
			MediaRecorder recorder = ReflectionHelpers.getField(camera.cameraView, "mediaRecorder");
			File out = new File(shadowOf(recorder).getOutputPath());
			// One 1000 ms frame gives the editor a readable clip.
			XpkTestMedia.video(out.getParentFile(), out.getName(), 64, 48, 0, 1000, 0x3080c0);
			// The info listener is fired as the recorder would fire it on reaching the limit.
			shadowOf(recorder).getInfoListener().onInfo(recorder, limits[i], 0);
			assertFalse(camera.recording);
			// A limit stops and releases the recorder, yet the clip still goes to the editor with
			// the limit's message shown.
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
			assertEquals(VideoEditorAcitivity.class.getName(), next().getComponent().getClassName());
			assertEquals(camera.getString(messages[i]), message(ShadowDialog.getLatestDialog()));
		}
	}

	@Test
	public void aClipThatCannotBeReadIsDeletedAndTheHomeOffersTheSystemCamera() throws Exception {
		// Set before the home starts, so the camera it leads to records through MediaRecorder.
		ShadowBuild.setSupportedAbis(new String[] { "mips" });
		MainEntryActivity home = Host.start(MainEntryActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		LiveCameraActivity camera = camera();
		record(camera);
		// the encoder wrote nothing that plays
		File out = new File(recorder(camera).getOutputPath());
		// An empty file at the output path is a clip that cannot be read.
		assertTrue(out.createNewFile());
		Intent main = stop(camera);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Stopping on an unreadable clip deletes the file and returns to the main screen instead
		// of the editor.
		assertFalse(out.exists());
		idle(1000);
		assertTrue(camera.isFinishing());

		Dialog offer = ShadowDialog.getLatestDialog();
		// The home then shows the camera error dialog, whose confirm button starts the system's
		// video capture with request code 1.
		assertEquals(home.getString(R.string.cam_error), message(offer));
		offer.findViewById(R.id.btn_positive).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
		assertEquals(1, capture.requestCode);
	}

	@Test
	public void pauseSkipsTheTimerAndTheButtonClosesWhenIdle() {
		LiveCameraActivity camera = camera();
		record(camera);
		TextView timer = camera.findViewById(R.id.tvTimer);
		TextView pause = camera.findViewById(R.id.btnCloseOrPauseRecord);
		// While recording, this button reads pause.
		assertEquals(camera.getString(R.string.pause), pause.getText().toString());
		idle(2000);
		pause.performClick();
		assertTrue(camera.paused);
		assertEquals(camera.getString(R.string.livecamera_record_continue), pause.getText().toString());
		// Three seconds pass while paused; they must not be counted by the timer.
		idle(3000);
		pause.performClick();
		assertFalse(camera.paused);
		// The timer then holds about 3 s of recording (2 s before the pause plus 1 s after), so
		// its zero-padded text compares below "00:00:04".
		idle(1000);
		// 2 s, then 1 s: the 3 s of the pause do not count
		assertTrue(timer.getText().toString(), timer.getText().toString().compareTo("00:00:04") < 0);
		// Back stops the recording too
		camera.onBackPressed();
		// Back while recording stops it and opens the editor, like the record button.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(VideoEditorAcitivity.class.getName(), next().getComponent().getClassName());

		camera = camera();
		pause = camera.findViewById(R.id.btnCloseOrPauseRecord);
		// On a fresh, idle screen the same button reads stop record, and pressing it closes the
		// screen.
		assertEquals(camera.getString(R.string.livecamera_record_stop_record), pause.getText().toString());
		pause.performClick();
		idle(500);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void switchesBetweenTheCameras() {
		LiveCameraActivity camera = camera();
		View turn = camera.findViewById(R.id.btnSwitchCamera);
		View flash = camera.findViewById(R.id.btnFlashModeCtrl);
		assertEquals(View.VISIBLE, turn.getVisibility());
		assertEquals(View.VISIBLE, flash.getVisibility());
		// Switching opens camera 1 and starts its preview again.
		turn.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(Device.camera(camera.cameraView)).isPreviewing());
		// the front camera has no torch
		assertEquals(View.GONE, flash.getVisibility());
		turn.performClick();
		// A second switch goes back to camera 0, and the flash control shows again.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, flash.getVisibility());
	}

	@Test
	public void torchTurnsOnAndOffAndIsKeptWhileTheScreenLives() {
		// The controller is kept so the test can drive the screen's lifecycle itself.
		ActivityController<LiveCameraActivity> screen = Robolectric.buildActivity(LiveCameraActivity.class, new Intent()).setup();
		LiveCameraActivity camera = shown(screen.get());
		View flash = camera.findViewById(R.id.btnFlashModeCtrl);
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera(camera.cameraView).getParameters().getFlashMode());
		// Turning the torch on is stored in CameraController as well as on the camera.
		assertTrue(CameraController.getInstance().isFlashOn());
		// away (my videos) and back: the camera opens again, lit
		screen.pause().stop();
		assertNull(Device.camera(camera.cameraView));
		// Camera 0 is opened and released here with its flash set off, so the torch found after
		// resuming has to come from the screen applying it again.
		Camera released = Camera.open(0);
		released.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		released.release();
		screen.restart().resume();
		assertTrue(shadowOf(Device.camera(camera.cameraView)).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera(camera.cameraView).getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera(camera.cameraView).getParameters().getFlashMode());
		// on when the screen closes: the next camera starts with it off
		flash.performClick();
		// The torch is left on when the screen is destroyed, and the controller ends with it off
		// for the next camera.
		screen.pause().stop().destroy();
		assertFalse(CameraController.getInstance().isFlashOn());
	}

	private static void fling(View view, float fromX, float toX) {
		// Down, a move at the midpoint, and up, 10 ms apart, at y 200: a horizontal swipe from
		// fromX to toX.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void filtersArePickedByTapAndBySwipe() {
		LiveCameraActivity camera = camera();
		// The filter items are the children of the list's first child.
		ViewGroup items = (ViewGroup) camera.filterList.getChildAt(0);
		// Four filters, the fourth titled "怀旧"; index 0 is selected at start.
		assertEquals(4, items.getChildCount());
		assertEquals("怀旧", ((TextView) items.getChildAt(3).findViewById(R.id.tvItemTitle)).getText().toString());
		assertEquals(0, camera.filterList.getSelectedIndex());

		View button = camera.findViewById(R.id.btnFilterListControl);
		button.performClick();
		// The filter button expands the list to wrap its content.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, camera.filterList.getLayoutParams().height);
		items.getChildAt(3).performClick();
		Camera device = Device.camera(camera.cameraView);
		// Tapping the fourth item sets the sepia colour effect.
		assertEquals("sepia", device.getParameters().getColorEffect());
		fling(camera.cameraView, 400, 100);
		// A right-to-left swipe from the last filter (index 3) leaves it at 3; the left-to-right
		// swipe that follows steps back to 2, the negative effect.
		assertEquals(3, camera.filterList.getSelectedIndex());
		fling(camera.cameraView, 100, 400);
		assertEquals(2, camera.filterList.getSelectedIndex());
		assertEquals("negative", device.getParameters().getColorEffect());

		// the native recorder keeps its filter while recording
		record(camera);
		// While the native recorder records, the filter button is disabled and a swipe does not
		// change the filter.
		assertFalse(button.isEnabled());
		fling(camera.cameraView, 100, 400);
		assertEquals(2, camera.filterList.getSelectedIndex());
		stop(camera);
	}

	@Test
	public void theBlackScreenButtonDarkensWhileRecordingAndTogglesTheQuality() {
		LiveCameraActivity camera = camera();
		record(camera);
		TextView button = camera.findViewById(R.id.btnQualityOrBlackScreen);
		assertEquals(camera.getString(R.string.livecamera_record_black_screen), button.getText().toString());
		// During recording this button darkens the screen and shows a dialog on how to leave it.
		button.performClick();
		View black = camera.findViewById(R.id.flBlackScreen);
		assertEquals(View.VISIBLE, black.getVisibility());
		assertEquals(camera.getString(R.string.exit_black_screen), message(ShadowDialog.getLatestDialog()));
		long t = SystemClock.uptimeMillis();
		// Two taps, 100 ms apart and each lasting 30 ms from down to up, form the double tap that
		// hides the black screen.
		for (int i = 0; i < 2; i++) {
			black.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
			black.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 30, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		assertEquals(View.GONE, black.getVisibility());
		stop(camera);

		// the quality role (its label never differs from "my videos" while idle): normal quality
		// streams at 320x240
		camera = camera();
		// onQualityClicked is called directly: normal quality encodes 320 wide and the camera
		// params end with "|0"; a second call goes back to 640.
		camera.onQualityClicked();
		assertEquals(320, VideoConfig.getInstance().getEncodeWidth());
		assertTrue(CameraController.getInstance().getCameraParams().endsWith("|0"));
		camera.onQualityClicked();
		assertEquals(640, VideoConfig.getInstance().getEncodeWidth());
	}

	@Test
	public void helpOverlayShowsFirstAndOnHelpAndHidesOnATap() {
		LiveCameraActivity camera = camera();
		View help = camera.findViewById(R.id.ivTraningMessage);
		// The help overlay shows on the first camera and a tap hides it.
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		camera = camera();
		help = camera.findViewById(R.id.ivTraningMessage);
		// A later camera starts with it hidden, so the dismissal is remembered between screens.
		assertEquals(View.GONE, help.getVisibility());
		camera.findViewById(R.id.btnHelp).performClick();
		assertEquals(View.VISIBLE, help.getVisibility());
		// The help button shows the overlay again with its image set.
		assertNotNull(((android.widget.ImageView) help).getDrawable());
	}

	@Test
	public void tapFocusesAndPinchZooms() {
		LiveCameraActivity camera = camera();
		CameraCoderView view = camera.cameraView;
		Camera device = Device.camera(view);
		// The private focusIndicator is read by reflection to check what it draws.
		CameraCoderView.FocusIndicator indicator = ReflectionHelpers.getField(view, "focusIndicator");
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 160, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120, 160, 0));
		// A tap asks for autofocus and shows a focusing drawable at once.
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		assertNotNull(indicator.currentDrawable);
		shadowOf(device).invokeAutoFocusCallback(true, device);
		// After a successful focus the indicator draws focus_focused, compared by constant state
		// since each getDrawable call gives a new Drawable; it clears itself later.
		assertEquals(camera.getResources().getDrawable(R.drawable.focus_focused).getConstantState(),
				indicator.currentDrawable.getConstantState());
		Host.waitFor(() -> indicator.currentDrawable == null);

		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// Two fingers at x 200 move apart to 100 and 300, then to 0 and 400: a span growing from 0
		// to 200 to 400, which is a pinch outward.
		float[][] spans = { { 200, 200 }, { 100, 300 }, { 0, 400 } };
		// The second finger's down is encoded with pointer index 1 shifted into the action.
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = spans[i][0];
			at[1].x = spans[i][1];
			at[0].y = at[1].y = 300;
			// Each event carries both pointers with the positions for that step.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Spreading the fingers raises the camera's zoom above 0.
		assertTrue(device.getParameters().getZoom() > 0);
	}
}
