package com.rd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.rd.account.UserSession;
import com.rd.kx.LogoActivity;
import com.rd.kx.MainActivity;
import com.rd.kx.R;
import com.rd.kx.Screens;
import com.rd.kx.res.ResIds;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubserver.StubServer;

/** The log-in screen as the me tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void logsInByPhoneAndReturnsToTheCaller() {
		MainActivity main = Screens.startMain();
		Screens.tab(main, ResIds.ViewIds.meTab);
		main.findViewById(R.id.button_login).performClick();
		// The login button only starts UserLogin; the test builds that activity from the captured
		// intent.
		Intent sent = shadowOf(main).getNextStartedActivity();
		UserLogin login = Robolectric.buildActivity(UserLogin.class, sent).setup().get();

		login.findViewById(R.id.login_submit).performClick();
		// Submitting with both fields empty is refused, and the login_empty text appears in a
		// dialog.
		assertEquals(login.getString(R.string.login_empty), Screens.dialogMessage());

		((EditText) login.findViewById(R.id.login_account)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_password)).setText("abc");
		login.findViewById(R.id.login_submit).performClick();
		// The server's answer to the wrong password arrives asynchronously as a toast, and the
		// session stays logged out.
		Host.waitFor(() -> "密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(UserSession.isLoggedIn());

		((EditText) login.findViewById(R.id.login_password)).setText("abcdef");
		login.findViewById(R.id.login_submit).performClick();
		// Success finishes the screen asynchronously, so the test waits for isFinishing before
		// reading the result code and the session.
		Host.waitFor(login::isFinishing);
		assertEquals(UserLogin.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
		assertEquals("u10002", UserSession.getUserId());
		assertEquals("晨曦", UserSession.getUserName());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> UserSession.LOGIN_ACTION.equals(i.getAction())));
	}

	@Test
	public void deepLinkLogsInOrSaysWhy() {
		LogoActivity logo = Host.start(LogoActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("kx://login?usr=someone&pwd=123456")));
		// The deep link's usr and pwd are tried as soon as LogoActivity starts; this account is
		// refused, and the invalidAccount message appears in a dialog.
		assertEquals(logo.getString(ResIds.StringIds.invalidAccount), Screens.dialogMessage());
		assertFalse(UserSession.isLoggedIn());
		// A valid account then logs in through Screens, giving user u10001.
		Screens.login("demo@kx.example", "123456");
		assertEquals("u10001", UserSession.getUserId());
	}
}
