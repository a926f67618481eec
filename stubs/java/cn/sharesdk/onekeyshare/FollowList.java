/*
 * Stand-in, not the real library: OneKeyShare's "@ a friend" list. It asks the platform for the
 * friends of the authorised account (the platform's listener becomes this list, as in the real SDK),
 * lets the user tick some in a dialog and hands their names to the AtSelectListener.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowList {

	public interface AtSelectListener {
		void onSelectFinish(ArrayList<String> selected);
	}

	private static final int MAX_FRIENDS = 200;
	private Platform platform;
	private AtSelectListener listener;

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public void setAtSelectListener(AtSelectListener listener) {
		this.listener = listener;
	}

	/** @param intent unused: the list needs nothing more */
	public void show(final Context context, Intent intent) {
		final Handler main = new Handler(Looper.getMainLooper());
		platform.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				if (action != 2) {
					// another action of the platform that ends meanwhile (2: the friend list)
					return;
				}
				final ArrayList<String> names = new ArrayList<String>();
				Object list = res.containsKey("users") ? res.get("users") : res.get("info");
				if (list instanceof List) {
					for (Object user : (List<?>) list) {
						names.add(String.valueOf(((Map<?, ?>) user).get("name")));
					}
				}
				main.post(new Runnable() {
					public void run() {
						pick(context, names);
					}
				});
			}

			public void onError(Platform p, int action, final Throwable t) {
				main.post(new Runnable() {
					public void run() {
						Toast.makeText(context, "获取好友失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void onCancel(Platform p, int action) {
			}
		});
		platform.listFriend(MAX_FRIENDS, 0, null);
	}

	final void pick(Context context, final ArrayList<String> names) {
		final boolean[] checked = new boolean[names.size()];
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("选择要@的好友");
		if (names.isEmpty()) {
			builder.setMessage("还没有关注的好友");
		} else {
			builder.setMultiChoiceItems(names.toArray(new String[0]), checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							checked[which] = isChecked;
						}
					});
		}
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<String> selected = new ArrayList<String>();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						selected.add(names.get(i));
					}
				}
				if (listener != null) {
					listener.onSelectFinish(selected);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
