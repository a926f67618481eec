/*
 * Static helpers for app start-up, logout broadcasts, sharing and navigation. Sharing takes one of
 * three routes: explicit ACTION_SEND intents to activities found by queryVideoShareTargets, the
 * ShareSDK one-key share panel, or a Qzone video publish through the Tencent SDK. Personal-page
 * navigation checks login and picks an activity class by name at runtime from UserSession's
 * product type. Failures there are reported only in the log.
 */
package com.rd.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.rd.activity.AddFriendActivity;
import com.rd.account.UserSession;
import com.rd.lib.storage.AppInfo;
import com.landerix.lib.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShareUtils {

  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void init(Context context) {
    // 初始化APP的数据信息
    AppInfo.init(context);
    // AppCacheDir is initialized only when it has no root path yet, so repeated init calls keep
    // the existing cache directory; the log path is taken from it afterwards either way.
    if (AppCacheDir.getRootPath() == null) {
      AppCacheDir.init(context);
    }
    Logger.setLogPath(AppCacheDir.getLogPath());
  }

  public static void sendLogoutBroadcast(Context context) {
    UserSession.getInstance();
    // The action is a fixed prefix plus the product type; receivers match only the exact string,
    // which notifyLogout builds the same way.
    String AppLoginAction = "登录。注销action" + UserSession.getProductType();
    Intent intent = new Intent(AppLoginAction);
    context.sendBroadcast(intent);
  }

  public static void removeWeiboAccount(Context context) {
    Platform plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
    plat.removeAccount();
  }

  public static void notifyLogout(Context context) {
    UserSession.getInstance();
    String action = "登录。注销action" + UserSession.getProductType();
    Intent intent = new Intent(action);
    context.sendBroadcast(intent);
  }

  public static View findContentView(Activity activity) {
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    // Returns the first child of the android.R.id.content frame, normally the view passed to
    // setContentView, or null if the frame has no children.
    return root.getChildAt(0);
  }

  public static List<ResolveInfo> queryVideoShareTargets(Context context) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("video/*");
    PackageManager mPm = context.getPackageManager();
    List<ResolveInfo> mInfo = mPm.queryIntentActivities(intent, 0);
    List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
    for (int i = 0; i < mInfo.size(); i++) {
      ResolveInfo info = mInfo.get(i);
      if (info.activityInfo.packageName.equals("com.tencent.mm")
          || info.activityInfo.packageName.equals("com.tencent.mobileqq")) {
        if (info.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity")) {
          resolveInfos.add(info);
        } else if (info.activityInfo.name
            .equals("com.tencent.mobileqq.activity.qfileJumpActivity")) {
          resolveInfos.add(info);
        } else if (info.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
          resolveInfos.add(info);
        }

      }
      Log.d("inx..." + i, info.activityInfo.name + "..........." + info.activityInfo.packageName);

    }
    return resolveInfos;
  }

  public static void shareVideo(Activity activity, String content, String videoPath,
      String className, String packageName) {

    Log.d("path", "path:" + videoPath);
    Uri uri = Uri.fromFile(new File(videoPath));
    Log.d("uri.shareVideoItem2..", uri.toString());
    Intent shareIntent = new Intent();
    // className and packageName pick the target directly, e.g. the activityInfo fields of an entry
    // from queryVideoShareTargets. The text goes into both EXTRA_TEXT and EXTRA_SUBJECT, the file
    // goes into EXTRA_STREAM as a file URI, and results return with request code 30.
    shareIntent.setComponent(new ComponentName(packageName, className));
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("video/*");
    shareIntent.putExtra(Intent.EXTRA_TEXT, content);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, content);
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    activity.startActivityForResult(shareIntent, 30);
  }

  public static void showMessage(Context context, String msg) {
    // Shows the message through DialogUtils with an empty title.
    DialogUtils.showMessage(context, "", msg, 0);
  }

  public static void showMessage(Context context, int msgId) {
    showMessage(context, context.getString(msgId));
  }

  public static void showToast(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }

  public static void showToast(Context context, int msgId) {
    showToast(context, context.getString(msgId));
  }

  public static void openPersonalPage(Context context, String guid) {
    UserSession.getInstance();
    if (UserSession.isLoggedIn()) {
      Intent intent = new Intent();
      try {
        UserSession.getInstance();
        // Product type 1 tries one personal-page class and falls back to a second if the first is
        // missing; any other type uses a third. If the class finally chosen cannot be found, the
        // exception is logged and no activity starts.
        if (UserSession.getProductType() == 1) {

          try {
            intent.setClass(context, Class.forName("com.landerix.kx.KxPersonalActivity"));
          } catch (ClassNotFoundException e) {
            intent.setClass(context, Class.forName("com.rd.sc.PersonalActivity"));
          }
        } else {
          intent.setClass(context, Class.forName("com.rd.kx.KxspPersonalActivity"));
        }
        intent.putExtra(
            "点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用",
            guid);
        context.startActivity(intent);
      } catch (ClassNotFoundException e) {

        e.printStackTrace();
      }
    } else {
      // A logged-out user gets a message dialog instead of navigation.
      showMessage(context, "请登录");
    }
  }

  public static void openPersonalPageForResult(Activity activity, String guid, int tabIndex) {
    UserSession.getInstance();
    if (UserSession.isLoggedIn()) {
      Intent intent = new Intent();
      try {
        UserSession.getInstance();
        if (UserSession.getProductType() == 1) {

          try {
            intent.setClass(activity, Class.forName("com.landerix.kx.KxPersonalActivity"));
          } catch (ClassNotFoundException e) {
            intent.setClass(activity, Class.forName("com.rd.sc.PersonalActivity"));
          }
        } else {
          intent.setClass(activity, Class.forName("com.rd.kx.KxspPersonalActivity"));
        }
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } finally {
        // Extras are added in finally, so they are set even when class lookup failed, but the
        // activity starts only if a component was set, i.e. a class was found; request code 15.
        intent.putExtra("修改粉丝，关注，好友的下表", tabIndex);
        intent.putExtra(
            "点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用",
            guid);
        if (intent.getComponent() != null) {
          activity.startActivityForResult(intent, 15);
        }
      }
    } else {
      showMessage(activity, "请登录");
    }
  }

  public static void openAddFriend(Activity activity) {
    Intent intent = new Intent();
    intent.setClass(activity, AddFriendActivity.class);
    intent.putExtra("从设置邀请好友", true);
    // Uses request code 15, the same as openPersonalPageForResult.
    activity.startActivityForResult(intent, 15);
  }

  public static void showOneKeyShare(Context context, String uri, String content) {
    final OnekeyShare oks = new OnekeyShare();
    // 通知栏标题
    oks.setNotification(R.drawable.logo,
        context.getResources().getString(R.string.share_notification_title));
    // 是否是私密信息
    oks.setIsSecret(false);
    oks.setTitleUrl(uri);
    // 分享标题
    oks.setTitle(content);
    // 分享文字
    UserSession.getInstance();
    int product = UserSession.getProductType();
    // The share text wraps content in # and appends the URI, e.g. content "Trip" and uri "u" give
    // "#Trip#  >>>u". A site name is set only for product types 1 and 2.
    oks.setText("#" + content + "#  >>>" + uri);
    if (product == 1) {
      oks.setSite("Vidora");
    } else if (product == 2) {
      oks.setSite("Vidora视频");
    }
    oks.setUrl(uri);
    oks.setSiteUrl(uri);
    oks.setSilent(false);
    oks.show(context);

  }

  public static void shareToQzone(final Activity activity, String appId, String videoPath,
      final IUiListener listener) {
    final Bundle bundle = new Bundle();
    bundle.putInt("req_type", 4);
    if (TextUtils.isEmpty(appId)) {
      // An empty or null appId is replaced by a fixed default before the Tencent instance is
      // created.
      appId = "YOUR_QQ_APP_ID";
    }
    bundle.putString("videoPath", videoPath);
    final Tencent tencent = Tencent.createInstance(appId, activity);
    // The publish call is posted as a Runnable and skipped if createInstance returned null; the
    // listener receives the Qzone result.
    com.tencent.open.AUx.f.a().post(new Runnable() {
      @Override
      public final void run() {
        if (tencent != null) {
          tencent.publishToQzone(activity, bundle, listener);
        }
      }
    });
  }
}
