/*
 * Stand-in, not the real library: OneKeyShare, ShareSDK's share dialog as this app customised it
 * (setIsSecret, setIVideoInfo). show() lists the platforms (a secret video only WeChat, which shares
 * privately), lets the user edit the text unless silent, and shares through the chosen platform;
 * the outcome shows as a notification with the given icon and title.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.rd.kx.modal.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare {

	private static final String CHANNEL = "onekeyshare";
	private int notificationIcon;
	private String notificationTitle;
	private String title, titleUrl, text, imagePath, imageUrl, url, site, siteUrl;
	private boolean silent, secret;
	private VideoItem video;

	public void setNotification(int icon, String title) {
		notificationIcon = icon;
		notificationTitle = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The title's link; only QZone shows it, and it is not among the platforms here. */
	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The sharing site's name and link; only QZone shows them. */
	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/** true shares at once, false first lets the user edit the text. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** A secret video is offered only to WeChat, which shares to chosen friends. */
	public void setIsSecret(boolean secret) {
		this.secret = secret;
	}

	/** The video being shared: its file goes with the share when it is on this device. */
	public void setIVideoInfo(Resources res, VideoItem video) {
		this.video = video;
	}

	public void show(final Context context) {
		ShareSDK.initSDK(context);
		final List<Platform> targets = new ArrayList<Platform>();
		List<String> names = new ArrayList<String>();
		for (Platform p : ShareSDK.getPlatformList(context)) {
			if (!secret || Wechat.NAME.equals(p.getName())) {
				targets.add(p);
				names.add(label(p.getName()));
			}
		}
		new AlertDialog.Builder(context).setTitle("分享到")
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (silent) {
							share(context, targets.get(which), text);
						} else {
							edit(context, targets.get(which));
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private static String label(String name) {
		return SinaWeibo.NAME.equals(name) ? "新浪微博" : TencentWeibo.NAME.equals(name) ? "腾讯微博" : "微信";
	}

	final void edit(final Context context, final Platform platform) {
		final EditText input = new EditText(context);
		input.setText(text);
		new AlertDialog.Builder(context).setTitle(label(platform.getName())).setView(input)
				.setPositiveButton("分享", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						share(context, platform, input.getText().toString());
					}
				}).setNegativeButton("取消", null).show();
	}

	final void share(Context context, Platform platform, String shareText) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.text = shareText;
		params.setTitle(title);
		params.setUrl(url);
		if (imagePath != null && new File(imagePath).isFile()) {
			params.setImagePath(imagePath);
		} else if (imageUrl != null) {
			params.setImageUrl(imageUrl);
		}
		if (video != null && video.getPath() != null && new File(video.getPath()).isFile()) {
			params.setFilePath(video.getPath());
		}
		final Context app = context.getApplicationContext();
		platform.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				showResult(app, "分享成功");
			}

			public void onError(Platform p, int action, Throwable t) {
				showResult(app, "分享失败：" + t.getMessage());
			}

			public void onCancel(Platform p, int action) {
				showResult(app, "分享已取消");
			}
		});
		platform.share(params);
	}

	final void showResult(Context context, String message) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "分享", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(notificationIcon != 0 ? notificationIcon : android.R.drawable.ic_menu_share)
				.setContentTitle(notificationTitle).setContentText(message).setAutoCancel(true);
		nm.notify(CHANNEL, 0, builder.build());
	}
}
