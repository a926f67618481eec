package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.rd.recorder.http.Sha1Util;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.XpkTestMedia;
import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// The SDK driven as its host would drive it, without the app's own start (which sends a check of its own).
@Config(application = android.app.Application.class)
public class SdkManagerTest {

	private final List<String> titles = new ArrayList<>();
	private final TitleCallback callback = titles::add;
	private Application app;
	/** The app's screen that calls the SDK. */
	private Activity caller;
	private ArrayList<String> paths;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		File clip = XpkTestMedia.video(app.getCacheDir(), "clip.mp4", 32, 24, 0, 500, Color.RED, Color.BLUE);
		paths = new ArrayList<>(Arrays.asList(clip.getPath()));
	}

	private static boolean refused() {
		return !ShadowLog.getLogsForTag("XpkSdk").isEmpty();
	}

	/**
	 * Set-up runs in its order (editor core, recorder, then the key check with the common
	 * parameters); once the stand-in server's refusal is in, the three launchers start nothing and
	 * register no hand-back.
	 */
	@Test
	public void refusedKeyLeavesTheLaunchersIdle() throws Exception {
		SdkManager.initialize(app, "kx/1.0", "key-1", "user-1");
		assertEquals(1000, EnhanceVideoEditor.createMediaObject(paths.get(0)).getDuration());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "RdLive/videos/recording/.nomedia").isFile());

		Host.waitFor(SdkManagerTest::refused);
		Map<String, String> form = StubServer.sdkVerify.lastForm();
		assertEquals("key-1", form.get("Appkey"));
		assertEquals(Sha1Util.sha1("user-1" + "1234566" + form.get("Timestamp")), form.get("Signature"));
		assertEquals("2", form.get("os"));
		assertEquals(app.getPackageName(), form.get("packname"));

		SdkManager.openMediaSelector(caller, callback);
		SdkManager.openPreviewEditor(caller, paths, callback);
		SdkManager.openRecorder(caller, callback);
		assertNull(shadowOf(caller).getNextStartedActivity());
		app.sendBroadcast(new Intent("导出的视频的广播").putExtra("导出的视频的地址", "/out.mp4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(titles.isEmpty());
	}

	/**
	 * Behind the check: with the refusal in, the hand-back as openPreviewEditor leaves it past a
	 * passed check and the storyboard started by the intent it sends, the edit screen's export
	 * path reaches the caller's callback, once.
	 */
	@Test
	public void exportPathReachesTheCallbackBehindTheCheck() throws Exception {
		SdkManager.initialize(app, "kx/1.0", "key-1", "user-1");
		Host.waitFor(SdkManagerTest::refused);
		ReflectionHelpers.setStaticField(SdkManager.class, "exportListener", callback);
		ReflectionHelpers.setStaticField(SdkManager.class, "appContext", caller);
		caller.registerReceiver(ReflectionHelpers.getStaticField(SdkManager.class, "exportReceiver"),
				new IntentFilter("导出的视频的广播"));
		ArrayList<MediaObject> objects = new ArrayList<>();
		objects.add(EnhanceVideoEditor.createMediaObject(paths.get(0)));
		Intent sent = new Intent(caller, EditPreviewActivity.class).putParcelableArrayListExtra("extra_media_objects", objects);
		ActivityController<EditPreviewActivity> storyboard = Robolectric.buildActivity(EditPreviewActivity.class, sent).setup();

		// the edit screen's result, as it starts the storyboard again (CLEAR_TOP | SINGLE_TOP)
		storyboard.newIntent(new Intent(app, EditPreviewActivity.class).putExtra("action", "导出的视频的广播")
				.putExtra("导出的视频的地址", "/sdcard/out.mp4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("/sdcard/out.mp4"), titles);
		assertTrue(storyboard.get().isFinishing());

		app.sendBroadcast(new Intent("导出的视频的广播").putExtra("导出的视频的地址", "/sdcard/again.mp4"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, titles.size());
	}
}
