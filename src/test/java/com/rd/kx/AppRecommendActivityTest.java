/*
 * Tests AppRecommendActivity, started from a bare intent, listing and inviting friends from two
 * sources. Device contacts come from a provider registered under ContactsContract.AUTHORITY; the
 * Weibo friends come from a ShareSDK platform that the test authorizes and uses to follow two
 * users on StubServer before the screen starts. The local list then holds only contacts that have
 * a number, and its invite sends an SMS; the Weibo list shows the followed users with avatars, and
 * its invite opens RecommendCompActivity. StubServer starts once for the class, and its data is
 * reset before each test.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.kx.res.R;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import stubhost.Host;
import stubserver.StubServer;

/** Inviting friends (nothing in the app opens this screen; from its own intent). */
@RunWith(RobolectricTestRunner.class)
public class AppRecommendActivityTest {

	private Application app;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Resetting the server's data keeps accounts and follows from one test out of the next.
		StubServer.appData.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** The device's contacts: one with a number and one without (left out). */
	public static final class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order and always returns the same two rows;
		 * MatrixCursor.addRow throws unless the projection has exactly four columns, filled in
		 * order as name, number and two longs.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor contacts = new MatrixCursor(projection);
			contacts.addRow(new Object[] { "王小明", "13900000001", 0L, 1L });
			// The empty number is why the local list below has one row, not two.
			contacts.addRow(new Object[] { "没号码", "", 0L, 2L });
			return contacts;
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

	@Test
	public void contactsAndWeiboFriendsAreListedAndInvited() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		// the user's Weibo account follows two people (6: ShareSDK's follow action)
		Platform weibo = ShareSDK.getPlatform(app, SinaWeibo.NAME);
		// Showing the user on an unauthorized platform starts AuthorizeActivity; the test builds
		// that activity and has VideoShareActivityTest.authorize complete it with the "kx_weibo"
		// account.
		weibo.showUser(null);
		VideoShareActivityTest.authorize(Robolectric.buildActivity(AuthorizeActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get(), "kx_weibo");
		// The follows below need the platform authorized, so the wait lasts until isValid reports
		// it.
		Host.waitFor(weibo::isValid);
		// Atomic because the listener increments it on the callback's thread while Host.waitFor
		// reads it.
		java.util.concurrent.atomic.AtomicInteger followed = new java.util.concurrent.atomic.AtomicInteger();
		weibo.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				// Completions of any other action leave the count alone.
				if (action == 6) {
					followed.incrementAndGet();
				}
			}

			public void onError(Platform platform, int action, Throwable t) {
			}

			public void onCancel(Platform platform, int action) {
			}
		});
		// Each follow is waited for before the next, so the server holds both follows, in this
		// order, before the screen asks for friends.
		weibo.followFriend("晨曦");
		Host.waitFor(() -> followed.get() == 1);
		weibo.followFriend("旅行镜头");
		Host.waitFor(() -> followed.get() == 2);

		AppRecommendActivity screen = Host.start(AppRecommendActivity.class, new Intent());
		ListView local = (ListView) screen.findViewById(R.id.classify_list_hot);
		// One row: the contact with no number is left out.
		assertEquals(1, local.getAdapter().getCount());
		View row = local.getAdapter().getView(0, null, local);
		assertEquals("王小明", ((TextView) row.findViewById(R.id.local_contact_name)).getText().toString());
		// Inviting a contact sends ACTION_SENDTO to an smsto URI holding that contact's number.
		row.findViewById(R.id.local_contact_invite).performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:13900000001"), sms.getData());

		// the Weibo page lists the friends with an avatar each; invite opens its screen
		screen.findViewById(R.id.classify_new).performClick();
		// A second of main-thread time lets the Weibo page start loading after the switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView sina = ((PullToRefreshListView) screen.findViewById(R.id.select_list_hot)).getRefreshableView();
		Host.waitFor(() -> screen.sinaAdapter.getCount() == 2);
		// Row 1 holds the second user followed, so the list keeps the order of the follows.
		View friend = screen.sinaAdapter.getView(1, null, sina);
		assertEquals("旅行镜头", ((TextView) friend.findViewById(R.id.text)).getText().toString());
		ImageView avatar = (ImageView) friend.findViewById(R.id.image);
		// The avatar loads in the background; the wait ends once the image view has a drawable.
		Host.waitFor(() -> avatar.getDrawable() != null);
		// The invite passes the friend's nick and "sina" as sinaOrTencent to
		// RecommendCompActivity.
		friend.findViewById(R.id.local_contact_invite).performClick();
		Intent invite = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecommendCompActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("旅行镜头", invite.getStringExtra("nick"));
		assertEquals("sina", invite.getStringExtra("sinaOrTencent"));
	}
}
