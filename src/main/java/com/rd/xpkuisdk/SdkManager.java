/*
 * Sets up the editing SDK once per process, launches its media-selector, preview-editor and
 * recorder screens, and hands each result path back to a caller callback. initialize must run
 * first. It configures shared HTTP parameters, analytics, native libraries and the editor and
 * recorder engines, then posts an app-key check. If the check rejects the key, every later open
 * call only logs. Each open method stores its callback and the launching Context in static fields
 * and registers one shared receiver for its result action. The receiver fires that callback once
 * and unregisters; shutdown releases the managers and unregisters from both stored contexts.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rd.ianalysis.AnalysisProxy;
import com.rd.lib.storage.AppInfo;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.recorder.http.Sha1Util;
import com.rd.recorder.CarRecorderManager;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.util.EditorUtils;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.utils.AnalysisConfig;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.manager.DataRegistry;
import com.rd.xpkuisdk.manager.MusicManager;
import com.rd.xpkuisdk.manager.TransitionManager;
import com.rd.xpkuisdk.manager.SessionRegistry;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so only one selector or editor flow and one recording flow can be pending
 * at a time; a second open call replaces the stored callback and context.
 */
public final class SdkManager {

    /**
     * 是否有效.
     */
    private static boolean appKeyValid = true;
    /**
     * 是否初始化.
     */
    private static boolean initialized = false;

    /**
     * Set by the selector and preview open methods, and cleared by the receiver after its single
     * call.
     */
    private static TitleCallback exportListener;

    private static TitleCallback recordListener;

    /**
     * The literal contains the token it searches for, so indexOf returns 1 and the tag becomes the
     * prefix plus "1.0.3"; the live tag below resolves the same way to its fallback.
     */
    private final static String editorVersionTag = "Android_RDVideoEditorSDK-" + ("@XPK_SDK_VERSION@".indexOf("XPK_SDK_VERSION") >= 0 ? "1.0.3" : "@XPK_SDK_VERSION@");
    private final static String liveVersionTag = "Android_RdLiveSDK-" + ("@RD_LIVE_SDK_VERSION@".indexOf("RD_LIVE_SDK_VERSION") >= 0 ? "1.0.0(beta)" : "@RD_LIVE_SDK_VERSION@");

    /**
     * 初始化sdk.
     */
    public static void initialize(Context context, String user_agent, String appkey, String userId) {
        // Reset first so a new initialization clears an earlier rejection; it turns false only
        // when a verification reply carries a code other than 200.
        SdkManager.appKeyValid = true;
        String timestamp;
        try {
            //验证密钥
            String nonce = "1234566";
            // The signature is the SHA-1 of userId, nonce and millisecond timestamp joined in that
            // order, and all four values go to HttpPoster.setCommonParams together.
            timestamp = Long.toString(System.currentTimeMillis());
            String str = userId + nonce + timestamp;
            String Signature = Sha1Util.sha1(str);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("Appkey", appkey));
            params.add(new BasicNameValuePair("Nonce", nonce));
            params.add(new BasicNameValuePair("Timestamp", timestamp));
            params.add(new BasicNameValuePair("Signature", Signature));
            HttpPoster.setCommonParams(params);

            ExitHelper.init(context, user_agent);

            //1.复制JAR包到指定的路径.
            String baiduPath = StoragePaths.getBasePath() + "/baidu_analysis.jar";
            // Both analysis JAR assets are copied under the storage base path because
            // AnalysisProxy.init receives their file paths next.
            AppInfo.copyAsset(context.getAssets(), "jar/baidu_analysis.jar", baiduPath);
            String umengPath = StoragePaths.getBasePath() + "/umeng_analysis.jar";
            AppInfo.copyAsset(context.getAssets(), "jar/umeng_analysis.jar", umengPath);

            //2.初始化.
            AnalysisProxy.init(context, new String[]{umengPath, baiduPath},
                    "YOUR_ANALYSIS_APP_ID", AnalysisConfig.OPTION, "1.0");

            EditorState.init(context);
            // A missing library raises UnsatisfiedLinkError, an Error rather than an Exception, so
            // it escapes the catch below instead of becoming IllegalStateException.
            System.loadLibrary("xpkCoreSdk");
            System.loadLibrary("xpkCoreSdkPlatform");
            EditorUtils.init(context, editorConfig);
            EnhanceVideoEditor.init(context, editorVersionTag, AppInfo.getAppName(context), context.getPackageName(), "");
            // Set only after the editor engine is ready; until then every open method throws
            // IllegalStateException.
            initialized = true;
            ProcessCache.init(context);
            CarRecorderManager.initSdk(context, liveVersionTag, AppInfo.getAppName(context), "0", "");
            // The reply is checked in the callback: a non-empty reply with a code other than 200
            // disables the SDK, while an empty reply or unparsable JSON leaves appKeyValid true.
            HttpPoster.post("http://sdk-verify.example/api/appverify/signature", new HttpCallback() {

                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            int code = new JSONObject(data).getInt("code");
                            if (code != 200) {
                                appKeyValid = false;
                                Log.e("XpkSdk", "Xpk appkey not exists!");
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }, new BasicNameValuePair("os", "2"), new BasicNameValuePair("packname", context.getPackageName()));
        } catch (Exception e) {
            /** sdk初始化失败 */
            throw new IllegalStateException("Xpk SDK not initialized!");
        }
    }

    static double getUnsetValue() {
        return unsetValue;
    }

    private static double unsetValue = -1;

    /**
     * 打开编辑,进入选择器.
     */
    public static void openMediaSelector(Context context, TitleCallback callback) {
        // With a rejected key the call is a no-op apart from the log line; otherwise an
        // uninitialized SDK throws.
        if (isAppKeyValid()) {
            if (!initialized)
                throw new IllegalStateException("Xpk SDK not initialized!");
            SdkManager.exportListener = callback;
            // Kept so the receiver and shutdown unregister from the same context the receiver was
            // registered on.
            appContext = context;
            //注册广播.
            context.registerReceiver(exportReceiver, new IntentFilter("导出的视频的广播"));
            context.startActivity(new Intent(context, SelectMediaActivity.class));
        }
    }

    /**
     * 直接打开配置.
     */
    public static void openPreviewEditor(Context context, ArrayList<String> medias, TitleCallback callback) {
        if (isAppKeyValid()) {
            if (!initialized)
                throw new IllegalStateException("Xpk SDK not initialized!");
            // A null or empty list shows a toast and returns before any callback or receiver is
            // stored; null entries are skipped, so an all-null list still opens the editor with no
            // objects.
            if (medias == null || medias.size() == 0) {
                Toast.makeText(context, "请选择媒体资源", Toast.LENGTH_SHORT).show();
                return;
            }
            SdkManager.exportListener = callback;
            appContext = context;
            //注册广播.
            context.registerReceiver(exportReceiver, new IntentFilter("导出的视频的广播"));
            Intent intent = new Intent(context, EditPreviewActivity.class);
            ArrayList<MediaObject> objects = new ArrayList<MediaObject>();
            for (String media : medias) {
                if (media != null) {
                    objects.add(EnhanceVideoEditor.createMediaObject(media));
                }
            }
            AnalysisProxy.onEvent(context, "enterMeidaCount", "选择媒体数量方式二");
            intent.putParcelableArrayListExtra("extra_media_objects", objects);
            context.startActivity(intent);
        }
    }

    private static boolean isAppKeyValid() {
        boolean valid = true;
        if (!SdkManager.appKeyValid) {
            valid = false;
            Log.e("XpkSdk", "Xpk appkey not exists!");
        }
        return valid;
    }

    /**
     * 拍摄.
     */
    public static void openRecorder(Context context, TitleCallback callback) {
        if (isAppKeyValid()) {
            if (!initialized)
                throw new IllegalStateException("Xpk sdk not be initialized!");
            // The recording flow has its own callback and context fields but shares the receiver
            // instance, filtered on a different action.
            SdkManager.recordListener = callback;
            recordContext = context;
            context.registerReceiver(exportReceiver, new IntentFilter("录制的视频的广播"));
            Intent intent = new Intent(context, LiveCameraActivity.class);
            intent.putExtra("是否进入高级编辑界面", true);
            context.startActivity(intent);
        }
    }

    private static Context appContext;

    private static Context recordContext;

    /**
     * 销毁sdk相关资源.
     */
    public static void shutdown(Context context) {
        // Releases the five managers first, then notifies analytics and hands storage cleanup to
        // BackgroundTask.
        ClipRegistry.getInstance().release();
        SessionRegistry.getInstance().release();
        DataRegistry.getInstance().release();
        TransitionManager.getInstance().release();
        MusicManager.getInstance().release();

        AnalysisProxy.onKillProcess(context);
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                StoragePaths.cleanup();
            }
        });
        try {
            // Both contexts are tried; when they are the same object the second unregister fails
            // and is swallowed inside unregisterQuietly. The fields are not cleared.
            unregisterQuietly(appContext);
            unregisterQuietly(recordContext);
        } catch (Exception e) {

        }
    }

    /**
     * Ignores a null context and swallows the exception thrown for a receiver that is not
     * registered, so repeated calls do not fail.
     */
    private static void unregisterQuietly(Context context) {
        if (context != null) {
            try {
                context.unregisterReceiver(exportReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives EditorUtils.init its tag provider; each getTag call reads the tag from StoragePaths
     * again.
     */
    private static EditorUtils.TagProvider editorConfig = new EditorUtils.TagProvider() {

        @Override
        public String getTag() {
            return StoragePaths.getEditorTag();
        }
    };

    /**
     * One receiver serves both flows. Android's unregisterReceiver removes every filter of this
     * receiver in that context, so after one action is handled, the other action's filter is
     * registered again if that flow is still waiting on the same context.
     */
    private static BroadcastReceiver exportReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "导出的视频的广播")) {
                String path = intent.getStringExtra("导出的视频的地址");
                if (exportListener != null) {
                    // Cleared after its single call, so the flow reports at most one path.
                    exportListener.onTitle(path);
                    exportListener = null;
                }
                unregisterQuietly(appContext);
                if (recordListener != null && recordContext == appContext) {
                    recordContext.registerReceiver(exportReceiver, new IntentFilter("录制的视频的广播"));
                }
            } else if (TextUtils.equals(action, "录制的视频的广播")) {
                String path = intent.getStringExtra("导出的视频的地址");
                if (recordListener != null) {
                    recordListener.onTitle(path);
                    recordListener = null;
                }
                unregisterQuietly(recordContext);
                if (exportListener != null && appContext == recordContext) {
                    appContext.registerReceiver(exportReceiver, new IntentFilter("导出的视频的广播"));
                }
            }
        }
    };

    /**
     * Expects a non-empty list, because the first object's path becomes the recorded-video extra;
     * an empty list throws IndexOutOfBoundsException.
     */
    static void openRecordPreview(Context context, ArrayList<MediaObject> objects) {
        Intent intent = new Intent(context, EditPreviewActivity.class);
        intent.putExtra("extra_media_objects", objects);
        intent.putExtra("来自录像界面", true);
        intent.putExtra("录制的地址视频", objects.get(0).getPath());
        context.startActivity(intent);
    }
}
