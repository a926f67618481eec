/*
 * Robolectric tests of the me tab after a login against the stub server: the header's texts and
 * counts, the voice signature played by a tap, the avatar changed through picker, cropper and
 * upload, and the buttons that open other screens. Every test starts with openMe, which logs in,
 * opens the main screen and the tab, and waits for the fans count, so the assertions after it read
 * a header already filled from the server. The stub server starts once for the class. Screens is
 * reset before each test. Header views are looked up under the parent of summaryView rather than
 * the whole tab.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.UserManager;
import com.rd.kx.res.ResIds;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubhost.Host;
import stubserver.StubServer;

/** The me tab of a logged-in account: its profile from the server, its avatar and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

	/**
	 * This class never calls StubServer.appData.reset, so every test reads the same seeded
	 * account, u10001.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	/**
	 * The wait on the fans label "粉丝 2" is the sign that the profile reply has been applied; the
	 * tests then take the other header fields as filled too.
	 */
	private MainMeFragment openMe() {
		Screens.login("demo@kx.example", "123456");
		MainActivity main = Screens.startMain();
		MainMeFragment me = (MainMeFragment) Screens.tab(main, ResIds.ViewIds.meTab);
		Host.waitFor(() -> text(me, R.id.user_fans_total).equals("粉丝 2"));
		return me;
	}

	/**
	 * The cast throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(MainMeFragment me, int id) {
		return ((TextView) header(me).findViewById(id)).getText().toString();
	}

	/**
	 * Scoping each lookup to this layout keeps findViewById from matching a view with the same id
	 * elsewhere in the tab.
	 */
	private static View header(MainMeFragment me) {
		return (View) me.summaryView.getParent();
	}

	@Test
	public void profileHeaderComesFromTheServer() {
		MainMeFragment me = openMe();
		assertEquals("小秀", text(me, R.id.label_name));
		assertEquals("记录生活的每一秒", text(me, R.id.user_summary));
		assertEquals("1", text(me, R.id.user_like_total));
		// counts: one favourite, one friend (a fan followed back), one idol, two videos
		assertEquals("1", count(me, R.id.radio_like));
		assertEquals("1", count(me, R.id.radio_friend));
		assertEquals("1", count(me, R.id.radio_idol));
		assertEquals("2", count(me, R.id.radio_share));
		// The login button is hidden because the account is already logged in.
		assertEquals(View.GONE, header(me).findViewById(R.id.button_login).getVisibility());
		// the cover shows a moment after its download
		Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return me.coverImage.getDrawable() != null && me.audioPath != null;
		});

		// the voice signature plays on a tap of the summary
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(me.audioPath), new ShadowMediaPlayer.MediaInfo(2000, 0));
		java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
		// The create listener records every MediaPlayer made, so a size of 1 proves that a single
		// tap makes a single player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		header(me).findViewById(R.id.user_summary).performClick();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// Stops the playback started by the tap before the test ends.
		com.rd.common.ShareUtil.stopAudio();
	}

	@Test
	public void avatarChangesThroughAlbumCropAndUpload() throws Exception {
		MainMeFragment me = openMe();
		MainActivity main = (MainActivity) me.getActivity();
		header(me).findViewById(R.id.user_avatar).performClick();
		// Item 0 of the avatar menu is the album, which is started for a result with ACTION_PICK.
		Screens.pickItem(0);
		Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());

		// A real 200 by 200 PNG is written to the cache directory so the cropper receives a URI
		// for a file that exists.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
		Bitmap face = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		face.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			face.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture.getPath(), crop.getData().getPath());

		// The cropper answers with a 100 by 100 bitmap in the "data" extra, half the size of the
		// picked picture.
		Bitmap cropped = Bitmap.createScaledBitmap(face, 100, 100, true);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Two stages are awaited in turn: first the upload reaches the server, then the session's
		// avatar URL changes to the name ending in u10001-1.jpg.
		Host.waitFor(() -> StubServer.appData.user("u10001").avatarData != null);
		Host.waitFor(() -> UserSession.getAvatarUrl().endsWith("u10001-1.jpg"));
		// Decoding the stored bytes and finding a width of 100 shows that the cropped bitmap was
		// uploaded, not the 200-pixel original.
		Bitmap shown = android.graphics.BitmapFactory.decodeByteArray(StubServer.appData.user("u10001").avatarData, 0,
				StubServer.appData.user("u10001").avatarData.length);
		assertEquals(100, shown.getWidth());
	}

	@Test
	public void aCameraPhotoGoesToTheCropper() {
		MainMeFragment me = openMe();
		MainActivity main = (MainActivity) me.getActivity();
		header(me).findViewById(R.id.user_avatar).performClick();
		// Item 1 is the camera. Its result carries no data, so the cropper has to take the path
		// given in EXTRA_OUTPUT.
		Screens.pickItem(1);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(output.getPath(), crop.getData().getPath());
	}

	@Test
	public void buttonsOpenTheAccountsPages() {
		MainMeFragment me = openMe();
		MainActivity main = (MainActivity) me.getActivity();
		// radios and items are paired by index: share opens item 0, like item 3, friend item 1 and
		// idol item 2. Each one is started with request code 15 and loads the personal page with
		// guid, item and the current token.
		int[] radios = { R.id.radio_share, R.id.radio_like, R.id.radio_friend, R.id.radio_idol };
		int[] items = { 0, 3, 1, 2 };
		for (int i = 0; i < radios.length; i++) {
			header(me).findViewById(radios[i]).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(15, sent.requestCode);
			KxspPersonalActivity page = Screens.open(KxspPersonalActivity.class, sent.intent);
			Uri url = Uri.parse(Screens.loaded(page.getWindow().getDecorView()));
			assertEquals("/app/openapi/webapp/personal3", url.getPath());
			assertEquals("u10001", url.getQueryParameter("guid"));
			assertEquals(Integer.toString(items[i]), url.getQueryParameter("item"));
			assertEquals(UserSession.getToken(), url.getQueryParameter("token"));
		}
		// The fans count opens the fan page for the same guid. The follow count opens
		// AddFriendActivity with a plain start, not a start for a result.
		header(me).findViewById(R.id.user_fans_total).performClick();
		KxspFanActivity fans = Screens.open(KxspFanActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		assertEquals("u10001", Uri.parse(Screens.loaded(fans.getWindow().getDecorView())).getQueryParameter("guid"));
		header(me).findViewById(R.id.user_follow_total).performClick();
		assertEquals(com.rd.activity.AddFriendActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View config = header(me).findViewById(R.id.btn_config);
		com.rd.ui.BadgeView badge = badge(config);
		// The badge stays hidden until the new-version flag is set; the onPause and onResume pair
		// makes the fragment read that flag again.
		assertEquals(View.GONE, badge.getVisibility());
		UserManager.getInstance().setNewVersion(true);
		me.onPause();
		me.onResume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("New", badge.getText().toString());
		config.performClick();
		assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Relies on the BadgeView being the last child of the config button's parent.
	 */
	private static com.rd.ui.BadgeView badge(View target) {
		android.view.ViewGroup frame = (android.view.ViewGroup) target.getParent();
		return (com.rd.ui.BadgeView) frame.getChildAt(frame.getChildCount() - 1);
	}

	/**
	 * Each radio holds its own ext_radio_count view, so the lookup goes through the radio first.
	 */
	private static String count(MainMeFragment me, int id) {
		return ((TextView) header(me).findViewById(id).findViewById(R.id.ext_radio_count)).getText().toString();
	}
}
