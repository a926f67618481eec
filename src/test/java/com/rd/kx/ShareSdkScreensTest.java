/*
 * Tests two screens tied to ShareSDK. WXEntryActivity, started with a WeChat command, either
 * relaunches the app through LogoActivity and finishes, or shows the request's text as a toast.
 * ShareSDK's Sina Weibo authorisation page, as the app lays it out, shows the platform's name on
 * its back button. Pressing that button finishes the page, and the platform then reports a cancel
 * to its listener.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.rd.kx.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import stubhost.Host;

/** WeChat's callback screen, and the app's skin of ShareSDK's authorisation page. */
@RunWith(RobolectricTestRunner.class)
public class ShareSdkScreensTest {

	@Test
	public void weChatRequestsRelaunchTheAppOrShowTheirText() {
		Application app = RuntimeEnvironment.getApplication();
		// With command 3 the entry screen starts the splash and finishes.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("wx_command", 3).putExtra("wx_title", "分享")).setup().get();
		Intent relaunch = shadowOf(entry).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(entry.isFinishing());

		Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("wx_command", 4).putExtra("wx_ext_info", "来自微信的视频")).setup();
		assertEquals("来自微信的视频", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAuthorisationPageHasTheAppsTitleAndBackButton() {
		Application app = RuntimeEnvironment.getApplication();
		Platform weibo = ShareSDK.getPlatform(app, SinaWeibo.NAME);
		// A one-element array, so the anonymous listener can set the flag the test waits on.
		boolean[] cancelled = { false };
		// the page tells the platform when it is left: the platform tells its listener
		weibo.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			}

			public void onError(Platform platform, int action, Throwable t) {
			}

			public void onCancel(Platform platform, int action) {
				cancelled[0] = true;
			}
		});
		// Asking for the user starts the authorisation page, which is built from the application's
		// next started intent.
		weibo.showUser(null);
		ActivityController<AuthorizeActivity> page = Robolectric.buildActivity(AuthorizeActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		TextView back = (TextView) page.get().findViewById(R.id.sharesdkback);
		assertEquals("新浪微博", back.getText().toString());
		back.performClick();
		assertTrue(page.get().isFinishing());
		// The page goes through pause, stop and destroy, and only then does the test wait for
		// onCancel.
		page.pause().stop().destroy();
		Host.waitFor(() -> cancelled[0]);
	}
}
