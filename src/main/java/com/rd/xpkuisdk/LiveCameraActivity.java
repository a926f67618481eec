/*
 * Runs a full-screen camera recording screen on top of CarRecorderManager. onCreate wires the
 * buttons, the touch view and a RecordCallbackImpl into the recorder, which then reports back
 * through that callback: onTimeUpdate once preview is up, onStart2 and onPause2 around each
 * recording, onProgress for the timer and onError for camera failures. A recording starts from the
 * 5-second countdown or the record button, passes a free-space check, and then a background task
 * either prepares a new output file and starts, or stops the running clip. The recording,
 * outputPath and hidden flags are shared by the UI thread, background tasks and recorder
 * callbacks, and the start and stop steps synchronize on the activity. Closing goes through a
 * shutter animation before the real finish, and an idle back press broadcasts outputPath when it
 * is non-empty.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.gallery.ImageManager;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.Rotatable;
import com.rd.kx.ui.RotateImageView;
import com.rd.kx.ui.RotateRelativeLayout;
import com.rd.recorder.CarRecorderManager;
import com.rd.recorder.RecordStateListener;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioParams;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.util.Logger;
import com.rd.xpkuisdk.ui.GlTouchView;
import com.rd.xpkuisdk.ui.HorizontalListViewCamera;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.util.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频录制界面
 */
public class LiveCameraActivity extends BaseActivity {
    /**
     * Used as the action of the broadcast sent when a recording fails to start or produces an
     * unreadable file, and as the log tag for those cases.
     */
    final static String INTENT_ACTION = "LiveCameraActivity";
    protected ExtButton recordButton, pauseButton, doneButton;
    protected GestureDetector gestureDetector;
    /**
     * recording mirrors the recorder state and drives most start and stop decisions. It is written
     * on the UI thread by updateRecordingUi and directly by recorder callbacks. paused only
     * affects the pause button and the pause-time bookkeeping. blinkState alternates the record
     * icon while the timer runs.
     */
    protected boolean recording, paused, blinkState;
    /**
     * Set to true in onCreate when ExitHelper is not in single-clip mode. While recording it hides
     * the pause button, and it is required for the watermark list to stay enabled.
     */
    protected boolean multiClip = false;
    protected ImageView tipView;
    protected FrameLayout hintLayout;
    protected HorizontalListViewCamera listView;
    RotateImageView switchCameraButton;
    CameraListAdapter listAdapter;
    private GlTouchView glTouchView;
    /**
     * 返回时关闭动画
     */
    private ImageView topImage, bottomImage;
    private Bitmap previewBitmap;
    private TextView timerText, countdownText;
    private RelativeLayout recordLayout;
    private RecordCallbackImpl recordCallback;
    /**
     * The camera-permission dialog. It is kept so that a repeated error replaces it and a later
     * successful preview tick in onTimeUpdate dismisses it.
     */
    private Dialog dialog;
    /**
     * 遮罩是否已移开
     */
    private boolean hidden;
    /**
     * Written by toggleListPanel before its animation starts and read in onAnimationEnd, so a
     * collapse sets the list height to 0 only after the slide-out has finished.
     */
    private boolean listExpanded;
    private CameraListener cameraListener;

    /**
     * Path of the current recording file. prepareOutputFile replaces it after deleting the
     * previous file, onPause2 empties it when the file is unreadable, and onStop sets it to null.
     */
    private String outputPath;

    private OrientationHelper orientationHelper;

    /**
     * -1 until the first rotation update while idle, then 1 for portrait (90 or 270) and 0 for
     * landscape.
     */
    private int lastRotationState = -1;

    private RotateImageView restartButton, placeholderButton, flashButton, startButton;

    private Button nextButton;

    /**
     * pausedStartTime is the uptime base of the on-screen timer, set when the timer is shown.
     * pauseStartTime is the uptime at which the current pause began. On resume the base moves
     * forward by the pause length: with base 10000, pause at 15000 and resume at 18000, the base
     * becomes 13000.
     */
    private long pausedStartTime, pauseStartTime;

    /**
     * Read in onPause2 after a readable file is produced. A back press during recording clears it,
     * so stopping that way never opens the preview.
     */
    private boolean openEditorAfter = false;// 录制完成后是否进入高级编辑界面

    private RotateRelativeLayout rotateLayout;

    /**
     * Message 1 swaps the record icon and reposts itself after 500 ms, but only while the timer is
     * visible and recording is true. Hiding the timer or stopping therefore ends the loop, and
     * setTimerVisible(false) also drops any pending message.
     */
    Handler blinkHandler = new Handler(new Handler.Callback() {

        @Override
        public final boolean handleMessage(Message msg) {

            switch (msg.what) {

                case 1: {

                    // The condition is checked before rescheduling, so the blink loop cannot
                    // outlive the recording.
                    if (timerText.getVisibility() == View.VISIBLE
                            && recording) {

                        if (blinkState)
                            recordButton
                                    .setIcon(ResourceIds.DrawableIds.btn_record);
                        else
                            recordButton
                                    .setIcon(ResourceIds.DrawableIds.btn_record_blink);

                        blinkState = !blinkState;

                        blinkHandler.sendEmptyMessageDelayed(1, 500);
                    }
                }
                break;
            }

            return true;
        }

    });

    /**
     * Last rounded sensor orientation. It is fed back into ExitHelper.roundOrientation so rounding
     * can depend on the previous value; -1 means none yet.
     */
    private int lastOrientation = -1;

    /**
     * Sum of the rounded orientation and the display rotation last passed to updateRotation. Only
     * a change to this sum triggers an update.
     */
    private int currentRotation = 0;

    private boolean countingDown = false;

    /**
     * Set when onPause cancels a running countdown, so that onResume starts a fresh 5-second
     * countdown instead of losing it.
     */
    private boolean restartCountdownOnResume = false;

    private int countdownSeconds = 5;

    private Handler countdownHandler = new Handler();

    /**
     * Each run shows the remaining seconds and then post-decrements the count. When the value
     * before the decrement is 0, it cancels the countdown and starts recording; otherwise it
     * reposts itself after 1 s. The countingDown check makes a run that was already queued do
     * nothing after cancellation.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public final void run() {
            if (countingDown) {
                countdownText.setText(countdownSeconds + "秒后开始录制!");

                // Trace from 5: the texts 5, 4, 3, 2, 1 and 0 are shown one second apart. The run
                // that shows 0 sees 0 here, so recording starts about 5 s after the first tick.
                if (countdownSeconds-- <= 0) {
                    cancelCountdown();
                    // Takes the same lock as the record button, so a countdown start and a tap
                    // pass through startRecording one at a time.
                    synchronized (LiveCameraActivity.this) {
                        startRecording();
                    }
                } else {
                    countdownHandler.postDelayed(countdownRunnable, 1000);
                }
            }
        }
    };

    // 手势操作
    private GlTouchView.GestureCallback gestureCallback = new GlTouchView.GestureCallback() {

        // Stops the recorder directly, bypassing stopRecording. The timer and the backOnFinish
        // flag are therefore left as they are, and onPause2 uses whatever flag was last set.
        @Override
        public void onStopRequest() {
            CarRecorderManager.stopRecording();
        }

        // Acts only when the watermark list is usable, meaning the next button is visible and
        // enabled. The index is clamped at 0, so a swipe on the first item reselects it.
        @Override
        public void onPrevious() {
            int position;
            if (nextButton.getVisibility() == View.VISIBLE
                    && nextButton.isEnabled()) {
                position = Math.max(0, listView.getCurrentIndex() - 1);
                listView.select(position);
            }
        }

        // Clamps to the last item. With 3 items at index 2, position 3 becomes 2 and the same item
        // is reselected.
        @Override
        public void onNext() {
            int position;
            if (nextButton.getVisibility() == View.VISIBLE
                    && nextButton.isEnabled()) {
                position = listView.getCurrentIndex() + 1;
                if (position >= listView.getItemCount())
                    position = listView.getItemCount() - 1;
                listView.select(position);
            }
        }
    };

    // 初始化控件
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turn off the ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display awake for the whole preview and recording session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recordCallback = new RecordCallbackImpl();
        openEditorAfter = getIntent().getBooleanExtra("是否进入高级编辑界面", false);
        pageName = getString(ResourceIds.StringIds.live_camera_page);
        setContentView(ResourceIds.LayoutIds.activity_live_camera);
        // 录制界面转向监听
        orientationHelper = new OrientationHelper(this);
        // Starts the flag as enabled, so the first tap on the switch button turns it off.
        CarRecorderManager.setEnabledFlag(true);
        // Any system UI change other than exactly HIDE_NAVIGATION hides the hint. showHint hides
        // the navigation bar when it shows the hint, so the bar coming back dismisses the hint.
        if (AppInfo.isSystemUiSupported()) {
            ExitHelper.getDecorView(this)
                    .setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {

                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {

                                    switch (visibility) {
                                        case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                                            break;

                                        default: {
                                            hintLayout
                                                    .setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                            });
        }

        topImage = (ImageView) findViewById(ResourceIds.Ids.top_image);
        bottomImage = (ImageView) findViewById(ResourceIds.Ids.bottom_image);
        recordButton = (ExtButton) findViewById(ResourceIds.Ids.record_button);
        recordButton.setClickInterval(2500);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same lock as the countdown path, so two start requests cannot interleave in
                // startRecording.
                synchronized (LiveCameraActivity.this) {
                    startRecording();
                }
            }
        });
        // 暂停录制按钮
        pauseButton = (ExtButton) findViewById(ResourceIds.Ids.pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                togglePause();
            }
        });
        // 闪光灯按钮
        flashButton = (RotateImageView) findViewById(ResourceIds.Ids.flash_button);
        flashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });

        rotateLayout = (RotateRelativeLayout) findViewById(ResourceIds.Ids.rotate_layout);
        // 水印列表
        listView = (HorizontalListViewCamera) findViewById(ResourceIds.Ids.camera_list);
        // 重新开始按钮
        restartButton = (RotateImageView) findViewById(ResourceIds.Ids.restart_button);
        // Tapping this button runs switchCamera, which fades the preview around the camera swap.
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        placeholderButton = (RotateImageView) findViewById(ResourceIds.Ids.placeholder_button);
        placeholderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 拍摄录制提示按钮
        tipView = (ImageView) findViewById(ResourceIds.Ids.tip_view);
        tipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 不再提示
                tipView.setVisibility(View.GONE);
                // Persists the choice so the tip stays off after the user dismisses it once.
                EditorState.setTipEnabled(false);
            }
        });

        doneButton = (ExtButton) findViewById(ResourceIds.Ids.done_button);
        updateDoneButton();
        doneButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Clears the button's icon before showHint; updateDoneButton restores the icon
                // while recording.
                doneButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                showHint();
            }
        });

        nextButton = (Button) findViewById(ResourceIds.Ids.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggleListPanel();
            }
        });

        hintLayout = (FrameLayout) findViewById(ResourceIds.Ids.hint_layout);
        // A double tap on the hint overlay hides it; single touches are consumed by the detector
        // and go nowhere else.
        gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent ev) {

                        hintLayout.setVisibility(View.GONE);

                        return true;
                    }
                });
        hintLayout.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });
        timerText = (TextView) findViewById(ResourceIds.Ids.timer_text);

        // Writes back the mode that was just read. Only the multi-clip case changes local state,
        // through multiClip.
        if (ExitHelper.isSingleClipMode()) {
            ExitHelper.setSingleClipMode(true);
        } else {
            multiClip = true;
            ExitHelper.setSingleClipMode(false);
        }
        recordLayout = (RelativeLayout) findViewById(ResourceIds.Ids.record_layout);

        switchCameraButton = (RotateImageView) findViewById(ResourceIds.Ids.switch_camera_button);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the recorder flag first, then picks the icon from the new value, so the
                // icon always matches the flag after a tap.
                CarRecorderManager.setEnabledFlag(!CarRecorderManager
                        .isEnabled());

                if (CarRecorderManager.isEnabled()) {
                    switchCameraButton
                            .setImageResource(ResourceIds.DrawableIds.camera_switch_on);

                } else {
                    switchCameraButton
                            .setImageResource(ResourceIds.DrawableIds.camera_switch_off);
                }
            }
        });
        glTouchView = (GlTouchView) findViewById(ResourceIds.Ids.gl_touch_view);
        glTouchView.setGestureCallback(gestureCallback);
        // The same listener instance is handed to both the touch view and the recorder.
        cameraListener = new CameraListener(this);
        glTouchView.setCameraListener(cameraListener);

        // 开始录制
        startButton = (RotateImageView) findViewById(ResourceIds.Ids.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCountdown();
            }
        });
        countdownText = (TextView) findViewById(ResourceIds.Ids.countdown_text);
        // 设置监听
        CarRecorderManager.attach(recordLayout, recordCallback);
        CarRecorderManager.setCameraListener(cameraListener);
        CarRecorderManager.setupDefaultConfig();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without storage, a non-cancelable dialog is shown whose only button finishes the
        // activity, so the screen cannot be used.
        if (!ImageManager.hasStorage()) {

            Dialog dialog = DialogUtil
                    .showDialog(this,
                            ResourceIds.StringIds.storage_dialog_title,
                            ResourceIds.StringIds.storage_dialog_message,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    finish();
                                }
                            });

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onPause() {
        // Stops orientation updates, cancels any countdown while remembering to restart it, and
        // stops an active recording with backOnFinish true. onPause2 then checks the file and goes
        // back.
        orientationHelper.disable();

        if (countingDown) {
            cancelCountdown();
            restartCountdownOnResume = true;
        }

        synchronized (this) {
            if (recording)
                stopRecording(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            hintLayout.setVisibility(View.INVISIBLE);
            restartButton.setVisibility(View.VISIBLE);

            // Refreshes the flash button 300 ms after resuming rather than immediately.
            restartButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFlashButton();
                }
            }, 300);

            orientationHelper.enable();
            if (restartCountdownOnResume) {
                restartCountdownOnResume = false;
                startCountdown();
            }
            // Reselects the current watermark after layout, or the first one when nothing is
            // selected (-1).
            listView.post(new Runnable() {

                @Override
                public void run() {
                    // 更新水印
                    listView.select(listView.getCurrentIndex() != -1 ? listView.getCurrentIndex()
                            : 0);
                }
            });

            if (EditorState.isTipEnabled()) {
                EditorState.setTipEnabled(true);
            }

        } catch (Exception e) {
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Recycles the bitmap only if one is held and not yet recycled.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        // 清除监听
        CarRecorderManager.release(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // There are three cases. During a countdown, back only cancels it. While recording, back
        // stops on a background thread with backOnFinish false, so onPause2 calls finish. When
        // idle, back plays the close animation and broadcasts the recorded path if there is one.
        if (countingDown) {
            cancelCountdown();
        } else if (recording) {
            // 返回时结束录像
            BackgroundTask.execute(new Runnable() {

                @Override
                public final void run() {
                    // Clearing this makes onPause2 skip the preview screen for a stop triggered by
                    // back.
                    openEditorAfter = false;
                    stopRecording(false);
                }
            });
        } else {
            // 返回时播放关闭动画后再finish，并广播录制的视频地址
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    playCloseAnimation();

                    if (!TextUtils.isEmpty(outputPath)) {
                        Intent intent = new Intent("录制的视频的广播");
                        intent.putExtra("导出的视频的地址",
                                outputPath);
                        sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * 合上遮罩后结束Activity
     */
    @SuppressWarnings("deprecation")
    private void playCloseAnimation() {
        // The bottom shutter image is sized to half the screen plus 100 px. With a 1920 px screen,
        // each half slides from ±960 px to 0 over 400 ms. The slide runs only when hidden is true,
        // meaning the shutter was opened.
        int deviceHeight = getWindowManager().getDefaultDisplay().getHeight();

        ViewGroup.LayoutParams params = bottomImage.getLayoutParams();

        params.height = deviceHeight / 2 + 100;

        bottomImage.setLayoutParams(params);

        Animation topUp = new TranslateAnimation(0, 0,
                -deviceHeight / 2, 0);
        topUp.setDuration(400L);

        Animation down = new TranslateAnimation(0, 0,
                deviceHeight / 2, 0);
        down.setDuration(400L);
        topUp.setFillAfter(true);
        down.setFillAfter(true);

        if (hidden) {
            topImage.startAnimation(topUp);
            bottomImage.startAnimation(down);
        }

        // finish is scheduled 300 ms after the animation starts, regardless of whether the
        // animation runs.
        bottomImage.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 结束Activity
                LiveCameraActivity.super
                        .finish();

                // Removes the default window transition so only the shutter animation is seen.
                overridePendingTransition(0, 0);
            }
        }, 300);
    }

    final protected void updateRotation(int rotation) {

        // Rotation is ignored while recording, so the recorder orientation and the rotated
        // controls stay fixed for the length of a clip.
        if (!recording) {
            CarRecorderManager.setRotation(rotation);

            boolean isPortrait = rotation == 90 || rotation == 270;

            Rotatable[] views = {rotateLayout, pauseButton,
                    doneButton};

            for (int i = 0; i < views.length; ++i) {

                views[i].rotateTo(rotation);
            }

            // Updates the stored state only on the first call or when portrait-ness changes. For
            // example, 90 to 270 leaves it at 1.
            if (lastRotationState == -1 || (lastRotationState == 1 ? true : false) != isPortrait) {

                lastRotationState = isPortrait ? 1 : 0;
            }
        }
    }

    /**
     * 准备导出文件并开始录制
     */
    final synchronized void prepareOutputFile() {
        // Deletes any file left from a previous attempt before choosing a new path. This runs on
        // the background thread that startRecording spawns.
        StoragePaths.deleteFile(outputPath);

        outputPath = StoragePaths.newRecordPath();

        // Recording is not marked as started here; onStart2 confirms it through isRecording.
        CarRecorderManager.startRecording(outputPath, null);
    }

    /**
     * 停止录制
     *
     * @param backOnFinish 录制结束后是否执行返回
     */
    final synchronized void stopRecording(boolean backOnFinish) {

        // Hides the timer and stores backOnFinish before stopping, so the flag is already in place
        // when onPause2 reads it.
        setTimerVisible(false);

        recordCallback.setBackOnFinish(backOnFinish);

        CarRecorderManager.stopRecording();
    }

    /**
     * 录制状态UI
     *
     * @param isStarted 是否正在录制
     */
    synchronized private void updateRecordingUi(final Boolean isStarted) {

        // The method lock only covers posting the runnable. The state itself changes on the UI
        // thread. While recording, the done button shows, the pause button shows only in
        // single-clip mode, and the start button hides. When idle, the pause and start buttons are
        // reset.
        runOnUiThread(new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public final void run() {
                recording = isStarted;

                if (recording) {

                    recordButton
                            .setIcon(ResourceIds.DrawableIds.btn_record);

                    doneButton.setText(ResourceIds.StringIds.done);

                    doneButton
                            .setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableIds.icon_done, 0,
                                    0);
                    doneButton
                            .setBackgroundResource(0);
                    doneButton.setVisibility(View.VISIBLE);

                    pauseButton.setText(ResourceIds.StringIds.pause);
                    pauseButton
                            .setBackgroundResource(ResourceIds.DrawableIds.btn_pause_bg);
                    pauseButton
                            .setVisibility(multiClip ? View.INVISIBLE : View.VISIBLE);

                    startButton.setVisibility(View.GONE);

                } else {
                    recordButton
                            .setIcon(ResourceIds.DrawableIds.btn_record);

                    pauseButton
                            .setBackgroundResource(ResourceIds.DrawableIds.btn_pause_idle_bg);
                    pauseButton
                            .setVisibility(View.INVISIBLE);

                    startButton.setVisibility(View.VISIBLE);
                }

                blinkState = false;

                recordButton.setEnabled(true);

                if (recording) {

                    List<String> list = CarRecorderManager.getColorEffects();

                    // The list needs multi-clip mode and at least two effects. For example,
                    // multi-clip mode with one effect disables the next button.
                    nextButton
                            .setEnabled(multiClip
                                    && list != null
                                    && list.size() >= 2 ? true : false);

                    // On a collapsed list with a disabled next button, toggleListPanel returns
                    // early, so this only collapses a list that is open.
                    if (!nextButton.isEnabled())
                        toggleListPanel();

                } else {
                    nextButton.setEnabled(true);
                }

                updateFlashButton();
            }
        });
    }

    /**
     * The flash button is hidden while CarRecorderManager.isFrontCamera() is true. Its selected state
     * follows isTorchOn(), the same flag that toggleFlash flips through setTorchEnabled.
     */
    private void updateFlashButton() {
        if (!CarRecorderManager.isFrontCamera()) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setSelected(CarRecorderManager.isTorchOn());
        } else {
            flashButton.setVisibility(View.GONE);
        }
    }

    /**
     * 展开/收起列表，切换动画
     */
    final protected void toggleListPanel() {
        final ViewGroup.LayoutParams params = listView.getLayoutParams();

        TranslateAnimation animation = null;

        // Height 0 means collapsed. Expanding sets WRAP_CONTENT and is only allowed while the next
        // button is visible and enabled. Any other height means expanded, so the call collapses
        // the list.
        if (params.height == 0) {
            if (nextButton.getVisibility() == View.VISIBLE && nextButton.isEnabled()) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                listView.setLayoutParams(params);

                listExpanded = true;
            } else {
                return;
            }
        } else {
            listExpanded = false;
        }

        if (!listExpanded) {
            // Collapse slides the list down by its own height. Expand slides it up from its own
            // height to rest. Both take 800 ms and keep their end position.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        }
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (!listExpanded) {
                    params.height = 0;
                    listView.setLayoutParams(params);
                }
            }
        });
        animation.setDuration(800);

        // Cancels a slide still running before the new one starts, so fast taps do not stack
        // animations.
        listView.clearAnimation();

        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        listView.startAnimation(animation);
    }

    /**
     * 定时器可见
     *
     * @param visible 是否显示
     */
    private void setTimerVisible(final Boolean visible) {
        // Posted to the UI thread because callers include recorder callbacks. Showing resets the
        // text, sets the time base and starts the blink loop; hiding removes pending blink
        // messages.
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {

                if (!visible) {
                    timerText
                            .setVisibility(View.INVISIBLE);

                    blinkHandler.removeMessages(1);

                } else {
                    timerText.setText("00:00:00");

                    timerText.setVisibility(View.VISIBLE);

                    pausedStartTime = SystemClock.uptimeMillis();

                    blinkHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * 检查存储空间后开始或停止录制
     */
    protected final void startRecording() {

        // The button stays disabled until the check finishes. On the background path,
        // updateRecordingUi re-enables it.
        recordButton.setEnabled(false);

        // 检测存储空间
        String sdcard = StoragePaths.getBasePath();

        // Falls back to the external storage directory when no base path is configured.
        if (TextUtils.isEmpty(sdcard)) {
            sdcard = Environment.getExternalStorageDirectory().getPath();
        }

        long availableSize = 0;

        if (new File(sdcard).canWrite()) {
            StatFs sf = new StatFs(sdcard);
            // Free space in MB, with the long cast preventing int overflow. For example, 4096-byte
            // blocks × 100000 blocks is 409600000 bytes, or about 390 MB.
            availableSize = ((long) sf.getBlockSize()) * sf.getAvailableBlocks()
                    / 1024 / 1024;
        }

        // More than 200 MB is required. An unwritable path leaves 0, so recording is refused.
        boolean available = availableSize > 200;

        if (!available) {

            DialogUtil.showToast(LiveCameraActivity.this,
                    "",
                    "内存空间不足，无法录制视频！", 0);
            recordButton.setEnabled(true);
        } else {
            BackgroundTask.execute(new Runnable() {

                @Override
                public final void run() {
                    // The same call both starts and stops. Inside the lock, an idle state prepares
                    // a new file and starts, and a recording state stops with backOnFinish true.
                    synchronized (LiveCameraActivity.this) {
                        if (!recording) {
                            prepareOutputFile();
                        } else {
                            stopRecording(true);
                        }
                    }
                }
            });
        }
    }


    /**
     * 隐藏预览，调用录制器后再显示预览
     */
    protected final void switchCamera() {
        try {
            // Fades the preview out, switches the camera, then refreshes the flash button because
            // a front camera hides it, and fades the preview back in. Exceptions are only printed.
            setVisibilityAnimated(ResourceIds.Ids.gl_touch_view, View.INVISIBLE,
                    ResourceIds.AnimIds.fade_out);

            CarRecorderManager.switchCamera();
            updateFlashButton();

            setVisibilityAnimated(ResourceIds.Ids.gl_touch_view, View.VISIBLE,
                    ResourceIds.AnimIds.fade_in);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * 切换闪光灯
     */
    protected final void toggleFlash() {

        // The button state changes only when setTorchEnabled reports success, so the icon never shows a
        // state the recorder refused.
        boolean flag = !CarRecorderManager.isTorchOn();
        if (CarRecorderManager.setTorchEnabled(flag)) {

            flashButton.setSelected(flag);
        }
    }

    /**
     * 显示提示
     */
    @SuppressWarnings("deprecation")
    protected final void showHint() {
        // Always refreshes the done button, but shows the overlay, hides the navigation bar and
        // shows a 2-second toast only while recording.
        updateDoneButton();

        if (recording) {
            hintLayout.setVisibility(View.VISIBLE);

            if (AppInfo.isSystemUiSupported())
                ExitHelper
                        .getDecorView(this)
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            DialogUtil.showToast(LiveCameraActivity.this, null,
                    getString(ResourceIds.StringIds.hint_toast), 2000);
        }
    }

    /**
     * 暂停/恢复
     */
    protected final void togglePause() {
        // While recording, this only flips paused, swaps the button look and shifts the time base;
        // the recorder itself is not called. When idle, it behaves like back.
        if (recording) {
            if (!paused) {
                paused = true;
                pauseStartTime = SystemClock.uptimeMillis();

                pauseButton
                        .setBackgroundResource(ResourceIds.DrawableIds.btn_resume_bg);
                pauseButton.setText(getString(ResourceIds.StringIds.resume));
            } else {
                paused = false;
                // Moves the timer base forward by the time spent paused, so the elapsed time
                // excludes the pause.
                pausedStartTime += SystemClock.uptimeMillis()
                        - pauseStartTime;

                pauseButton
                        .setBackgroundResource(ResourceIds.DrawableIds.btn_pause_bg);
                pauseButton.setText(getString(ResourceIds.StringIds.pause));
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every finish call, including calls from background recorder callbacks, is routed to the
        // close animation on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                playCloseAnimation();
            }
        });
    }

    /**
     * 开始倒计时
     */
    protected final void startCountdown() {
        // Disables both start paths, resets the count to 5 and posts at once, so the first text
        // appears immediately.
        countingDown = true;
        startButton.setEnabled(false);
        recordButton.setEnabled(false);
        countdownText.setVisibility(View.VISIBLE);
        countdownSeconds = 5;
        countdownHandler.post(countdownRunnable);
    }

    /**
     * 取消倒计时
     */
    private void cancelCountdown() {
        // Clearing countingDown also makes an already-dequeued run do nothing, while
        // removeCallbacks drops the queued one.
        countingDown = false;
        startButton.setEnabled(true);
        recordButton.setEnabled(true);
        countdownText.setVisibility(View.GONE);
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * 更新完成按钮
     */
    @SuppressWarnings("deprecation")
    private void updateDoneButton() {
        // Acts only while recording; when idle the button is left as it is.
        if (recording) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(ResourceIds.StringIds.done);
            doneButton.setCompoundDrawablesWithIntrinsicBounds(0, ResourceIds.DrawableIds.icon_done, 0, 0);
        }
    }

    final class RecordCallbackImpl implements RecordStateListener {
        /**
         * Defaults to true and is overwritten by stopRecording before each stop, then read in
         * onPause2.
         */
        private boolean backOnFinish = true;

        @Override
        public final void onStop() {
            // Clears recording immediately, hides the timer on the UI thread, resets the controls
            // and drops outputPath, so a later idle back press broadcasts nothing.
            recording = false;

            // A refused start is reported on the thread that asked for it, which is not the UI
            // thread here.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    timerText.setVisibility(View.GONE);
                }
            });

            updateRecordingUi(false);

            outputPath = null;
        }

        public final void setBackOnFinish(boolean backOnFinish) {

            this.backOnFinish = backOnFinish;
        }

        /**
         * Runs after a stop. A file is accepted when getMediaInfo returns more than 0. An
         * unreadable file is deleted, the path emptied, an error broadcast sent and back pressed.
         * A readable file either opens the preview as a single VideoObject or leaves the screen,
         * depending on the flags.
         */
        @Override
        public final void onPause2() {
            updateRecordingUi(false);

            boolean result = false;

            EncodeConfig config = new EncodeConfig();
            AudioParams params = new AudioParams();

            result = EnhanceVideoEditor.getMediaInfo(outputPath, config, params) > 0;

            if (!result) {
                StoragePaths.deleteFile(outputPath);
                outputPath = "";
            }

            // Set directly rather than waiting for the posted updateRecordingUi, so the
            // onBackPressed below takes the idle branch instead of stopping again.
            recording = false;
            if (result) {

                if (openEditorAfter) {
                    ArrayList<MediaObject> list = new ArrayList<MediaObject>();
                    list.add((VideoObject) EnhanceVideoEditor.createMediaObject(outputPath));
                    SdkManager.openRecordPreview(LiveCameraActivity.this, list);
                    finish();
                    return;
                }

                // Two traces: a stop from onPause uses true, so back plays the close animation and
                // broadcasts the path. A stop from back during recording uses false, so it only
                // finishes and broadcasts nothing.
                if (backOnFinish) {
                    onBackPressed();
                } else {
                    finish();
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(INTENT_ACTION);
                sendBroadcast(intent);
                Log.e(INTENT_ACTION, "onError called!");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
        }

        /**
         * 开始录制后对界面的一些设置
         */
        @Override
        public final void onStart2() {

            // Resets the timer display, then confirms the start with isRecording. On success it
            // switches the UI to recording and starts the timer. On failure it logs, resets the
            // UI, broadcasts INTENT_ACTION and goes back on the UI thread.
            timerText.setText(TimeFormat.format(0L, true));
            timerText.setVisibility(View.VISIBLE);

            recordButton.setIcon(ResourceIds.DrawableIds.btn_record);

            blinkState = false;

            int ret = 0;

            if (CarRecorderManager.isRecording()) {

                updateRecordingUi(true);

                setTimerVisible(true);
            } else {
                ErrorLog.log(String.format(getString(ResourceIds.StringIds.record_start_failed) + ":%d", ret));

                updateRecordingUi(false);

                setTimerVisible(false);

                Intent intent = new Intent();
                intent.setAction(INTENT_ACTION);
                sendBroadcast(intent);
                Log.e(INTENT_ACTION, "onError called!");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
        }

        /**
         * 显示录制进度
         *
         * @param time 已录制时间
         */
        @Override
        public final void onProgress(int time) {
            // Shows the elapsed time reported by the recorder as a formatted string.
            timerText.setText(TimeFormat.format(time, true));
        }

        /**
         * 录制失败的操作
         */
        @Override
        public final void onError(int arg1) {

            // Only code -2 is handled; other codes are ignored. It resets hidden so the next
            // preview tick reopens the shutter, replaces any earlier dialog, and shows a
            // non-cancelable choice between opening the app settings and exiting.
            if (arg1 == -2) {
                hidden = false;

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = DialogUtil.showDialog(LiveCameraActivity.this, "温馨提示",
                        "相机无法打开,请打开相机权限!", "设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExitHelper.openAppSettings(LiveCameraActivity.this, getPackageName());
                            }
                        }, "退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                return;
            }

        }

        @Override
        public final void onTimeUpdate(int time) {

            // Only the tick with time 1 does setup. It shows the switch button on high resolution,
            // creates the adapter once, binds the recorder's effect list, selects the first
            // effect, and refreshes the restart and flash buttons.
            if (time == 1) {

                if (CarRecorderManager.isHighResolution()) {
                    switchCameraButton.setVisibility(View.VISIBLE);
                    if (CarRecorderManager.isEnabled()) {
                        switchCameraButton
                                .setImageResource(ResourceIds.DrawableIds.camera_switch_on);
                    } else {
                        switchCameraButton
                                .setImageResource(ResourceIds.DrawableIds.camera_switch_off);
                    }
                }

                if (listAdapter == null)
                    listAdapter = new CameraListAdapter(
                            LiveCameraActivity.this);

                listView.setOnSelectListener(new HorizontalListViewCamera.OnSelectListener() {

                    @Override
                    public void onSelect(int index) {
                        // While selection is locked, a tap is only logged and the recorder effect
                        // stays unchanged.
                        if (ExitHelper.isSelectLocked()) {
                            Logger.debug(
                                    INTENT_ACTION,
                                    getString(ResourceIds.StringIds.watermark_select_blocked));
                        } else {
                            // 水印
                            CarRecorderManager.setColorEffect(listAdapter
                                    .getItemPath(index));
                        }
                    }
                });

                List<String> list = CarRecorderManager.getColorEffects();

                listAdapter.bind(listView, list);

                listView.select(0);

                restartButton.setVisibility(View.VISIBLE);

                updateFlashButton();

                // The hidden guard makes the shutter open once per reveal. It also dismisses a
                // leftover permission dialog, and onError resets hidden so a later tick opens the
                // shutter again.
                if (!hidden) {

                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    Animation topUp = AnimationUtils.loadAnimation(
                            LiveCameraActivity.this, ResourceIds.AnimIds.top_open);

                    topUp.setFillAfter(true);

                    Animation down = AnimationUtils.loadAnimation(
                            LiveCameraActivity.this, ResourceIds.AnimIds.bottom_open);

                    down.setFillAfter(true);

                    topImage.startAnimation(topUp);
                    bottomImage.startAnimation(down);

                    hidden = true;
                }
            }
        }
    }


    /**
     * 竖屏录制和横屏录制时的处理
     */
    private final class OrientationHelper extends OrientationEventListener {

        public OrientationHelper(Context context) {
            super(context);
        }

        @Override
        public final void onOrientationChanged(int orientation) {
            // Unknown readings are skipped. The rounded sensor angle plus the display rotation
            // gives the rotation; for example, rounded 90 with display rotation 0 gives 90, which
            // updateRotation treats as portrait.
            if (orientation != ORIENTATION_UNKNOWN) {
                lastOrientation = ExitHelper.roundOrientation(orientation, lastOrientation);

                int rotate = lastOrientation + ExitHelper.getDisplayRotation(LiveCameraActivity.this);

                if (currentRotation != rotate) {
                    currentRotation = rotate;

                    updateRotation(currentRotation);
                }
            }
        }
    }


}
