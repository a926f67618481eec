/*
 * Builds the settings screen, where each row opens another screen or a dialog, and several rows
 * first require a logged-in UserSession. Update checking runs in two parts: checkForUpdate queries
 * VersionChecker on a background task and posts a result code to dialogHandler, whose download
 * dialog starts UpdateService. onStart reads the saved download state to label the version row,
 * and when a finished download has not yet been announced it posts to UpdateHandler to offer
 * installation. A broadcast receiver is registered in onCreate and unregistered in onDestroy; it
 * relabels the version row when the service reports it is done. The chosen GIF frame rate and
 * video platform are saved through AppSettings.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.activity.AddFriendActivity;
import com.rd.activity.PushSetting;
import com.rd.activity.XgManageActivity;
import com.rd.activity.YinSiActivity;
import com.rd.common.DialogUtils;
import com.rd.common.Numbers;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.res.ResIds.AnimIds;
import com.rd.kx.res.ResIds.ColorIds;
import com.rd.kx.res.ResIds.DrawableIds;
import com.rd.kx.res.ResIds.LayoutIds;
import com.rd.kx.res.ResIds.StringIds;
import com.rd.kx.res.ResIds.ViewIds;
import com.rd.kx.ui.HorizontalListView;
import com.rd.kx.update.DownloadTempFile;
import com.rd.kx.update.UpdateService;
import com.rd.kx.update.VersionChecker;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.login.UserDetailsActivity;
import com.rd.login.UserLogin;
import com.rd.kx.modal.AppItem;
import com.rd.model.VideoPlatform;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Sets itself on its VersionChecker as the update callback in onCreate.
 */
public class ConfigActivity extends BaseActivity implements VersionChecker.UpdateCallback {
    public Animation spinAnimation;
    /**
     * Set in onStart from the temp file when a finished download is found; installNewVersion reads
     * it, so installing only works after that branch has run.
     */
    private File apkFile;
    private VersionChecker updateChecker;
    private TextView versionText; // 展示版本更新状态
    private TextView optionText; // 选项状态
    private String updateAction; // 下载更新Action
    private String serverVersion;// 服务器端版本
    private String newVersionCode; // 软件版本号
    private String downloadUrl; // 下载地址
    private UpdateHandler updateHandler;
    /**
     * Overwritten in onStart from the temp file; onStart treats 1 as downloading and 2 as
     * downloaded.
     */
    private int updateState = 2;
    private boolean hasNewVersion = false;
    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it is tied to the main looper and can show dialogs for results posted from checkForUpdate's
     * background task. Codes: 2 a newer version exists, 1 already up to date, 0 the check failed;
     * any other code returns false and is left unhandled.
     */
    private Handler dialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // serverVersion and downloadUrl were written by the background task before it
                    // sent this message.
                    DialogUtils.showDialog(ConfigActivity.this, "检测到新版本V" + serverVersion, null, "立即下载",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The service is given an AppItem carrying the download URL,
                                    // the app label and the icon, not a bare URL.
                                    Intent serviceIntent = new Intent(ConfigActivity.this, UpdateService.class);
                                    AppItem item = new AppItem();
                                    item.setIconRes(DrawableIds.app_icon);
                                    item.setUrl(downloadUrl);
                                    item.setLabel(getString(StringIds.app_name));
                                    serviceIntent.putExtra("appItem", item);
                                    startService(serviceIntent);
                                }
                            }, "以后更新", new DialogInterface.OnClickListener() {

                                // The "later" button has no action; the dialog closes and nothing
                                // is recorded.
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                    break;
                case 1:
                    DialogUtils.showDialog(ConfigActivity.this, StringIds.app_name, StringIds.latest_version_already,
                            android.R.string.cancel, null, android.R.string.ok, null);

                    break;

                case 0:

                    DialogUtils.showDialog(ConfigActivity.this, StringIds.app_name, StringIds.check_update_failed,
                            android.R.string.cancel, null, android.R.string.ok, null);

                    break;

                default:
                    return false;
            }
            return true;
        }
    });
    HorizontalListView platformList;
    private LinearLayout userLayout;
    private TextView loginText;
    /**
     * Fires on broadcasts with the "UpdateService" action and re-enables the version row, which is
     * made unclickable while a download runs.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            versionText.setTextColor(Color.BLACK);
            versionText.setText(getString(StringIds.update_service_done));
            findViewById(ViewIds.check_version_row).setClickable(true);

        }
    };

    public void onCreate(Bundle savedInstanceState) {
        updateChecker = new VersionChecker(this);

        super.onCreate(savedInstanceState);
        pageName = getString(StringIds.config_page_name);
        setContentView(LayoutIds.activity_config);

        TextView barTitle = (TextView) findViewById(ViewIds.bar_title);
        barTitle.setText(MediaUtils.getAppLabel(ConfigActivity.this, ""));

        // 返回
        Button backButton = (Button) findViewById(ViewIds.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        loginText = (TextView) findViewById(ViewIds.login_text);

        // 注册下载状态广播
        registerReceiver(statusReceiver, new IntentFilter("UpdateService"));
        // From here on, the checker reports back through this activity's UpdateCallback methods.
        updateChecker.setCallback(this);

        spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimIds.spin);
        // A linear interpolator keeps the spin at a steady rate instead of easing in and out on
        // each pass.
        spinAnimation.setInterpolator(new LinearInterpolator());
        // Created on the thread running onCreate, so the messages onStart posts are handled on the
        // UI thread.
        updateHandler = new UpdateHandler(Looper.myLooper(), this);// 下载最新版本Handler

        findViewById(ViewIds.feedback_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openFeedback();
            }
        });
        // 消息通知
        findViewById(ViewIds.push_setting_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ConfigActivity.this, PushSetting.class);
                startActivity(i);
            }
        });

        // 各种选项
        findViewById(ViewIds.option_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showOptionDialog();
            }
        });

        // 检测版本
        findViewById(ViewIds.check_version_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                checkForUpdate();
            }
        });

        findViewById(ViewIds.about_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openAbout();
            }
        });

        // 邀请好友
        findViewById(ViewIds.invite_friend_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                UserSession session = UserSession.getInstance();
                if (session.isLoggedIn()) {
                    Intent intent1 = new Intent(ConfigActivity.this, AddFriendActivity.class);
                    // Boolean extra telling AddFriendActivity that it was opened from settings.
                    intent1.putExtra("从设置邀请好友", true);
                    startActivity(intent1);
                } else {
                    ShareUtils.showMessage(ConfigActivity.this, "亲,请登录后再邀请好友");
                }
            }
        });

        View appRecomView = findViewById(ViewIds.app_recommend_row);
        // The recommendation row is forced visible whatever the layout's default.
        appRecomView.setVisibility(View.VISIBLE);
        // 应用推荐
        appRecomView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openAppRecommend();

            }
        });

        userLayout = (LinearLayout) findViewById(ViewIds.user_layout);
        userLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserSession session = UserSession.getInstance();
                // Logged in: open the user's details with the uid and a login-type extra of 5,
                // then close settings. Logged out: open the login screen with a boolean flag and
                // keep this screen, so onResume refreshes loginText when the user comes back.
                if (session.isLoggedIn()) {
                    UserSession user = UserSession.getInstance();
                    String uid = user.getUserId();
                    Intent intent = new Intent(ConfigActivity.this, UserDetailsActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("登录类型", 5);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(ConfigActivity.this, UserLogin.class);
                    intent.putExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin", true);
                    startActivity(intent);
                }
            }
        });

        findViewById(ViewIds.privacy_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserSession session = UserSession.getInstance();
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(ConfigActivity.this, YinSiActivity.class);
                    startActivity(intent);
                } else {
                    ShareUtils.showMessage(ConfigActivity.this, "亲,请登录后再查看隐私设置");
                }
            }
        });

        findViewById(ViewIds.push_manage_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserSession session = UserSession.getInstance();
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(ConfigActivity.this, XgManageActivity.class);
                    startActivity(intent);
                } else {
                    ShareUtils.showMessage(ConfigActivity.this, "亲,请登录后再查看推送提醒");
                }
            }
        });

        findViewById(ViewIds.blacklist_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserSession session = UserSession.getInstance();
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(ConfigActivity.this, KxspBlackListActivity.class);
                    startActivity(intent);
                } else {
                    ShareUtils.showMessage(ConfigActivity.this, "亲,请登录后再查看黑名单");
                }
            }
        });

        platformList = (HorizontalListView) findViewById(ViewIds.platform_list);
        // Each item id is the platform enum's ordinal, so the index reported on selection maps
        // straight back through VideoPlatform.valueOf.
        platformList.setItemLayout(LayoutIds.platform_list_item);
        platformList.addItem(VideoPlatform.IQIYI.ordinal(), DrawableIds.platform_iqiyi, "");
        platformList.addItem(VideoPlatform.YOUKU.ordinal(), DrawableIds.platform_youku, "");
        platformList.addItem(VideoPlatform.ALIOSS.ordinal(), DrawableIds.platform_alioss, "");
        platformList.setOnItemChangeListener(new HorizontalListView.OnItemChangeListener() {
            @Override
            public void onItemSelected(View view, int index, boolean touch) {
                // Only touch-flagged changes are saved and logged, so restoring the selection in
                // code does not rewrite the setting or send an event.
                if (touch) {
                    AppSettings.setVideoPlatform(VideoPlatform.valueOf(index));
                    recordEvent("选择视频平台", platformList.getSelectedName());
                }
            }

            @Override
            public boolean onItemLongClick(View view, int id) {
                // Returns false, so long clicks on platform items are not consumed.
                return false;
            }
        });
        // Shows the saved platform as selected when the screen opens.
        platformList.selectItem(AppSettings.getVideoPlatform().ordinal());
        platformList.selectItem(AppSettings.getVideoPlatform().ordinal());
    }

    protected void onStart() {

        // The temp file holds the download status and whether the user has been told about a
        // finished download.
        DownloadTempFile tempFile = VersionChecker.loadTempFile();
        updateState = tempFile.getUpdateStatus();
        versionText = (TextView) findViewById(ViewIds.version_text);
        optionText = (TextView) findViewById(ViewIds.option_text);
        // Only 3, 4 and 5 fps have labels; any other stored value leaves the option text empty.
        int vframe = AppSettings.getGifFps();
        if (vframe == 3) {
            optionText.setText(StringIds.gif_fps_3);
        } else if (vframe == 4) {
            optionText.setText(StringIds.gif_fps_4);
        } else if (vframe == 5) {
            optionText.setText(StringIds.gif_fps_5);
        } else {
            optionText.setText("");
        }
        boolean notified = tempFile.isNotified();
        // On a first run both download branches are skipped and the else branch clears the
        // first-run flag, so the download state is only checked on later starts. Example: a later
        // start with status 1 shows "downloading" and disables the row until statusReceiver fires.
        if (!AppSettings.isFirstRun() && updateState == 1) {
            // 正在下载
            versionText.setText(getString(StringIds.update_downloading));
            findViewById(ViewIds.check_version_row).setClickable(false);

        } else if (!AppSettings.isFirstRun() && !notified && updateState == 2) {
            // 下载完成
            versionText.setTextColor(Color.BLACK);
            versionText.setText(getString(StringIds.update_downloaded));
            // A finished download the user has not been told about: keep the apk path for
            // installNewVersion and queue the install prompt.
            apkFile = tempFile.getFile();

            // Queued on UpdateHandler instead of shown here, so the install dialog appears after
            // onStart returns.
            Message msg = updateHandler.obtainMessage(1);
            updateHandler.sendMessage(msg);
            VersionChecker.saveTempFile();

        } else {
            // 没有开始下载，就显示当前版本号
            if (hasNewVersion) {
                versionText.setTextColor(Color.RED);
                versionText.setText("有新版本可更新");

            } else {
                versionText.setTextColor(Color.BLACK);
                versionText.setText(String.format(getResources().getString(StringIds.current_version_format),
                        AppInfo.getVersionName(ConfigActivity.this)));

            }
            // First-run is cleared only in this branch, after the screen has shown a plain version
            // label once.
            AppSettings.clearFirstRun();
        }

        super.onStart();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(statusReceiver);
    }

    protected void onPause() {
        super.onPause();
        // Turned off while paused and back on in onResume, so the checker knows whether this
        // screen is in the foreground.
        updateChecker.updateShowable(false);
    }

    public void finish() {
        super.finish();

    }

    protected void onResume() {
        super.onResume();
        updateChecker.updateShowable(true);
        // A pending reply swaps the feedback icon for a red text tip; openFeedback clears the
        // flag, so the icon comes back on the next resume.
        if (AppSettings.isPendingFlag()) {
            ((ImageView) findViewById(ViewIds.feedback_icon)).setVisibility(View.GONE);
            TextView redTip = (TextView) findViewById(ViewIds.feedback_tip);
            redTip.setVisibility(View.VISIBLE);
            redTip.setText("有新回复");
            redTip.setTextSize(16);
            redTip.setBackgroundResource(0);
            redTip.setTextColor(Color.RED);
        } else {
            ((TextView) findViewById(ViewIds.feedback_tip)).setVisibility(View.GONE);
            ((ImageView) findViewById(ViewIds.feedback_icon)).setVisibility(View.VISIBLE);
        }
        UserSession session = UserSession.getInstance();
        // Refreshed on every resume, so coming back from UserLogin updates the label right away.
        if (session.isLoggedIn()) {
            loginText.setText(Numbers.formatName(UserSession.getInstance().getUserName()));
            loginText.setTextColor(getResources().getColor(ColorIds.login_name));
        } else {
            loginText.setText("马上登录");
            loginText.setTextColor(Color.BLACK);
        }

    }

    // -------------项目自定义方法---------------
    // 打开留言板窗口

    protected final void openFeedback() {
        Intent i = new Intent();
        i.setClass(this, FreeBackActivity.class);
        startActivity(i);
        // overridePendingTransition exists only from API level 5, hence the SDK check.
        if (android.os.Build.VERSION.SDK_INT > 4) {
            overridePendingTransition(AnimIds.feedback_enter, AnimIds.feedback_exit);
        }
        AppSettings.clearPendingFlag();
    }

    // 检测最新版本
    protected final void checkForUpdate() {
        // The network check runs off the main thread; only dialogHandler touches the UI.
        BackgroundTask.execute(new Runnable() {
            public void run() {
                Message message = null;
                // The returned map is read for the keys requestState, serverVersion and downUrl.
                Map<String, String> msg = updateChecker.checkVersion();
                Log.d("checknewinfo--", Arrays.toString(msg.entrySet().toArray()));
                String requestState = msg.get("requestState");
                if ("ok".equals(requestState)) {
                    serverVersion = msg.get("serverVersion");
                    downloadUrl = msg.get("downUrl");
                    // isNewerVersion runs on this same background thread and calls checkVersion
                    // again for its own copy of the versions.
                    if (isNewerVersion()) {
                        message = dialogHandler.obtainMessage(2);

                    } else {
                        message = dialogHandler.obtainMessage(1);
                    }
                } else {
                    message = dialogHandler.obtainMessage(0);
                }

                if (message != null) {
                    dialogHandler.sendMessage(message);
                }
            }
        });
    }

    // 逐段比较本地与服务器版本号
    private boolean isNewerVersion() {
        // Stays false unless the request succeeds and the two version strings differ.
        boolean result = false;
        Map<String, String> msg = updateChecker.checkVersion();
        String requestState = msg.get("requestState");
        if (requestState.equals("ok")) {
            String serverVersion = msg.get("serverVersion");
            String localVersion = msg.get("localVersion");
            // Identical strings or an empty server version mean no update.
            if (!(serverVersion.equals(localVersion)) && !TextUtils.isEmpty(serverVersion)) {
                // The dot is escaped because split takes a regular expression.
                String[] clientArray = localVersion.split("\\.");
                String[] serverArray = serverVersion.split("\\.");

                // Segments are compared left to right and any reason to reject returns false.
                // Example: local 1.2.3 against server 1.2.5 passes the major (1 vs 1) and minor (2
                // vs 2) checks, then 3 >= 5 fails, so the method returns true; local 1.3.0 against
                // server 1.2.9 returns false at the minor check (3 > 2).
                try {
                    if (serverArray.length == 0) {
                        return false;
                    }
                    if (serverArray.length > 0) {
                        if (Integer.valueOf(clientArray[0]) > Integer.valueOf(serverArray[0])) {
                            return false;
                        }
                    }
                    if (serverArray.length > 1) {
                        if (Integer.valueOf(clientArray[0]).equals(Integer.valueOf(serverArray[0]))) {
                            if (Integer.valueOf(clientArray[1]) > Integer.valueOf(serverArray[1])) {
                                return false;
                            }
                        }
                    }
                    // The third segment uses >= so an equal patch number is not newer; it is only
                    // compared when major and minor both match.
                    if (serverArray.length > 2) {
                        if (Integer.valueOf(clientArray[0]).equals(Integer.valueOf(serverArray[0]))
                                && Integer.valueOf(clientArray[1]).equals(Integer.valueOf(serverArray[1]))) {
                            if (Integer.valueOf(clientArray[2]) >= Integer.valueOf(serverArray[2])) {
                                return false;
                            }
                        }
                    }
                    // Any pair not rejected above counts as newer. Example: local 1.9 against
                    // server 2.0 gets past the major check (1 > 2 is false) and skips the minor
                    // check because the majors differ, so it returns true.
                    return true;

                } catch (Exception e) {
                    // A non-numeric segment, or a local version with fewer segments than the
                    // server's (local 1.2 against server 1.2.1 reads clientArray[2]), throws and
                    // is treated as newer.
                    e.printStackTrace();
                    return true;
                }
            }

        }
        return result;

    }

    // 选择选项
    protected final void showOptionDialog() {
        // The list order matches which: 0, 1 and 2 store 3, 4 and 5 fps and update the label right
        // away.
        String[] items = new String[]{getString(StringIds.gif_fps_3), getString(StringIds.gif_fps_4),
                getString(StringIds.gif_fps_5)};
        DialogUtils.showListDialog(ConfigActivity.this, null, items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        AppSettings.setGifFps(3);
                        optionText.setText(StringIds.gif_fps_3);
                        break;
                    case 1:
                        AppSettings.setGifFps(4);
                        optionText.setText(StringIds.gif_fps_4);
                        break;
                    case 2:
                        AppSettings.setGifFps(5);
                        optionText.setText(StringIds.gif_fps_5);
                        break;

                }
            }
        });
    }

    // 关于
    protected final void openAbout() {
        Intent i1 = new Intent(ConfigActivity.this, AboutActivity.class);
        startActivity(i1);
        overridePendingTransition(AnimIds.page_enter, AnimIds.page_exit);

    }

    // 更多应用
    protected final void openAppRecommend() {
        Intent i = new Intent(ConfigActivity.this, AppRecommendActivity.class);
        startActivity(i);
        overridePendingTransition(AnimIds.page_enter, AnimIds.page_exit);
    }

    // 安装下载好的apk
    private void installNewVersion() {
        Log.d("installNewVersion", "" + apkFile);
        // Uses the apkFile set in onStart; the package-archive MIME type sends the file URI to the
        // system installer.
        Uri uri = Uri.fromFile(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * A non-static inner Handler keeps a reference to the activity, which is the lint warning
     * suppressed here.
     */
    @SuppressLint("HandlerLeak")
    final class UpdateHandler extends Handler {

        private Context context;

        public UpdateHandler(Looper looper, Context handler) {
            super(looper);
            this.context = handler;
        }

        public void handleMessage(Message msg) {
            // A null message leaves code 0, which does nothing.
            int iTemp = 0;
            super.handleMessage(msg);
            if (msg != null) {
                iTemp = msg.what;
            }

            switch (iTemp) {
                case 0:
                    break;
                case 1:
                    // Code 1, posted by onStart, offers to install the downloaded apk through
                    // installNewVersion.
                    DialogUtils.showDialog(ConfigActivity.this, StringIds.app_name,
                            StringIds.install_new_version, StringIds.install, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    installNewVersion();
                                }
                            }, StringIds.later, null);
                    break;
                case 2:
                    DialogUtils.showDialog(ConfigActivity.this, getString(StringIds.app_name),
                            getString(StringIds.new_version_prefix) + newVersionCode,
                            getString(StringIds.download), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disables the version row until statusReceiver re-enables it,
                                    // then starts UpdateService with updateAction and
                                    // newVersionCode.
                                    versionText.setTextColor(Color.BLACK);
                                    versionText.setText(getString(StringIds.update_downloading));
                                    findViewById(ViewIds.check_version_row)
                                            .setClickable(false);

                                    // 启动下载新版本
                                    Intent serviceIntent = new Intent(ConfigActivity.this, UpdateService.class);
                                    serviceIntent.setAction(updateAction);
                                    serviceIntent.putExtra("newVersionCode", newVersionCode);
                                    startService(serviceIntent);
                                }
                            }, getString(StringIds.later), null);
                    break;
                case 3:
                    // Codes 3 and 4 show the same "latest version" and "check failed" dialogs as
                    // dialogHandler's codes 1 and 0.
                    DialogUtils.showDialog(ConfigActivity.this, StringIds.app_name,
                            StringIds.latest_version_already, android.R.string.cancel, null,
                            android.R.string.ok, null);
                    break;
                case 4:
                    DialogUtils.showDialog(ConfigActivity.this, StringIds.app_name,
                            StringIds.check_update_failed, android.R.string.cancel, null,
                            android.R.string.ok, null);
                    break;

            }

        }

    }

}
