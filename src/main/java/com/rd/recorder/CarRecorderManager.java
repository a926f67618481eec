/*
 * Static entry point that puts a camera preview view into a host layout and turns recorder
 * broadcasts into calls on one app-supplied RecordStateListener. initSdk must run first: it stores
 * the application context and sets up the native recorder, storage, logging and the upload API.
 * attach then creates or reuses the single preview view and registers the broadcast receiver, and
 * release undoes both. Recording starts through startRecording (file or RTMP target) or pushStream
 * (live mode), and both end in the preview view's startRecording. In live mode a snapshot is taken
 * when recording starts, and when a result path arrives that file is uploaded under the pending
 * tag.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.recorder.config.RecordConfig;
import com.rd.recorder.config.VideoParams;
import com.rd.recorder.http.LiveUploadApi;
import com.rd.recorder.http.Sha1Util;
import com.rd.recorder.util.CpuInfo;
import com.rd.recorder.util.FileLogger;
import com.rd.recorder.util.NetworkUtils;
import com.rd.recorder.util.StorageDirs;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so there is one preview and one listener per process, and each attach
 * replaces the listener.
 */
public final class CarRecorderManager {
    /**
     * Starts true, is read through isEnabled and is changed by setEnabledFlag.
     */
    private static boolean enabled;
    /**
     * Set by pushStream and cleared by startRecording or by the first result info. While set,
     * onStartRecord takes a snapshot and onResultInfo uploads the result file.
     */
    private static boolean liveStreamMode;
    private static boolean debuggable;
    private static CameraBaseView previewer;
    private static Context appContext;
    private static RelativeLayout container;
    private static Class<?> viewClass = null;
    private static RecorderMessageReceiver stateListener;
    /**
     * Package-visible so StateNotifyTask can report to it. The receiver below calls it without a
     * null check, so it must be set before any recorder broadcast arrives.
     */
    static RecordStateListener recorderCallback;
    /**
     * Tag sent with the upload-path request. UploadResultHandler reads it again when its upload
     * task runs, so a later pushStream also changes the tag of uploads still pending.
     */
    static String pendingUploadTag;
    private static String appName;
    private static String appKey;
    /**
     * setupDefaultConfig merges into this instance instead of replacing it, so anyone holding the
     * object from getConfig keeps seeing current values.
     */
    private static RecordConfig recorderConfig = new RecordConfig();
    private static String TAG = "CarRecorderManager";

    static {
        CarRecorderManager.liveStreamMode = false;
        CarRecorderManager.debuggable = false;
        CarRecorderManager.enabled = true;
        CarRecorderManager.stateListener = new RecorderMessageReceiver() {
            // Highest progress forwarded since the last start or finish; any value equal to it or
            // lower is dropped.
            private long lastProgress;

            {
                this.lastProgress = 0L;
            }

            @Override
            public final void onRecordStarted() {
                this.lastProgress = 0L;
                CarRecorderManager.recorderCallback.onStop();
            }

            @Override
            public final void onRecordFinished(final Context context,
                                               final int resultCode) {
                this.lastProgress = 0L;
                if (resultCode == -10) {
                    NetworkUtils.getNetworkType(context);
                }
                CarRecorderManager.recorderCallback.onStop();
            }

            @Override
            public final void onResultInfo(final String recordPath) {
                // Live mode is one-shot: it is cleared here, so only the first result after
                // pushStream can trigger an upload.
                if (CarRecorderManager.liveStreamMode) {
                    CarRecorderManager.liveStreamMode = false;
                    if (!TextUtils.isEmpty(CarRecorderManager.pendingUploadTag)) {
                        final File file = new File(recordPath);
                        // A missing file is left alone and an empty file is deleted. A non-empty
                        // file is uploaded after the upload API returns a path, and that reply is
                        // handled on the main looper.
                        if (file.exists()) {
                            if (file.length() != 0L) {
                            	LiveUploadApi.requestUploadPath(
                            			new UploadResultHandler(Looper.getMainLooper(), recordPath), CarRecorderManager.pendingUploadTag);
                            } else {
                                file.delete();
                            }
                        }
                    }
                } else {
                    final RecordStateListener mCameraListener = CarRecorderManager.recorderCallback;
                }
            }

            @Override
            public final void onErrorCode(final int errorCode) {
                CarRecorderManager.recorderCallback.onError(errorCode);
            }

            @Override
            public final void onResultCode(final int progress) {
                // Example: reports of 10, 30, 20 forward 10 and 30 and drop 20. The start and
                // finish callbacks reset the threshold to 0.
                if (progress > this.lastProgress) {
                    this.lastProgress = progress;
                    CarRecorderManager.recorderCallback.onProgress(progress);
                }
            }

            @Override
            public final void onStopRecord() {
                CarRecorderManager.recorderCallback.onPause2();
            }

            @Override
            public final void onStopStream() {
                CarRecorderManager.recorderCallback.onPause2();
            }

            @Override
            public final void onStartRecord() {
                this.lastProgress = 0L;
                // The snapshot goes to a new jpg file from StorageDirs and is taken only for
                // recordings started in live mode.
                if (CarRecorderManager.liveStreamMode) {
                    takeScreenshot(StorageDirs.newImageFile("jpg"));
                }
                CarRecorderManager.recorderCallback.onStart2();
            }

            @Override
            public final void onStartStream() {
                this.lastProgress = 0L;
                CarRecorderManager.recorderCallback.onStart2();
            }
        };
    }

    public CarRecorderManager()
    {

    }

    public static boolean isDebug() {
        return CarRecorderManager.debuggable;
    }

    /**
     * parent must be non-null, since its context is read at once. A second attach reuses the
     * existing preview and moves it to the new parent.
     */
    public static void attach(final RelativeLayout parent, final RecordStateListener listener) {
        CarRecorderManager.recorderCallback = listener;
        CarRecorderManager.container = parent;
        final Context context = parent.getContext();
        // GLCameraView is used on JELLY_BEAN_MR2 and later and CameraCoderView before that; the
        // choice is made only when no preview exists yet.
        if (CarRecorderManager.previewer == null) {
            if (NetworkUtils.supportsJellyBeanMr2()) {
                CarRecorderManager.previewer = new GLCameraView(context);
            }
            else {
                CarRecorderManager.previewer = new CameraCoderView(context);
            }
        }
        final CameraBaseView previewView = CarRecorderManager.previewer;
        // A view can have only one parent, so the preview is detached from any earlier container
        // before addView.
        if (previewView.getParent() instanceof ViewGroup) {
            ((ViewGroup) previewView.getParent()).removeView(previewView);
        }
        // -1 is MATCH_PARENT, so the preview fills the container in both directions.
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                -1, -1);
        CarRecorderManager.container.addView(CarRecorderManager.previewer, lp);
        // The receiver forwards broadcasts to recorderCallback without a null check, so it is
        // registered only when a listener was given.
        if (CarRecorderManager.recorderCallback != null) {
            final IntentFilter recorderFilter = new IntentFilter(
                    "com.rd.car.RECORDER_MESSAGE");
            // The flag overload exists from API 33 on; RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                CarRecorderManager.container.getContext().registerReceiver(CarRecorderManager.stateListener,
                        recorderFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                CarRecorderManager.container.getContext().registerReceiver(CarRecorderManager.stateListener,
                        recorderFilter);
            }
        }
    }

    public static boolean isEnabled() {
        return CarRecorderManager.enabled;
    }

    /**
     * This and the accessors below do nothing or return false until attach has created a preview,
     * and again after release.
     */
    public static void setCameraListener(final PreviewControl cameraListener) {
        if (CarRecorderManager.previewer != null) {
            CarRecorderManager.previewer.setCallback(cameraListener);
        }
    }

    public static boolean setTorchEnabled(final boolean b) {
    	CameraBaseView previewer = CarRecorderManager.previewer;
        return previewer != null && previewer.setTorchEnabled(b);
    }

    public static boolean switchCamera() {
        return CarRecorderManager.previewer != null && CarRecorderManager.previewer.switchCamera();
    }

    public static void setRotation(final int rotation) {
        if (CarRecorderManager.previewer != null) {
            CarRecorderManager.previewer.setRotation(rotation);
        }
    }

    /**
     * Only the GL preview is asked to reapply its filter when the flag changes.
     */
    public static void setEnabledFlag(final boolean enabled) {
        CarRecorderManager.enabled = enabled;
        if (CarRecorderManager.previewer != null && CarRecorderManager.previewer instanceof GLCameraView) {
            CarRecorderManager.previewer.applyFilter();
        }
    }

    public static boolean isFrontCamera() {
    	CameraBaseView previewer = CarRecorderManager.previewer;
        return previewer != null && previewer.isFrontCamera();
    }

    public static boolean isRecording() {
    	CameraBaseView previewer = CarRecorderManager.previewer;
        return previewer != null && previewer.isRecording();
    }

    public static boolean isTorchOn() {
    	CameraBaseView previewer = CarRecorderManager.previewer;
        return previewer != null && previewer.isTorchOn();
    }

    public static void setColorEffect(final String colorEffect) {
        if (CarRecorderManager.previewer != null) {
        	CarRecorderManager.previewer.setColorEffect(colorEffect);
        }
    }

    /**
     * The same JELLY_BEAN_MR2 check that picks GLCameraView in attach.
     */
    public static boolean isHighResolution() {
        return NetworkUtils.supportsJellyBeanMr2();
    }

    public static void setupDefaultConfig() {
        final RecordConfig recorderConfig = new RecordConfig();
        final VideoParams videoParams = new VideoParams();
        videoParams.setFrameRate(30); // 30帧
        // 1228800 bits per second is 1200 × 1024.
        videoParams.setBitrate(1228800);
        // On JELLY_BEAN_MR2 and later the 1280×720 preview is encoded at half size, 640×360.
        // Earlier versions encode the full 640×480 preview.
        if (isHighResolution()) {
            videoParams.setPreviewSize(1280, 720);
            videoParams.setVideoSize(640, 360);
        }
        else {
            videoParams.setPreviewSize(640, 480);
            videoParams.setVideoSize(videoParams.getPreviewWidth(), videoParams.getPreviewHeight());
        }
        recorderConfig.setVideoParams(videoParams);
        // The config is enabled only on JELLY_BEAN and later, the same check that gates the native
        // library load in initSdk.
        recorderConfig.setEnabled(NetworkUtils.supportsJellyBean());
        CarRecorderManager.recorderConfig.mergeFrom(recorderConfig);
    }

    /**
     * Adjusts only the pre-MR2 CameraCoderView. Negative padding lets the preview overflow the
     * container, so it fills the visible window at the preview's aspect ratio and the overflow is
     * split equally between the two opposite sides.
     */
    static void adjustPreviewPadding() {
        if (!NetworkUtils.supportsJellyBeanMr2() && CarRecorderManager.previewer instanceof CameraCoderView && CarRecorderManager.previewer != null && CarRecorderManager.container != null) {
            final Rect outRect = new Rect();
            CarRecorderManager.container.getWindowVisibleDisplayFrame(outRect);
            final int width = outRect.width();
            final int height = outRect.height();
            final VideoParams videoParams = CarRecorderManager.recorderConfig.getVideoParams();
            int previewWidth = videoParams.getPreviewWidth();
            int previewHeight = videoParams.getPreviewHeight();
            // A display rotation of 90 or 270 degrees swaps preview width and height so they match
            // the screen's orientation.
            if (CarRecorderManager.previewer.computeDisplayRotation() % 180 != 0) {
                previewWidth = videoParams.getPreviewHeight();
                previewHeight = videoParams.getPreviewWidth();
            }
            final float n4 = (float) (previewHeight / (previewWidth + 0.0));
            final float a2 = (float) (height / (width + 0.0));
            final Rect padding = new Rect();
            // A preview that is relatively taller than the window fills its width and spills over
            // top and bottom; otherwise it fills the height and spills over left and right.
            if (n4 > a2) {
                final int n5 = (int)(previewHeight * (width / (previewWidth + 0.0))) - height;
                padding.left = 0;
                padding.top = -n5 / 2;
                padding.right = 0;
                padding.bottom = -n5 / 2;
            }
            else {
                // Example: a 640×480 preview rotated 90 degrees becomes 480×640. In a 1080×1920
                // window, 640/480 ≈ 1.33 is below 1920/1080 ≈ 1.78, so n6 = 3 × 480 − 1080 = 360,
                // and left and right each get −180.
                final int n6 = (int)((float) (height / (previewHeight + 0.0)) * previewWidth) - width;
                padding.left = -n6 / 2;
                padding.top = 0;
                padding.right = -n6 / 2;
                padding.bottom = 0;
            }
            CarRecorderManager.container.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    /**
     * An empty address only reports an error that carries the tag. A non-empty one enters live
     * mode, stores the tag and starts mode 1, the same mode startRecording uses for rtmp: targets.
     */
    static void pushStream(final String str, final String uploadTag) {
        if (!TextUtils.isEmpty(str)) {
            CarRecorderManager.liveStreamMode = true;
            CarRecorderManager.pendingUploadTag = uploadTag;
            startRtmpOrFile(1, str);
        }
        else if (CarRecorderManager.recorderCallback != null && CarRecorderManager.appContext != null) {
            broadcastError("推流地址异常:" + uploadTag);
        }
    }

    public static boolean isActive() {
        return CarRecorderManager.previewer != null && CarRecorderManager.previewer.stopRecording();
    }

    public static void stopRecording() {
        if (CarRecorderManager.previewer != null) {
        	CarRecorderManager.previewer.stopRecording();
        }
    }

    /**
     * An empty target does nothing. A target starting with rtmp: uses mode 1, and a path whose
     * parent is an existing directory uses mode 2. Any other target, or a disabled Recorder, falls
     * back to a live RTMP request when Recorder.enableLac allows it; otherwise the listener is
     * told recording stopped.
     */
    public static void startRecording(final String s, final String s2) {
        int i = 1;
        // This always leaves live mode, so no snapshot or upload follows this recording.
        CarRecorderManager.liveStreamMode = false;
        if (!TextUtils.isEmpty(s)) {
            if (Recorder.enable()) {
                if (s.startsWith("rtmp:")) {
                    startRtmpOrFile(1, s);
                }
                else if (new File(s).getParentFile() != null && new File(s).getParentFile().isDirectory()) {
                    startRtmpOrFile(2, s);
                }
                else {
                    i = 0;
                }
            }
            else {
                i = 0;
            }
            if (i == 0) {
                if (Recorder.enableLac()) {
                    String content = s2;
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        // title and content fall back to a placeholder when s2 is empty, and the
                        // target s is sent as uid.
                        if (TextUtils.isEmpty((CharSequence)s2)) {
                            content = "未知";
                        }
                        jsonObject.put("title", (Object)content);
                        jsonObject.put("content", (Object)content);
                        jsonObject.put("encode", (Object)"1");
                        jsonObject.put("uid", (Object)s);
                    }
                    catch (JSONException ex) {}
                    Recorder.getLiveRtmp(jsonObject.toString());
                }
                else if (CarRecorderManager.recorderCallback != null) {
                    CarRecorderManager.recorderCallback.onStop();
                }
            }
        }
    }

    /**
     * The preview must already exist. A RemoteException from it is reported as an error broadcast
     * instead of being thrown.
     */
    private static void startRtmpOrFile(final int what, final String s) {
        try {
            CarRecorderManager.previewer.startRecording(what, s);
        }
        catch (RemoteException ex) {
            if (CarRecorderManager.recorderCallback != null) {
                broadcastError(ex.getMessage());
            }
        }
    }

    /**
     * Sends result -1 with the message as a broadcast, which the receiver registered in attach
     * turns into listener calls. Nothing is sent before initSdk or without a listener.
     */
    private static void broadcastError(final String s) {
        if (CarRecorderManager.recorderCallback != null && CarRecorderManager.appContext != null) {
            final Intent newRecordIntent = RecorderMessageReceiver.newRecordIntent(1);
            newRecordIntent.putExtra("result", -1);
            newRecordIntent.putExtra("result_info", s);
            CarRecorderManager.appContext.sendBroadcast(newRecordIntent);
        }
    }

    /**
     * Must run before attach or any recording, because broadcasts, the upload API and the storage
     * directories all depend on what it sets.
     */
    public static void initSdk(final Context appContext, final String s, final String s2, final String s3, String substring) throws PackageManager.NameNotFoundException {
        CarRecorderManager.appContext = appContext;
        Recorder.setContext(appContext);
        CarRecorderManager.appKey = s3;
        // Names longer than 32 characters keep their first 32. The full name is still used below
        // as the secret fallback.
        if (substring.length() > 32) {
            CarRecorderManager.appName = substring.substring(0, 32);
        }
        else {
            CarRecorderManager.appName = substring;
        }
        final String s4 = CarRecorderManager.appName;
        CpuInfo.readCpuInfo();
        // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE.
        CarRecorderManager.debuggable = ((appContext.getApplicationInfo().flags & 0x2) == 0x2);
        // Native libraries are loaded and the key checks run only on JELLY_BEAN and later. An
        // Exception during loading is only logged.
        if (NetworkUtils.supportsJellyBean()) {
            try {
                System.loadLibrary("ScreenRecordKernel");
                System.loadLibrary("LiveRecorder");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            final String s5 = "1234566";
            final String string = Long.toString(System.currentTimeMillis());
            // The signature is the SHA-1 of the truncated app name, the nonce and the millisecond
            // timestamp joined together. The header built below has the form
            // Appkey:…_Nonce:…_Timestamp:…_Signature:….
            final String sha1 = Sha1Util.sha1(String.valueOf(s4) + s5 + string);
            final StringBuilder sb = new StringBuilder("Appkey:");
            sb.append(s3);
            sb.append("_");
            final StringBuilder sb2 = new StringBuilder("Nonce:");
            sb2.append(s5);
            sb2.append("_");
            final StringBuilder append = sb.append(sb2.toString());
            final StringBuilder sb3 = new StringBuilder("Timestamp:");
            sb3.append(string);
            sb3.append("_");
            final StringBuilder append2 = append.append(sb3.toString());
            final StringBuilder sb4 = new StringBuilder("Signature:");
            sb4.append(sha1);
            append2.append(sb4.toString());
            final String packageName = appContext.getPackageName();
            final String appSecret = Recorder.getAppSecret();
            String s6;
            // Recorder's own secret is used when it has one; otherwise the untruncated app name is
            // passed in its place.
            if (TextUtils.isEmpty((CharSequence)appSecret)) {
                s6 = substring;
            }
            else {
                s6 = appSecret;
            }
            Recorder.checkAppkey(s, s3, s4, packageName, append2.toString(), s6);
            Recorder.check(s, s2, packageName, ApkSizeUtil.getApkSize(appContext));
        }
        // Storage must be set up before the log directory is taken from it; all files go under
        // RdLive on external storage.
        StorageDirs.init(Environment.getExternalStorageDirectory() + "/RdLive");
        FileLogger.setLogDir(StorageDirs.getLogDir());
        LiveUploadApi.configure(CarRecorderManager.appKey, CarRecorderManager.appName);
    }

    static RecordConfig getConfig() {
        return CarRecorderManager.recorderConfig;
    }

    /**
     * Releasing and nulling the preview makes the next attach build a fresh one. Every exception
     * is swallowed, so release can be called in any state.
     */
    public static void release(final Context context) {
        try {
            context.getApplicationContext();
            if (CarRecorderManager.previewer != null) {
            	CarRecorderManager.previewer.release();
            	CarRecorderManager.previewer = null;
            }
            if (CarRecorderManager.container != null) {
            	CarRecorderManager.container.removeAllViews();
            }
            // Unregistering is tried only when attach would have registered the receiver. A
            // failure, for example on a second release, is ignored.
            if (CarRecorderManager.recorderCallback != null) {
                try {
                    CarRecorderManager.container.getContext().unregisterReceiver(CarRecorderManager.stateListener);
                }
                catch (Exception ex) {}
            }
            System.gc();
        }
        catch (Exception ex2) {}
    }

    /**
     * Does nothing when there is no preview or the preview is busy. The capture steps run under
     * the preview's lock, so two snapshots cannot interleave. A RemoteException is reported as a
     * failure broadcast, which needs appContext from initSdk.
     */
    public static void takeScreenshot(final String s) {
        if (CarRecorderManager.previewer == null || CarRecorderManager.previewer.isStateBusy()) {
            return;
        }
        try {
        	CameraBaseView previewer = CarRecorderManager.previewer;
            if (previewer != null) {
            	previewer = CarRecorderManager.previewer;
                if (!previewer.isStateBusy()) {
                    synchronized (previewer) {
                        previewer.applyDefaultSize();
                        previewer.setOutputPath(s);
                        previewer.setSnapshotEnabled(true);
                        previewer.prepareScreenshotFrame();
                        previewer.finishSnapshot();
                    }
                }
                else {
                    throw new RecorderException("正在截图中...");
                }
            }
        }
        catch (RemoteException ex) {
            CarRecorderManager.appContext.sendBroadcast(RecorderMessageReceiver.newResultIntent(-20, "截图失败"));
        }
    }

    /**
     * Builds viewClass through its Context constructor. Returns null when no class is set or when
     * construction fails.
     */
    static ViewCapturer createViewInstance(final Context context) {
        ViewCapturer viewInstance = null;
        if (CarRecorderManager.viewClass != null) {
            try {
                viewInstance = (ViewCapturer)CarRecorderManager.viewClass.getConstructor(Context.class).newInstance(context);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return viewInstance;
    }

    /**
     * Code -2 is sent as a failure intent carrying only the message. Any other code goes out as a
     * query intent with source type 0, the code and the message.
     */
    static void broadcastException(final Context context, final RecorderException ex) {
        if (ex == null) {
            return;
        }
        if (ex.getErrorCode() == -2) {
            context.sendBroadcast(RecorderMessageReceiver.newFailureIntent(ex.getMessage()));
        }
        else {
            final Intent newQueryIntent = RecorderMessageReceiver.newQueryIntent();
            newQueryIntent.putExtra("recorderSourceType", 0);
            newQueryIntent.putExtra("result", ex.getErrorCode());
            newQueryIntent.putExtra("result_info", ex.getMessage());
            context.sendBroadcast(newQueryIntent);
        }
    }

    /**
     * Posting to the preview's queue makes the listener's onTimeUpdate run on that view's thread.
     * Nothing is posted when either the listener or the preview is missing.
     */
    static void postStateTask(final String s) {
        if (CarRecorderManager.recorderCallback != null && CarRecorderManager.previewer != null) {
            CarRecorderManager.previewer.post(new StateNotifyTask(s));
        }
    }

    /**
     * Routing through stateListener applies the rising-progress filter, and posting runs it on the
     * preview's thread. The preview must exist.
     */
    static void notifyProgress(final int n) {
        CarRecorderManager.previewer.post(new Runnable() {
            @Override
            public final void run() {
                CarRecorderManager.stateListener.onResultCode(n);
            }
        });
    }

    /**
     * Returns null, not an empty list, when no preview exists.
     */
    public static List<String> getColorEffects() {
        return (CarRecorderManager.previewer == null) ? null : CarRecorderManager.previewer.getColorEffects();
    }
}
