package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.ianalysis.AnalysisProxy;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.manager.LayoutRegistry;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.PreviewSizer;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.util.TipHelper;
import com.rd.xpkuisdk.manager.DataRegistry;
import com.rd.xpkuisdk.manager.SessionRegistry;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.manager.ThemeManager;
import com.rd.xpkuisdk.manager.MusicLibrary;
import com.rd.xpkuisdk.render.BitmapCallback;
import com.rd.xpkuisdk.render.RenderCallback;
import com.rd.xpkuisdk.fragment.AudioFragment;
import com.rd.xpkuisdk.fragment.AudioInfo2;
import com.rd.xpkuisdk.fragment.BaseFragment;
import com.rd.xpkuisdk.fragment.DoodleFragment;
import com.rd.xpkuisdk.fragment.FilterFragment;
import com.rd.xpkuisdk.fragment.MoreAudioFragment;
import com.rd.xpkuisdk.fragment.MusicFragment;
import com.rd.xpkuisdk.fragment.ThemeFragment;
import com.rd.xpkuisdk.fragment.TransitionFragment;
import com.rd.xpkuisdk.model.MoreMusicInfo;
import com.rd.xpkuisdk.model.TrackModel;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ProgressDialog;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.VerticalSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the EditorController handed to the caption and special-effect panels at construction, so
 * they drive playback, filters and listeners through the methods below; mind the names: stop()
 * starts playback, prepare() pauses it, and setVolume(int) seeks.
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, EditorController {

    /**
     * Being static, the value outlives this activity, so a later instance starts with the last
     * filter chosen; applyMedia, save and the playback listener all read it.
     */
    public static int currentFilter = 0;
    /**
     * The message code the caption and special-effect commit callbacks send to mainHandler once
     * their export result is stored in TimelineStore.
     */
    private final int resultMessage = 0x37;
    /**
     * The message code posted to cancelHandler when the user cancels the export progress dialog.
     */
    private final int cancelMessage = 6;
    /**
     * True from onPause until onResume; a failed export restarts preview playback only while this
     * is false.
     */
    boolean paused;
    private PreviewFrameLayout previewFrame;
    private View factorView;
    private VerticalSeekBar factorSeekBar;
    private SeekBar progressSeekBar;
    private ImageView playIcon;
    private ProgressView progressView;
    private EnhancePlaybackView playbackView;
    private TextView titleText;
    private ExtButton backButton;
    private ExtButton actionButton;
    private RadioGroup tabGroup;
    /*底部各个fragment*/
    private FrameLayout fragmentContainer;
    private RelativeLayout contentLayout;
    private MusicFragment musicFragment;
    private ThemeFragment themeFragment;
    private FilterFragment filterFragment;
    private DoodleFragment doodleFragment;
    private DrawingView drawingView;
    private TransitionFragment transitionFragment;
    AudioFragment audioFragment;
    MoreAudioFragment moreAudioFragment;//多段音乐页面
    private PreviewFrameLayout aspectPreviewLayout;
    /**
     * Copied from applyMedia's forceStop argument, so it is true only after setMediaList; while
     * true, onStart leaves the TimelineStore position alone and applyMedia reapplies the saved
     * width/height ratio.
     */
    private boolean restoreProgress;
    /**
     * The main clips read from the launching intent; collectMedia adds them first, getImages
     * returns this same list, and the transition tab refuses to open unless it holds at least two
     * entries.
     */
    private ArrayList<ImageObject> mediaObjects;
    /**
     * The fragment last committed to fl_container; showFragment does nothing when asked for this
     * one again.
     */
    BaseFragment currentFragment;
    /**
     * True only while the dubbing tab is open; applyMedia then re-adds the dubbing fragment's
     * clips instead of the timeline audio list, and back asks before dropping unsaved dubbing.
     */
    boolean dubbingMode = false;
    /**
     * Set by refresh() and cleared by back, save or the confirm dialogs; while it is true the
     * factor seek bar reaches the multi-music fragment and onResume skips restoring the saved
     * position.
     */
    boolean moreAudioMode = false;
    /*state listener*/
    private SparseArray<EditorController.StateListener> listeners = new SparseArray<EditorController.StateListener>();
    /**
     * True in plain tab mode; every sub-editor and the toolbar broadcast set it false, and save()
     * treats false as "confirm the open sub-editor" and true as "export". onCheckedChanged reads
     * the old value before resetting it, so a plain tab knows the user came back from a
     * sub-editor.
     */
    private boolean tabsEnabled = true;
    /**
     * The plain tab to return to after a sub-editor; onCheckedChanged updates it only for tabs
     * that leave checkedId unchanged, and refresh() forces it to the music tab.
     */
    protected int lastCheckedId;
    /**
     * Read by showFragment to choose between an animated slide and an immediate replace; the
     * caption and special editors and a refused transition tab clear it.
     */
    protected boolean useAnimation;
    /**
     * False in editors that hide the centre play icon; preview taps, onComplete, prepare and
     * release show the icon only while it is true.
     */
    boolean showPlayIcon = true;
    /**
     * Chooses which "action" extra onSaveEnd puts on the intent to EditPreviewActivity.
     */
    boolean openedFromRecord = false;
    Handler cancelHandler;
    /**
     * The non-dismissable "cancelling" dialog built by cancelHandler; it is set to null when the
     * user cancels it or when onSaveEnd dismisses it for result -8.
     */
    Dialog progressDialog;
    /**
     * Decides whether cancelling the cancel dialog finishes the activity; cancelHandler sets it
     * true and onSaveEnd sets it false.
     */
    boolean finishOnCancel = true;
    /**
     * Created during field initialisation on the main thread, so commit callbacks that post
     * resultMessage have their follow-up run there. The handler restores the tab bar and player
     * controls, returns to the last plain tab, reloads all media so the new captions or effect
     * tracks show, starts playback and drops the keep-screen-on flag the commit set.
     */
    Handler mainHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case resultMessage:
                    // Clears the false that the commit listeners set, letting the music tab start
                    // and seek playback again.
                    ready = true;
                    // Keeps the reload below from showing the first-load loading dialog again.
                    firstLoad = false;
                    setVisible(R.id.tabRoot, true);
                    playIcon.setVisibility(View.GONE);
                    setVisible(R.id.player_controller, true);
                    restoreLastTab();
                    // With false, applyMedia takes its full-reload path and rebuilds the media
                    // list from TimelineStore, which now holds the freshly exported objects.
                    setPlaybackEnabled(false);
                    stop();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    };
    private IntentFilter ttfFilter;
    private IntentFilter specialFilter;
    private IntentFilter subtitleFilter;
    /**
     * 字幕编辑控制器
     */
    SubtitleEditPanel captionController;
    /**
     * 特效编辑控制器
     */
    SpecialEffectController specialController;
    private boolean firstLoad = true;
    EnhanceVideoEditor videoEditor;
    /**
     * needsFilter applies currentFilter only once, and only when it is nonzero. A zero leaves the
     * flag set, so later ready callbacks check again. needsSetup runs just on the first ready
     * callback; it sizes the preview and switches to the music tab.
     */
    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {

        private boolean needsFilter = true;
        private boolean needsSetup = true;

        @Override
        public void onStart(EnhancePlaybackView vep) {

            // On the first ready callback after onCreate, this duration overwrites the clip total
            // that onCreate stored as the current position.
            int duration = vep.getDuration();
            // After a setMediaList reload the stored position is kept; every other reload resets
            // it to the full duration.
            if (!restoreProgress) {
                TimelineStore.getInstance().setCurrentPosition(duration);
            }
            if (needsFilter) {
                if (currentFilter != 0) {
                    playbackView.setFilter(currentFilter);
                    needsFilter = false;
                }
            }
            // The duration is set before any listener runs, so listeners reading getDuration in
            // onReady see the new length.
            progressView.setDuration(duration);

            // Closes the loading dialog applyMedia shows on the first load; onError closes it too,
            // so it does not stay up when loading fails.
            DialogUtil.dismissLoading();
            setText(R.id.fulltime, TimeFormat.format(playbackView.getDuration(), true));
            progressSeekBar.setMax(playbackView.getDuration());
            int size = listeners.size();
            for (int index = 0; index < size; index++) {
                EditorController.StateListener stateListener = listeners.valueAt(index);
                stateListener.onReady();
            }
            if (needsSetup) {
                // Only the first ready callback sizes the preview frame to the video and selects
                // the music tab, which runs onCheckedChanged for it.
                onVideoSizeChanged(vep.getVideoWidth(), vep.getVideoHeight());
                needsSetup = false;
                checkMusicTab();
            }

        }

        @Override
        public boolean onError(int what, int extra) {
            // A load failure shows a toast and closes the activity; the player receives false.
            DialogUtil.dismissLoading();
            ExitHelper.showToast(VideoEditActivity.this, R.string.load_data_failed);
            VideoEditActivity.this.finish();
            return false;
        }

        @Override
        public void onComplete(EnhancePlaybackView mp) {
            // Both progress widgets go back to 0 so the next start begins at the top.
            progressSeekBar.setProgress(0);
            progressView.setProgress(0);
            // This check and the next are separate, so the play icon comes back unless both the
            // caption panel is shown and the special editor is previewing.
            if (!captionController.isShown()) {
                playIcon.setImageResource(R.drawable.bt_play);

                if (showPlayIcon) {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }
            if (!specialController.isPreviewing()) {
                playIcon.setImageResource(R.drawable.bt_play);

                if (showPlayIcon) {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }
            for (int index = 0; index < listeners.size(); index++) {
                EditorController.StateListener listener = listeners.valueAt(index);
                listener.onComplete();
            }
        }

        @Override
        public void onProgress(EnhancePlaybackView player, int pos) {

            // Keeps the drag bar and the seek bar in step with the player before each listener is
            // told the new position.
            progressView.setProgress(pos);
            progressSeekBar.setProgress(pos);
            for (int index = 0; index < listeners.size(); index++) {
                EditorController.StateListener listener = listeners.valueAt(index);
                player.getDuration();
                listener.onProgress(pos);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cancel handler is built before the layout is set because the export dialog may post
        // to it at any later time.
        super.onCreate(savedInstanceState);
        // Handles the message posted when the export progress dialog is cancelled. finishOnCancel
        // is reset to true for every new cancel. The dialog becomes cancelable after 5000 ms;
        // cancelling it then finishes the activity unless onSaveEnd(result) has set finishOnCancel
        // to false in the meantime.
        cancelHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case cancelMessage:
                        finishOnCancel = true;
                        progressDialog = DialogUtil.showLoading(VideoEditActivity.this, "取消中...", false, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (videoEditor != null) {
                                    videoEditor.release();
                                    videoEditor = null;
                                }
                                progressDialog = null;
                                if (finishOnCancel) {
                                    VideoEditActivity.this.finish();
                                }
                            }
                        });
                        progressDialog.show();
                        cancelHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.setCancelable(true);
                                }
                            }
                        }, 5000);

                        break;
                }
            }
        };
        pageName = "高级编辑";
        setContentView(R.layout.ac_video_edit);
        // These four registries are initialised before the first applyMedia and released in
        // onDestroy; code reached from the first load may rely on them.
        SessionRegistry.getInstance().init(this);
        DataRegistry.getInstance().init(this);
        ClipRegistry.getInstance().init(this);
        ThemeManager.getInstance().init(this);

        Intent intent = getIntent();
        // A missing extra counts as false, which sends the export-finished action rather than the
        // recording one.
        openedFromRecord = intent.getBooleanExtra("来自录像界面->editpriview->videoedit", false);

        aspectPreviewLayout = (PreviewFrameLayout) findViewById(R.id.aspectPreviewLayout);
        // The outer preview keeps a fixed 1.15 ratio, while the inner previewFrame gets the real
        // video ratio in onVideoSizeChanged.
        aspectPreviewLayout.setAspectRatio(1.15f);
        previewFrame = (PreviewFrameLayout) findViewById(R.id.previewFrame);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        factorView = findViewById(R.id.factorlayout);
        factorSeekBar = (VerticalSeekBar) findViewById(R.id.factorseekbar);
        // Changes on this bar reach the multi-music fragment only while moreAudioMode is set.
        factorSeekBar.setOnSeekBarChangeListener(factorSeekListener);
        progressView = (ProgressView) findViewById(R.id.progressView);
        // Dragging this view seeks the player through progressListener, and its click toggles play
        // and pause.
        progressView.setDragEnabled(true);
        progressView.setListener(progressListener);

        backButton = (ExtButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionButton = (ExtButton) findViewById(R.id.actionButton);
        actionButton.setText(R.string.ok);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTextColor(getResources().getColor(R.color.text_color_green));
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In plain tab mode this starts the export; while a sub-editor is open it confirms
                // that editor instead.
                save();
            }
        });
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(R.string.video_edit_title);
        playIcon = (ImageView) findViewById(R.id.playIcon);

        progressSeekBar = (SeekBar) findViewById(R.id.progressSeek);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // A placeholder range until playbackListener.onStart sets the maximum to the real
        // duration.
        progressSeekBar.setMax(100);
        // -1 means there is no position to restore; onResume seeks only for values greater than 0.
        savedPosition = -1;
        tabGroup = (RadioGroup) findViewById(R.id.tabGroup);
        tabGroup.setOnCheckedChangeListener(this);
        playbackView = (EnhancePlaybackView) findViewById(R.id.preview);
        playbackView.setPlaybackListener(playbackListener);
        playbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps toggle playback only when neither editor panel is open and the centre icon
                // is allowed: a playing preview is paused through prepare(), a stopped one starts
                // through stop().
                if (!captionController.isShown() && !specialController.isPreviewing() && showPlayIcon) {
                    if (isPlaying()) {
                        prepare();
                    } else {
                        stop();
                    }
                }
            }
        });
        drawingView = (DrawingView) findViewById(R.id.drawingView);
        View bottomControllerRoot = findViewById(R.id.bottomControllerRoot);
        // The caption panel gets this activity as its controller and the fragment container as its
        // host, but its inner view is bound later in the posted runnable.
        captionController = new SubtitleEditPanel(findViewById(R.id.bottomControllerRoot), captionListener, this, fragmentContainer);
        specialController = new SpecialEffectController(findViewById(R.id.specialRoot), this, fragmentContainer,
                specialListener);

        // Posting waits until the view tree has been laid out before the caption panel is bound to
        // its controller view.
        bottomControllerRoot.post(new Runnable() {
            public void run() {
                captionController.init(findViewById(R.id.captionController));
            }
        });


        // This extra is required; a missing list would throw at size(). The sum of
        // getRemainingDuration() becomes both the total and the current position, for example
        // 3000 + 2000 gives 5000.
        mediaObjects = getIntent().getParcelableArrayListExtra("extra_media_objects");
        // 截取的主视频片段的时间累加
        int totalDur = 0;
        for (int index = 0; index < mediaObjects.size(); index++) {
            totalDur += mediaObjects.get(index).getRemainingDuration();
        }


        // The store is trimmed to the clip total and its position set to that total before the
        // first load, so onStart and the panels start from the same length.
        TimelineStore.getInstance().trimTo(totalDur);
        TimelineStore.getInstance().setCurrentPosition(totalDur);


        // The first load passes no list, so applyMedia collects everything itself and shows the
        // loading dialog once.
        applyMedia(false, false, null);

        // Each receiver registered here is unregistered in onDestroy; adding one here without
        // removing it there would leak the receiver.
        ttfFilter = new IntentFilter("TTF_downLoaded");
        specialFilter = new IntentFilter("special_downLoaded");
        subtitleFilter = new IntentFilter("sub_downLoaded");
        registerReceiver(captionController.positionReceiver, subtitleFilter);
        registerReceiver(captionController.ttfReceiver, ttfFilter); // 注册广播接收器
        registerReceiver(specialController.styleReceiver, specialFilter);

        // One receiver handles both toolbar actions and tells them apart by action string.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("是否显示标题栏的返回导出按钮");
        filter.addAction("action_show_right_btn");
        registerReceiver(toolbarReceiver, filter);
        registerReceiver(factorReceiver, new IntentFilter("actionfactorview_Action"));
        // Posted so the status view has its measured height. For a 1920-pixel-tall screen and a
        // 60-pixel status view, the index view becomes screen-wide and 1860 pixels tall with a
        // 60-pixel top margin.
        titleText.post(new Runnable() {
            @Override
            public void run() {
                final DisplayMetrics metrics = AppInfo.getDisplayMetrics();
                final Rect rect = new Rect();
                final View statusView = findViewById(R.id.status);
                statusView.getWindowVisibleDisplayFrame(rect);
                final int height = statusView.getHeight();
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(metrics.widthPixels,
                        metrics.heightPixels + 0 - height);
                layoutParams.setMargins(0, statusView.getHeight(), 0, metrics.heightPixels);
                findViewById(R.id.index).setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // stop() here starts playback and shows the stop icon each time the activity becomes
        // visible.
        stop();

    }

    /**
     * The position is read after onPause() and before prepare().
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Panels and the player pause first; the position is saved next and prepare() then shows
        // the play icon.
        paused = true;
        captionController.pause();
        specialController.pauseAdapter();
        playbackView.onPause();
        savedPosition = playbackView.getCurrentPosition();
        prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Resuming calls the caption panel's onCancel and resumes the special editor's adapter and
        // the player before any seek.
        captionController.onCancel();
        specialController.resume();
        playbackView.onResume();
        // A saved position is restored only with both editors closed and outside multi-music mode;
        // for example a pause at 4200 seeks back to 4200, resets the value to -1 and resumes
        // playback, while a saved 0 restores nothing.
        if (!captionController.isShown() && !specialController.isPreviewing() && savedPosition > 0) {
            if (!moreAudioMode) {
                // The loading dialog is shown and dismissed inside the same call, around the seek.
                DialogUtil.showLoading(VideoEditActivity.this, "加载中...", false, null);
                if (playbackView != null) {
                    playbackView.seekTo(savedPosition);
                    savedPosition = -1;
                    stop();
                }

                DialogUtil.dismissLoading();
            }
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        // The first listener is bound to the negative button and the second to the positive one.
        DialogUtil.showDialog(this, "提示", message, "放弃", negative, "保存", positive);
    }


    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is unregistered here; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(captionController.ttfReceiver);// 取消广播
        unregisterReceiver(specialController.styleReceiver);
        unregisterReceiver(captionController.positionReceiver);
        unregisterReceiver(toolbarReceiver);
        unregisterReceiver(factorReceiver);
        // After release the view is set to null, so getPosition returns 0 and isPlaying returns
        // false from then on.
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }
        super.onDestroy();
        // The static stores and registries are cleared after super.onDestroy, in the reverse role
        // of the init calls in onCreate.
        AppState.clear();
        AppState.release();
        LayoutRegistry.clear();
        LayoutRegistry.release();
        specialController.clearWords();
        captionController.releaseThumbnails();
        ProcessCache.clear();
        SessionRegistry.getInstance().release();
        DataRegistry.getInstance().release();
        ClipRegistry.getInstance().release();
        ThemeManager.getInstance().release();

        MusicLibrary.getInstance().release();
    }

    @Override
    public void setMediaList(List<MediaObject> mediaList) {
        // forceStop true marks the load as a setMediaList reload; a null or empty list still falls
        // back to collectMedia.
        applyMedia(false, true, mediaList);
    }

    /**
     * With clearAudio true, only the audio tracks are re-added and the method returns. The order
     * is: music first, then either the dubbing clips or the timeline audio list, then the
     * multi-music clips. Otherwise the whole media list is reloaded, and it ends by applying
     * currentFilter.
     */
    private void applyMedia(boolean clearAudio, boolean forceStop, List<MediaObject> mediaList) {
        // restoreProgress is updated even on the audio-only path, so a later onStart sees the
        // latest caller's choice.
        restoreProgress = forceStop;
        if (clearAudio) {
            // Playback is paused before the audio tracks are swapped out.
            if (playbackView.isPlaying()) {
                playbackView.pause();
            }
            // The tracks are re-added only when this first call, with null and true, returns true;
            // on false just an error is logged.
            if (playbackView.addAudio(null, true)) {
                playbackView.addAudio(TimelineStore.getInstance().getAudioObject(), false);
                // Dubbing mode takes the dubbing fragment's clips in place of the timeline audio
                // list; the multi-music clips are added in either case.
                if (dubbingMode) {
                    if (audioFragment != null) {
                        for (MediaObject obj : audioFragment.getAudioObjects()) {
                            playbackView.addAudio((AudioObject) obj, false);
                        }
                    }
                } else {
                    ArrayList<AudioInfo2> audioAdapter = TimelineStore.getInstance().getFilteredFragments();
                    int size = audioAdapter.size();
                    for (int i = 0; i < size; i++) {
                        playbackView.addAudio(audioAdapter.get(i).getAudioObject(), false);
                    }
                }
                if (moreAudioFragment != null) {
                    for (MediaObject obj : moreAudioFragment.getMediaObjects()) {
                        playbackView.addAudio((AudioObject) obj, false);
                    }
                }
            } else {
                Log.e("VideoEditActivity", "Clear audio failed");
            }
            return;
        }
        // The ratio is read before clear(), and reapplied only when the list came from setMediaList
        // (restoreProgress).
        float ratio = playbackView.getVideoWidth() / (float) playbackView.getVideoHeight();
        playbackView.clear();
        if (restoreProgress) {
            playbackView.setVolume(ratio);
        }
        List<MediaObject> objects = new ArrayList<MediaObject>();

        // A non-empty caller list is used as it stands and nothing is collected from TimelineStore
        // or the fragments.
        if (mediaList != null && mediaList.size() > 0) {
            objects.addAll(mediaList);
        } else {
            // The loading dialog is shown at most once, on the first load with no editor open;
            // playbackListener.onStart or onError closes it.
            if (!specialController.isPreviewing() && !captionController.isShown()) {
                if (firstLoad) {
                    firstLoad = false;
                    DialogUtil.showLoading(this, "加载中...", false, null);
                }
            }
            collectMedia(objects);
        }
        for (MediaObject mediaObject : objects) {
            playbackView.addMedia(mediaObject);
        }
        
        playbackView.setFilter(currentFilter);
    }

    /**
     * Order: main clips, music, audio list, music pieces, transitions, words, effect tracks,
     * doodles, themes.
     * Words are skipped while the caption editor is open, and effect tracks while the special
     * editor is open. Null track models and empty lists add nothing.
     */
    private void collectMedia(List<MediaObject> objects) {
        objects.addAll(mediaObjects);
        AudioObject audioObj = TimelineStore.getInstance().getAudioObject();
        if (audioObj != null) {
            objects.add(audioObj);
        }
        final ArrayList<AudioInfo2> audioAdapter = TimelineStore.getInstance().getFilteredFragments();
        int size = audioAdapter.size();
        for (int i = 0; i < size; i++) {
            objects.add(audioAdapter.get(i).getAudioObject());
        }
        for (MoreMusicInfo music : TimelineStore.getInstance().getFilteredMusicList()) {
            objects.add(music.getMediaObject());
        }
        if (transitionFragment != null) {
            objects.addAll(transitionFragment.getTransitions());
        }
        if (!captionController.isShown()) {
            List textList = TimelineStore.getInstance().getFilteredSubtitleEffects();
            if (textList != null && textList.size() > 0) {
                objects.addAll(textList);
            }
        }
        if (!specialController.isPreviewing()) {
            // Each element is cast to TrackModel, and every non-empty effects list it holds is
            // added in list order.
            List outTrackList = TimelineStore.getInstance().getFilteredTransitions();
            if (outTrackList != null && outTrackList.size() > 0) {
                int outSize = outTrackList.size();
                for (int i = 0; i < outSize; i++) {
                    TrackModel trackModel = (TrackModel) outTrackList.get(i);
                    if (trackModel != null) {
                        ArrayList<SubtitleEffectsObject> trackList = trackModel.getEffects();
                        if (trackList != null && trackList.size() > 0) {
                            objects.addAll(trackList);
                        }
                    }
                }
            }
        }


        if (doodleFragment != null) {
            List<SubtitleEffectsObject> doodleModels = doodleFragment.getEffects();
            if (doodleModels != null && doodleModels.size() > 0) {
                objects.addAll(doodleModels);
            }
        }
        // getThemeMedia is called twice, once for the null check and once for the add.
        if (themeFragment != null && themeFragment.getThemeMedia() != null) {
            objects.addAll(themeFragment.getThemeMedia());
        }
    }

    private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {
        // Holds whether playback was running when the drag began, so the drag end restarts
        // playback only in that case.
        boolean wasPlaying = false;

        @Override
        public void onDragStart() {
            // A running preview is paused for the drag and each onProgress below seeks while it is
            // still.
            wasPlaying = playbackView.isPlaying();
            if (wasPlaying) {
                prepare();
            }
        }

        @Override
        public void onProgress(int position) {
            // Each drag step seeks and mirrors the value on the seek bar; the seek bar listener
            // ignores this because it is not a user change.
            playbackView.seekTo(position);
            progressSeekBar.setProgress(position);
        }

        @Override
        public void onDragEnd() {
            if (wasPlaying) {
                stop();
            }
        }

        @Override
        public void onClick() {
            // The same toggle as a tap on the preview, without the editor checks.
            if (isPlaying()) {
                prepare();
            } else {
                stop();
            }
        }
    };
    /**
     * False from the start of a caption or special-effect commit until mainHandler handles
     * resultMessage; the music tab neither starts nor seeks playback meanwhile.
     */
    private boolean ready = true;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        boolean wasPlaying;

        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Only touches seek; the player's own progress updates also call setProgress and must
            // not seek back into the player.
            if (fromUser) {
                playbackView.seekTo(position);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // wasPlaying records the state at touch-down so the release resumes only a preview
            // that was running.
            if (playbackView.isPlaying()) {
                prepare();
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (wasPlaying) {
                stop();
            }
        }
    };
    private SubtitleEditPanel.PanelListener captionListener = new SubtitleEditPanel.PanelListener() {

        @Override
        public void onWordChanged(int resId) {
            titleText.setText(resId); // resId 是标题栏的name，上方中间的名字
        }

        @Override
        public void onCancel() {
            // This callback commits caption edits: back (when the panel returns 1) and save() both
            // call it. Playback is stopped, a loading dialog shown and the screen kept on while
            // the words are exported at the video's size; the result goes to TimelineStore and
            // mainHandler finishes the reload.
            ready = false;
            release();
            Dialog pro = DialogUtil.showLoading(VideoEditActivity.this, "加载中...", false, null);
            pro.show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            captionController.exportWords(playbackView.getVideoWidth(), playbackView.getVideoHeight(), new BitmapCallback() {
                @Override
                public void onEffectsReady(ArrayList<SubtitleEffectsObject> objects) {
                    TimelineStore.getInstance().setSubtitleEffects(objects);
                    mainHandler.sendEmptyMessage(resultMessage);
                }
            });
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The action button follows the panel's visibility so confirm is offered only while
            // the panel wants it.
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    };

    private SpecialEffectController.EditorListener specialListener = new SpecialEffectController.EditorListener() {
        @Override
        public void onEditingChanged(boolean visible) {
            // Same rule as the caption panel: the action button shows only while the special
            // editor reports it visible.
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFinished() {
            // Commits special-effect edits the same way as the caption commit, storing tracks
            // instead of words before posting resultMessage.
            ready = false;
            release();

            Dialog pro = DialogUtil.showLoading(VideoEditActivity.this, "加载中...", false, null);

            pro.show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            specialController.showEffectPreview(playbackView.getVideoWidth(), playbackView.getVideoHeight(), new RenderCallback() {
                @Override
                public void onTracksReady(ArrayList<TrackModel> trackList) {
                    // The stored tracks are read back by collectMedia through
                    // getFilteredTransitions on the reload that resultMessage triggers.
                    TimelineStore.getInstance().setTransitions(trackList);
                    mainHandler.sendEmptyMessage(resultMessage);
                }
            });
        }

    };

    @Override
    public void setPlaybackEnabled(boolean enabled) {
        // true takes applyMedia's audio-only path; false clears the player and reloads every media
        // object.
        applyMedia(enabled, false, null);
    }

    @Override
    public void stop() {
        // Despite the name, this starts playback and then shows the stop icon on whichever control
        // is active: the caption panel, the special editor, or the centre icon, which fades out.
        playbackView.play();
        playIcon.setImageResource(R.drawable.bt_stop);
        int checkedId = tabGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.radio_label_caption) {
            captionController.setIconResource(R.drawable.bt_stop);

        } else if (checkedId == R.id.radio_label_special) {
            specialController.setPlayIcon(R.drawable.bt_stop);
        } else {
            if (showPlayIcon) {
                TipHelper.fadeOut(this, playIcon);
            }
        }
        // A music preview running in the music fragment is paused when the main preview starts.
        if (musicFragment != null) {
            if (musicFragment.isPlaying()) {
                musicFragment.pausePlayback();
            }
        }
    }

    @Override
    public void prepare() {
        // Pauses only if playing, then shows the play icon on the active control; the centre
        // icon's animation is cleared first so a running fade cannot hide it.
        if (playbackView.isPlaying()) {
            this.playbackView.pause();
        }

        if (tabGroup.getCheckedRadioButtonId() == R.id.radio_label_caption) {
            captionController.setIconResource(R.drawable.bt_play);

        } else if (tabGroup.getCheckedRadioButtonId() == R.id.radio_label_special) {
            specialController.setPlayIcon(R.drawable.bt_play);
        } else {
            playIcon.clearAnimation();
            playIcon.setImageResource(R.drawable.bt_play);
            if (showPlayIcon) {
                playIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void setVolume(int volume) {
        // Seeks the player; plain tabs call it with 0 to jump to the start after a sub-editor
        // closes.
        playbackView.seekTo(volume);
    }

    @Override
    public int getPosition() {
        return playbackView != null ? playbackView.getCurrentPosition() : 0;
    }

    @Override
    public void release() {
        // Stops the player, resets the seek bar and forgets any saved position; the two tab checks
        // below are separate, so on the caption tab the centre icon is reset as well.
        playbackView.stop();
        progressSeekBar.setProgress(0);
        savedPosition = -1;
        if (tabGroup.getCheckedRadioButtonId() == R.id.radio_label_caption) {
            captionController.setIconResource(R.drawable.bt_play);
        }
        if (tabGroup.getCheckedRadioButtonId() == R.id.radio_label_special) {
            specialController.setPlayIcon(R.drawable.bt_play);
        } else {
            playIcon.clearAnimation();
            playIcon.setImageResource(R.drawable.bt_play);
            if (showPlayIcon) {
                playIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public boolean isPlaying() {

        return playbackView != null ? playbackView.isPlaying() : false;
    }

    /**
     * currentFilter is recorded even when playbackView is null, so the next applyMedia applies it.
     */
    @Override
    public void setFilter(int filter) {
        if (playbackView != null) {
            // A stopped preview is started first so the new filter is seen straight away.
            if (!playbackView.isPlaying()) {
                stop();
            }
            playbackView.setFilter(filter);
        }


        currentFilter = filter;

    }

    /**
     * Returns the last filter passed to setFilter.
     */
    @Override
    public int getFilter() {

        return currentFilter;
    }

    @Override
    public int getDuration() {
        return playbackView.getDuration();
    }

    @Override
    public void addListener(EditorController.StateListener listener) {
        // A listener whose hashCode equals an existing key replaces it, and removeListener drops
        // whatever listener holds that key.
        listeners.append(listener.hashCode(), listener);
    }

    @Override
    public void removeListener(EditorController.StateListener listener) {
        listeners.remove(listener.hashCode());
    }

    @Override
    public List<ImageObject> getImages() {
        // Returns the field itself, so changes made through it change the clips used by later
        // loads and exports.
        return mediaObjects;
    }

    @Override
    public void onBackPressed() {
        // 手绘
        if (doodleFragment != null && doodleFragment.isEditing()) {
            doodleFragment.cancelEdit();
        } else if (captionController.isShown()) {
            if (captionController.onBackPressed() == 1) {
                captionListener.onCancel();
            }
        }// 特效编辑页面
        else if (specialController.isPreviewing()) {
            if (specialController.onBackPressed() == 1) {
                specialListener.onFinished();
            }

        } else {
            int id = tabGroup.getCheckedRadioButtonId();
            if (id == R.id.radio_label_track) {
                // Leaving multi-music mode asks first only if the music list changed; the negative
                // button calls updateMusicList(false), the positive one updateMusicList(true), and
                // both return to the last plain tab.
                if (moreAudioMode && moreAudioFragment != null) {
                    this.release();
                    if (moreAudioFragment.isMusicListChanged()) {
                        showConfirmDialog("多段配乐有变,是否放弃保存?", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moreAudioFragment.updateMusicList(false);
                                moreAudioMode = false;
                                restoreLastTab();

                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moreAudioFragment.updateMusicList(true);
                                moreAudioMode = false;
                                restoreLastTab();
                            }
                        });
                        return;
                    } else {
                        moreAudioMode = false;
                        restoreLastTab();
                        return;
                    }

                } else {
                    // When the music fragment reports it closed an open panel, back is consumed
                    // and the activity stays.
                    if (musicFragment != null && musicFragment.closePanel(false)) {

                        return;
                    }
                }
            } else if (id == R.id.radio_label_transition) {
                // Back on the transition tab clears any transitions made there before returning to
                // the last plain tab.
                if (transitionFragment != null) {
                    transitionFragment.clearTransitions();
                }
                restoreLastTab();
                return;
            }
            if (dubbingMode) {
                // Unsaved dubbing asks first: the negative button discards and returns, the
                // positive one runs save(), which with tabs disabled saves the dubbing and
                // returns.
                if (audioFragment != null && audioFragment.hasUnsaved()) //配音页面
                {
                    VideoEditActivity.this.showConfirmDialog("您尚未保存配音，确定要放弃吗？",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dubbingMode = false;
                                    if (audioFragment != null) {
                                        audioFragment.discard();
                                    }
                                    restoreLastTab();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    save();
                                }
                            });

                } else {
                    // dubbingMode is only set on the audio tab after the fragment has been
                    // created, so the fragment exists here.
                    audioFragment.exit();
                    dubbingMode = false;
                    restoreLastTab();
                }
            } else if (tabGroup.getCheckedRadioButtonId() == R.id.radio_label_transition) {
                restoreLastTab();
            } else {
                // With no editor open, back closes the activity and writes
                // TimelineStore.aspectRatio through setPlaybackRate.
                finish();
                TimelineStore.getInstance().setPlaybackRate(TimelineStore.aspectRatio);
            }

        }

    }

    protected void checkMusicTab() {
        // check() fires onCheckedChanged only if the music tab was not already checked.
        tabGroup.check(R.id.radio_label_track);
    }

    protected void restoreLastTab() {
        // the multi-music screen goes back to the music tab, which stays checked while it shows
        if (tabGroup.getCheckedRadioButtonId() == lastCheckedId) {
            // RadioGroup.check() does not notify for an id that is already checked, so the handler
            // is called directly to rebuild that tab.
            onCheckedChanged(tabGroup, lastCheckedId);
        } else {
            tabGroup.check(lastCheckedId);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The old value is kept before it is reset below, so plain tabs can tell the user came
        // back from a sub-editor and seek to the start.
        boolean enabled = tabsEnabled;
        boolean noCheck = false;
        if (checkedId != -1) {
            // Events for an id whose view is missing or not checked are ignored; -1 passes through
            // with noCheck false.
            RadioButton radio = (RadioButton) findViewById(checkedId);
            noCheck = radio == null ? false : radio.isChecked();
            if (!noCheck) {
                return;
            }
        }
        // Every tab starts from the plain state; sub-editor branches then override these flags.
        tabsEnabled = true;
        dubbingMode = false;
        showPlayIcon = true;
        progressView.setDragEnabled(true);
        progressView.setVisibility(View.VISIBLE);
        setVisible(R.id.tabRoot, true);
        actionButton.setVisibility(View.VISIBLE);

		/* music */
        if (checkedId == R.id.radio_label_track) {
            hideFactorView();
            resetToolbar();
            progressView.setDragEnabled(true);
            String kev = getString(R.string.tab_label_music);
            AnalysisProxy.onEvent(this, "enterMusic", kev);
            titleText.setText(kev);
            if (musicFragment == null) {
                musicFragment = new MusicFragment();
                musicFragment.bindView(contentLayout);
            }
            showFragment(musicFragment, true);
            if (!isPlaying()) {
                // While a commit is reloading, ready is false and the tab does not start playback.
                if (ready) {

                    stop();
                }
            }
            // Coming back from a sub-editor rewinds to the start, but only when no commit is
            // reloading.
            if (!enabled) {
                if (ready) {
                    setVolume(0);
                }
            }
        }
		/* filter */
        else if (checkedId == R.id.radio_label_filter) {
            resetToolbar();
            String kev = getString(R.string.tab_label_filter);
            AnalysisProxy.onEvent(this, "enterFilter", kev);
            if (filterFragment == null) {
                filterFragment = new FilterFragment();
            }
            showFragment(filterFragment, true);
            if (!isPlaying()) {
                stop();
            }
            if (!enabled) {
                setVolume(0);
            }
            titleText.setText(kev);
        }
		/* theme */
        else if (checkedId == R.id.radio_label_theme) {

            resetToolbar();
            String kev = getString(R.string.tab_label_theme);
            AnalysisProxy.onEvent(this, "enterTheme", kev);
            if (themeFragment == null) {
                themeFragment = new ThemeFragment();
            }
            showFragment(themeFragment, true);
            if (!isPlaying()) {
                stop();
            }
            if (!enabled) {
                setVolume(0);
            }
            titleText.setText(kev);
        } else {
            // All sub-editor tabs swap the toolbar to cancel and confirm icons before their own
            // setup.
            actionButton.setText("");
            backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel, 0, 0, 0);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_confirm, 0);
		    /* audio */
            if (checkedId == R.id.radio_label_audio) {
                String kev = getString(R.string.tab_label_audio);
                AnalysisProxy.onEvent(this, "enterDubbing", kev);

                setVisible(R.id.tabRoot, false);
                showPlayIcon = false;
                dubbingMode = true;
                release();
                if (audioFragment == null) {
                    audioFragment = new AudioFragment();
                }
                showFragment(audioFragment, false);
                titleText.setText(kev);
                tabsEnabled = false;

                // Setting checkedId to -1 keeps lastCheckedId on the previous plain tab, so back
                // and confirm return there.
                checkedId = -1;
            }
		    /* caption */
            else if (checkedId == R.id.radio_label_caption) {
                String kev = getString(R.string.tab_label_caption);
                AnalysisProxy.onEvent(this, "enterCaption", kev);
                showPlayIcon = false;
                release();
                setVisible(R.id.tabRoot, false);
                setVisibilityAnimated(R.id.player_controller, View.GONE,
                        R.anim.player_controller_out);
                playIcon.setVisibility(View.GONE);
                captionController
                        .show((FrameLayout) findViewById(R.id.fragmentContainer));
                titleText.setText(kev);
                tabsEnabled = false;
                useAnimation = false;
                checkedId = -1;
            }
		    /* Transition */
            else if (checkedId == R.id.radio_label_transition) {
                actionButton.setText("");
                AnalysisProxy.onEvent(this, "enterTransition", getString(R.string.tab_label_transition));
                // With fewer than two clips a toast is shown and the previous tab is checked
                // again, which re-enters this method for that tab.
                if (mediaObjects.size() >= 2) {
                    release();
                    if (transitionFragment == null) {
                        transitionFragment = new TransitionFragment();
                    }
                    showFragment(transitionFragment, false);
                    titleText.setText(getText(R.string.tab_label_transition));
                    tabsEnabled = false;
                    checkedId = -1;
                } else {
                    // 转场至少需要两个图片或视频！
                    DialogUtil.showToast(getApplicationContext(), null,
                            "转场至少需要两个图片或视频！", 0);
                    useAnimation = false;
                    ((CompoundButton) group.findViewById(lastCheckedId)).setChecked(true);
                    checkedId = -1;
                }
            }
		    /* special effect */
            else if (checkedId == R.id.radio_label_special) {
                String kev = getString(R.string.tab_label_special);
                AnalysisProxy.onEvent(this, "enterSpecialEfficiency", kev);
                showPlayIcon = false;
                release();
                setVisible(R.id.tabRoot, false);
                setVisibilityAnimated(R.id.player_controller, View.GONE,
                        R.anim.player_controller_out);
                playIcon.setVisibility(View.GONE);
                specialController.showPreview();
                titleText.setText(kev);
                tabsEnabled = false;
                useAnimation = false;
                checkedId = -1;

            }
            /*手绘*/
            else if (checkedId == R.id.radio_label_doodle && noCheck) {
                setVisible(R.id.tabRoot, false);
                showPlayIcon = false;
                release();
                if (doodleFragment == null) {
                    doodleFragment = new DoodleFragment();
                }
                showFragment(doodleFragment, false);
                titleText.setText(getText(R.string.tab_label_doodle));
                tabsEnabled = false;
                doodleFragment.setDrawingView(drawingView);
                checkedId = -1;
            }
        }

        if (checkedId != -1) {
            // Reached only for plain tabs; noCheck is true on this path, so lastCheckedId becomes
            // the checked tab.
            lastCheckedId = noCheck == false ? R.id.radio_label_track
                    : checkedId;
            useAnimation = true;
        }
        // Sub-editors that hide the play icon also hide and lock the drag bar.
        if (!showPlayIcon) {
            playIcon.setVisibility(View.GONE);
            progressView.setDragEnabled(false);
            progressView.setVisibility(View.GONE);
        }

    }

    private void resetToolbar() {
        // Restores the plain tab toolbar: back icon and an OK text button without a drawable.
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        actionButton.setText(R.string.ok);
    }

    private void showFragment(final BaseFragment fragment, final boolean showTitle) {
        // useAnimation is copied now because onCheckedChanged may change the field before the
        // animation ends.
        final boolean useAnim = useAnimation;
        if (currentFragment != fragment) {
            if (!useAnim) {
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.fl_container, fragment);
                transaction.commit();
                currentFragment = fragment;
                setVisible(R.id.fragmentTitle, showTitle);
            } else {
                // left out;
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.fl_left_out);
                // The bottom container slides out, the fragment is replaced when that animation
                // ends, and it slides back in; currentFragment changes only at that end, so a call
                // made during the slide still sees the old fragment.
                findViewById(R.id.bottomContainer).startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FragmentTransaction transaction = getFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.fl_container, fragment);
                        transaction.commit();

                        // left in
                        Animation anim = AnimationUtils.loadAnimation(
                                getBaseContext(), R.anim.fl_left_in);
                        findViewById(R.id.bottomContainer).startAnimation(anim);
                        setVisible(R.id.fragmentTitle, showTitle);
                        currentFragment = fragment;
                    }
                });
            }

        }
    }

    protected void onVideoSizeChanged(int width, int height) {
        // The preview frame takes the video ratio, for example 1280 by 720 gives about 1.78, and
        // the same ratio is stored in TimelineStore.aspectRatio.
        previewFrame.setAspectRatio((width + 0.0f) / height);
        TimelineStore.aspectRatio = width / (double) height;
        // Posted so PreviewSizer receives the frame's size after the new ratio has been laid out.
        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                PreviewSizer.setSize(previewFrame.getWidth(),
                        previewFrame.getHeight());

            }
        });

    }

    protected void save() {
        // With a sub-editor open this confirms it and never exports; the branches that return
        // leave the tab switch to a later step (the music panel, a commit or the doodle save).
        if (!tabsEnabled) {
            int id = tabGroup.getCheckedRadioButtonId();
            if (id == R.id.radio_label_track && !moreAudioMode) {
                // A music panel that closes here consumes the confirm and the tab stays.
                if (musicFragment != null && musicFragment.closePanel(true)) {
                    return;
                }
            } else if (id == R.id.radio_label_audio) {
                if (audioFragment != null) {
                    audioFragment.save();
                }
            } else if (id == R.id.radio_label_caption) {
                // The caption words are saved, the panel closed and the commit path started;
                // mainHandler restores the last tab once the export is stored.
                if (captionController.isShown()) {
                    captionController.saveWords();
                    captionController.onBackPressed();
                    captionListener.onCancel();
                    return;
                }
            } else if (id == R.id.radio_label_special) {
                if (specialController.isPreviewing()) {
                    specialController.saveWords();
                    specialListener.onFinished();
                    return;
                }
            } else if (moreAudioFragment != null && moreAudioMode) {
                // In multi-music mode the changed list is applied before the shared return to the
                // last plain tab.
                moreAudioFragment.updateMusicList(true);
            } else if (id == R.id.radio_label_doodle && doodleFragment != null && doodleFragment.isEditing()) {
                doodleFragment.save();
                return;
            }
            // The last plain tab is restored only when its button exists in the tab group.
            if (tabGroup.findViewById(lastCheckedId) != null) {
                restoreLastTab();
            }
            moreAudioMode = false;

            return;
        }
        // A non-null videoEditor marks an export in progress, so a second tap only logs. It is
        // cleared in onSaveEnd(result), or by the cancel dialog in cancelHandler.
        if (videoEditor != null) {
            Log.e("VideoEditActivity", "保存中的视频....");
        } else {

            // The preview is stopped and emptied so the export editor works alone.
            playbackView.stop();
            playbackView.clear();
            if (musicFragment != null) {
                if (musicFragment.isPlaying()) {
                    musicFragment.pausePlayback();
                }
            }
            videoEditor = new EnhanceVideoEditor(getApplicationContext());

            ArrayList<MediaObject> tempMediaList = new ArrayList<MediaObject>();
            // The media set is collected again with the same rules as the preview and sorted
            // before it is added to the export editor.
            collectMedia(tempMediaList);
            EnhanceVideoEditor.sortMediaObjects(tempMediaList);
            AnalysisProxy.onEvent(this, "enterDerived", getString(R.string.ok));

            for (MediaObject obj : tempMediaList) {
                videoEditor.addMediaObject(obj);
            }

            videoEditor.setFilter(currentFilter);

            final String savePath = StoragePaths.getExportPath();

            EncodeConfig config = null;
            // A value of -1.0 keeps the default encoding; otherwise it is scaled by 1000000 to the
            // bitrate, so 2.5 gives 2500000.
            if (SdkManager.getUnsetValue() != -1.0) {
                config = new EncodeConfig();
                config.setBitrate((int) (SdkManager.getUnsetValue() * 1000000));
            }

            videoEditor.save(savePath, config, null, new EnhanceVideoEditor.OnSaveListener() {
                long startTime;
                // This field shadows the activity's progressDialog; the activity's cancel dialog
                // is reached through VideoEditActivity.this.
                private ProgressDialog progressDialog;

                @Override
                public void onSaveStart() {
                    progressDialog = DialogUtil.showProgress(VideoEditActivity.this, getString(R.string.prepare), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog calls cancelSave() on the editor, then hands
                            // off to cancelHandler. cancelHandler shows a dialog that cannot be
                            // dismissed for the first 5000 ms.
                            videoEditor.cancelSave();
                            progressDialog = null;
                            cancelHandler.obtainMessage(cancelMessage).sendToTarget();
                        }
                    });
                    progressDialog.setCanceledOnTouchOutside(false);
                    // The start time is taken when saving begins and only used to build the timing
                    // text at the end.
                    startTime = SystemClock.uptimeMillis();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //保存中。。。不锁屏
                }

                @Override
                public void onSaveProgress(int progress) {

                    if (progressDialog != null) {

                        progressDialog.setProgress(progress);
                        // reset() is called after every progress update.
                        progressDialog.reset();

                    }

                }

                @Override
                public void onSaveEnd(int result) {


                    String.format("%s use time:%dms*********onSavePost**********************", "Save",
                            SystemClock.uptimeMillis() - startTime);
                    if (videoEditor != null) {
                        videoEditor.release();
                        videoEditor = null;
                    }
                    // Once the export has ended, cancelling the cancel dialog no longer closes the
                    // activity.
                    finishOnCancel = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // A non-negative result opens EditPreviewActivity with CLEAR_TOP and
                    // SINGLE_TOP and the output path, then closes this activity.
                    if (result >= 0) {
                        Intent intent = new Intent(VideoEditActivity.this, EditPreviewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (openedFromRecord) {
                            intent.putExtra("action", "录制的视频的广播");
                            intent.putExtra("导出的视频的地址", savePath);
                        } else {
                            intent.putExtra("action", "导出的视频的广播");
                            intent.putExtra("导出的视频的地址", savePath);
                        }
                        startActivity(intent);

                        VideoEditActivity.this.finish();
                    } else {
                        // Any failure deletes the output file first; for result -8 only the
                        // activity's cancel dialog, if any, is dismissed without a toast, and any
                        // other code shows a toast and writes an error log.
                        new File(savePath).delete();
                        if (result == -8) {
                            if (VideoEditActivity.this.progressDialog != null) {

                                if (VideoEditActivity.this.progressDialog != null) {
                                    VideoEditActivity.this.progressDialog.dismiss();
                                    VideoEditActivity.this.progressDialog = null;
                                }
                            }
                        } else {
                            String message = VideoEditActivity.this
                                    .getString(R.string.save_failed);
                            DialogUtil.showToast(VideoEditActivity.this, null,
                                    message, 0);
                            ErrorLog.log(message + ",result:" + result);
                        }
                        // After a failure the preview is reloaded in full and restarted unless the
                        // activity is paused.
                        VideoEditActivity.this.setPlaybackEnabled(false);
                        if (!paused) {
                            VideoEditActivity.this.stop();
                        }
                    }
                    // The listener's own progress dialog is dismissed on both success and failure.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                }
            });
        }
    }

    @Override
    public void play() {
        // Only closes the loading dialog; playback is started through stop().
        DialogUtil.dismissLoading();
    }

    /**
     * Returns getEditor() from the playback view, not the exporting videoEditor.
     */
    @Override
    public EnhanceVideoEditor getEditor() {

        return playbackView.getEditor();
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver toolbarReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "是否显示标题栏的返回导出按钮")) {
                // A true extra puts the toolbar in sub-editor mode so the action button confirms;
                // false returns to plain tabs and the plain toolbar.
                if (intent.getBooleanExtra("显示保存取消", false)) {
                    tabsEnabled = false;
                    actionButton.setText("");
                    backButton
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel, 0, 0, 0);
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_confirm, 0);
                } else {
                    tabsEnabled = true;
                    resetToolbar();

                }
            } else if (TextUtils.equals(action, "action_show_right_btn")) {
                // A missing extra counts as busy, and the same flag goes to both editors.
                boolean isshow = intent.getBooleanExtra("isdownloading", true);
                specialController.setBusy(isshow);
                captionController.onVisibilityChanged(isshow);
            }

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code is routed to the fragment that owns it, and only when that fragment
        // exists.
        if (requestCode == 119) {
            if (moreAudioFragment != null) {
                moreAudioFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 226) {
            if (musicFragment != null) {
                musicFragment.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode == 156) {
            if (themeFragment != null) {
                themeFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 255) {
            if (transitionFragment != null) {
                transitionFragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void refresh() {
        // Enters multi-music mode without touching the RadioGroup, so the music tab stays checked
        // and lastCheckedId is forced to it for the later return.
        tabsEnabled = false;
        dubbingMode = false;
        showPlayIcon = true;
        moreAudioMode = false;
        progressView.setDragEnabled(true);
        progressView.setVisibility(View.VISIBLE);
        setVisible(R.id.tabRoot, true);
        actionButton.setText("");
        actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_confirm, 0);
        actionButton.setVisibility(View.VISIBLE);

        // This overrides the true set above, so the centre icon and drag bar are hidden below.
        showPlayIcon = false;
        String kev = getString(R.string.tab_label_more_music);
        AnalysisProxy.onEvent(this, "enterMoreMusic", kev);

        setVisible(R.id.tabRoot, false);
        moreAudioMode = true;
        release();
        if (moreAudioFragment == null) {
            moreAudioFragment = new MoreAudioFragment();
        }
        showFragment(moreAudioFragment, false);
        titleText.setText(getText(R.string.tab_label_more_music));

        tabsEnabled = false;

        lastCheckedId = R.id.radio_label_track;
        useAnimation = true;

        if (!showPlayIcon) {
            playIcon.setVisibility(View.GONE);
            progressView.setDragEnabled(false);
            progressView.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver factorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "canshow" extra shows the factor view with the sent progress, 50 if none is
            // sent; otherwise the view is hidden.
            final boolean showFactor = intent.getBooleanExtra("canshow", false);
            if (showFactor) {
                factorView.setVisibility(View.VISIBLE);
                factorSeekBar.setProgress(intent.getIntExtra("factor_progress", 50));
            } else {
                hideFactorView();
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener factorSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress changes are dropped unless the multi-music fragment exists and multi-music
            // mode is on.
            if (moreAudioFragment == null)
                return;
            if (moreAudioMode) {
                moreAudioFragment.setFactor(progress);
            }

        }
    };
    /**
     * The position saved in onPause and restored in onResume; release and a completed restore set
     * it back to -1.
     */
    private int savedPosition;

    private void hideFactorView() {
        // Called when the music tab opens and when the factor broadcast asks to hide the view.
        factorView.setVisibility(View.GONE);

    }
}
