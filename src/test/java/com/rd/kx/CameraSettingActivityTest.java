/*
 * Robolectric test of the camera preference screen, started from an empty intent. It checks that
 * the screen lists two rows and that the first row is a checked box with the high-quality title.
 * It then taps that box and checks that the change is stored under "camera_high_quality" in the
 * default shared preferences and shows again when the screen is opened anew.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.Host;
import stubserver.StubServer;

/** The camera's preference screen (nothing starts it: from its own intent). */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingActivityTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Test
	public void showsItsPreferencesAndKeepsAChange() {
		CameraSettingActivity screen = Host.start(CameraSettingActivity.class, new Intent());
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		CheckBoxPreference quality = (CheckBoxPreference) list.getAdapter().getItem(0);
		assertEquals(screen.getString(R.string.camera_setting_high_quality), quality.getTitle().toString());
		assertTrue(quality.isChecked());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The default of true means this only passes if false was actually written by the tap.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("camera_high_quality", true));

		// A second start reads the stored value back, so the box must now come up unchecked.
		screen = Host.start(CameraSettingActivity.class, new Intent());
		assertFalse(((CheckBoxPreference) screen.getListView().getAdapter().getItem(0)).isChecked());
	}
}
