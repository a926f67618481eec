/*
 * Robolectric tests cover a logged-in account's dynamic feed and message tab, using Screens to log
 * in, start MainActivity and pick tabs, and a stub server for data. The feed test calls the page's
 * JavaScript bridge methods directly and checks the activity each one starts or the dialog it
 * shows. The message test seeds chat conversations and a push broadcast with counts. It then
 * checks the order and filtering of conversations, the badges, and the child pages each badge
 * opens.
 */
package com.rd.kx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.rd.account.CountStats;
import com.rd.activity.AddFriendActivity;
import com.rd.activity.Message_chat;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.web.IJSDynamic;
import com.rd.web.WebUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubserver.StubServer;

/** The dynamic feed and the message tab of a logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndMessagesTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Before each test, Screens state is reset, a fixed location is set and every chat
		// conversation is cleared, so chats seeded by one test do not reach the next.
		Screens.reset();
		Screens.locateAt(30.25, 120.16);
		EMChatManager.getInstance().getAllConversations().clear();
	}

	/**
	 * Set by each test once MainActivity starts; started() reads intents from it.
	 */
	private MainActivity main;

	/**
	 * Idling the main looper first runs posted work, so a start queued by a bridge call or click
	 * is visible; the returned intent is consumed.
	 */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void dynamicFeedCalls() {
		Screens.login("demo@kx.example", "123456");
		main = Screens.startMain();
		View feed = Screens.tab(main, ResIds.ViewIds.dynamicTab).getView();
		assertEquals(View.GONE, feed.findViewById(ResIds.ViewIds.loginHint).getVisibility());
		// The feed loads its page asynchronously. The page's path must match
		// WebUtils.dynamiclist(), and its guid must be the logged-in user's id, u10001.
		Host.waitFor(() -> Screens.loaded(feed) != null);
		Uri url = Uri.parse(Screens.loaded(feed));
		assertEquals(Uri.parse(WebUtils.dynamiclist()).getPath(), url.getPath());
		assertEquals("u10001", url.getQueryParameter("guid"));
		IJSDynamic page = (IJSDynamic) Screens.bridge(feed);

		page.UserHome("u10003");
		Intent user = started();
		assertEquals(KxspPersonalActivity.class.getName(), user.getComponent().getClassName());
		page.PlayVideo("f1006");
		// PlayVideo starts its activity later, so the test waits with peek, which leaves the
		// intent for started() to take.
		Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = started();
		assertEquals("f1006", ((VideoItem) detail.getParcelableExtra("video_info_key")).getFid());
		// The default here is true, so hasnewCmt must be present and false.
		assertFalse(detail.getBooleanExtra("hasnewCmt", true));
		page.ZanList("https://api.example/app/openapi/webapp/zanlist?fid=f1006");
		assertEquals(KxspZanListActivity.class.getName(), started().getComponent().getClassName());
		page.FindUser();
		org.robolectric.shadows.ShadowActivity.IntentForResult find = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddFriendActivity.class.getName(), find.intent.getComponent().getClassName());
		// The find-user screen is started for a result with request code 15.
		assertEquals(15, find.requestCode);

		// a like is posted to the address the page gives, and the page hears the answer
		page.ZanVideo("http://api.vidora.example/vidora/openapi/upfile/zan?fid=f1006&guid=u10001");
		// The like counts as done once the page is called back through javascript:getguid and the
		// stub server lists u10001 among f1006's likes.
		Host.waitFor(() -> Screens.loaded(feed).startsWith("javascript:getguid(\"{"));
		assertTrue(StubServer.appData.video("f1006").zans.contains("u10001"));

		page.PingList("f1001");
		// Of all shown dialogs, reduce keeps the last one that holds a comment list, which is the
		// newest comment popup; two comments are expected for f1001.
		Dialog comments = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.comment_popup_list) != null).reduce((a, b) -> b).get();
		ListView list = (ListView) comments.findViewById(R.id.comment_popup_list);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Back closes the popup while MainActivity keeps running.
		main.onBackPressed();
		assertFalse(comments.isShowing());
		assertFalse(main.isFinishing());

		page.ShareVideo("f1001");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void messageTabCountsAndConversations() {
		Screens.login("demo@kx.example", "123456");
		StubServer.appData.addUser("walker@kx.example", "111111", "路人");
		long now = System.currentTimeMillis();
		// The chats are seeded 60 s, 1 s and 30 s ago. Newest first, the list shows kx10003 and
		// then kx10002, while kx10004's conversation is removed altogether.
		chat("kx10002", "早上好", now - 60000);
		chat("kx10003", "周末去爬山吗", now - 1000);
		chat("kx10004", "你好", now - 30000);
		main = Screens.startMain();
		// The push carries 2 fans, 3 likes and 1 comment, which the three badges checked below
		// must reflect.
		push("{\"ptype\":\"M\",\"fanscount\":2,\"likecount\":3,\"discusscount\":1}");
		MainMessageFragment messages = (MainMessageFragment) Screens.tab(main, ResIds.ViewIds.messageTab);
		View root = messages.getView();
		Host.waitFor(() -> messages.conversationList.getAdapter() != null);

		// newest first; the chat with a stranger is gone
		assertEquals(2, messages.conversationList.getAdapter().getCount());
		assertEquals("kx10003", ((EMConversation) messages.conversationList.getAdapter().getItem(0)).getUserName());
		assertEquals("kx10002", ((EMConversation) messages.conversationList.getAdapter().getItem(1)).getUserName());
		assertNull(EMChatManager.getInstance().getAllConversations().get("kx10004"));
		// on mobile data, as on Wi-Fi, no network message over the list
		assertEquals(View.GONE, root.findViewById(ResIds.ViewIds.message_text).getVisibility());
		shadowOf(messages.conversationList).performItemClick(0);
		Intent chat = started();
		assertEquals(Message_chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("kx10003", chat.getStringExtra("userId"));
		root.findViewById(ResIds.ViewIds.chat_layout).performClick();
		assertEquals(Message_chat.class.getName(), started().getComponent().getClassName());

		// The three arrays line up by index: each tab, its badge, and the type parameter ('a', 'p'
		// or 'x') of the child page it opens. Clicking a tab hides its badge and starts
		// KxspMessageChildActivity.
		int[] tabs = { ResIds.ViewIds.attention_layout, ResIds.ViewIds.comment_layout, ResIds.ViewIds.like_layout };
		int[] badges = { ResIds.ViewIds.attention_badge, ResIds.ViewIds.comment_badge, ResIds.ViewIds.like_badge };
		char[] types = { 'a', 'p', 'x' };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(View.VISIBLE, root.findViewById(badges[i]).getVisibility());
			root.findViewById(tabs[i]).performClick();
			assertEquals(View.GONE, root.findViewById(badges[i]).getVisibility());
			KxspMessageChildActivity child = Screens.open(KxspMessageChildActivity.class, started());
			assertEquals(Character.toString(types[i]),
					Uri.parse(Screens.loaded(child.getWindow().getDecorView())).getQueryParameter("type"));
		}
		// Once all three tabs have been opened, the attention, comment and like counts sum to
		// zero.
		assertEquals(0, CountStats.getInstance().getAttentionCount() + CountStats.getInstance().getCommentCount()
				+ CountStats.getInstance().getLikeCount());
	}

	/**
	 * Adds one message with the given time to the partner's conversation; these times decide the
	 * list order checked by the test.
	 */
	private static void chat(String partner, String text, long time) {
		EMChatManager.getInstance().getConversation(partner).addMessage(new EMMessage(partner, text, time));
	}

	/**
	 * Sends the push feedback action, limited to this app's package, with type 5 and the JSON in
	 * custom_content. It then idles the main looper so receivers run before the caller continues.
	 */
	private static void push(String custom) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("type", 5)
				.putExtra("title", "消息").putExtra("content", "新消息").putExtra("custom_content", custom));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
