package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.rd.recorder.CarRecorderManager;
import com.rd.recorder.view.GLPreviewView;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import stubhost.Host;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveCameraActivityTest {

	private LiveCameraActivity camera;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SdkManager.initialize(RuntimeEnvironment.getApplication(), "kx/1.0", "key-1", "user-1");
		// the device: a back and a front camera, 400 MB free
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		ShadowStatFs.registerStats(StoragePaths.getBasePath(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		// as the screen's onDestroy
		CarRecorderManager.release(camera);
	}

	/**
	 * As SdkManager.openRecorder starts it: the preview is attached, the flash turns on and off and
	 * shows for the back camera only, and recording under the recorder's refused key check ends at
	 * once, with the screen ready to record again and no file.
	 */
	@Test
	public void previewFlashSwitchAndRefusedRecording() {
		camera = Host.start(LiveCameraActivity.class, new Intent().putExtra("是否进入高级编辑界面", true));
		ViewGroup preview = camera.findViewById(ResourceIds.Ids.record_layout);
		assertTrue(((ViewGroup) preview.getChildAt(0)).getChildAt(0) instanceof GLPreviewView);

		View flash = camera.findViewById(ResourceIds.Ids.flash_button);
		flash.performClick();
		assertTrue(flash.isSelected());
		assertTrue(CarRecorderManager.isTorchOn());
		flash.performClick();
		assertFalse(flash.isSelected());

		// the recorder starts on the front camera: the back one, then the front one again
		View turn = camera.findViewById(ResourceIds.Ids.restart_button);
		turn.performClick();
		assertFalse(CarRecorderManager.isFrontCamera());
		assertEquals(View.VISIBLE, flash.getVisibility());
		turn.performClick();
		assertTrue(CarRecorderManager.isFrontCamera());
		assertEquals(View.GONE, flash.getVisibility());

		File folder = new File(StoragePaths.getBasePath(), "record");
		int before = folder.isDirectory() ? folder.list().length : 0;
		View record = camera.findViewById(ResourceIds.Ids.record_button);
		record.performClick();
		assertFalse(record.isEnabled());
		Host.waitFor(record::isEnabled);
		assertFalse(camera.recording);
		assertEquals(View.VISIBLE, camera.findViewById(ResourceIds.Ids.start_button).getVisibility());
		assertEquals(View.GONE, camera.findViewById(ResourceIds.Ids.timer_text).getVisibility());
		assertEquals(before, folder.list().length);
	}
}
