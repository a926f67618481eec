/*
 * Shows the messages screen: three counter tabs with badges, a login prompt, and a list of chat
 * conversations. On each resume, when the user is logged in and the network state is not 0, it
 * reads the non-empty conversations from EMChatManager, newest first. Their comma-joined user
 * names go to a contact loader, which reports users one at a time. Conversations with no matching
 * user are removed and deleted, and the rest are bound to a ConversationAdapter. A receiver
 * registered in onResume and removed in onPause refreshes the badges from CountStats.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.rd.account.CountStats;
import com.rd.account.UserSession;
import com.rd.activity.Message_chat;
import com.rd.common.EntityRegistry;
import com.rd.im.chat.ChatOpener;
import com.rd.im.chat.ContactSyncer;
import com.rd.im.chat.ConversationAdapter;
import com.rd.im.chat.User;
import com.rd.im.chat.UserIdResolver;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.login.UserLogin;
import com.rd.model.ContactEntity;
import com.rd.model.IContactInfo;
import com.rd.model.IDataLoadInterface;
import com.rd.model.KXContactHandler;
import com.rd.model.MainMessageRecentlyContactJsonDataAnalysis;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.ui.RingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

@SuppressLint("NewApi")
public class MainMessageFragment extends Fragment {
	private View rootView;
	private RelativeLayout firstTab, secondTab, thirdTab;
	private ImageView firstIcon, secondIcon, thirdIcon;
	private RingView firstBadge, secondBadge, thirdBadge;
	private StringBuilder userNames = null;
	/**
	 * Refilled by loadConversations in onResume and onHiddenChanged, pruned in onDataLoadFinish
	 * and passed to the ConversationAdapter.
	 */
	List<EMConversation> conversations = new ArrayList<EMConversation>();
	ListView conversationList;
	/**
	 * Chat users built from loaded contacts; cleared at the start of each load and used in
	 * onDataLoadFinish to decide which conversations stay.
	 */
	List<User> contactUsers = new ArrayList<User>();
	ConversationAdapter adapter;
	private String userId;

	private View loginPrompt;
	private Button loginButton;
	private LinearLayout contentLayout;
	private TextView messageText, titleText, subtitleText, summaryText,
			hintText;
	CircleProgressBarView progressBar;
	Context context;
	private ImageLoader imageFetcher;
	private RefreshReceiver receiver;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntityRegistry.register(ContactEntity.class);
		// Thumbnail loader with a cache named http_video_thumbnail, a memory cache share of 0.1
		// and a target size of 512 by 288.
		ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(
				context, "http_video_thumbnail");
		cacheParams.setMemCacheSizePercent(0.1f);
		imageFetcher = new ImageLoader(context, 512, 288);
		imageFetcher.setLoadingImage(ResIds.DrawableIds.default_thumbnail);
		imageFetcher.addImageCache(context, cacheParams);
		// Created once; it is registered on each resume and unregistered on each pause.
		receiver = new RefreshReceiver();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		rootView = inflater.inflate(ResIds.LayoutIds.fragment_main_message,
				container, false);
		titleText = (TextView) rootView.findViewById(ResIds.ViewIds.title_text);
		subtitleText = (TextView) rootView
				.findViewById(ResIds.ViewIds.subtitle_text);
		summaryText = (TextView) rootView
				.findViewById(ResIds.ViewIds.summary_text);
		hintText = (TextView) rootView.findViewById(ResIds.ViewIds.hint_text);
		rootView.findViewById(ResIds.ViewIds.chat_layout).setOnClickListener(
				tabClickListener);

		thirdBadge = ((RingView) rootView
				.findViewById(ResIds.ViewIds.like_badge));
		secondBadge = ((RingView) rootView
				.findViewById(ResIds.ViewIds.comment_badge));
		firstBadge = ((RingView) rootView
				.findViewById(ResIds.ViewIds.attention_badge));

		thirdIcon = ((ImageView) rootView
				.findViewById(ResIds.ViewIds.like_icon));
		secondIcon = ((ImageView) rootView
				.findViewById(ResIds.ViewIds.comment_icon));
		firstIcon = ((ImageView) rootView
				.findViewById(ResIds.ViewIds.attention_icon));

		firstTab = (RelativeLayout) rootView
				.findViewById(ResIds.ViewIds.attention_layout);
		firstTab.setOnClickListener(tabClickListener);
		secondTab = (RelativeLayout) rootView
				.findViewById(ResIds.ViewIds.comment_layout);
		secondTab.setOnClickListener(tabClickListener);
		thirdTab = (RelativeLayout) rootView
				.findViewById(ResIds.ViewIds.like_layout);
		thirdTab.setOnClickListener(tabClickListener);

		progressBar = (CircleProgressBarView) rootView
				.findViewById(ResIds.ViewIds.progress_bar);
		conversationList = (ListView) rootView
				.findViewById(ResIds.ViewIds.conversation_list);
		conversationList
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						EMConversation item = (EMConversation) adapter
								.getItem(position);
						String hxid = item.getUserName();
						ChatOpener.open(getActivity(),
								hxid);
					}
				});
		loginPrompt = rootView.findViewById(ResIds.ViewIds.login_prompt);
		loginButton = (Button) rootView
				.findViewById(ResIds.ViewIds.login_button);
		loginButton.setOnClickListener(tabClickListener);

		contentLayout = (LinearLayout) rootView
				.findViewById(ResIds.ViewIds.content_layout);
		messageText = (TextView) rootView
				.findViewById(ResIds.ViewIds.message_text);

		// 检查登录状态，未登录则显示登录提示，否则获取用户ID
		if (!UserSession.getInstance().isLoggedIn()) {
			loginPrompt.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		} else {
			// userId is read here only when logged in; onResume reads it again if it is still
			// null, for example after a later login.
			userId = UserSession.getInstance().getUserId();
		}

		return rootView;
	}

	/**
	 * Uses the Looper of the thread that constructs the fragment; each message's what is passed to
	 * showErrorMessage as its type, so sendEmptyMessage(0) shows the no-conversations text.
	 */
	final Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			showErrorMessage(msg.what);
		}
	};

	/**
	 * Shared by the chat entry, the three counter tabs and the login button, and dispatched on the
	 * view ID.
	 */
	private final View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = null;
			if (id == ResIds.ViewIds.chat_layout) {
				intent = new Intent(context, Message_chat.class);
				MainMessageFragment.this.context.startActivity(intent);
			} else if (id == ResIds.ViewIds.attention_layout) {
				// Each counter tab zeroes its CountStats counter and swaps its badge back to the
				// plain icon at once, without waiting for a broadcast. The attention tab passes
				// char 'a' and the like tab 'x' under the category extra; the comment tab opens
				// through MediaUtils.
				CountStats.getInstance().clearAttentionCount();
				spotlightMessageFragment();
				intent = new Intent(context, KxspMessageChildActivity.class);
				intent.putExtra("请求分类a关注_p评论_x喜欢", 'a');
				MainMessageFragment.this.context.startActivity(intent);
				firstIcon.setVisibility(View.VISIBLE);
				firstBadge.setVisibility(View.GONE);

			} else if (id == ResIds.ViewIds.like_layout) {
				CountStats.getInstance().clearLikeCount();
				spotlightMessageFragment();
				intent = new Intent(context, KxspMessageChildActivity.class);
				intent.putExtra("请求分类a关注_p评论_x喜欢", 'x');
				MainMessageFragment.this.context.startActivity(intent);
				thirdIcon.setVisibility(View.VISIBLE);
				thirdBadge.setVisibility(View.GONE);
			} else if (id == ResIds.ViewIds.comment_layout) {
				CountStats.getInstance().clearCommentCount();
				spotlightMessageFragment();
				MediaUtils.openMessageChild(getActivity());
				secondIcon.setVisibility(View.VISIBLE);
				secondBadge.setVisibility(View.GONE);
			} else if (id == ResIds.ViewIds.login_button) {
				intent = new Intent(context, UserLogin.class);
				MainMessageFragment.this.context.startActivity(intent);
			}
		}
	};

	/**
	 * Hides the spinner and shows messageText; type 0 sets the no-conversations text, type 1 the
	 * network text, and any other type keeps the current text.
	 */
	final void showErrorMessage(int type) {
		progressBar.setVisibility(View.GONE);
		switch (type) {
		case 0:
			messageText.setText("没有会话信息");
			break;
		case 1:
			messageText.setText("网络连接不可用");
			break;
		default:
			break;
		}
		messageText.setVisibility(View.VISIBLE);
	}

	static void spotlightMessageFragment() {
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * 加载会话列表
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!UserSession.getInstance().isLoggedIn()) {
			loginPrompt.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		} else {
			loginPrompt.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			// 获取网络状态，如果无网络则显示failtip
			int netWorkState = AppInfo.getNetworkState(context);
			// State 0 shows the network error and returns, which also skips refreshBadges and the
			// receiver registration below.
			if (netWorkState == 0) {
				showErrorMessage(1);
				return;
			}
			// 清除原有数据
			if (adapter != null) {
				// With the old adapter dropped, a new one is set only in onDataLoadFinish, when
				// conversations remain after filtering.
				adapter.clear();
				adapter = null;
			}
			if (contactUsers != null) {
				contactUsers.clear();
			}
			if (userId == null)
				userId = UserSession.getInstance().getUserId();

			// 获取所有的会话信息
			conversations.clear();
			conversations.addAll(loadConversations());
			progressBar.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.GONE);

			if (conversations != null) {
				// Joins the names with commas and no trailing comma, e.g. users a, b and c give
				// "a,b,c".
				userNames = new StringBuilder();
				for (int i = 0; i < conversations.size(); i++) {
					if (i == (conversations.size() - 1)) {
						// 拼接用户名
						userNames.append(conversations.get(i).getUserName());
					} else {
						userNames.append(conversations.get(i).getUserName())
								.append(",");
					}
				}
			}
			// 获取会话列表中的用户资料
			String url = "http://contacts.example/service/openapi/mutual/getcontactlist";
			// Each resume stores a new loader in contactHandler, and the callbacks compare it with
			// their own loader, so results from a superseded load are ignored. When a load ends
			// the field is set to null, so later callbacks from that loader are ignored as well.
			final KXContactHandler loader = new KXContactHandler(
					new MainMessageRecentlyContactJsonDataAnalysis(url, userId,
							userNames.toString()));
			contactHandler = loader;

			contactHandler.onLoadJsonData(new IDataLoadInterface() {
				/**
				 * 会话列表用户中的单个用户加载完毕
				 */
				@Override
				public void onDataItemLoaded(final IContactInfo data) {
					if (contactHandler != loader)
						return;
					// 重获取网络状态
					int nwState = AppInfo.getNetworkState(context);
					// Any state other than 2 shows the network error text, but the item is still
					// processed.
					if (nwState != 2) {
						showErrorMessage(1);
					}
					if (data != null) {
						ContactEntity cEntity = (ContactEntity) data;
						int contactObserver = cEntity.getContactObserver();
						// Only contacts whose observer value is 1 become chat users, and a null
						// User is skipped.
						if (contactObserver == 1) {
							// 转换为聊天用户
							User user = cEntity
									.toEMChatUser(UserIdResolver.resolve(cEntity
											.getHXUserID()));
							if (user != null) {
								contactUsers.add(user);
								Log.d("--KXNewMessageFragment-->", "成功添加一个联系人选项");
							}
						}

					}
				}

				/**
				 * 会话列表所有的用户加载完毕
				 */
				@Override
				public void onDataLoadFinish() {
					if (contactHandler != loader)
						return;
					if (contactUsers == null || contactUsers.size() == 0)
						;
					else
						ContactSyncer.saveContacts(contactUsers);
					ListIterator<EMConversation> it = conversations
							.listIterator();
					while (it.hasNext()) {
						EMConversation conversation = it.next();
						// index counts the users passed before a name match, so it equals
						// contactUsers.size() only when none match. For example, with two users
						// and no match, index ends at 2 and the conversation is removed here and
						// deleted in EMChatManager. With no users collected, every conversation is
						// removed this way.
						int index = 0;
						for (int i = 0; i < contactUsers.size(); i++) {
							User user = contactUsers.get(i);
							if (conversation.getUserName()
									.equals(user.getUsername())) {
								break;
							} else
								index++;
						}
						if (index == contactUsers.size()) {
							it.remove();
							EMChatManager.getInstance().deleteConversation(
									conversation.getUserName());
						}
					}

					// A non-empty list gets a new adapter and is shown; otherwise type 0 is posted
					// through handler.
					if (!conversations.isEmpty()) {
						adapter = new ConversationAdapter(context,
								conversations);
						conversationList.setAdapter(adapter);
						progressBar.setVisibility(View.GONE);
						conversationList.setVisibility(View.VISIBLE);
					} else {
						handler.sendEmptyMessage(0);
					}
					if (contactHandler != null) {
						contactHandler = null;
					}
				}

				@Override
				public void onDataLoadFailed(final String msg) {
					Log.d("--KXNewMessageFragment-->", msg);
					if (contactHandler != loader)
						return;
					// Only messages for which endsWith on the no-data literal returns true show
					// the no-conversations text; other failures only log and leave the spinner
					// shown.
					if ("无数据".endsWith(msg)) {
						handler.sendEmptyMessage(0);
					}
					if (contactHandler != null) {
						contactHandler = null;
					}
				}
			});
		}
		// Runs on every resume, logged in or not, unless the network check returned early.
		refreshBadges();

		if (receiver != null) {
			// Each broadcast with the tuisongcountreceiver action reruns refreshBadges.
			getActivity().registerReceiver(receiver,
					new IntentFilter("tuisongcountreceiver"));
		}
	}

	final class RefreshReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			refreshBadges();
		}
	}

	/**
	 * Compared by identity in the loader callbacks and set to null when a load ends.
	 */
	KXContactHandler contactHandler;// 联系人数据加载器

	/**
	 * For each counter, a positive value is written on its ring badge and hides the icon, e.g.
	 * attentionCount 3 shows "3"; zero or less shows the icon. Logged out, all badges are hidden.
	 */
	final void refreshBadges() {
		if (UserSession.getInstance().isLoggedIn()) {
			int attentionCount = CountStats.getInstance().getAttentionCount();
			if (attentionCount > 0) {
				firstBadge.setText(String.valueOf(attentionCount));
				firstBadge.setVisibility(View.VISIBLE);
				firstIcon.setVisibility(View.GONE);
			} else {
				firstBadge.setVisibility(View.GONE);
				firstIcon.setVisibility(View.VISIBLE);
			}
			int commentCount = CountStats.getInstance().getCommentCount();
			if (commentCount > 0) {
				secondBadge.setText(String.valueOf(commentCount));
				secondBadge.setVisibility(View.VISIBLE);
				secondIcon.setVisibility(View.GONE);
			} else {
				secondBadge.setVisibility(View.GONE);
				secondIcon.setVisibility(View.VISIBLE);
			}

			int likeCount = CountStats.getInstance().getLikeCount();
			if (likeCount > 0) {
				thirdBadge.setText(String.valueOf(likeCount));
				thirdBadge.setVisibility(View.VISIBLE);
				thirdIcon.setVisibility(View.GONE);
			} else {
				thirdBadge.setVisibility(View.GONE);
				thirdIcon.setVisibility(View.VISIBLE);
			}
		} else {
			thirdBadge.setVisibility(View.GONE);
			thirdIcon.setVisibility(View.VISIBLE);
			secondBadge.setVisibility(View.GONE);
			secondIcon.setVisibility(View.VISIBLE);
			firstBadge.setVisibility(View.GONE);
			firstIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		try {
			// The exception is swallowed because the receiver is not registered when onResume
			// returned early, and unregisterReceiver throws in that case.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if (conversations != null)
			conversations.clear();
		super.onDestroy();
	}

	private List<EMConversation> loadConversations() {
		// 获取所有会话
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
		// 过滤掉消息为空的会话
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				if (conversation.getAllMessages().size() != 0) {
					sortList.add(new Pair<Long, EMConversation>(conversation
							.getLastMessage().getMsgTime(), conversation));
				}
			}
		}
		// 排序
		try {
			// If sorting fails, the trace is printed and the list is returned in whatever order it
			// then has.
			sortConversationByLastChatTime(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<EMConversation> ccs = new ArrayList<EMConversation>();
		for (Pair<Long, EMConversation> sortItem : sortList) {
			ccs.add(sortItem.second);
		}
		return ccs;
	}

	/**
	 * 根据最后一条消息的时间排序,从新到旧.
	 *
	 */
	private void sortConversationByLastChatTime(
			List<Pair<Long, EMConversation>> conversationList) {
		// Newest first: for times 100 and 200, compare returns 1, so the 200 pair comes first;
		// equal times return 0 and keep their order, as Collections.sort is stable.
		Collections.sort(conversationList,
				new Comparator<Pair<Long, EMConversation>>() {

					public int compare(final Pair<Long, EMConversation> con1,
							final Pair<Long, EMConversation> con2) {
						if (con1.first.longValue() == con2.first.longValue()) {
							return 0;
						} else if (con2.first > con1.first) {
							return 1;
						} else {
							return -1;
						}
					}

				});
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible, the list is reloaded without the contact filtering of onResume and
		// an existing adapter is notified; with no adapter nothing is displayed here.
		if (!hidden) {
			conversations.clear();
			conversations.addAll(loadConversations());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				messageText.setVisibility(View.GONE);
				conversationList.setVisibility(View.VISIBLE);
			}
		}
	}

}
