/*
 * Holds static helpers for the media app: it formats durations, copies, deletes and names cache
 * files, reads the activity label, and opens the app's screens through intents. It also shares a
 * video through ShareSDK's one-key share panel. The profile, fans and personal-page openers check
 * `UserSession` first and show a message instead of starting anything when no user is logged in.
 * `formatDuration` reuses one static `StringBuilder`/`Formatter` pair, and `shareVideo` only
 * forwards to `shareVideoItem`.
 */
package com.rd.kx.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.rd.common.AppCacheDir;
import com.rd.common.AppInitializer;
import com.rd.common.FileUtils;
import com.rd.common.Logger;
import com.rd.common.ShareUtils;
import com.rd.account.UserSession;
import com.rd.kx.KxspFanActivity;
import com.rd.kx.KxspMessageChildActivity;
import com.rd.kx.KxspPersonalActivity;
import com.rd.kx.MainActivity;
import com.rd.kx.VideoDetailActivity;
import com.rd.kx.res.ResIds;
import com.rd.kx.modal.VideoItem;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Formatter;
import java.util.Locale;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class MediaUtils {

    private static boolean initialized = false;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every `formatDuration` call shares this builder and the formatter that writes into it, so
     * calls must not overlap across threads.
     */
    private final static StringBuilder formatBuilder = new StringBuilder();
    private final static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    public static boolean enabled = false;
    private static final String[] excludedModels = {"MI-ONE Plus", "MI PAD"};

    public static void init(Context context) {
        AppInitializer.init();
        ShareUtils.init(context);
    }

    public static File getImageCacheDir() {
        File imageCacheDir = new File(AppCacheDir.getCacheRoot(), "imageCache/");
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs();
        }
        return imageCacheDir;
    }

    /**
     * Takes milliseconds and drops the sub-second part. For example, 3,725,000 ms gives 3725 s, so
     * hour 1, min 2, secs 5, which formats as "01:02:05". 65,000 ms gives "01:05", because the
     * hour field is omitted when it is zero.
     */
    public static String formatDuration(long duration) {
        int seconds = (int) (duration / 1000);
        int secs = seconds % 60;
        int min = seconds / 60 % 60;
        int hour = seconds / 3600;
        // Clears the shared builder so the formatter's output holds only this call's text, not
        // text left from earlier calls.
        formatBuilder.setLength(0);
        return hour > 0 ? formatter.format("%02d:%02d:%02d", hour, min, secs).toString() : formatter.format("%02d:%02d", min, secs).toString();
    }

    public static void playVideo(Context context, String filepath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filepath)), "video/*");
        // `FLAG_ACTIVITY_NEW_TASK` lets a non-activity context, such as a service or application,
        // start the external player.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /***
     * 从一个文件copy到另一个文件。
     *
     * @param sourceFile  源文件
     * @param targetFile  目标文件
     * @param overwrite       如果目标文件存在，是否覆盖。是，此值为true，否则为false。
     * @return 成功：1，失败：其他值
     */
    public static int copyFile(File sourceFile, File targetFile, Boolean overwrite) {
        // Return codes: -1 when the source is missing, -2 when it is not a regular file, and -3
        // when it is unreadable. It is 0 when the free space left after the copy would be 20 MiB
        // or less, for example 50 MiB free with a 35 MiB source leaves 15 MiB. It is also 0 when
        // the target exists and overwrite is false, or when the copy throws. It is 1 only after a
        // full copy.
        int rez = 0;//只定义返回值
        if (!sourceFile.exists()) {
            rez = -1;
        } else if (!sourceFile.isFile()) {
            rez = -2;
        } else if (!sourceFile.canRead()) {
            rez = -3;
        } else if ((targetFile.getParentFile().exists() || targetFile.getParentFile().mkdirs())
                && targetFile.getParentFile().getFreeSpace() - sourceFile.length() <= 20 * 1024 * 1024) {
            // 剩余空间不足，返回0
        } else {
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
            // An existing target is replaced only when overwrite is true. Otherwise the method
            // returns 0 and leaves the target untouched.
            if (targetFile.exists() && overwrite) {
                targetFile.delete();
            } else if (targetFile.exists()) {
                return rez;
            }
            FileInputStream fileInput = null;
            FileOutputStream fileOut = null;
            try {
                fileInput = new FileInputStream(sourceFile);
                fileOut = new FileOutputStream(targetFile);
                byte buffer[] = new byte[4096];
                int nRead = 0;
                // `read` returns -1 at end of file, so the loop stops there and writes only the
                // bytes actually read into each 4 KB chunk.
                while ((nRead = fileInput.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, nRead);
                }
                fileInput.close();
                fileOut.close();
                // Success is reported only after both streams close without error.
                rez = 1;
            } catch (Exception ex) {
                // On any failure both streams are closed quietly and the partly written target is
                // deleted, so no truncated copy is left behind.
                FileUtils.closeQuietly(fileInput);
                FileUtils.closeQuietly(fileOut);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }
        }
        return rez;
    }

//		如果此组件为某Activity其显示AppName为Activity的标签
//		如果此组件为application，则显示AppName为程序标签lable。
//		返回组件名称

    public static CharSequence getAppLabel(Activity activity, CharSequence defaultAppName) {
        // Any lookup failure, such as an unknown component, is logged and the caller's default
        // label is returned.
        CharSequence rez = defaultAppName;
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            rez = info.loadLabel(activity.getPackageManager());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rez;
    }

    public static boolean supportsHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIcsOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**************************************
     * delete file if it exists
     *
     * @param path : null or empty : ignored
     **************************************/
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Returns the first child of the window's content frame, which is the root view set by
     * `setContentView`. It is null when no content has been set.
     */
    public static View getContentView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Creates the parent directory if needed and joins the name and suffix with a dot. For
     * example, ("/x", "abc", "jpg") gives "/x/abc.jpg".
     */
    public static String buildFilePath(String parentDir, String fileName, String suffix) {
        File parent = new File(parentDir);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return new File(parent, String.format("%s.%s", fileName, suffix)).toString();
    }

    /**
     * Unlike `buildFilePath`, this does not create the media directory. It only builds the path
     * string.
     */
    public static String buildDownloadPath(String fileId, String suffix) {
        return new File(AppCacheDir.getMediaDir(), String.format("%s.%s", fileId, suffix)).toString();
    }

    /**
     * 截帧图片的保存路径
     *
     * @param guid 文件名
     * @return jpg 文件路径
     */
    public static String getJpgPath(String guid) throws Exception {
        return buildFilePath(AppCacheDir.getMediaDir(), guid, "jpg");
    }

    /**
     * 分享视频
     *
     * @param context
     * @param sVideoItem
     * @param shotImgPath 截帧图片路径
     */
    public static boolean shareVideo(Context context, VideoItem sVideoItem, String shotImgPath) {
        return shareVideoItem(context, sVideoItem, shotImgPath);
    }

    /**************************************
     * 点击头像，获取作者的相关视频
     *
     * @param context
     * @param url_guid 作者的Guid
     */
    public static void openUserPageIfLoggedIn(Context context, String url_guid) {

        // `isLoggedIn` is static, so the returned instance is not used. A logged-out user sees
        // this literal message rather than the resource message in `openUserProfile`.
        UserSession.getInstance();
        if (UserSession.isLoggedIn()) {
            openUserProfile(context, url_guid);
        } else {
            ShareUtils.showMessage(context, "请先登录");
        }
    }

    /**
     * 打开消息评论页
     *
     * @param context
     */
    public static void openMessageChild(Context context) {
        Intent intent = new Intent(context, KxspMessageChildActivity.class);
        /* 请求分类a关注_p评论_x喜欢*/
        intent.putExtra("请求分类a关注_p评论_x喜欢", 'p');
        context.startActivity(intent);
    }


    /**
     * 打开主界面
     *
     * @param context
     */
    public static void openMain(Context context) {
        Intent intent = new Intent(context,
                MainActivity.class);
        // `CLEAR_TOP` with `SINGLE_TOP` finishes any activities above an existing `MainActivity`
        // and hands this intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("点击通知栏。进入主界面", 1);
        context.startActivity(intent);

    }


    /**
     * 名称过长时截断并加点
     *
     * @param videoname　视颇名称
     */
    public static String ellipsizeName(String videoname) {
        // Names longer than 15 characters keep their first 13 characters plus ".". A 20-character
        // name becomes 14 characters, a 15-character name is unchanged, and null or empty becomes
        // "".
        if (!TextUtils.isEmpty(videoname)) {
            int length = videoname.length();
            if (length > 15) {
                videoname = videoname.substring(0, 13) + ".";
            }
        } else {
            videoname = "";
        }
        return videoname;

    }

    /**
     * 确认是否是视频，只包含 .mp4 .3gp .3gpp .3gpp2,,其他视频不识别
     *
     * @param path　路径
     */
    public static boolean isVideoFile(String path) {
        // The suffix check is case-sensitive, so "clip.MP4" returns false. A null path throws
        // `NullPointerException`.
        return path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".3gpp") || path.endsWith(".3gpp2");
    }

    /**************************************
     * 点击头像，获取作者的相关视频
     *
     * @param context
     * @param url_guid 作者的Guid
     */
    public static void openUserProfile(Context context, String url_guid) {
        UserSession.getInstance();
        if (UserSession.isLoggedIn()) {
            // Logged-in users with an empty guid get a message instead of the personal page.
            if (TextUtils.isEmpty(url_guid)) {
                ShareUtils.showMessage(context, ResIds.StringIds.empty_user_id);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, KxspPersonalActivity.class);
                intent.putExtra("点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用", url_guid);
                context.startActivity(intent);
            }
        } else {
            ShareUtils.showMessage(context, ResIds.StringIds.login_required);
        }
    }

    /**************************************
     * 打开视频详情页
     *
     * @param iVideoItemInfo 视频信息
     * @param context
     **************************************/
    public static void openVideoDetail(Context context, IVideoItemInfo iVideoItemInfo) {
        // The item must be a `VideoItem` or the cast throws. Null passes the cast and is then
        // ignored by the null check in the called method. The new-comment flag is always true
        // here.
        openVideoDetailWithFlag(context, (VideoItem) iVideoItemInfo, true);
    }

    /**************************************
     * 打开视频详情页
     *
     * @param videoItem  视频实体声明
     * @param hasNewCmd  标示此视频有新评论
     * @param context
     **************************************/
    public static void openVideoDetailWithFlag(Context context, VideoItem videoItem, boolean hasNewCmd) {
        if (videoItem != null && context != null) {
            Intent intent = new Intent(context, VideoDetailActivity.class);
            intent.putExtra("video_info_key", videoItem);
            intent.putExtra("hasnewCmt", hasNewCmd);
            context.startActivity(intent);
        }
    }

    /**************************************
     * 打开视频详情页，返回时回到主界面
     *
     * @param videoItem 视频实体声明
     * @param context
     **************************************/
    public static void openVideoDetailBackToMain(Context context, VideoItem videoItem) {
        if (videoItem != null && context != null) {
            Intent intent = new Intent(context, VideoDetailActivity.class);
            intent.putExtra("video_info_key", videoItem);
            intent.putExtra("hasnewCmt", true);
            // The extra flag tells `VideoDetailActivity` to return to the main screen, and the
            // new-comment flag is fixed to true.
            intent.putExtra("backtomain", true);
            context.startActivity(intent);
        }
    }

    /**
     * 通过分享SDK分享视频
     *
     * @param context
     * @param videoItem   视频实体声明
     * @param shotImgPath 截帧图片路径
     * @return 没有分享链接时返回false
     */
    public static boolean shareVideoItem(Context context, final VideoItem videoItem, String shotImgPath) {
        // Without a share URL the method logs and returns false before ShareSDK is initialised, so
        // no panel is shown.
        String shareLink = videoItem.getShareUrlByVid();
        if (TextUtils.isEmpty(shareLink)) {//没视频
            Log.e("....sharevideoItem...", "nullvid" + videoItem.getVid() + "...." + videoItem.getCheck());
            return false;
        } else {//有视频
            ShareSDK.initSDK(context);
            OnekeyShare oneKekey = new OnekeyShare();
            oneKekey.setIVideoInfo(context.getResources(), videoItem);
            oneKekey.setNotification(ResIds.DrawableIds.app_icon, context.getString(ResIds.StringIds.app_name));
            // Videos on the `SIMI` platform are shared with the secret flag set.
            oneKekey.setIsSecret(videoItem.getPlatform() == VideoPlatform.SIMI);

            oneKekey.setTitleUrl(shareLink);//标题链接
            String title = TextUtils.isEmpty(videoItem.getTitle()) ? "" : videoItem.getTitle();
            oneKekey.setTitle(title);
            // The share text has the form "#AppName# title >>> link", with an empty title when the
            // video has none.
            oneKekey.setText("#" + context.getString(ResIds.StringIds.app_name) + "# " + title + " >>> " + shareLink);
            String sharePicThumbStoreFool = videoItem.getExistVideoShots(); //已有的截图地址
            String sharePicThumb = videoItem.getThumbnail(); //缩略图地址
            // Image choice, in order: the local frame shot if the file exists, then the
            // existing-shots URL, then the thumbnail URL. With no local file, an empty shots URL
            // and thumbnail "t.jpg", the panel gets "t.jpg". When both URLs are empty no image is
            // set.
            if (!TextUtils.isEmpty(shotImgPath) && new File(shotImgPath).exists()) { //本地有截图
                oneKekey.setImagePath(shotImgPath);
            } else if (TextUtils.isEmpty(sharePicThumb) && TextUtils.isEmpty(sharePicThumbStoreFool)) { //没有可用图片
                //不设置图片
            } else {//使用网络图片
                if (TextUtils.isEmpty(sharePicThumbStoreFool)) {//最终使用二级地址
                    sharePicThumbStoreFool = sharePicThumb;
                }
                if (!TextUtils.isEmpty(sharePicThumbStoreFool)) {
                    oneKekey.setImageUrl(sharePicThumbStoreFool);
                }
            }
            oneKekey.setUrl(shareLink);//分享链接
            oneKekey.setSite(context.getString(ResIds.StringIds.app_name));
            oneKekey.setSiteUrl(shareLink);
            oneKekey.setSilent(false);
            Logger.log("shareVideoItem", "" + videoItem.getTitle() + "///" + shareLink
                    + "\n正在分享...." + videoItem.toString() + "vid:" + videoItem.getVid());
            // The panel is shown after every field is set, and true tells the caller a share was
            // started.
            oneKekey.show(context);
            return true;
        }
    }

    /**
     * 打开用户主页并等待返回结果
     *
     * @param activity
     * @param uid
     * @param currentPosition 默认选中项，-1 表示不指定
     */
    public static void startPersonalActivityForResult(Activity activity, String uid, int currentPosition) {
        // Logged-out users and empty uids get a message and no activity starts.
        UserSession.getInstance();
        if (UserSession.isLoggedIn()) {
            if (TextUtils.isEmpty(uid)) {
                ShareUtils.showMessage(activity, ResIds.StringIds.empty_user_id);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, KxspPersonalActivity.class);
                intent.putExtra("修改粉丝，关注，好友的下表", 0);
                // -1 leaves the default-selection extra out, so the personal page uses its own
                // default tab.
                if (currentPosition != -1) {
                    intent.putExtra("点击头像。进入网页默认选中项", currentPosition);
                }
                intent.putExtra("点击头像。获取作者的相关视频,传递用户的guid,localactivity,fansActivty,usercenterActivity专用", uid);
                // This uses request code 15, the same code `openFansPage` uses, so a caller
                // launching both cannot tell their results apart by request code alone.
                activity.startActivityForResult(intent, 15);
            }
        } else {
            ShareUtils.showMessage(activity, ResIds.StringIds.login_required);
        }
    }

    /**
     * 打开粉丝页面并等待返回结果
     *
     * @param activity
     * @param uid
     */
    public static void openFansPage(Activity activity, String uid) {
        UserSession.getInstance();
        if (UserSession.isLoggedIn()) {
            if (TextUtils.isEmpty(uid)) {
                ShareUtils.showMessage(activity, ResIds.StringIds.empty_user_id);
            } else {
                Intent intent = new Intent(activity, KxspFanActivity.class);
                intent.putExtra("fans_url_fguid", uid);
                // This shares request code 15 with `startPersonalActivityForResult`.
                activity.startActivityForResult(intent, 15);
            }
        } else {
            ShareUtils.showMessage(activity, ResIds.StringIds.login_required);
        }
    }
}
