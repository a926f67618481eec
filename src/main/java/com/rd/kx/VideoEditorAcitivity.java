/*
 * Runs the video editing screen: it opens a video in a PlaybackView, lets the user move between a
 * main page and four edit pages held in the mode field (sound track, voice recording, style and
 * effects), and starts separate activities for trimming, joining, cropping, captions and speed,
 * whose results it folds back into videoItem. PlaybackView callbacks drive the state: onFrameReady
 * opens the file, onPlayerReady records sizes and duration, onRenderStarted finishes work that was
 * waiting for frames, and onPlayerAttached resets the screen. A main-thread Handler polls
 * playback, recording and native save progress. Entering an edit page takes an EditSnapshot with
 * saveEditState so back can undo it, while the next button keeps the changes. Timeline, audio mix
 * and effect work go to TimelineEditor, MixAudioController and SpecialEditor.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.common.AppCacheDir;
import com.rd.common.Logger;
import com.rd.common.ThreadPolicy;
import com.rd.lib.storage.AppInfo;
import com.rd.gallery.GalleryColumns;
import com.rd.gallery.ThumbnailLoader;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.gl2view.PlaybackView;
import com.rd.kx.modal.EditSnapshot;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.TimelineAdjustmentForJoiner;
import com.rd.kx.modal.TimelineAdjustmentForTimmer;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.SpecialItemInfo;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.WordInfo;
import com.rd.kx.ui.FlipAnimation;
import com.rd.kx.ui.HorizontalListView;
import com.rd.kx.ui.MixAudioSeekBar;
import com.rd.kx.ui.RelationForRangeSeekBarImageView;
import com.rd.kx.util.PlayerUtils;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.util.StyleEditor;
import com.rd.ui.CancelableTask;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateRelativeLayout;
import com.rd.videoeditor.EditorListener;
import com.web.api.VideoApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 视频编辑页面
 */
@SuppressLint("HandlerLeak")
public class VideoEditorAcitivity extends BaseActivity implements PlaybackView.PlaybackListener {
    /**
     * Taken from the object of an MSG_FINISHED_SAVING message; finishAndReturn(true) puts its id
     * into the intent it returns to the main screen.
     */
    private VideoItem savedVideo;

    /**
     * Read from the "import_orginal_video_key" extra only when the source type is 1001;
     * deleteVideo inserts it back into the video list.
     */
    private VideoItem importedVideo;

    /**
     * Set by every edit, accepted page and successful activity result. Back on the main page asks
     * for confirmation only when it is true, and confirmReset refuses to run when it is false;
     * saveEditState keeps a copy so that cancelling an edit page can undo it.
     */
    boolean hasChanges;

    /**
     * Still image over the player showing the frame with the current style; setThumbnailVisible
     * fades it in and out as playback stops and starts.
     */
    ImageView previewThumb;
    /**
     * 风格选择列表
     */
    HorizontalListView styleList;

    /**
     * Effects panel; updateModeFrames shows it only in mode 4.
     */
    private View specialLayoutFrame;

    /**
     * Back button on the main page and close button on edit pages; its 500 ms click interval keeps
     * fast double taps from running the back logic twice.
     */
    ExtButton backButton;

    /**
     * Share button on the main page and accept button on edit pages; onNextClicked tells the two
     * roles apart by mode.
     */
    private Button nextButton;

    /**
     * Page title. Tapping it opens the style editor in mode 3 and adds or deletes an effect in
     * mode 4.
     */
    TextView titleText;

    PreviewFrameLayout previewLayout;

    /**
     * The item being edited. Trim, join, crop and speed results replace its path, id and duration,
     * and confirmReset replaces it with a fresh copy of originalVideo.
     */
    protected VideoItem videoItem;

    /**
     * Set when the record button goes down while playback is stopped, so recording waits until
     * onRenderStarted sees the first rendered frame; lifting the finger clears it so a late render
     * does not start recording.
     */
    boolean pendingRecordStart;
    /**
     * 功能条目
     */
    private HorizontalListView functionList;

    /**
     * Last sound-track list index the user chose; onActivityResult selects it again when music
     * selection returns nothing or a missing file.
     */
    int soundTrackSelectedIndex;

    /**
     * Input level meter shown while recording; the MSG_RECORD_PROGRESS loop sets it from
     * soundEditor, on a scale of 0 to 100.
     */
    private ProgressBar vuMeter;

    private LinearLayout vuMeterHint;

    private LinearLayout recordFactorLayout;

    private ImageView helpIcon;

    ImageView soundTrackHelp;

    ImageView videoStyleHelp;

    /**
     * Value of hasChanges when the current edit page was entered; restored by onBackPressed when
     * that page is cancelled.
     */
    private boolean savedHasChanges;

    /**
     * Snapshot taken by saveEditState on entering an edit page. onBackPressed restores words,
     * style selection and mix from it and then sets it to null.
     */
    private EditSnapshot pendingState;

    /**
     * Starting point for the elapsed-time log written when saving or preview creation ends.
     */
    private long editStartTime;

    /**
     * True from the launch of a sub-activity until onActivityResult; onBackPressed does nothing
     * while it is set.
     */
    private boolean waitingForResult;

    /**
     * Checked when saving or preview creation ends: when true the handler shows a cancel message
     * instead of reading the result code.
     */
    private boolean editCancelled;

    /**
     * Created again on each title tap in mode 3. onResume shows it again if AppSettings still
     * records an open dialog.
     */
    StyleEditor styleEditor;

    /**
     * Playback progress bar on a scale of 0 to 100. soundEditor also binds recorded ranges to it,
     * and dragging it seeks the player.
     */
    MixAudioSeekBar mixSeekBar;

    /**
     * Play/pause overlay on the preview; startPlayback fades it out one second after playback
     * starts.
     */
    private ImageView playButton;

    private ImageView playControlButton;

    TextView currentPosText;

    private TextView durationText;

    /**
     * Bar with the seek bar and time labels. hideControls shows it during playback except in mode
     * 4, where the effect editor has its own controls.
     */
    RelativeLayout bottomControl;

    private HorizontalListView soundTrackList;
    /**
     * Both factor bars run from 0 to 100. The value is the mix share passed to soundEditor, and
     * the label pair shows that value and its complement for the original audio.
     */
    private SeekBar soundTrackFactorBar;
    private SeekBar recordFactorBar;
    TextView soundTrackOrgInfo;
    TextView soundTrackMixInfo;
    private TextView recordOrgInfo;
    private TextView recordMixInfo;

    /**
     * Discards all recorded voice; visible only in record mode or when a record track exists.
     */
    Button recordResetButton;

    /**
     * A click only switches record mode on; press and release on the same button start and stop
     * voice recording through its touch listener.
     */
    Button recordButton;

    Button listenMixButton;

    /**
     * Five hint text slots. startRecordTouch fills them with the hold-to-record text and
     * onBackPressed in mode 2 puts back the long-press instructions.
     */
    TextView recordHintText1;

    TextView recordHintText2;

    TextView recordHintText3;

    TextView recordHintText4;

    TextView recordHintText5;

    LinearLayout recordHintLayout;

    /**
     * Set when controls hide or the effect editor starts; onRenderStarted hides the thumbnail once
     * for launch mode 2 and then clears it.
     */
    private boolean controlsPending;

    /**
     * Copy of the item as opened, made on a background thread for source types 2 and 1001.
     * isSourceModified compares paths with it, and confirmReset and onDestroy use it to restore
     * the list entry.
     */
    public VideoItem originalVideo;

    /**
     * Only dragging matters: onMove pauses playback, and the other touch events do nothing.
     */
    private RelationForRangeSeekBarImageView rangeSeekBar;

    /**
     * Set by the next button on leaving an edit page; when a temp video exists it becomes true
     * only if that file is missing.
     */
    boolean previewDirty;

    /**
     * Current page: 0 is the main page, 1 the sound-track page, 2 voice recording, 3 style and 4
     * effects, as the titles and page names chosen in switchEditMode and updateModeLayout show.
     */
    int mode;
    /**
     * 回放视频空间
     */
    PlaybackView playbackView;

    ImageView coverView;

    ViewGroup mixMusicFrame;

    ViewGroup timelineLayout;

    ViewGroup recordFrame;

    ViewGroup rootLayout;

    ViewGroup buttonsLayout;

    ViewGroup previewHostLayout;

    View titleBar;

    /**
     * Source video size from onPlayerReady; applyWordsResult multiplies caption size fractions by
     * it. onDestroy sets it back to zero.
     */
    int sourceWidth;

    int sourceHeight;
    /**
     * 文件总时长
     */
    int duration;

    /**
     * Size frames are rendered at: the source size, or the view size when the view is smaller.
     * Caption positions are scaled by it.
     */
    int previewWidth;

    int previewHeight;

    /**
     * Measured player view size, halved in onPlayerReady on large screens with little free
     * storage.
     */
    int viewWidth;

    int viewHeight;
    /**
     * 音频编辑控制类
     */
    public MixAudioController soundEditor;

    public SpecialEditor playerController;
    /**
     * 时间轴编辑
     */
    public TimelineEditor timelineEditor;

    private final String tag = "VideoEditorAcitivity";

    /**
     * Request code 0. onActivityResult handles it whatever the result code, because a cancelled
     * music choice must still restore the list selection.
     */
    private final int requestMusic = 0;

    /**
     * The request codes also serve as item ids in functionList, so the click switch in onCreate
     * and onActivityResult share one set of numbers.
     */
    private final int requestHead = 2;

    private final int requestVideoStyle = 3;

    private final int requestTrim = 4;

    private final int requestSoundTrack = 5;

    private final int requestRecordAudio = 6;

    private final int requestJoin = 7;

    private final int requestDelete = 8;

    private final int requestReset = 9;

    private final int requestShare = 10;

    private final int requestRotate = 11;

    private final int requestSpeed = 12;

    private final int requestWords = 13;

    private final int requestSpecial = 14;

    /**
     * Message codes handled by uiHandler. The progress, saving and recording codes reschedule
     * themselves, so removeMessages on their code stops each loop.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;

    private static final int MSG_STARTED_SAVING = 2;

    private static final int MSG_FINISHED_SAVING = 3;

    private static final int MSG_RECORD_PROGRESS = 4;

    private static final int MSG_SHOW_SAVING_NOCANCELABLE = 5;

    private static final int MSG_SHOW_PREVIEW_NOCANCELABLE = 6;

    private static final int MSG_FINISHED_PREVIEW = 7;

    private static final int MSG_RESET_SAVING_PROGRESS = 8;

    /**
     * Save or preview progress dialog. The polling messages keep repeating only while it is
     * non-null, and the finish messages dismiss it and set it to null.
     */
    private CancelableTask progressDialog = null;
    /**
     * 视频是否准备好
     */
    private boolean videoReady = false;

    /**
     * When true, progress polling stops rescheduling and updateProgress returns 0 without touching
     * the UI.
     */
    boolean stopProgressUpdates = false;

    /**
     * True while the preview plays with the bottom bar shown. showControls and hideControls switch
     * it, and onBackPressed on the main page first just shows the controls again.
     */
    boolean controlsHidden = false;

    /**
     * Set to 2 in onCreate and passed to PlaybackView.setDisplayMode; temp-video bookkeeping is
     * tied to the value 0.
     */
    int launchMode = 0;

    /**
     * Snapshot that the temp video file was built from; discardTempVideo deletes that file and
     * clears both fields together.
     */
    EditSnapshot originalState = null;

    /**
     * Copies of originalState and tempVideoPath made on entering an edit page; onBackPressed puts
     * them back when the page is cancelled.
     */
    private EditSnapshot savedOriginalState = null;

    String tempVideoPath = null;

    private String savedTempVideoPath = null;

    /**
     * While true, verifyEditable does not reopen the video and playback end does not clear the
     * keep-screen-on flag.
     */
    protected boolean saving = false;

    /**
     * Blocks repeated listen taps during the 500 ms before the mix replays.
     */
    protected boolean listening = false;

    /**
     * Set when a factor drag starts while media is playing or paused; resumeAfterSeek restarts
     * playback and clears it.
     */
    boolean wasPlayingBeforeDrag = false;

    boolean wasPlayingBeforeTouch = false;

    int savedPosition = 0;

    /**
     * True from a factor drag start until the next rendered frame. It freezes updateProgress and
     * makes back and next ignore taps.
     */
    boolean seeking = false;

    boolean recordMode = false;

    private final int ORIENTATION_PORTRAIT = 2;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onStopTrackingTouch(SeekBar slider) {
            // Only the sound-track bar restarts playback after a drag; the record bar changes the
            // mix without restarting.
            if (slider == soundTrackFactorBar && wasPlayingBeforeDrag) {
                resumeAfterSeek();
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar slider) {
            // Seeking is tracked only when a sound track exists, because without one the drag
            // changes nothing audible.
            if (slider == soundTrackFactorBar && soundEditor.hasSoundTrack()) {
                beginSeekTracking();
            }
        }

        @Override
        public final void onProgressChanged(SeekBar slider, int value,
                                            boolean complete) {
            if (slider == soundTrackFactorBar) {
                // The third argument is the SeekBar fromUser flag: only user drags push the factor
                // into the mixer, while setProgress calls from refreshMixControls only update the
                // labels.
                if (complete) {
                    // The factor is value over max, so 30 of 100 gives 0.3.
                    soundEditor.setSoundTrackFactor((float) value
                            / slider.getMax());
                    // Tells the player the mix changed so the preview renders with the new
                    // balance.
                    playbackView.markReady();
                }
                // The labels split the scale: at 30 the original audio shows 70 and the sound
                // track shows 30.
                String orgInfo = getResources().getString(
                        R.string.mix_audio_factor_orginal_info,
                        slider.getMax() - value);
                soundTrackOrgInfo.setText(orgInfo);
                String mixInfo = getResources()
                        .getString(
                                R.string.mix_audio_soundtrack_factor_info,
                                value);
                soundTrackMixInfo.setText(mixInfo);
            } else if (slider == recordFactorBar) {
                // Same split for the voice track; no markReady follows here, so the new factor is
                // heard only when the player next uses it.
                if (complete) {
                    soundEditor.setRecordFactor((float) value
                            / slider.getMax());
                }
                String orgInfo = getResources().getString(
                        R.string.mix_audio_factor_orginal_info,
                        slider.getMax() - value);
                recordOrgInfo.setText(orgInfo);
                String mixInfo = getResources().getString(
                        R.string.mix_audio_record_factor_info, value);
                recordMixInfo.setText(mixInfo);
            }
        }

    };

    /**
     * Main-thread handler for all polling loops and finish notices; the class-level lint
     * suppression covers its being an anonymous inner class.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS: {
                    // With -1, updateProgress reads the player position itself and returns it, or
                    // 0 while updates are blocked or a drag is running.
                    int pos = updateProgress(-1);
                    if (mode == 4)
                        playerController.updatePosition(pos);

                    // The next poll is timed to the next multiple of 150 ms of media time: at 1000
                    // ms, 1000 % 150 is 100, so the next poll runs in 50 ms, at 1050.
                    if (!stopProgressUpdates && playbackView != null) {
                        Message message = obtainMessage(MSG_UPDATE_PROGRESS);
                        uiHandler.sendMessageDelayed(message,
                                150 - pos % 150);
                    }
                    break;
                }
                // Both messages poll native edit progress every 200 ms while the dialog exists;
                // which message arrived picks the text, and the finish messages end the loop by
                // setting the dialog to null.
                case MSG_STARTED_SAVING:
                case MSG_SHOW_PREVIEW_NOCANCELABLE:
                    if (progressDialog != null) {
                        String message = msg.what == MSG_SHOW_PREVIEW_NOCANCELABLE ? getString(R.string.edit_video_creating_preview)
                                : getString(R.string.edit_video_saving_video);
                        progressDialog.setMessage(message);
                        progressDialog.setMax(100);
                        progressDialog
                                .setProgress(MobileVideoEditorJNI
                                        .getMediaEditProgress());
                        uiHandler.sendEmptyMessageDelayed(msg.what, 200);
                    }
                    break;
                // arg1 holds the native result and obj the saved item; a result of zero or less
                // counts as a failure.
                case MSG_FINISHED_SAVING:
                case MSG_FINISHED_PREVIEW: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Logger.log(
                            tag,
                            String.format(
                                    "Video edit used time:%dms",
                                    SystemClock.uptimeMillis()
                                            - editStartTime));
                    // Undoes the keep-screen-on flag that startPlayback sets.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (editCancelled) {
                        DialogUtils
                                .showMessage(
                                        VideoEditorAcitivity.this,
                                        getString(R.string.app_name),
                                        msg.what == MSG_FINISHED_PREVIEW ? getString(R.string.edit_video_preview_cancel)
                                                : getString(R.string.edit_video_edit_save_cancel),
                                        2000);
                    } else {
                        // A failure logs, shows a message and breaks out early, so no preview is
                        // opened and refreshPreviewAsync is not called.
                        if (msg.arg1 <= 0) {
                            String errorInfo = String
                                    .format(getString(R.string.edit_video_edit_save_failed)
                                            + ",result:%d", msg.arg1);
                            ErrorLog.log(errorInfo);
                            Log.e(tag, errorInfo);
                            DialogUtils
                                    .showMessage(
                                            VideoEditorAcitivity.this,
                                            getString(R.string.app_name),
                                            msg.what == MSG_FINISHED_SAVING ? getString(R.string.edit_video_edit_save_failed)
                                                    : getString(R.string.edit_video_create_preview_failed),
                                            2000);
                            break;
                        }
                        // A successful save stores the item and leaves the screen, passing its id
                        // back.
                        if (msg.what == MSG_FINISHED_SAVING) {
                            savedVideo = (VideoItem) msg.obj;
                            finishAndReturn(true);
                        }
                    }
                    // A finished preview plays the temp file it produced, unless the user
                    // cancelled.
                    if (msg.what == MSG_FINISHED_PREVIEW
                            && !editCancelled) {
                        hideControls();
                        playbackView.openVideo(tempVideoPath);
                        startPlayback();
                    }
                    refreshPreviewAsync();
                    break;
                }
                // Polls record progress and level every 200 ms; once recording stops the loop ends
                // on its own, and stopRecordForMixAudio also removes any queued message.
                case MSG_RECORD_PROGRESS:
                    if (soundEditor.isRecording()) {
                        soundEditor
                                .updateRecordProgress(mixSeekBar,
                                        duration);
                        soundEditor.updateVuMeter(vuMeter);
                        uiHandler.sendEmptyMessageDelayed(
                                MSG_RECORD_PROGRESS, 200);
                    }
                    break;
                // Switches the dialog to an indeterminate spinner with progress at 0;
                // MSG_RESET_SAVING_PROGRESS switches it back.
                case MSG_SHOW_SAVING_NOCANCELABLE:
                    if (progressDialog != null) {
                        String message = getString(R.string.edit_video_saving_video);
                        progressDialog.setProgress(0);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("" + message);
                    }
                    break;
                case MSG_RESET_SAVING_PROGRESS:
                    if (progressDialog != null) {
                        progressDialog.setIndeterminate(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callbacks given to playerController.startEdit when the effects page opens.
     */
    private EditorListener editorCallback = new EditorListener() {
        @Override
        public final void onEditStart() {
            // Marks controls hidden and the thumbnail gone without animating the bars, because the
            // effect editor takes over the screen.
            controlsPending = true;
            controlsHidden = true;
            setThumbnailVisible(false);
        }

        @Override
        public final void onEditPause() {
            if (playbackView.isPlaying())
                pausePlayback();
        }

        @Override
        public final void onEditorProgress(int p) {
            Logger.log(tag, "onEditorProgress..." + p
                    + ".......progress....");

            // Seeks the player to each position the effect editor reports, so the preview follows
            // its cursor.
            playbackView.seekTo(p);
        }

        @Override
        public final void onDeleteModeChanged(boolean isDel) {
            // Switches the title between its delete and add texts; the title click handler
            // compares against the delete text to decide what a tap does.
            if (isDel)
                titleText.setText(R.string.edit_video_activity_type_special_del);
            else {
                titleText.setText(R.string.edit_video_activity_type_special_add);
            }
        }

        @Override
        public final void onEditEnd() {
            if (playbackView.isPlaying())
                pausePlayback();
        }
    };

    /**
     * Shared by both buttons of the confirmDelete dialog.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog,
                                  int which) {
            // An uploaded item with a network connection gets two options: positive deletes on the
            // server and locally, negative only locally. Otherwise only the positive button
            // deletes, and only locally.
            if (!"".equals(videoItem.getVid())
                    && !videoItem.getVid().equals("0")
                    && AppInfo
                    .getNetworkType(VideoEditorAcitivity.this) != 0) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    deleteUploadedVideo(videoItem, false);
                } else if (which == Dialog.BUTTON_NEGATIVE) {
                    deleteVideo(videoItem);
                }
            } else {
                if (which != Dialog.BUTTON_POSITIVE) {
                    return;
                }
                deleteVideo(videoItem);
            }
            trackPageEnd("我的视频-删除");
        }
    };

    /**
     * Runs when the style editor returns an item: title, author and location are copied, the temp
     * video is dropped because it no longer matches, the timeline gets the sizes again, and the
     * current style is applied again with a loading dialog.
     */
    StyleEditor.Callback importListener = new StyleEditor.Callback() {
        @Override
        public final void onItemUpdated(VideoItem item) {
            if (item != null) {
                videoItem.setTitle(item.getTitle());
                videoItem.setAuthor(item.getAuthor());
                videoItem.setLocation(item.getLocationText());
                discardTempVideo();
                timelineEditor.setVideo(videoItem, previewWidth,
                        previewHeight, duration, viewWidth,
                        viewHeight);
                selectStyle(styleList.getSelectedIndex(), true);
            }
        }
    };

    /**
     * Restarts playback after a factor drag. The restart waits 500 ms after the stop succeeds; if
     * the stop fails the flag stays set and the next drag end tries again.
     */
    private void resumeAfterSeek() {
        if (playbackView.stopPlayback()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            }, 500L);
            wasPlayingBeforeDrag = false;
        }
    }

    /**
     * The style list's enabled state is the busy flag: it is disabled here and enabled again by
     * applyStyle on the UI thread, so taps made while a frame is rendering are ignored.
     */
    private void selectStyle(final int index, final boolean showProgress) {
        if (styleList.isEnabled()) {
            if (showProgress) {
                DialogUtils.showLoading(this, "");
            }
            showControls();
            styleList.setEnabled(false);
            // Rendering the styled frame runs off the UI thread; applyStyle is synchronized, so
            // calls never overlap.
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    applyStyle(index, showProgress);
                }
            });
        }
    }

    /**
     * Does nothing unless the item has a valid video id. The server request and the local list
     * removal run on a background thread, and only the screen exit goes back to the UI thread.
     */
    private void deleteUploadedVideo(final VideoItem item, final boolean isUpload) {
        if (item.isValidVid()) {
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The server is told first; the local copy goes whatever it answers.
                    VideoApi.deleteVideo("http://video.example/app/index.php/openapi/user/myvideodel", item.getVid());
                    VideoListManager.getInstance().deleteVideo(item);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onVideoDeleted(item, isUpload);
                        }
                    });
                }
            });
        }
    }

    /**
     * Leaves the screen and then broadcasts the id, platform and upload flag so the video list can
     * drop the entry.
     */
    private void onVideoDeleted(VideoItem item, boolean isUpload) {
        finishAndReturn(false);
        Intent intent = new Intent("delete_videoitem_update_myvideo");
        intent.putExtra("vid", item.getVid());
        intent.putExtra("platform", item.getPlatform());
        intent.putExtra("isUpload", isUpload);
        sendBroadcast(intent);
    }

    /**
     * Only the sound-track and style pages have help. The bitmap is decoded on every tap and
     * recycled when the overlay is tapped away, so an image is kept only while it is on screen.
     */
    private void showHelp() {
        if (mode == 1) {
            soundTrackHelp.setVisibility(View.VISIBLE);
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.video_edit_sound_track_help);
            soundTrackHelp.setImageDrawable(PlayerUtils.toDrawable(this, bitmap));
            soundTrackHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundTrackHelp.setVisibility(View.GONE);
                    soundTrackHelp.setImageDrawable(null);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            });
        } else if (mode == 3) {
            videoStyleHelp.setVisibility(View.VISIBLE);
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.video_edit_theme_help);
            videoStyleHelp.setImageDrawable(PlayerUtils.toDrawable(this, bitmap));
            videoStyleHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoStyleHelp.setVisibility(View.GONE);
                    videoStyleHelp.setImageDrawable(null);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            });
        }
    }

    /**
     * On an edit page the button accepts: it returns to the main page and marks the video changed.
     * On the main page it opens sharing. Taps during a drag are ignored.
     */
    private void onNextClicked() {
        if (mode != 0) {
            if (!seeking) {
                playbackView.markReady();
                previewDirty = true;
                showControls();
                mode = 0;
                switchEditMode(false);
                soundEditor.pauseRecording();
                hasChanges = true;
                // If the edit state no longer matches the one the temp video was built from, that
                // file is stale, so it is deleted and the player goes back to the source path.
                if (launchMode == 0 && originalState != null) {
                    if (!captureEditState().equals(originalState)) {
                        discardTempVideo();
                        playbackView.openVideo(videoItem.getPath());
                    } else if (tempVideoPath != null) {
                        // An unchanged state keeps the temp file, and the preview needs a rebuild
                        // only if the file has gone.
                        previewDirty = !new File(tempVideoPath).exists();
                    }
                }
                if (!playbackView.isPlaying()) {
                    setThumbnailVisible(true);
                }
            }
        } else if (launchMode == 0 && !MobileVideoEditorJNI.canEdit(videoItem.getPath())) {
            DialogUtils.showMessage(this, getString(R.string.app_name),
                    getString(R.string.edit_video_cannot_edit), 2000);
        } else {
            Intent intent = new Intent(this, VideoShareActivity.class);
            VideoItem item = videoItem.copy();
            // Sharing gets the rendered temp video when one exists, plus the size and duration
            // read from the player.
            if (hasTempVideoFile()) {
                item.setPath(tempVideoPath);
            }
            item.setWidth(sourceWidth);
            item.setHeight(sourceHeight);
            item.setDuration(duration);
            intent.putExtra("video_info_key", item.toBundle());
            intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, VideoShareActivity.SOURCE_TYPE_EDITOR);
            // The edit snapshot travels with the share intent, marked with whether the source path
            // changed, and only when it is valid.
            EditSnapshot snapshot = captureEditState();
            snapshot.setSourceModified(isSourceModified());
            if (snapshot != null && snapshot.isValid()) {
                intent.putExtra("VEPForShare", snapshot.getShareData());
            }
            startActivity(intent);
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        }
    }

    /**
     * In mode 4 with an effect being edited, a tap on the preview finishes that effect instead of
     * toggling playback.
     */
    private void onPreviewClicked() {
        if (mode == 4 && playerController.isEditing()) {
            playerController.finishEdit();
        } else {
            togglePlayback();
        }
    }

    /**
     * Stops playback first so no recording is in progress, then drops the mix and its ranges and
     * asks for a new render.
     */
    private void resetRecording() {
        if (playbackView.isPlaying()) {
            stopPlayback();
        }
        soundEditor.clearMix();
        mixSeekBar.clearRanges();
        playbackView.markReady();
    }

    /**
     * If playback is stopped it is started and recording waits for the first rendered frame
     * through pendingRecordStart; if it is playing, recording starts at once. Seek, reset and
     * listen stay disabled until stopRecordForMixAudio enables them again.
     */
    private void startRecordTouch() {
        hideControls();
        if (!playbackView.isPlaying()) {
            playVideo();
            pendingRecordStart = true;
        } else {
            startRecordForMixAudio();
        }
        mixSeekBar.setEnabled(false);
        recordResetButton.setEnabled(false);
        listenMixButton.setEnabled(false);
        // Puts the hold-to-record hint text into the five slots, using the larger size for the two
        // action words.
        recordHintLayout.setBackgroundResource(R.drawable.video_editor_operation_info_hint);
        recordHintText1.setText("按住");
        recordHintText1.setTextSize(30f);
        recordHintText2.setText("持续配音");
        recordHintText2.setTextSize(20f);
        recordHintText3.setText("，");
        recordHintText3.setTextSize(20f);
        recordHintText4.setText("松开");
        recordHintText4.setTextSize(30f);
        recordHintText5.setText("停止配音");
        recordHintText5.setTextSize(20f);
    }

    /**
     * With controls shown, the first tap only hides them and plays. Once hidden, a tap proceeds
     * only if the player is idle or stops cleanly, then disables the buttons and replays after 500
     * ms so the mix is heard from the start.
     */
    private void listenMixAudio() {
        if (!controlsHidden) {
            hideControls();
            playVideo();
        } else if (!listening && (!playbackView.isPlaying() && !playbackView.isPausing() || stopPlayback())) {
            listening = true;
            recordResetButton.setEnabled(false);
            listenMixButton.setEnabled(false);
            recordButton.setEnabled(false);
            recordButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listening = false;
                    recordButton.setEnabled(true);
                    playVideo();
                }
            }, 500L);
        }
    }

    /**
     * Remembers whether media was active and its position when a factor drag starts; playing media
     * is paused and seeking is set so progress updates freeze until the next rendered frame.
     */
    private void beginSeekTracking() {
        wasPlayingBeforeDrag = playbackView.isPlaying()
                || playbackView.isPausing();
        if (wasPlayingBeforeDrag) {
            seeking = true;
            wasPlayingBeforeTouch = playbackView.isPlaying();
            savedPosition = playbackView.getCurrentPosition();
            if (wasPlayingBeforeTouch) {
                pausePlayback();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices below the required feature level get a message and the activity closes at once,
        // with no transition.
        if (!ThreadPolicy.isSupported()) {
            DialogUtils
                    .showMessage(
                            this,
                            getString(R.string.app_name),
                            getString(R.string.unsupport_feature_version),
                            2000);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        Intent intent = getIntent();

        // The item comes from a bundle extra, or else from the data URI through a MediaStore query
        // whose columns are read in the order of GalleryColumns.PROJECTION: 0 id, 1 path, 7
        // duration.
        Bundle videoBundle = intent.getBundleExtra("video_info_key");
        if (videoBundle == null) {
            Uri videoUri = getIntent().getData();
            if (videoUri != null) {
                Cursor cursor = MediaStore.Images.Media.query(
                        getContentResolver(), videoUri,
                        GalleryColumns.PROJECTION, null, null, null);
                videoItem = new VideoItem();
                if (cursor != null && cursor.moveToFirst()) {
                    videoItem.setDuration(cursor.getLong(7));
                    videoItem.setDate(new Date());
                    videoItem.setPath(cursor.getString(1));
                    videoItem.setId(cursor.getInt(0));
                    cursor.close();
                } else {
                    // If the query finds no row, the URI path is used as the file path, with no id
                    // or duration.
                    videoItem.setPath(videoUri.getPath());
                }
            } else {
                finish();
            }
        } else {
            videoItem = VideoShareHelper.videoItemFromBundle(videoBundle);
        }

        mode = 0;
        if (videoItem != null) {
            // For source types 2 and 1001 the copy runs on a background thread behind a loading
            // dialog; other sources copy at once.
            if (getSourceType() != 2 && getSourceType() != 1001) {
                originalVideo = videoItem.copy();
            } else {
                DialogUtils
                        .showLoading(VideoEditorAcitivity.this, "正在加载中,请稍后...");
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        originalVideo = videoItem.copy();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissLoading();
                            }
                        });
                    }
                });
                if (getSourceType() == 1001) {
                    importedVideo = VideoShareHelper
                            .videoItemFromBundle(intent
                                    .getBundleExtra("import_orginal_video_key"));
                }
            }
        }
        // Display mode 2 is set before the layout is inflated, and the hardware decoder is cleared
        // for this session.
        launchMode = 2;
        PlaybackView.setDisplayMode(launchMode);
        PlaybackView.clearHwDecoder();
        setContentView(R.layout.video_editor_save);

        // Items appear in the order they are added, and each id is one of the request codes; crop
        // is added only when the device supports it.
        functionList = (HorizontalListView) findViewById(R.id.lvVideoEditorFunctionItemList);
        functionList.setVisibility(View.VISIBLE);
        functionList.clearItems();
        functionList.reset();
        functionList.setItemLayout(R.layout.video_editor_function_item);
        functionList.refresh();
        functionList.addItem(requestHead,
                R.drawable.video_editor_item_head,
                getString(R.string.edit_video_item_head));
        functionList
                .addItem(requestWords,
                        R.drawable.video_editor_item_add_captions,
                        getString(R.string.edit_video_item_words_control));
        functionList.addItem(requestSpecial, R.drawable.special,
                getString(R.string.edit_video_item_special));
        if (PlayerUtils.supportsCrop()) {
            functionList.addItem(requestRotate,
                    R.drawable.video_editor_item_crop,
                    getString(R.string.edit_video_item_crop));
        }
        functionList.addItem(requestTrim,
                R.drawable.video_editor_item_trim,
                getString(R.string.edit_video_item_trim));
        functionList.addItem(requestSoundTrack,
                R.drawable.video_editor_item_soundtrack,
                getString(R.string.edit_video_item_soundtrack));
        functionList.addItem(requestRecordAudio,
                R.drawable.video_editor_item_record,
                getString(R.string.edit_video_item_record));
        functionList.addItem(requestJoin,
                R.drawable.video_editor_item_join,
                getString(R.string.edit_video_item_join));
        functionList.addItem(requestDelete,
                R.drawable.video_editor_item_delete,
                getString(R.string.edit_video_item_delete));

        functionList.addItem(requestReset,
                R.drawable.video_editor_item_reset,
                getString(R.string.edit_video_item_reset));
        // Every list item either opens an edit page in this activity or starts a sub-activity for
        // a result.
        functionList.setItemListener(new HorizontalListView.ItemListener() {
            @Override
            public final void onItemClicked(int id) {
                switch (id) {
                    case requestHead:
                        enterStyleMode();
                        break;
                    case requestWords:
                        openWords();
                        break;
                    case requestSpecial:
                        enterSpecialMode();
                        break;
                    case requestRotate:
                        openCrop();
                        break;
                    case requestTrim:
                        openTrim();
                        break;
                    case requestSoundTrack:
                        enterSoundTrackMode();
                        break;
                    case requestRecordAudio:
                        enterRecordMode();
                        break;
                    case requestJoin:
                        openJoin();
                        break;
                    case requestDelete:
                        confirmDelete();
                        break;
                    case requestReset:
                        confirmReset();
                        break;
                    case requestSpeed:
                        openSpeed();
                        break;
                    default:
                        break;
                }
            }
        });

        backButton = (ExtButton) findViewById(R.id.btnNavigationPrevious1);
        backButton.setClickInterval(500);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onBackPressed();
            }

        });
        helpIcon = (ImageView) findViewById(R.id.ivHelpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showHelp();
            }
        });
        titleText = (TextView) findViewById(R.id.tvTitle1);
        soundTrackHelp = (ImageView) findViewById(R.id.ivSoundTrackHelp);
        videoStyleHelp = (ImageView) findViewById(R.id.ivVideoStyleHelp);
        nextButton = (Button) findViewById(R.id.btnNavigationNext1);
        nextButton.setText(R.string.activity_page_name_video_share);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onNextClicked();
            }

        });

        // The title works as a button only on the style and effects pages, which updateModeLayout
        // enables.
        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (mode == 3) {
                    // The dialog-showing flag in AppSettings lets onResume show the style editor
                    // again after the activity comes back.
                    styleEditor = new StyleEditor(VideoEditorAcitivity.this,
                            videoItem, importListener);
                    styleEditor.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppSettings.setDialogShowing(false);
                        }
                    });
                    styleEditor.show();
                    AppSettings.setDialogShowing(true);
                } else if (mode == 4) {
                    // The title is the effect button: it deletes the effect under the position
                    // or adds one there.
                    if (titleText.getText().toString().equals(getString(R.string.edit_video_activity_type_special_del)))
                        playerController.removeSpecialAt(playbackView.getCurrentPosition());
                    else
                        playerController.addSpecial();
                }
            }

        });

        // TimelineEditor is built before the style list is attached to it and before any thumbnail
        // is handed over.
        timelineEditor = new TimelineEditor(this);

        styleList = (HorizontalListView) findViewById(R.id.lvVideoStyle);
        specialLayoutFrame = findViewById(R.id.special_layout_frame);
        previewThumb = (ImageView) findViewById(R.id.pvVideoStyle);
        previewThumb.setVisibility(View.VISIBLE);
        styleList.setItemListener(new HorizontalListView.ItemListener() {
            @Override
            public final void onItemClicked(int id) {
                selectStyle(id, true);
            }
        });
        timelineEditor.attach(styleList);
        // Only at thread-policy level 1 or lower is a thumbnail loaded early, giving the preview
        // an aspect ratio before the player opens: 640 by 360 gives about 1.78. Any failure is
        // caught and the player sets the size later.
        if (ThreadPolicy.getLevel() <= 1) {
            try {
                Bitmap thumb = ThumbnailLoader.getInstance()
                        .loadThumbnail(getContentResolver(),
                                videoItem.getId(), 2, true);
                if (thumb != null) {
                    float aspectRatio = (float) thumb.getWidth()
                            / thumb.getHeight();
                    setPreviewAspectRatio(aspectRatio);
                    timelineEditor.setBitmap(thumb);
                    previewThumb
                            .setImageBitmap(timelineEditor
                                    .getPreview(false));
                    previewThumb.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }

        coverView = (ImageView) findViewById(R.id.iv_VideoConver);

        previewLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoPreview);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onPreviewClicked();
            }

        });

        playButton = (ImageView) findViewById(R.id.ivVideoPlayState);
        playControlButton = (ImageView) findViewById(R.id.ivVideoPlayStateInPlayControl);
        View.OnClickListener playStopClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                togglePlayback();
            }
        };
        playButton.setOnClickListener(playStopClickListener);
        playControlButton.setOnClickListener(playStopClickListener);

        // The activity is the playback listener; the start callback runs onRenderStarted once
        // frames render.
        playbackView = (PlaybackView) findViewById(R.id.gvPreviewPlayer);

        playbackView.setListener(this);
        playbackView
                .setStartCallback(new Runnable() {
                    @Override
                    public void run() {
                        onRenderStarted();
                    }
                });
        bottomControl = (RelativeLayout) findViewById(R.id.rlBottomPlayControl);
        bottomControl.setVisibility(View.GONE);
        currentPosText = (TextView) findViewById(R.id.tvModifiedVideoCurrentPos);
        durationText = (TextView) findViewById(R.id.tvModifiedVideoDuration);

        mixSeekBar = (MixAudioSeekBar) findViewById(R.id.sbPlayControl);

        // The bar runs from 0 to 100, so its progress is a percentage of duration.
        mixSeekBar.setMax(100);
        mixSeekBar
                .setOnSeekListener(new MixAudioSeekBar.OnSeekListener() {
                    @Override
                    public void onProgressChanged(MixAudioSeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        // Converts the percentage to milliseconds: 25 with an 8000 ms video gives
                        // 2000 ms. Both the player and the labels are updated, and nothing happens
                        // before the duration is known.
                        if (duration > 0) {
                            int position = (int) ((float) progress / 100 * duration);
                            seekPlayer(position);
                            updateProgress(position);
                        }
                    }

                    @Override
                    public boolean onStartTracking() {
                        // Tracking always begins; returning false on release adds no handling
                        // after the drag.
                        return true;
                    }

                    @Override
                    public boolean onStopTracking(MixAudioSeekBar seekBar) {
                        return false;
                    }
                });

        mixSeekBar.setVisibility(View.VISIBLE);

        rangeSeekBar = (RelationForRangeSeekBarImageView) findViewById(R.id.iv_ImageView);
        rangeSeekBar.setListener(new RelationForRangeSeekBarImageView.TouchListener() {
            @Override
            public void onMove(boolean movingRight, double distance) {
                if (playbackView.isPlaying())
                    pausePlayback();
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onTap() {
            }

            @Override
            public void onPress() {
            }
        });
        mixMusicFrame = (ViewGroup) findViewById(R.id.llFrameMixMusic);
        timelineLayout = (ViewGroup) findViewById(R.id.lv_timeline_layout);

        recordFrame = (ViewGroup) findViewById(R.id.llFrameMixRecordAudio);

        rootLayout = (LinearLayout) findViewById(R.id.llVideoEditorRootLayout);
        titleBar = findViewById(R.id.rlEditorTitleBar);
        buttonsLayout = (ViewGroup) findViewById(R.id.llButtoms);
        previewHostLayout = (ViewGroup) findViewById(R.id.rlVideoPreviewLayout);

        soundTrackList = (HorizontalListView) findViewById(R.id.lvSoundTrack);
        soundTrackFactorBar = (SeekBar) findViewById(R.id.sbSoundTrackFactor);
        soundTrackFactorBar.setMax(100);
        soundTrackFactorBar.setProgress(0);

        soundTrackOrgInfo = (TextView) findViewById(R.id.tvSoundTrackFactorOrgInfo);

        soundTrackMixInfo = (TextView) findViewById(R.id.tvSoundTrackFactorMixInfo);

        recordFactorBar = (SeekBar) findViewById(R.id.sbRecordFactor);
        recordFactorBar.setMax(100);
        recordFactorBar.setProgress(0);

        recordOrgInfo = (TextView) findViewById(R.id.tvRecordFactorOrgInfo);
        recordMixInfo = (TextView) findViewById(R.id.tvRecordFactorMixInfo);

        vuMeter = (ProgressBar) findViewById(R.id.pbVUMeter);
        vuMeter.setMax(100);
        vuMeter.setProgress(0);

        // The layout holding the level meter is turned 90 degrees.
        RotateRelativeLayout rotateLayout = (RotateRelativeLayout) findViewById(R.id.rotateRelativeLayout);
        rotateLayout.rotateTo(90);

        recordFactorLayout = (LinearLayout) findViewById(R.id.llRecordFactorForMixAudio);
        vuMeterHint = (LinearLayout) findViewById(R.id.llVUMeterHint);

        // The factor controls start visible and the level hint invisible; startRecordForMixAudio
        // shows the hint while recording.
        recordFactorLayout.setVisibility(View.VISIBLE);
        vuMeterHint.setVisibility(View.INVISIBLE);

        recordResetButton = (Button) findViewById(R.id.btnRecordReset);
        recordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                resetRecording();
            }

        });
        recordHintLayout = (LinearLayout) findViewById(R.id.ll_video_record_operation_hint);
        recordHintText1 = (TextView) findViewById(R.id.tv_video_record_info_hint01);
        recordHintText2 = (TextView) findViewById(R.id.tv_video_record_info_hint02);
        recordHintText3 = (TextView) findViewById(R.id.tv_video_record_info_hint03);
        recordHintText4 = (TextView) findViewById(R.id.tv_video_record_info_hint04);
        recordHintText5 = (TextView) findViewById(R.id.tv_video_record_info_hint05);

        recordButton = (Button) findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                setRecordMode(true);
            }

        });
        // Press starts recording and release stops playback, which also stops recording through
        // stopPlayback. Returning false lets the button's click run after release, so record mode
        // switches on.
        recordButton
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startRecordTouch();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            pendingRecordStart = false;
                            stopPlayback();
                        }
                        return false;
                    }
                });
        listenMixButton = (Button) findViewById(R.id.btnListenMixAudio);
        listenMixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenMixAudio();
            }
        });
        soundEditor = new MixAudioController(this);
        soundEditor.attachList(soundTrackList);
        // Choosing a track marks the video changed and asks for a new render; choosing music
        // pauses and opens the picker with request code 0.
        soundEditor.setListener(new MixAudioController.Listener() {
            @Override
            public void onSoundTrackSelected(int index) {
                soundTrackSelectedIndex = index;
                hasChanges = true;
                playbackView.markReady();
            }

            @Override
            public void onSelectMusic() {
                pausePlayback();
                startActivityForResult(new Intent(VideoEditorAcitivity.this, SelectMusicActivity.class), requestMusic);
            }
        });
        // The effect editor is placed in the bottom buttons area. Effect changes go to the
        // timeline and mark the video changed, and a positive seek time moves the player there.
        playerController = new SpecialEditor(this,
                findViewById(R.id.llButtoms));
        playerController.setListener(new SpecialEditor.Listener() {
            @Override
            public void onSeek(int position) {
                seekPlayer(position);
                updateProgress(position);
            }

            @Override
            public void onSpecialChanged(ArrayList<SpecialItemInfo> list, long seekTime) {
                // The effects go to the timeline and the player re-renders them.
                timelineEditor.setSpecialItems(list);
                hasChanges = true;
                playbackView.markReady();
                if (seekTime > 0)
                    seekPlayer((int) seekTime);
            }
        });
        // The factor listeners are attached before refreshMixControls, so its setProgress calls
        // reach onProgressChanged as non-user changes and only fill in the labels.
        soundTrackFactorBar.setOnSeekBarChangeListener(seekBarListener);
        recordFactorBar.setOnSeekBarChangeListener(seekBarListener);
        refreshMixControls();
        // Starts with every mode panel hidden and the title bar in main-page form.
        switchEditMode(true);
    }

    /**
     * Launch source from the intent, 0 when absent. Types 2, 1001 and 1003 change where
     * finishAndReturn goes and which items are put back into the video list.
     */
    private int getSourceType() {
        return getIntent().getIntExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0);
    }

    /**
     * Ignored while a sub-activity result is pending. When the preview is playing, the first back
     * press only brings the controls back, and on the main page nothing else happens.
     */
    @Override
    public void onBackPressed() {
        if (!waitingForResult) {
            if (controlsHidden) {
                showControls();
                if (mode == 0)
                    return;
            }
            // On the main page back leaves directly when there are no changes and asks first when
            // there are.
            if (mode == 0) {
                if (hasChanges) {
                    DialogUtils.showDialog(this,
                            R.string.app_name,
                            R.string.edit_video_changed_exit,
                            R.string.cancel, null, R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    finishAndReturn(false);
                                }
                            });
                }

                if (!hasChanges) {
                    finishAndReturn(false);
                }

            } else if (!seeking) {
                setThumbnailVisible(true);
                if (mode == 1) {
                    boolean hasRecording = soundEditor.hasRecording();
                    Logger.log(
                            "re",
                            hasRecording + "........."
                                    + (originalState == null) + "..."
                                    + (savedOriginalState == null));
                } else if (mode == 2) {
                    recordHintLayout.setBackgroundResource(R.drawable.video_editor_operation_info_hint);
                    recordHintText1.setText("长按");
                    recordHintText1.setTextSize(28f);
                    recordHintText2.setText("开始配音，");
                    recordHintText2.setTextSize(18);
                    recordHintText3.setText("松开");
                    recordHintText3.setTextSize(28f);
                    recordHintText4.setText("配音结束。");
                    recordHintText4.setTextSize(18);
                    recordHintText5.setText("");
                } else if (mode == 4) {
                    bottomControl.setVisibility(View.GONE);
                    // While the effect editor still has pending effects, back stays in mode 4
                    // after hiding the bottom bar.
                    if (playerController.getPendingCount() > 0) {
                        return;
                    }
                    findViewById(R.id.lv_special_edit_layout).setVisibility(
                            View.GONE);
                    findViewById(R.id.lv_timeline_layout).setVisibility(View.GONE);
                }
                mode = 0;
                switchEditMode(false);
                // Restores the words, style selection, mix state and change flag captured on
                // entering the page, then drops the snapshot.
                if (pendingState != null) {
                    timelineEditor.restoreWords(pendingState.getWords());
                    videoItem.setWords(timelineEditor.getWordList());
                    styleList.selectItem(pendingState
                            .getSelectedIndex());
                    soundEditor.restoreState(pendingState);
                    refreshMixControls();
                    pendingState = null;
                    hasChanges = savedHasChanges;
                }

                // A temp video created during this page, with none existing before it, is deleted
                // because it reflects the cancelled edits.
                if (savedOriginalState == null && originalState != null
                        && tempVideoPath != null) {
                    File f = new File(tempVideoPath);
                    if (f.exists())
                        f.delete();
                }
                // Puts back the temp-video bookkeeping as it was before the page was entered.
                originalState = savedOriginalState;
                tempVideoPath = savedTempVideoPath;
            }
            DialogUtils.dismissLoading();
        }
    }

    @Override
    protected void onStart() {
        // The layout check is posted so it runs after the preview has been measured.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                adjustPreviewLayout();
            }
        });
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The effect editor resumes before the player does.
        playerController.resume();
        super.onResume();
        if (playbackView != null)
            playbackView.resume();
        if (AppSettings.isDialogShowing() && mode == 3
                && styleEditor != null)
            styleEditor.show();
    }

    @Override
    protected void onPause() {
        // Recording is paused and the controls are shown, which stops playback, before the player
        // is released.
        playerController.pause();
        soundEditor.pauseRecording();
        showControls();
        if (playbackView != null)
            playbackView.release();
        super.onPause();
    }

    /**
     * Release order matters: the effect editor and timeline are released before the temp files
     * matching TimelineEditor's filter are deleted from the app temp directory, and the mix is
     * cleared only when leaving from the main page.
     */
    @Override
    protected void onDestroy() {
        playerController.release();
        videoReady = false;
        sourceWidth = 0;
        sourceHeight = 0;
        duration = 0;
        timelineEditor.release();
        TimelineEditor editor = timelineEditor;
        File dir = new File(AppCacheDir.getTempDir());
        File[] files = dir.listFiles(editor.new TempFileFilter());
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.exists())
                    f.delete();
            }
        }
        if (mode == 0) {
            soundEditor.clearMix();
        }
        soundEditor.release();
        // After these fields are set to null, the progress poll and updateProgress stop through
        // their null checks.
        playbackView = null;
        timelineEditor = null;
        playerController = null;
        releaseEditSession();
        // For source types 2 and 1001 the original copy is written back into the video list.
        if ((getSourceType() == 2 || getSourceType() == 1001)
                && originalVideo != null) {
            VideoListManager.getInstance().insertVideo(originalVideo, "0");
        }
        super.onDestroy();
    }

    @Override
    public final void onFrameReady() {
        // Each ready frame surface opens the video again through verifyEditable.
        verifyEditable();
    }

    /**
     * 验证编辑
     */
    protected final void verifyEditable() {
        if (!saving) {
            if (videoReady)
                DialogUtils.showLoading((Context) this, (String) null);
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String sourcePath = videoItem.getPath();
                        String videoPath = hasTempVideoFile() ? tempVideoPath : sourcePath;
                        if (!playbackView.openVideo(videoPath)) {
                            playbackView.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissLoading();
                                    DialogUtils.showMessage(
                                            VideoEditorAcitivity.this,
                                            getString(R.string.app_name),
                                            getString(R.string.edit_video_cannot_edit),
                                            2000);
                                    finishAndReturn(false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(tag, "error: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Source size and duration come from the player, and the preview size starts equal to the
     * source size.
     */
    @Override
    public final void onPlayerReady(MediaController.MediaPlayerControl mediaPlayerControl,
                                    VideoInfo video) {
        previewWidth = sourceWidth = video.getWidth();
        previewHeight = sourceHeight = video.getHeight();
        setPreviewAspectRatio(video.getAspectRatio());
        duration = playbackView.getDuration();

        currentPosText.setText(TimeFormat
                .formatTime(playbackView.getCurrentPosition()));
        durationText.setText(TimeFormat.formatTime(duration));

        if (!mediaPlayerControl.isPlaying()) {
            playButton.setImageResource(R.drawable.btn_play);
            playButton.setVisibility(View.VISIBLE);
        }
        // View sizes are read in a posted step because the view may not be laid out yet.
        previewLayout.post(new Runnable() {

            @Override
            public void run() {
                viewWidth = playbackView.getWidth();
                viewHeight = playbackView.getHeight();

                // 大尺寸且内存不足时减半预览尺寸
                if (Math.max(viewWidth, viewHeight) >= 1280
                        && PlayerUtils.getAvailableStorage() < 1048576L) {
                    previewWidth = viewWidth /= 2;
                    previewHeight = viewHeight /= 2;
                }
                // When the view is smaller than the source, frames render at view size: a 1920 by
                // 1080 source in a 1080 by 608 view renders at 1080 by 608. Otherwise the source
                // size stays.
                if (Math.max(viewWidth, viewHeight) < Math.max(sourceWidth, sourceHeight)) {
                    previewWidth = viewWidth;
                    previewHeight = viewHeight;
                }
                playbackView.setFrameSize(previewWidth, previewHeight);
                timelineEditor.setVideo(videoItem, previewWidth,
                        previewHeight, duration, viewWidth,
                        viewHeight);
                // The first ready call selects style 0 and removes the cover; later calls, after a
                // reopen, apply the current style again without a dialog and refresh the mix
                // controls.
                if (!videoReady) {
                    videoReady = true;
                    styleList.selectItem(0);
                    coverView.setVisibility(View.GONE);
                } else {
                    selectStyle(styleList.getSelectedIndex(), false);
                    refreshMixControls();
                }
                adjustPreviewLayout();
            }
        });
    }

    /**
     * The loading dialog shown here is dismissed by onRenderStarted or onPlaybackStopped.
     */
    @Override
    public final void onPlaybackStarted() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUtils.showLoading(VideoEditorAcitivity.this,
                        "");
            }
        });
        // The timeline preview state follows whether the native editor is working, and the mixer
        // gets the current duration.
        if (videoReady) {
            if (MobileVideoEditorJNI.isEditing())
                timelineEditor.setPreviewState(true, false);
            else
                timelineEditor.setPreviewState(false, false);
            soundEditor.setDuration(duration);
        }
    }

    @Override
    public final void onPlaybackStopped() {
        DialogUtils.dismissLoading();
    }

    /**
     * Runs once frames render: finishes the deferred thumbnail hide and recording start, shows
     * record controls in mode 2, and clears the seeking flags set by a factor drag.
     */
    protected final void onRenderStarted() {
        if (launchMode == 2 && controlsPending) {
            setThumbnailVisible(false);
            controlsPending = false;
        }
        if (pendingRecordStart) {
            startRecordForMixAudio();
            pendingRecordStart = false;
        }
        if (mode == 2)
            setRecordMode(true);
        DialogUtils.dismissLoading();
        seeking = false;
        wasPlayingBeforeTouch = false;
    }

    @Override
    public final void onPlayerAttached(MediaController.MediaPlayerControl mediaPlayerControl) {
        // Resets the screen as at the end of playback: the effect editor is told playback
        // completed, any recording is stopped, the screen may sleep again unless saving, and the
        // controls and play button are reset.
        Log.e("oncomple.....", mediaPlayerControl.getDuration() + "..mpc.."
                + mediaPlayerControl.getCurrentPosition());
        if (mode == 4)
            playerController.onPlaybackCompleted();
        if (soundEditor.isRecording())
            stopRecordForMixAudio();
        if (!saving)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showControls();
        resetPlaybackUi();
    }

    @Override
    public final boolean onPlaybackFailed(int result, String message) {
        ErrorLog.log("回放视频时出现错误！详细:" + message + " result:" + result);
        showControls();
        // A negative result is fatal: a dialog that cannot be cancelled leaves the screen on OK.
        // Other results only show a message.
        if (result < 0) {
            previewThumb.setVisibility(View.GONE);
            Dialog dialog = DialogUtils.showDialog(this, R.string.app_name,
                    R.string.edit_video_review_error, android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndReturn(false);
                        }
                    }, 0, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            DialogUtils.showMessage(this, getString(R.string.app_name),
                    getString(R.string.edit_video_review_error), 2000);
        }
        return false;
    }

    /**
     * With controls showing, a tap hides them and plays; with them hidden it toggles play and
     * pause. Nothing happens until the video is ready.
     */
    final void togglePlayback() {
        if (mode == 0)
            backButton.setText(getString(R.string.back));
        if (videoReady) {
            Logger.log("playinit....", controlsHidden + "/.m_bIsPlayerState..");
            if (controlsHidden) {
                if (playbackView.isPlaying()) {
                    Logger.log("...", "setzhanting");
                    pausePlayback();
                } else {
                    Logger.log("...", "setplay");
                    playVideo();
                }
            } else {
                hideControls();
                playVideo();
            }
        } else {
            Logger.log("playinit....", videoReady + "/.m_bIsVideoReadyToBePlayed..");
        }
    }

    /**
     * Record mode only controls whether the listen and reset buttons are visible.
     */
    private void setRecordMode(boolean recordMode) {
        this.recordMode = recordMode;
        listenMixButton.setVisibility(recordMode ? View.VISIBLE
                : View.INVISIBLE);
        recordResetButton.setVisibility(!recordMode ? View.INVISIBLE
                : View.VISIBLE);
    }

    /**
     * Runs on a background thread from selectStyle; the frame is rendered there and shown on the
     * UI thread, which also enables the style list again.
     */
    protected final synchronized void applyStyle(
            int index, final boolean refresh) {
        timelineEditor.showFrame(index);
        final Bitmap frame = timelineEditor.getFrame();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewThumb.setImageBitmap(frame);
                if (refresh) {
                    playbackView.markReady();
                }
                styleList.setEnabled(true);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * Recording starts at the current player position. On success an empty range is added to the
     * bar and the 200 ms progress loop starts; on failure the controls stay hidden with no
     * recording.
     */
    final void startRecordForMixAudio() {
        recordResetButton.setVisibility(View.INVISIBLE);
        listenMixButton.setVisibility(View.INVISIBLE);
        recordHintLayout.setVisibility(View.VISIBLE);

        int seekTime = playbackView.getCurrentPosition();
        Logger.log(tag, "doStartRecordForMixAudio call!");
        if (soundEditor.startRecording(seekTime)) {
            mixSeekBar.addRange(0, 0);
            recordFactorLayout.setVisibility(View.VISIBLE);
            vuMeterHint.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessage(MSG_RECORD_PROGRESS);
        }
        Logger.log(tag, "doStartRecordForMixAudio called!");
    }

    /**
     * A recording that is too short shows a message and is not bound to the bar or rendered.
     * Either way recording pauses, the progress loop is removed and the disabled controls are
     * enabled again.
     */
    final void stopRecordForMixAudio() {
        recordResetButton.setVisibility(View.VISIBLE);
        listenMixButton.setVisibility(View.VISIBLE);
        recordHintLayout.setVisibility(View.INVISIBLE);

        if (soundEditor.isRecording()) {
            if (!soundEditor.isLongEnough()) {
                DialogUtils
                        .showMessage(
                                this,
                                getString(R.string.app_name),
                                getString(R.string.mix_audio_record_tooshort),
                                2000);

            } else {
                soundEditor.bindSeekBar(mixSeekBar, duration);
                playbackView.markReady();
            }
            soundEditor.pauseRecording();
        }
        recordFactorLayout.setVisibility(View.VISIBLE);
        vuMeterHint.setVisibility(View.INVISIBLE);
        uiHandler.removeMessages(MSG_RECORD_PROGRESS);

        mixSeekBar.setEnabled(true);

        recordResetButton.setEnabled(true);

        listenMixButton.setEnabled(true);
    }

    final void playVideo() {
        startPlayback();
    }

    /**
     * Starts the player and the sound-track list preview, then on the UI thread starts progress
     * polling, fades the play button out after one second, pauses any recording, keeps the screen
     * on and sends volume keys to the music stream.
     */
    protected final synchronized void startPlayback() {
        if (videoReady) {
            playbackView.start();
            if (soundTrackList != null)
                soundTrackList.startPlayback();
            playbackView.post(new Runnable() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    playButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation disappear = AnimationUtils
                                    .loadAnimation(
                                            getApplicationContext(),
                                            android.R.anim.fade_out);
                            playButton.setAnimation(disappear);
                            playButton.setVisibility(View.GONE);
                        }
                    }, 1000);

                    playButton
                            .setImageResource(R.drawable.btn_pause);
                    playControlButton
                            .setImageResource(R.drawable.video_editor_record_pause);
                    soundEditor.pauseRecording();
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                }
            });
        }
    }

    /**
     * The buttons and polling change only if the player reports it is paused.
     */
    final void pausePlayback() {
        if (videoReady) {
            playbackView.pause();
            stopSoundTrackPreview();
            if (playbackView.isPausing()) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.btn_play);
                playControlButton
                        .setImageResource(R.drawable.video_editor_record_play);
                uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }
        }
    }

    private void stopSoundTrackPreview() {
        if (soundTrackList != null)
            soundTrackList.stopPlayback();
    }

    /**
     * The seek is posted 50 ms later.
     */
    private synchronized void seekPlayer(final int position) {
        if (videoReady) {
            playbackView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playbackView.seekTo(position);
                }
            }, 50);

        }
    }

    /**
     * Returns true when nothing blocks stopping: the video not being ready counts as stopped.
     * Recording is stopped first so its range is finished before the player stops. Callers such as
     * showControls go on only when it returns true.
     */
    protected final synchronized boolean stopPlayback() {
        if (videoReady) {
            if (soundEditor.isRecording()) {
                stopRecordForMixAudio();
            }
            if (playbackView.stopPlayback()) {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                resetPlaybackUi();
                stopSoundTrackPreview();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The progress poll is removed unless a drag is running, and the bar and time label go back to
     * zero.
     */
    private void resetPlaybackUi() {
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        if (!seeking)
            uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
        playButton.setImageResource(R.drawable.btn_play);
        playControlButton
                .setImageResource(R.drawable.video_editor_record_play);
        playButton.setVisibility(View.VISIBLE);
        if (mode == 0)
            backButton.setText(getString(R.string.back));
        mixSeekBar.setProgress(0);
        currentPosText.setText(TimeFormat.formatTime(0L));
    }

    /**
     * Maps a position to the bar percentage: 3000 ms of 12000 ms gives 25. Returns 0 and changes
     * nothing while updates are stopped or a drag is running.
     */
    private int updateProgress(int position) {
        if (playbackView != null && !stopProgressUpdates && !seeking) {
            if (position < 0)
                position = playbackView.getCurrentPosition();
            int duration = playbackView.getDuration();
            if (mixSeekBar != null && (duration > 0)) {
                mixSeekBar
                        .setProgress((int) ((float) position / duration * 100.0));
                currentPosText
                        .setText(TimeFormat.formatTime(position));
            }
        } else {
            position = 0;
        }
        return position;
    }

    private void setPreviewAspectRatio(float aspectRatio) {
        if (previewLayout != null)
            previewLayout.setAspectRatio(aspectRatio);
    }

    /**
     * Showing the controls requires playback to stop; if the stop fails they stay hidden. The main
     * page also brings back and enables the function list.
     */
    final void showControls() {
        if (controlsHidden) {
            if (!stopPlayback())
                return;
            if (mode == 3) {
                styleList.setVisibility(View.VISIBLE);
            }
            setThumbnailVisible(true);
            if (mode != 4) {
                Animation slideOut = AnimationUtils.loadAnimation(this,
                        R.anim.slide_down_out);
                bottomControl.startAnimation(slideOut);
                bottomControl.setVisibility(View.GONE);
            }
            if (mode == 0) {
                functionList.setEnabled(true);
                Animation slideIn = AnimationUtils.loadAnimation(this,
                        R.anim.slide_up_in);
                functionList.startAnimation(slideIn);
                functionList.setVisibility(View.VISIBLE);
            }

            controlsHidden = false;
        }
    }

    /**
     * On the main page the function list slides away and is disabled. The bottom bar slides in
     * except in mode 4.
     */
    final void hideControls() {
        if (!controlsHidden) {
            if (launchMode != 2)
                setThumbnailVisible(false);
            if (mode == 0) {
                Animation slideOut = AnimationUtils.loadAnimation(this,
                        R.anim.slide_down_out);
                functionList.setEnabled(false);
                functionList.startAnimation(slideOut);
                functionList.setVisibility(View.INVISIBLE);
            }
            if (mode == 4) {
                bottomControl.setVisibility(View.GONE);
            } else {
                Animation slideIn = AnimationUtils.loadAnimation(
                        this, R.anim.slide_up_in);
                bottomControl.startAnimation(slideIn);
                bottomControl.setVisibility(View.VISIBLE);
            }
            controlsHidden = true;
            controlsPending = true;
        }
    }

    /**
     * Animates only when the visibility actually changes, so repeated calls do not restart the
     * fade.
     */
    final void setThumbnailVisible(boolean visible) {
        int targetVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (previewThumb.getVisibility() != targetVisibility) {
            Animation animation = AnimationUtils.loadAnimation(
                    getApplicationContext(), visible ? R.anim.show_thumbnail
                            : android.R.anim.fade_out);
            previewThumb.startAnimation(animation);
            previewThumb.setVisibility(targetVisibility);
        }
    }

    /**
     * waitingForResult is cleared first so back works again, whatever the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        waitingForResult = false;
        if (requestCode == 0) {
            // song
            if (data != null) {
                String musicPath = data.getStringExtra("musicPath");
                int audioTrimStartPos = data.getIntExtra("startTime", 0);
                int audioTrimEndPos = data.getIntExtra("endTime", 0);
                // A missing path or file puts back the previous sound-track selection. A valid one
                // sets the trimmed music range, asks for a render and starts playback 400 ms
                // later.
                if (!TextUtils.isEmpty(musicPath)) {
                    if (new File(musicPath).exists()) {
                        soundEditor.setMusic(musicPath, audioTrimStartPos,
                                audioTrimEndPos);
                        playbackView.markReady();
                        playbackView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                togglePlayback();
                            }
                        }, 400);

                    } else {
                        DialogUtils.showMessage(this, getString(R.string.app_name),
                                getString(R.string.edit_video_plz_inport_music),
                                2000);
                        soundTrackList.selectItem(soundTrackSelectedIndex);
                    }
                } else {
                    soundTrackList.selectItem(soundTrackSelectedIndex);
                }
            } else
                soundTrackList.selectItem(soundTrackSelectedIndex);
        } else if (resultCode == Activity.RESULT_OK) {
            hasChanges = true;
            switch (requestCode) {
                case requestVideoStyle: {
                    break;
                }
                // Trimming replaces the video, then shifts the mix and captions by the returned
                // timeline adjustment.
                case requestTrim: {
                    resetEditState();
                    applyEditResult(data);
                    TimelineAdjustmentForTimmer adjustment = data
                            .getParcelableExtra("timeline_adjustment_key");
                    if (adjustment != null) {
                        soundEditor.applyAdjustment(adjustment);
                        applyTrimAdjustment(adjustment);
                    }
                    break;
                }
                // Joining clears captions before taking the new video; the style is applied again
                // 100 ms later and the mix and captions are shifted by the join offset.
                case requestJoin: {
                    timelineEditor.clearWords();
                    videoItem.setWords((ArrayList<WordInfo>) null);
                    resetEditState();
                    applyEditResult(data);
                    previewLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectStyle(styleList.getSelectedIndex(), false);
                        }
                    }, 100);
                    TimelineAdjustmentForJoiner adjustment = data
                            .getParcelableExtra("timeline_adjustment_key");
                    if (adjustment != null) {
                        soundEditor.applyAdjustment(adjustment);
                        applyJoinAdjustment(adjustment);
                    }
                    break;
                }
                case requestShare: {
                    // Share type 1 gets the video success message; any other type gets the GIF
                    // message.
                    if (data.getIntExtra("shareType", 1) == 1)
                        DialogUtils
                                .showDialog(
                                        this,
                                        R.string.app_name,
                                        R.string.video_share_success,
                                        R.string.null_string,
                                        null,
                                        R.string.null_string,
                                        null);
                    else
                        DialogUtils
                                .showDialog(
                                        this,
                                        R.string.app_name,
                                        R.string.gif_share_success,
                                        R.string.null_string,
                                        null,
                                        R.string.null_string,
                                        null);
                    break;
                }
                // Cropping drops all captions, because their positions refer to the old frame.
                case requestRotate: {
                    resetEditState();
                    timelineEditor.clearWords();
                    videoItem.setWords((ArrayList<WordInfo>) null);
                    applyEditResult(data);
                    break;
                }
                case requestSpeed: {
                    applyEditResult(data);
                    break;
                }
                case requestWords: {
                    applyWordsResult(data);
                    break;
                }
                default: {
                    Log.w(tag,
                            String.format("Request code :%d ,result:%d!",
                                    requestCode, resultCode));
                    break;
                }
            }
        }
        // Brings back the views startActivityWithAnimation hid, 100 ms later, for these requests
        // whatever their result.
        if (requestCode == requestTrim || requestCode == requestJoin
                || requestCode == requestRotate
                || requestCode == requestSpeed
                || requestCode == requestWords) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation appear = AnimationUtils
                            .loadAnimation(
                                    getApplicationContext(),
                                    R.anim.alpha_in);
                    appear.setFillAfter(true);
                    functionList.startAnimation(appear);
                    functionList.setVisibility(View.VISIBLE);
                    previewLayout.startAnimation(appear);
                    previewLayout.setVisibility(View.VISIBLE);
                    backButton.startAnimation(appear);
                    backButton.setVisibility(View.VISIBLE);
                    nextButton.startAnimation(appear);
                    nextButton.setVisibility(View.VISIBLE);
                    playButton.startAnimation(appear);
                    playButton.setVisibility(View.VISIBLE);
                }
            }, 100);
        } else if (requestCode == requestShare) {
            refreshPreviewAsync();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Captions come back with sizes and positions as fractions: width 0.5 of a 1280 source gives
     * 640, and left 0.1 of a 640 preview gives 64. An empty list clears the item's words.
     */
    private void applyWordsResult(Intent data) {
        Bundle bundle = data.getExtras();
        ArrayList<WordInfo> words = bundle.getParcelableArrayList("mwords");

        timelineEditor.clearWords();
        if (words != null && words.size() > 0) {
            for (int i = 0; i < words.size(); i++) {
                WordInfo w = words.get(i);
                w.setWidth((int) (w.getWidthX() * sourceWidth));
                w.setHeight((int) (w.getHeightY() * sourceHeight));
                w.setRealX(Double.valueOf(w.getLeft() * previewWidth));
                w.setRealY(Double.valueOf(w.getTop() * previewHeight));
                timelineEditor.addWord(w);
                Logger.log("..onWordOk>>_" + i, w.toString());
            }
            videoItem.setWords(words);
        } else {
            videoItem.setWords((ArrayList<WordInfo>) null);
        }
    }

    /**
     * mode is set before switchEditMode because the mode layout it posts reads it; saveEditState
     * then snapshots the state so back can cancel.
     */
    protected final void enterStyleMode() {
        mode = 3;
        switchEditMode(false);
        saveEditState();
    }

    protected final void enterSpecialMode() {
        mode = 4;
        switchEditMode(false);
        saveEditState();
        // The effect editor starts only once the player knows the duration.
        int duration = playbackView.getDuration();
        if (duration > 0) {
            playerController.startEdit(
                    videoItem.getPath(), duration, editorCallback,
                    timelineEditor.getTimeRange());
        }
    }

    protected final void enterSoundTrackMode() {
        mode = 1;
        switchEditMode(false);
        saveEditState();
    }

    protected final void enterRecordMode() {
        mode = 2;
        switchEditMode(false);
        saveEditState();
        if (recordHintLayout != null) {
            recordHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sub-activities get the item as a bundle; waitingForResult blocks back until
     * onActivityResult.
     */
    protected final void openTrim() {
        Intent intent = new Intent(this, VideoExplorerAndTrimActivity.class);
        intent.putExtra("video_info_key", videoItem.toBundle());
        startActivityWithAnimation(intent, requestTrim);
        waitingForResult = true;
    }

    private void resetEditState() {
        timelineEditor.resetTimeline();
        videoItem.setHasEffects(false);
    }

    /**
     * Moves captions onto the trimmed timeline. When looping, only the first segment counts:
     * overlapping captions are rebased to its start and clipped to its length, so with a 2000 to
     * 6000 segment, 1000 to 3000 becomes 0 to 1000 and 5000 to 7000 becomes 3000 to 4000.
     */
    private void applyTrimAdjustment(TimelineAdjustmentForTimmer adjustment) {
        ArrayList<WordInfo> list = videoItem.getSubtitles();
        if (list != null && list.size() > 0) {
            List<TimelineAdjustmentForTimmer.TimelineItem> segments = adjustment
                    .getSegments();
            for (int i = 0; i < list.size(); i++) {
                WordInfo word = list.get(i);
                if (adjustment.isLooping()) {
                    TimelineAdjustmentForTimmer.TimelineItem firstSegment = segments.get(0);
                    if (word.getStart() < firstSegment.end
                            && word.getEnd() > firstSegment.start) {
                        if (word.getStart() <= firstSegment.start) {
                            word.setStart(0L);
                        } else {
                            word.setStart(word.getStart()
                                    - firstSegment.start);
                        }
                        if (word.getEnd() >= firstSegment.end) {
                            word.setEnd((long) (firstSegment.end - firstSegment.start));
                        } else {
                            word.setEnd(word.getEnd()
                                    - firstSegment.start);
                        }
                    } else {
                        // Captions outside the segment are removed, and the index steps back so
                        // the next caption is not skipped.
                        list.remove(i--);
                    }
                } else {
                    // Without looping, each caption is replaced by one clone per segment it
                    // overlaps, inserted where it stood.
                    List<TimelineAdjustmentForTimmer.TimelineItem> includedSegments = null;
                    for (TimelineAdjustmentForTimmer.TimelineItem segment : segments) {
                        if (word.getStart() < segment.end
                                && word.getEnd() > segment.start) {
                            if (includedSegments == null) {
                                includedSegments = new ArrayList<TimelineAdjustmentForTimmer.TimelineItem>();
                            }
                            includedSegments.add(segment);
                        }
                    }
                    WordInfo removed = list.remove(i--);
                    if (includedSegments != null
                            && includedSegments.size() > 0) {
                        for (TimelineAdjustmentForTimmer.TimelineItem event : includedSegments) {
                            WordInfo clone = new WordInfo(removed);
                            clone.setId(ExitHelper.nextId() + i);
                            // A segment starting at 0 only clips the clone's end; a later segment
                            // shifts it back by the kept length, so with 3000 kept a caption at
                            // 6000 to 7000 moves to 3000 to 4000.
                            if (event.start == 0) {
                                if (clone.getStart() < event.end) {
                                    if (clone.getEnd() > event.end) {
                                        clone.setEnd((long) event.end);
                                    }
                                    list.add(++i, clone);
                                }
                            } else {
                                clone.setStart(clone.getStart()
                                        - adjustment.getKeptLength());
                                clone.setEnd(clone.getEnd()
                                        - adjustment.getKeptLength());
                                list.add(++i, clone);
                            }
                        }
                    }
                }
            }

            // 合并同一图片的字幕片段
            SparseArray<WordInfo> array = new SparseArray<WordInfo>();
            for (int i = 0; i < list.size(); i++) {
                WordInfo word = list.get(i);
                WordInfo word2 = array.get(word.getPicPath().hashCode());
                if (word2 == null) {
                    array.append(word.getPicPath().hashCode(), word);
                } else if (word.getEnd() < word2.getEnd()) {
                    word2.setStart(word.getStart());
                } else {
                    word2.setEnd(word.getEnd());
                }
            }

            // The list is rebuilt in SparseArray key order, which is sorted by hash, and then sent
            // to both the item and the timeline.
            list.clear();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                WordInfo word = array.valueAt(i);
                if (word != null)
                    list.add(word);
            }
            array.clear();

            timelineEditor.clearWords();
            videoItem.setWords(list);
            timelineEditor.addWords(list);
        }
    }

    protected final void openCrop() {
        Intent intent = new Intent(this, VideoRotateCropActivity.class);
        intent.putExtra("video_info_key", videoItem.toBundle());
        startActivityWithAnimation(intent, requestRotate);
        waitingForResult = true;
    }

    protected final void openWords() {
        Intent intent = new Intent(this, WordsActivity.class);
        intent.putExtra("video_info_key", videoItem.toBundle());
        startActivityWithAnimation(intent, requestWords);
        waitingForResult = true;
    }

    protected final void openSpeed() {
        Intent intent = new Intent(this, VideoSpeedControlActivity.class);
        intent.putExtra("video_info_key", videoItem.toBundle());
        startActivityWithAnimation(intent, requestSpeed);
        waitingForResult = true;
    }

    /**
     * releaseEditSession runs while the item still has its old path, so a changed old path is put
     * in the list before the path, id and duration from the result replace it.
     */
    private void applyEditResult(Intent data) {
        VideoItem restoredVideo = VideoShareHelper.videoItemFromBundle(data
                .getBundleExtra("video_info_key"));
        releaseEditSession();
        videoItem.setId(restoredVideo.getId());
        videoItem.setDuration(restoredVideo.getDuration());
        videoItem.setPath(restoredVideo.getPath());
        duration = (int) videoItem.getDuration();
        playbackView.markClosed();
    }

    protected final void openJoin() {
        Intent intent = new Intent(this,
                VideoExplorerAndJoinerActivity.class);
        intent.putExtra("video_info_key", videoItem.toBundle());
        startActivityWithAnimation(intent, requestJoin);
        waitingForResult = true;
    }

    /**
     * Shifts every caption by the join offset: with an offset of 4000, 1000 to 2000 becomes 5000
     * to 6000, and each is added to the timeline again.
     */
    private void applyJoinAdjustment(TimelineAdjustmentForJoiner adjustment) {
        ArrayList<WordInfo> list = videoItem.getSubtitles();
        timelineEditor.clearWords();
        timelineEditor.resetTimeline();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                WordInfo word = list.get(i);
                word.setStart(word.getStart() + adjustment.getOffset());
                word.setEnd(word.getEnd() + adjustment.getOffset());
                list.set(i, word);
                timelineEditor.addWord(word);
            }
            videoItem.setWords(list);
        }
    }

    /**
     * Without a network an uploaded video is handled as local-only, with a warning. With a network
     * the dialog offers uploaded, local, and an extra button that deletes both.
     */
    protected final void confirmDelete() {
        boolean isUploaded = videoItem.isValidVid();
        int networkType = AppInfo.getNetworkType(this);

        String message = isUploaded ? "当前视频已上传，您需要选择删除方式！"
                : "是否删除该视频？";
        if (networkType == 0 && isUploaded) {
            message = "无网络连接,已上传视频无法删除，您是否删除本地？\n"
                    + "注意：删除本地视频后，将无法删除已上传视频！";
            isUploaded = false;
        }
        final Dialog dialog = DialogUtils.showDialog(this,
                "我的视频", message, isUploaded ? "已上传" : "是", dialogClickListener,
                isUploaded ? "本地" : "否", dialogClickListener);
        if (isUploaded) {
            ImageView extraIcon = (ImageView) dialog
                    .findViewById(R.id.ivExtra);
            Button extraButton = (Button) dialog.findViewById(R.id.btnExtra);
            extraIcon.setVisibility(View.VISIBLE);
            extraButton.setVisibility(View.VISIBLE);
            extraButton.setText("已上传和本地");
            extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteUploadedVideo(videoItem, true);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Reset clears captions, recording and style, drops the edit session, copies originalVideo
     * back into videoItem, clears the change flag and reopens the video through verifyEditable.
     */
    protected final void confirmReset() {
        if (!hasChanges) {
            DialogUtils.showMessage(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.edit_video_no_change),
                    2000);
            return;
        }
        DialogUtils.showDialog(this, R.string.app_name,
                R.string.edit_video_reset_change, android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        timelineEditor.resetTimeline();
                        videoItem.setWords(timelineEditor
                                .getWordList());
                        if (timelineEditor != null)
                            timelineEditor.clearWords();
                        videoItem.setWords((ArrayList<WordInfo>) null);
                        showControls();
                        if (soundEditor.hasRecording()) {
                            soundEditor.discardRecording();
                            mixSeekBar.clearRanges();
                        }
                        styleList.selectItem(0);
                        releaseEditSession();
                        videoItem = originalVideo.copy();
                        clearChangedFlag();
                        playbackView.markReady();
                        verifyEditable();
                    }
                }, android.R.string.cancel, null);
    }

    /**
     * Where the screen returns depends on the source: type 2 stores the item and opens the camera;
     * 1001 and 1003 store it, for 1003 only when modified, and clear back to the main screen;
     * others return to main with the saved id when updated.
     */
    protected final void finishAndReturn(boolean updated) {
        if (getSourceType() == 2) {
            VideoListManager.getInstance().insertVideo(videoItem, "0");
            Intent intent = new Intent(this, LiveCameraActivity.class);
            startActivity(intent);
        } else if (getSourceType() == 1003
                || getSourceType() == 1001) {
            if (getSourceType() == 1001
                    || isSourceModified())
                VideoListManager.getInstance().insertVideo(videoItem, "0");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (updated)
                intent.putExtra("video_updateId", savedVideo.getId());
            startActivity(intent);
            releaseEditSession();
        }
        overridePendingTransition(R.anim.activity_enter,
                R.anim.activity_exit);
        finish();
    }

    /**
     * Factors become bar positions, so 0.45 becomes 45. The duration falls back to the item's
     * value when the player has not given one, and the reset and listen buttons show only when a
     * record track exists.
     */
    protected final void refreshMixControls() {
        soundTrackFactorBar.setProgress((int) (soundEditor
                .getSoundTrackFactor() * soundTrackFactorBar.getMax()));
        recordFactorBar.setProgress((int) (soundEditor.getRecordFactor() * recordFactorBar
                .getMax()));
        if (duration == 0)
            duration = (int) videoItem.getDuration();
        soundEditor.bindSeekBar(mixSeekBar, duration);
        recordResetButton.setVisibility(soundEditor.hasRecordTrack() ? View.VISIBLE
                : View.INVISIBLE);
        listenMixButton.setVisibility(!soundEditor.hasRecordTrack() ? View.INVISIBLE
                : View.VISIBLE);
    }

    /**
     * Edits that write a new file change the path, so a different path from the original copy
     * means the source was modified.
     */
    final boolean isSourceModified() {
        return (videoItem != null) && (originalVideo != null)
                && !videoItem.getPath().equals(originalVideo.getPath());
    }

    protected final void deleteVideo(final VideoItem item) {
        // Writes the original copy, and for source type 1001 the imported original, into the video
        // list, then leaves through the UI thread.
        VideoListManager.getInstance().insertVideo(originalVideo, "0");
        if (getSourceType() == 1001) {
            VideoListManager.getInstance().insertVideo(importedVideo, "0");
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                onVideoDeleted(item, false);
            }
        });
    }

    protected final void clearChangedFlag() {
        hasChanges = false;
    }

    /**
     * From the main page a modified item is written into the video list before the temp video is
     * dropped.
     */
    protected final void releaseEditSession() {
        if (mode == 0 && isSourceModified())
            VideoListManager.getInstance().insertVideo(videoItem, "0");
        discardTempVideo();
    }

    final void discardTempVideo() {
        // Only in launch mode 0 with a recorded state is the temp file deleted and the state
        // cleared together.
        if (launchMode == 0 && originalState != null) {
            if (tempVideoPath != null) {
                File temp = new File(tempVideoPath);
                if (temp.exists()) {
                    temp.delete();
                }
                tempVideoPath = null;
            }
            originalState = null;
        }
    }

    /**
     * The controls fade for 300 ms before the activity starts, and stay invisible until
     * onActivityResult brings them back.
     */
    private void startActivityWithAnimation(final Intent intent,
                                            final int request) {
        Animation disappear = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.alpha_out);
        functionList.startAnimation(disappear);
        functionList.setVisibility(View.GONE);

        playButton.startAnimation(disappear);
        backButton.startAnimation(disappear);
        previewLayout.startAnimation(disappear);
        nextButton.startAnimation(disappear);
        playbackView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(intent, request);
                overridePendingTransition(0, 0);
                backButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                previewLayout.setVisibility(View.INVISIBLE);
            }
        }, 300);
    }

    /**
     * With hide set, the main-page look is applied at once and every mode panel is hidden.
     * Otherwise controls fade out and updateModeLayout runs after the fade, or in the next UI pass
     * on the main page; page tracking then ends for the old page name and starts for the new one.
     */
    final void switchEditMode(boolean hide) {
        if (hide) {
            // hide all mode views
            mixMusicFrame.setVisibility(View.GONE);
            timelineLayout.setVisibility(View.GONE);
            recordFrame.setVisibility(View.GONE);
            styleList.setVisibility(View.GONE);
            specialLayoutFrame.setVisibility(View.GONE);
            if (titleBar.getParent() == buttonsLayout) {
                ViewGroup parent = (ViewGroup) rootLayout.getChildAt(0);
                titleBar.setBackgroundDrawable(PlayerUtils
                        .loadDrawable(this,
                                R.drawable.video_editor_title_bar_background));
                buttonsLayout.removeView(titleBar);
                parent.addView(titleBar);
            }
            titleText.setText("");
            nextButton
                    .setText(R.string.activity_page_name_video_share);
            nextButton.setBackgroundDrawable(null);
            backButton.setBackgroundDrawable(null);
            backButton.setCompoundDrawables(PlayerUtils.loadDrawable(this,
                    R.drawable.normal_back_button_selector), null, null, null);
            backButton.setText(getString(R.string.back));
            adjustPreviewLayout();
            pageName
                    = getString(R.string.edit_video_activity_type_main);
        } else {
            if (mode != 0) {
                Animation disappear = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.alpha_out);
                disappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        rootLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                updateModeLayout();
                            }
                        });
                    }
                });
                functionList.startAnimation(disappear);
                backButton.startAnimation(disappear);
                nextButton.startAnimation(disappear);
                previewLayout.startAnimation(disappear);
                playButton.startAnimation(disappear);
            } else {
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateModeLayout();
                    }
                });
            }
            endPageTrack();
            if (mode == 0)
                pageName
                        = getString(R.string.edit_video_activity_type_main);
            else if (mode == 2)
                pageName
                        = getString(R.string.edit_video_activity_type_record_mix);
            else if (mode == 1)
                pageName
                        = getString(R.string.edit_video_activity_type_soundtrack);
            else if (mode == 3)
                pageName
                        = getString(R.string.edit_video_activity_type_videostyle);
            else if (mode == 4)
                pageName
                        = getString(R.string.edit_video_activity_type_special_add);
            startPageTrack();
        }
    }

    @SuppressLint("ResourceAsColor")
    protected final void updateModeLayout() {
        // The title-area flip turns from 90 degrees to 0 to bring the help icon in, and the main
        // page turns it from 0 to -90 before hiding it 310 ms later.
        final float centerX = 90.0f;
        float v = 0.0f;
        FlipAnimation flipAnimation = new FlipAnimation(centerX, v, 10.0f,
                10.0f, 10.0f, 10.0f);
        flipAnimation.setDuration(300);
        titleText.setCompoundDrawables(null, null, null, null);
        previewHostLayout.requestLayout();
        // Each mode sets its own title text and whether the title can be tapped; only modes 3 and
        // 4 enable it and only modes 1 and 3 show the help icon.
        if (mode == 0) {
            functionList.setVisibility(View.VISIBLE);

            if (helpIcon.getVisibility() == View.VISIBLE) {
                FlipAnimation flipAnimation1 = new FlipAnimation(v, -centerX, 10.0f,
                        10.0f, 10.0f, 10.0f);
                flipAnimation1.setDuration(300);
                helpIcon.startAnimation(flipAnimation1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helpIcon.setVisibility(View.GONE);
                    }
                }, 310);

            }
            nextButton.setEnabled(true);
            nextButton.setVisibility(View.VISIBLE);
            soundTrackHelp.setVisibility(View.GONE);
            videoStyleHelp.setVisibility(View.GONE);
        } else if (mode == 2) {
            titleText
                    .setText(R.string.edit_video_activity_type_record_mix);
            titleText.setEnabled(false);
        } else if (mode == 1) {
            titleText.setText(R.string.edit_video_activity_type_soundtrack);
            titleText.setEnabled(false);
            helpIcon.setVisibility(View.VISIBLE);
            helpIcon.startAnimation(flipAnimation);
        } else if (mode == 3) {
            titleText.setText(R.string.edit_video_activity_type_videostyle);
            titleText.setEnabled(true);
            titleText.setCompoundDrawables(PlayerUtils.loadDrawable(this,
                    R.drawable.video_style_edit_title_icon), null, null,
                    null);
            helpIcon.setVisibility(View.VISIBLE);
            helpIcon.startAnimation(flipAnimation);
        } else if (mode == 4) {
            titleText
                    .setText(R.string.edit_video_activity_type_special_add);
            titleText.setEnabled(true);
            titleText.setCompoundDrawables(null, null, null, null);
            helpIcon.setVisibility(View.GONE);
        }
        if (mode == 4) {
            titleText.setBackgroundResource(R.drawable.btn_add_background);
            titleText.setTextColor(-1);

        } else {
            titleText.setBackgroundResource(R.drawable.empty);
        }
        final Animation show = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.alpha_in);
        Animation hide = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.alpha_out);
        // Edit pages slide the bottom buttons in and update buttons and frames at once. The main
        // page slides them out and brings controls back 300 ms later.
        if (mode != 0) {
            buttonsLayout.setVisibility(View.VISIBLE);
            functionList.setVisibility(View.GONE);
            Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_up_in);
            buttonsLayout.startAnimation(slideIn);
            backButton.startAnimation(show);
            backButton.setVisibility(View.VISIBLE);
            nextButton.startAnimation(show);
            nextButton.setVisibility(View.VISIBLE);
            previewLayout.startAnimation(show);

            playButton.startAnimation(show);
            playButton.setVisibility(View.VISIBLE);
            updateModeButtons();
            updateModeFrames();
            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    previewLayout.requestLayout();
                }
            });

        } else {
            setRecordMode(false);
            previewLayout.startAnimation(hide);
            playButton.startAnimation(hide);
            functionList.setVisibility(View.GONE);
            Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_down_out);
            buttonsLayout.startAnimation(slideOut);
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButton.startAnimation(show);
                    backButton.setVisibility(View.VISIBLE);
                    nextButton.startAnimation(show);
                    nextButton.setVisibility(View.VISIBLE);
                    previewLayout.startAnimation(show);
                    playButton.startAnimation(show);
                    playButton.setVisibility(View.VISIBLE);
                    functionList.startAnimation(show);
                    functionList.setVisibility(View.VISIBLE);
                    updateModeButtons();
                    updateModeFrames();
                }
            }, 300);
        }
    }

    /**
     * Modes 1 to 4 each show one panel and mode 0 shows none.
     */
    private void updateModeFrames() {
        setVisibilityById(R.id.llFrameMixMusic, mode == 1);
        setVisibilityById(R.id.llFrameMixRecordAudio,
                mode == 2);
        setVisibilityById(R.id.lvVideoStyle, mode == 3);

        setVisibilityById(R.id.special_layout_frame, mode == 4);
    }

    /**
     * On edit pages the title bar moves into the bottom buttons area and the next and back buttons
     * become accept and close; the main page moves it back to the first child of rootLayout.
     */
    private void updateModeButtons() {
        if (mode == 0) {
            if (titleBar.getParent() == buttonsLayout) {
                ViewGroup parent = (ViewGroup) rootLayout.getChildAt(0);
                titleBar.setBackgroundDrawable(PlayerUtils
                        .loadDrawable(this,
                                R.drawable.video_editor_title_bar_background));
                buttonsLayout.removeView(titleBar);
                parent.addView(titleBar);
            }
            titleText.setText("");
            nextButton
                    .setText(R.string.activity_page_name_video_share);
            nextButton.setBackgroundDrawable(null);
            backButton.setBackgroundDrawable(null);
            backButton.setCompoundDrawables(PlayerUtils.loadDrawable(this,
                    R.drawable.normal_back_button_selector), null, null, null);
            backButton.setText(getString(R.string.back));
        } else {
            if (titleBar.getParent() != buttonsLayout) {
                ViewGroup parent = (ViewGroup) rootLayout.getChildAt(0);
                titleBar.setBackgroundDrawable(PlayerUtils
                        .loadDrawable(this,
                                R.drawable.video_import_bottom_bg));
                parent.removeView(titleBar);
                buttonsLayout.addView(titleBar);
            }

            if (mode == 4) {
                nextButton.setText(null);
                nextButton.setBackgroundResource(R.drawable.new_btn_accept);

            } else {
                nextButton.setText("完成");
                nextButton.setBackgroundDrawable(null);
                nextButton.setBackgroundDrawable(PlayerUtils.loadDrawable(this,
                        R.drawable.btn_accept));

                nextButton.setEnabled(true);
            }
            backButton.setCompoundDrawables(null, null, null, null);
            backButton.setText("");
            backButton.setBackgroundDrawable(PlayerUtils.loadDrawable(this,
                    R.drawable.btn_close));
        }
    }

    /**
     * The preview is placed above the function list when half its height plus the list's height
     * passes half the screen but both together still fit: screen 1920, preview 1000 and list 600
     * give 1100 over 960 and 1600 under 1920. Otherwise a preview already placed above goes back
     * to the centre.
     */
    private void adjustPreviewLayout() {
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        int previewWidth = previewLayout.getWidth();
        int previewHeight = previewLayout.getHeight();
        int functionBarHeight = functionList.getHeight();

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(previewWidth,
                previewHeight);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewLayout
                .getLayoutParams();
        if (previewHeight / 2 + functionBarHeight > screenHeight / 2
                && (previewHeight + functionBarHeight < screenHeight)) {
            p.addRule(RelativeLayout.ABOVE, functionList.getId());
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            previewLayout.setLayoutParams(p);
        } else if (params.getRules() != null
                && (params.getRules()[RelativeLayout.ABOVE]) != 0) {
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            previewLayout.setLayoutParams(p);
        }

    }

    /**
     * Gathers timeline state, mix config, time range and audio state; onNextClicked compares it
     * with originalState to decide whether the temp video is stale.
     */
    final EditSnapshot captureEditState() {
        EditSnapshot snapshot = new EditSnapshot();
        snapshot.setTimelineState(timelineEditor.getTimelineState());
        snapshot.setMixState(timelineEditor.getMixConfig());
        snapshot.setRange(timelineEditor.getTimeRange());
        soundEditor.saveTo(snapshot);
        return snapshot;
    }

    /**
     * Shows the controls first so playback stops, then records everything onBackPressed needs to
     * cancel the page.
     */
    private void saveEditState() {
        showControls();
        pendingState = captureEditState();
        soundEditor.pauseRecording();
        savedHasChanges = hasChanges;
        savedOriginalState = originalState;
        savedTempVideoPath = tempVideoPath;
    }

    /**
     * True only in launch mode 0 with a recorded state and a temp file that exists.
     */
    final boolean hasTempVideoFile() {
        return (launchMode == 0 && (originalState != null)
                && (tempVideoPath != null)) ? new File(tempVideoPath).exists() : false;
    }

    /**
     * Only while the native editor is working: the timeline gets the preview size on a background
     * thread and the player is asked to render again.
     */
    private void refreshPreviewAsync() {
        if (MobileVideoEditorJNI.isEditing()) {
            DialogUtils.showLoading(VideoEditorAcitivity.this, "");
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    timelineEditor.setSize(previewWidth,
                            previewHeight);
                    playbackView.markReady();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissLoading();
                        }
                    });

                }
            });
        }
    }

    protected final CharSequence getBackLabel() {
        return getString(R.string.back);
    }
}
