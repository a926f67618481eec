/*
 * Moves a video into the share screen. videoItemFromBundle rebuilds a VideoItem from Bundle keys.
 * buildShareIntent probes a file with EnhanceVideoEditor and packs its size and duration into an
 * intent for VideoShareActivity, which startVideoShare and startVideoShareWithTopic launch with a
 * custom transition. shareVideo checks storage, initialisation and the item, confirms the file
 * exists and opens the SDK preview editor. When the editor reports back through its title
 * callback, shareVideo starts the share screen in edit mode with that string as the video path.
 */
package com.rd.kx.modal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rd.common.AppInitializer;
import com.rd.common.DialogUtils;
import com.rd.kx.MainActivity;
import com.rd.kx.VideoShareActivity;
import com.rd.kx.res.ResIds;
import com.rd.model.VideoPlatform;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpkuisdk.SdkManager;
import com.rd.xpkuisdk.TitleCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stateless: every member is static.
 */
public final class VideoShareHelper {

    /**
     * 从Bundle中获取VideoItem对象
     *
     * @param bundle Bundle对象
     * @return VideoItem对象，如果bundle为null则返回null
     */
    public static VideoItem videoItemFromBundle(Bundle bundle) {
        // Null in, null out. Absent keys take Bundle defaults (null, 0, false, 0.0), except
        // video_id, which defaults to -1.
        if (bundle == null) return null;
        
        VideoItem item = new VideoItem();
        item.setId(bundle.getLong("video_id", -1));
        item.setVid(bundle.getString("video_vid"));
        item.setFid(bundle.getString("video_fid"));
        item.setVideoShareUrl(bundle.getString("video_share_url"));
        item.setPlatform((VideoPlatform) bundle.getSerializable("share_platform"));
        item.setPath(bundle.getString("video_path"));
        item.setTitleLocal(bundle.getString("video_title"));
        item.setAuthor(bundle.getString("video_author"));
        item.setLocation(bundle.getString("video_location"));
        
        // The date is left unset when the key is absent, rather than becoming the epoch from a
        // default 0.
        if (bundle.containsKey("video_date")) {
            item.setDate(new Date(bundle.getLong("video_date")));
        }
        
        item.setWidth(bundle.getInt("video_width"));
        item.setHeight(bundle.getInt("video_height"));
        item.setDuration(bundle.getLong("video_duration"));
        // Read as a long and narrowed to int for setLDuration.
        item.setLDuration((int) bundle.getLong("video_lduration"));
        item.setEdited(bundle.getBoolean("edited_status"));
        item.setRecorded(bundle.getBoolean("record_status"));
        item.setGuid(bundle.getString("mguid"));
        item.setFormattime(bundle.getString("formattime"));
        item.setCoordinates(
            bundle.getDouble("video_loc_latitude"),
            bundle.getDouble("video_loc_longitude")
        );
        // The word list is null when the key is absent.
        item.setWords(bundle.<WordInfo>getParcelableArrayList("video_words"));
        item.setHasEffects(bundle.getBoolean("video_has_effects"));
        
        return item;
    }

    /**
     * 检查视频文件是否存在，路径为空时不回调
     *
     * @param item     VideoItem对象
     * @param callback 回调接口
     */
    public static void checkVideoFileExists(VideoItem item, FileExistsCallback callback) {
        // Runs synchronously on the caller's thread. A null callback, item or path means no
        // callback at all, so callers must not wait for one in that case.
        if (callback == null || item == null || item.getPath() == null) return;
        
        File videoFile = new File(item.getPath());
        callback.onFileChecked(videoFile.exists());
    }

    /**
     * 启动视频分享Activity
     *
     * @param context    上下文
     * @param videoPath  视频文件路径
     * @param fromMode   来源模式
     */
    public static void startVideoShare(Context context, String videoPath, int fromMode) {
        // context must be an Activity, because the transition call casts it.
        Intent intent = buildShareIntent(context, videoPath, fromMode);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(ResIds.AnimIds.enterAnim, ResIds.AnimIds.exitAnim);
    }

    /**
     * 构建分享Intent
     */
    private static Intent buildShareIntent(Context context, String videoPath, int fromMode) {
        // When the probe returns a duration of 0 or less, the intent carries no extras, and
        // VideoShareActivity is still started with it.
        Intent intent = new Intent(context, VideoShareActivity.class);
        VideoItem item = new VideoItem();
        item.setPath(videoPath);
        
        EncodeConfig config = new EncodeConfig();
        long duration = EnhanceVideoEditor.getMediaInfo(videoPath, config, null);
        
        if (duration > 0) {
            item.setWidth(config.getWidth());
            item.setHeight(config.getHeight());
            item.setDuration(duration);
            item.setEdited(true);
            // Marked as recorded only for MODE_RESUME; the MODE_EDIT used by shareVideo leaves it
            // false.
            item.setRecorded(fromMode == VideoShareActivity.MODE_RESUME);
            
            // The item travels as a Bundle under "video_info_key".
            intent.putExtra("video_info_key", item.toBundle());
            intent.putExtra(VideoShareActivity.fromActivityKey, fromMode);
            intent.putExtra("need_goto_main", true);
        }
        
        return intent;
    }

    /**
     * 分享视频（带话题）
     *
     * @param context    上下文
     * @param videoPath  视频文件路径
     * @param fromMode   来源模式
     * @param activityId 话题
     */
    public static void startVideoShareWithTopic(Context context, String videoPath, 
                                                 int fromMode, String activityId) {
        Intent intent = buildShareIntent(context, videoPath, fromMode);
        // The topic extra is added even when the probe failed and no other extras were set.
        intent.putExtra("参与话题..", activityId);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(ResIds.AnimIds.enterAnim, ResIds.AnimIds.exitAnim);
    }

    /**
     * 打开编辑器编辑视频，完成后进入分享页
     */
    public static void shareVideo(final Activity activity, final VideoItem item) {
        // Checks run in this order, and each one stops the flow with a message: free storage, app
        // initialisation, then an item with a path.
        if (!MainActivity.hasFreeSpace) {
            // 手机存储已满，不能编辑
            DialogUtils.showMessage(activity, 
                activity.getString(ResIds.StringIds.dialogTitle), 
                activity.getString(ResIds.StringIds.storageFull), 
                1
            );
            return;
        }
        
        if (!AppInitializer.isReady()) {
            // 数据未初始化
            DialogUtils.showMessage(activity, 
                activity.getString(ResIds.StringIds.dialogTitle), 
                activity.getString(ResIds.StringIds.notInitialized), 
                2000
            );
            return;
        }
        
        if (item == null || item.getPath() == null) {
            DialogUtils.showMessage(activity, 
                activity.getString(ResIds.StringIds.dialogTitle), 
                activity.getString(ResIds.StringIds.noVideo), 
                2000
            );
            return;
        }
        
        // Loading is shown before the existence check, and both branches below dismiss it.
        DialogUtils.showLoading(activity, activity.getString(ResIds.StringIds.loading));
        
        checkVideoFileExists(item, new FileExistsCallback() {
            @Override
			public final void onFileChecked(boolean exists) {
                if (exists) {
                    ArrayList<String> pathList = new ArrayList<String>();
                    // A single-element list, so the editor receives just this video.
                    pathList.add(item.getPath());
                    
                    SdkManager.openPreviewEditor(activity, pathList, new TitleCallback() {
                        @Override
                        public final void onTitle(String title) {
                            // The string the editor reports is used as the path of the video to
                            // share, in edit mode.
                            startVideoShare(activity, title, VideoShareActivity.MODE_EDIT);
                        }
                    });
                    
                    // Switches into the editor with no animation. Loading is dismissed as soon as
                    // openPreviewEditor returns.
                    activity.overridePendingTransition(0, 0);
                    DialogUtils.dismissLoading();
                } else {
                    // The dialog calls must run on the UI thread. When already on it,
                    // runOnUiThread runs the block at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            DialogUtils.dismissLoading();
                            DialogUtils.showMessage(activity, 
                                activity.getString(ResIds.StringIds.dialogTitle), 
                                activity.getString(ResIds.StringIds.videoFileNotFound), 
                                2000
                            );
                        }
                    });
                }
            }
        });
    }

    /**
     * 文件存在回调接口
     */
    public interface FileExistsCallback {
        /**
         * Receives whether the file at the item's path exists.
         */
        void onFileChecked(boolean exists);
    }
}
