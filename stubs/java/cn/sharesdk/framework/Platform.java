/*
 * Stand-in, not the real library: a ShareSDK platform (Sina Weibo, Tencent Weibo, WeChat), working
 * on this device alone. Authorising opens the authorisation page (AuthorizeActivity) where the user
 * names the account; the platform then keeps that account with a token valid for 30 days
 * (PlatformDb). Following adds an account to the user's friends, the friend list pages through them,
 * a share checks its text and files as the platform would and answers with the new post. Every
 * answer reaches the listener on the platform's worker thread, as the real SDK's network answers do.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class Platform {

	static final int ACTION_AUTHORIZING = 1;
	static final int ACTION_GETTING_FRIEND_LIST = 2;
	static final int ACTION_FOLLOWING_USER = 6;
	static final int ACTION_USER_INFOR = 8;
	static final int ACTION_SHARE = 9;
	private static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;

	/** What to share; the platform reads the values it knows. */
	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();
		public String text;

		public ShareParams() {
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setImagePath(String path) {
			values.put("imagePath", path);
		}

		public void setImageUrl(String url) {
			values.put("imageUrl", url);
		}

		public void setFilePath(String path) {
			values.put("filePath", path);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setShareType(int type) {
			values.put("shareType", type);
		}

		String get(String key) {
			Object v = values.get(key);
			return v == null || v.toString().length() == 0 ? null : v.toString();
		}
	}

	protected final Context context;
	private final boolean needsAccount;
	private final int maxText;
	private final PlatformDb db;
	private volatile PlatformActionListener listener;
	private Runnable afterAuthorize;
	private int authorizeAction;
	private static int lastPostId;

	/**
	 * @param needsAccount whether sharing needs an authorised account
	 * @param maxText the longest text a share may carry, 0 for no limit
	 */
	protected Platform(Context context, boolean needsAccount, int maxText) {
		this.context = context;
		this.needsAccount = needsAccount;
		this.maxText = maxText;
		db = new PlatformDb(context, getName());
	}

	public abstract String getName();

	/** One page of the given friends, in the platform's own fields. */
	protected abstract HashMap<String, Object> friendPage(List<String> friends, int count, int page);

	/** A user's profile, in the platform's own fields. */
	protected abstract HashMap<String, Object> userInfo(String name, String id, String icon);

	/** The user id the platform gives an account name. */
	protected static String idOf(String name) {
		return String.valueOf(name.hashCode() & 0x7fffffff);
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void removeAccount() {
		db.removeAccount();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** The profile of account, or of the authorised user when account is empty. */
	public void showUser(final String account) {
		run(ACTION_USER_INFOR, true, new Runnable() {
			public void run() {
				String self = db.getUserName();
				if (TextUtils.isEmpty(account) || account.equals(self)) {
					complete(ACTION_USER_INFOR, userInfo(self, db.getUserId(), db.getUserIcon()));
				} else if (friends().contains(account)) {
					complete(ACTION_USER_INFOR, userInfo(account, idOf(account), ""));
				} else {
					fail(ACTION_USER_INFOR, new IllegalArgumentException("用户不存在: " + account));
				}
			}
		});
	}

	public void share(final ShareParams params) {
		run(ACTION_SHARE, needsAccount, new Runnable() {
			public void run() {
				String image = params.get("imagePath");
				String file = params.get("filePath");
				if (TextUtils.isEmpty(params.text) && image == null && file == null && params.get("imageUrl") == null) {
					fail(ACTION_SHARE, new IllegalArgumentException("分享内容为空"));
					return;
				}
				if (maxText > 0 && params.text != null && params.text.length() > maxText) {
					fail(ACTION_SHARE, new IllegalArgumentException("文字超过" + maxText + "字"));
					return;
				}
				for (String path : new String[] { image, file }) {
					if (path != null && !new File(path).isFile()) {
						fail(ACTION_SHARE, new FileNotFoundException(path));
						return;
					}
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				synchronized (Platform.class) {
					res.put("id", String.valueOf(++lastPostId));
				}
				res.put("text", params.text);
				res.put("created_at", System.currentTimeMillis());
				if (db.getUserName() != null) {
					res.put("user", db.getUserName());
				}
				complete(ACTION_SHARE, res);
			}
		});
	}

	/** A page (from 0) of the accounts the authorised user follows. */
	public void listFriend(final int count, final int page, final String account) {
		run(ACTION_GETTING_FRIEND_LIST, true, new Runnable() {
			public void run() {
				if (!TextUtils.isEmpty(account) && !account.equals(db.getUserName())) {
					fail(ACTION_GETTING_FRIEND_LIST, new IllegalArgumentException("无权读取 " + account + " 的好友"));
					return;
				}
				try {
					complete(ACTION_GETTING_FRIEND_LIST, friendPage(friends(), count, page));
				} catch (RuntimeException e) {
					fail(ACTION_GETTING_FRIEND_LIST, e);
				}
			}
		});
	}

	public void followFriend(final String account) {
		run(ACTION_FOLLOWING_USER, true, new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(account)) {
					fail(ACTION_FOLLOWING_USER, new IllegalArgumentException("帐号为空"));
					return;
				}
				List<String> friends = friends();
				if (!friends.contains(account)) {
					friends.add(account);
					db.put("friends", TextUtils.join("\n", friends));
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("name", account);
				res.put("id", idOf(account));
				complete(ACTION_FOLLOWING_USER, res);
			}
		});
	}

	/**
	 * The authorisation page's answer: the account the user named, or null when the user left the
	 * page. An account is kept and the action that waited for it goes on.
	 */
	public final void authorizeResult(String account) {
		Runnable next;
		int action;
		synchronized (this) {
			next = afterAuthorize;
			action = authorizeAction;
			afterAuthorize = null;
		}
		if (account == null) {
			if (next != null) {
				final int cancelled = action;
				async(new Runnable() {
					public void run() {
						PlatformActionListener l = listener;
						if (l != null) {
							l.onCancel(Platform.this, cancelled);
						}
					}
				});
			}
			return;
		}
		db.removeAccount();
		db.put("userName", account);
		db.put("userId", idOf(account));
		db.put("name", account);
		db.put("openid", Integer.toHexString(account.hashCode()));
		db.put("userIcon", "");
		db.put("token", UUID.randomUUID().toString().replace("-", ""));
		db.put("expiresTime", String.valueOf(System.currentTimeMillis() + TOKEN_LIFE));
		if (next != null) {
			async(next);
		}
	}

	private List<String> friends() {
		String s = db.get("friends");
		return s == null || s.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split("\n")));
	}

	/** Runs the action on the worker thread, after the authorisation page when it needs an account. */
	private void run(int action, boolean needsAccount, Runnable job) {
		if (!needsAccount || isValid()) {
			async(job);
			return;
		}
		if (context == null) {
			final int failed = action;
			async(new Runnable() {
				public void run() {
					fail(failed, new IllegalStateException("ShareSDK.initSDK 未调用"));
				}
			});
			return;
		}
		synchronized (this) {
			afterAuthorize = job;
			authorizeAction = action;
		}
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.putExtra("platform", getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void async(Runnable job) {
		new Thread(job, "ShareSDK " + getName()).start();
	}

	private void complete(int action, HashMap<String, Object> res) {
		PlatformActionListener l = listener;
		if (l != null) {
			l.onComplete(this, action, res);
		}
	}

	private void fail(int action, Throwable t) {
		PlatformActionListener l = listener;
		if (l != null) {
			l.onError(this, action, t);
		}
	}
}
