/*
 * Lets the user keep a time range of one video, turn it in quarter steps and optionally crop it to
 * a square, previewing it in a TextureViewPlayer. The video is then either passed unchanged to
 * VideoEditorAcitivity or converted first. onCreate builds the VideoItem from a bundle extra or a
 * shared content Uri, wires the buttons, seek bar and image-drag listeners, and starts loading the
 * player. onPrepared then feeds the frame size to setVideoSize, which sets the crop aspect and a
 * first oversize flag. The seek bar and drag listeners share activeHandle, playPosition,
 * needsPrepare and isOversize, and play pushes a changed range to the player only when
 * needsPrepare is set. Next opens the editor directly only with no rotation, no square crop and
 * isOversize false; otherwise it runs MobileVideoConvertor into a temp file, and saveCroppedVideo
 * hands both files to the editor.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.gallery.GalleryColumns;
import com.rd.xpkuisdk.crop.CropView;
import com.rd.kx.modal.CropParams;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.ui.CancelableTask;
import com.rd.kx.ui.RelationForRangeSeekBarImageView;
import com.rd.kx.ui.SuperRangeSeekBar;
import com.rd.kx.util.PlayerUtils;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateRelativeLayout;

import java.util.Date;

/**
 * Screen for trimming, rotating and square-cropping a video before it reaches the editor.
 * The seek bar's start position marks the earliest point of the kept range and its end position
 * the latest: a full clip has start 0 and end equal to the duration.
 */
public class VideoImportActivity extends BaseActivity {
    /**
     * Rotation in degrees, stepped by the rotate button through 0, 90, 180 and 270. Next uses it
     * to decide whether conversion is needed and passes it, adjusted, to the crop parameters.
     */
    int rotation = 0;
    /**
     * True while the square crop is selected. clickView toggles it, and Next uses it both to force
     * conversion and to choose the centred square with a 480 by 480 output.
     */
    boolean cropFullFrame = false;
    /**
     * When true, Next converts even without rotation or square crop. setVideoSize first sets it
     * from the frame size alone; every range edit then recomputes it from the trim, the duration
     * and the size.
     */
    boolean isOversize = false;
    /**
     * Temp file the converter writes to. It is set just before conversion starts and cleared once
     * a cancelled or failed output has been deleted.
     */
    String outputPath;
    /**
     * Last position in milliseconds, reported by the player or set by a range edit. clickView
     * seeks back to it after changing the player's layout.
     */
    int playPosition;
    /**
     * Which range bound edits apply to: 1 for the start, 2 for the end. Only onTouchStart changes
     * it; the drag listener and the seek bar callbacks read it.
     */
    private int activeHandle = 1;
    /**
     * Set by every range edit so that the next play call pushes the new range to the player before
     * starting. play clears it.
     */
    private boolean needsPrepare = true;
    /**
     * True when the frame is wider than tall. It selects horizontal or vertical negative margins
     * when the square crop is toggled.
     */
    private boolean isLandscape = false;
    float videoWidth = 0, videoHeight = 0;
    /**
     * Despite the name, this holds the projected total conversion time in seconds, computed in
     * onProgress from elapsed time and the progress count.
     */
    int convertPercent = 0;
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * Speed factor passed to setPlayRange. Nothing here changes it from 1.
     */
    private float scale = 1.0f;
    /**
     * Exists only from a converting Next until onDestroy, which detaches its listener and stops
     * it.
     */
    MobileVideoConvertor convertor;
    /**
     * Set when the progress dialog is cancelled. onComplete then deletes the output instead of
     * opening the editor.
     */
    protected boolean cancelled;
    private ImageView playStateView;
    private TextView beginTimeView, endTimeView, durationView, changeNumView;
    protected MobileVideoSnapshot snapshot;
    TextureViewPlayer player;
    VideoItem video;
    SuperRangeSeekBar rangeSeekBar;
    private RelationForRangeSeekBarImageView relationImageView;
    private RotateRelativeLayout rotateLayout;
    private PreviewFrameLayout previewLayout;
    CropView cropView;
    private ImageView cropImageView;
    private ExtButton cancelButton, nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_import);
        Intent intent = getIntent();
        // Without the bundle extra, the video comes from a shared content Uri in EXTRA_STREAM.
        // When that Uri is missing, finish is called and video stays null.
        if (intent.getBundleExtra("video_info_key") == null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                // Columns are read by index from GalleryColumns.PROJECTION: 0 for the id, 1 for
                // the path and 7 for the duration.
                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri,
                        GalleryColumns.PROJECTION, null, null, null);
                video = new VideoItem();
                if (cursor != null && cursor.moveToFirst()) {
                    long duration = cursor.getLong(7);
                    video.setDuration(duration);
                    video.setDate(new Date());
                    String path = cursor.getString(1);
                    video.setPath(path);
                    video.setId(cursor.getInt(0));
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    video.setPath(uri.getPath());
                }
                final VideoInfo videoInfo = new VideoInfo();
                try {
                    // If the probe throws, the error is printed and setup continues with the
                    // normal import screen.
                    MobileVideoSnapshot.getMediaInfo(video.getPath(), videoInfo, new EffectSettings());
                    // Small videos need no conversion and go straight to the editor
                    if (videoInfo.getWidth() < 640 && videoInfo.getHeight() < 640) {
                        // openEditor calls finish, but onCreate still runs on and builds the views
                        // below.
                        openEditor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        } else {
            video = VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra("video_info_key"));
        }
        // This is also null when videoItemFromBundle yields null. In that case none of the views
        // or listeners below are set up.
        if (video == null) {
            finish();
        } else {
            cancelButton = (ExtButton) findViewById(R.id.btn_importCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            nextButton = (ExtButton) findViewById(R.id.btn_importNext);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pausing first leaves the player idle while the editor opens or conversion
                    // runs, and shows the play icon again.
                    pause();
                    // Uses the state at the moment of the click. For example, a 200000 ms, 480 by
                    // 360 clip, untrimmed and unrotated with no square crop, goes straight to the
                    // editor with its original file.
                    if (rotation == 0 && !cropFullFrame && !isOversize) {
                        openEditor();
                        return;
                    } else {
                        VideoInfo videoInfo = new VideoInfo();
                        EffectSettings effectSettings = new EffectSettings();
                        CropParams cropParams = new CropParams();
                        int outWidth = 0, outHeight = 0;
                        // Only the RectF object is reused: every branch below overwrites its
                        // bounds with frame coordinates.
                        RectF rectF = cropView.getCropRect();
                        // Round the output size up to a multiple of 4
                        outWidth = Math.round(videoWidth);
                        // For example, a width of 854 rounds to 854 and steps up to 856; a height
                        // of 480 stays 480.
                        while (outWidth % 4 != 0) {
                            outWidth++;
                        }
                        outHeight = Math.round(videoHeight);
                        while (outHeight % 4 != 0) {
                            outHeight++;
                        }

                        // The square is centred on the longer side and uses the full shorter side.
                        // A 1280 by 720 frame gives (280, 0, 1000, 720), and the output is fixed
                        // at 480 by 480 whatever the source size.
                        if (cropFullFrame) {
                            if (videoWidth > videoHeight) {
                                rectF.set((videoWidth - videoHeight) / 2, 0, videoWidth - (videoWidth - videoHeight) / 2, videoHeight);
                            } else if (videoWidth < videoHeight) {
                                rectF.set(0, (videoHeight - videoWidth) / 2, videoWidth, videoHeight - (videoHeight - videoWidth) / 2);
                            } else {
                                rectF.set(0, 0, videoWidth, videoHeight);
                            }
                            outWidth = outHeight = 480;
                        } else {
                            // Without the square crop the whole frame is kept. Only a longer side
                            // over 640 is scaled to 640, keeping the aspect, so 1280 by 720
                            // becomes 640 by 360. A scaled short side is not re-rounded to a
                            // multiple of 4, and square frames keep their rounded size.
                            rectF.set(0, 0, videoWidth, videoHeight);
                            if (videoHeight < videoWidth) {
                                if (640 < videoWidth) {
                                    outWidth = 640;
                                    outHeight = Math.round(videoHeight * 640 / videoWidth);
                                }
                            } else if (videoWidth < videoHeight) {
                                if (640 < videoHeight) {
                                    outWidth = Math.round(videoWidth * 640 / videoHeight);
                                    outHeight = 640;
                                }
                            }
                        }

                        // Probes the source file for its own stored size, used in the rect
                        // arithmetic below. A zero or negative result makes Next return without
                        // converting or showing anything; saveCroppedVideo stores the same call's
                        // result as a duration.
                        if (MobileVideoSnapshot.getMediaInfo(video.getPath(), videoInfo, effectSettings) <= 0) {
                            return;
                        }

                        // This local copy shadows the field, so the 90 and 270 swap below does not
                        // change the field or the on-screen rotation.
                        int rotation = VideoImportActivity.this.rotation;
                        if (rotation > 0) {
                            if (rotation == 90 || rotation == 270) {
                                // 90 and 270 trade places while 0 and 180 pass unchanged. The
                                // swapped value is both the matrix angle and what setRotation
                                // receives.
                                rotation = (rotation + 180) % 360;
                            }
                            Matrix matrix = new Matrix();
                            matrix.setRotate(rotation);
                            matrix.setRotate(rotation, 0, 0);
                            // The matrix turns about the origin, so the mapped rect lands at
                            // negative coordinates. The modulo arithmetic below folds them back
                            // into the frame.
                            matrix.mapRect(rectF);
                        }
                        Rect rect = new Rect();
                        // Left and top are offsets, while right and bottom are margins measured
                        // from the far edges, each taken modulo the side length. For quarter
                        // turns, the stored width and height swap roles. Example: a 1280 by 720
                        // square crop with field rotation 90 turns by 270, maps to (0, -1000, 720,
                        // -280) and gives the rect (0, 280, 0, 280).
                        if (rotation == 90 || rotation == 270) {
                            rect.set((Math.round(rectF.left) + videoInfo.getHeight()) % videoInfo.getHeight(),
                                    (Math.round(rectF.top) + videoInfo.getWidth()) % videoInfo.getWidth(),
                                    (videoInfo.getHeight() - Math.round(rectF.right)) % videoInfo.getHeight(),
                                    (videoInfo.getWidth() - Math.round(rectF.bottom)) % videoInfo.getWidth());
                        } else {
                            // Unrotated example, with the probe also reporting 1280 by 720: rectF
                            // (280, 0, 1000, 720) gives (280, 0, 280, 0), so 280 is trimmed on the
                            // left and right and nothing at the top or bottom.
                            rect.set((Math.round(rectF.left) + videoInfo.getWidth()) % videoInfo.getWidth(),
                                    (Math.round(rectF.top) + videoInfo.getHeight()) % videoInfo.getHeight(),
                                    (videoInfo.getWidth() - Math.round(rectF.right)) % videoInfo.getWidth(),
                                    (videoInfo.getHeight() - Math.round(rectF.bottom)) % videoInfo.getHeight());
                        }
                        cropParams.setCropRect(rect);
                        cropParams.setRotation(rotation);
                        // Adding the remainder by 2 makes an odd side even, so 641 becomes 642;
                        // multiples of 4 pass unchanged.
                        videoInfo.setOutputSize(outWidth + outWidth % 2, outHeight + outHeight % 2);
                        convertor = new MobileVideoConvertor();
                        long startTime = rangeSeekBar.getStartPosition();
                        long endTime = rangeSeekBar.getEndPosition();
                        convertor.setListener(new MobileVideoConvertor.ConvertListener() {
                            // Dialog for this run. It is nulled when the user cancels or the run
                            // ends, so later callbacks skip it.
                            private CancelableTask dialog;

                            @Override
                            public void onStart() {
                                // Cancelling the dialog marks the run cancelled, drops the dialog
                                // reference and stops the converter. onComplete then removes the
                                // partial output.
                                dialog = DialogUtils.showProgressDialog(VideoImportActivity.this,
                                        "", true, new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                cancelled = true;
                                                dialog = null;
                                                convertor.stopConvert();
                                            }
                                        });
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setMessage(getString(R.string.crop_video_importing));
                                // Keeps the screen on for the run. onComplete and onError both
                                // clear the flag.
                                VideoImportActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                // Records the time that onProgress estimates from and onComplete
                                // logs against.
                                PlayerUtils.markStartTime();
                            }

                            @Override
                            public void onProgress(int count) {
                                // With fewer than two progress units there is no usable rate, so
                                // only a waiting message appears and the bar stays as it is.
                                if (count < 2) {
                                    if (dialog != null) {
                                        dialog.setMessage("计算剩余时间...");
                                    }
                                    return;
                                } else if (count > 1) {
                                    // Treating count as percent done, 100 × elapsed / count
                                    // projects the total seconds. After 10 s at count 20 the total
                                    // is 50, and the message shows 40 s left.
                                    convertPercent = Math.round((float) 100 * PlayerUtils.getElapsedSeconds()
                                            / count);
                                }
                                if (dialog != null) {
                                    dialog.setIndeterminate(false);
                                    dialog.setProgress(count);
                                    dialog.refreshProgress();
                                    dialog.setMessage("剩余时长:"
                                            + Math.abs(Math.round(convertPercent - PlayerUtils.getElapsedSeconds())) + "秒");

                                }
                            }

                            @Override
                            public void onComplete() {
                                // Only a run that was not cancelled reaches saveCroppedVideo,
                                // which leaves this screen after its background step.
                                if (!cancelled) {
                                    PlayerUtils.logElapsedTime("VideoImportActivity", "Video import");
                                    saveCroppedVideo();
                                } else if (outputPath != null) {
                                    DialogUtils.showMessage(VideoImportActivity.this,
                                            getString(R.string.app_name),
                                            getString(R.string.crop_video_import_cancel),
                                            2000);
                                    MediaUtils.deleteFile(outputPath);
                                    outputPath = null;
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                VideoImportActivity.this.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }

                            @Override
                            public void onError(int error) {
                                Log.e("VideoImportActivity", "MobileVideoConvertor failed,ret:"
                                        + error);
                                // A failure gets the same cleanup as a cancel, with the failure
                                // message, and the screen stays open for another try.
                                if (outputPath != null) {
                                    DialogUtils.showMessage(VideoImportActivity.this,
                                            getString(R.string.app_name),
                                            getString(R.string.crop_video_import_failed),
                                            2000);
                                    MediaUtils.deleteFile(outputPath);
                                    outputPath = null;
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                VideoImportActivity.this.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        });
                        // A fresh temp path is made for each conversion. It must be set before
                        // startConvert, because the callbacks and saveCroppedVideo read it.
                        outputPath = AppCacheDir.getTempFilePath("crop", "mp4");
                        convertor.setInputs(videoInfo, effectSettings, cropParams);
                        // The start position is the earlier bound of the range.
                        convertor.setTrimRange(rangeSeekBar.getStartPosition(), rangeSeekBar.getEndPosition());
                        convertor.startConvert(video.getPath(), outputPath);
                        cancelled = false;
                    }
                }
            });
            beginTimeView = (TextView) findViewById(R.id.tvVideoBeginTime);
            endTimeView = (TextView) findViewById(R.id.tvVideoEndTime);
            durationView = (TextView) findViewById(R.id.tvVideoDurationTime);
            rotateLayout = (RotateRelativeLayout) findViewById(R.id.rotateRalativeLayout);
            previewLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoImportFramePreview);
            previewLayout.setAspectRatio(1.0);
            cropView = (CropView) findViewById(R.id.cvVideoCrop);
            rangeSeekBar = (SuperRangeSeekBar) findViewById(R.id.m_superRangeSeekBar);
            // The seek bar starts locked. play unlocks it, and pause and onTouchStart lock it
            // again.
            rangeSeekBar.reset();
            rangeSeekBar.setInteractive(false);
            rangeSeekBar.setHorizontalFadingEdgeEnabled(false);
            rangeSeekBar.setListener(this.rangeListener);
            rangeSeekBar.refresh();
            relationImageView = (RelationForRangeSeekBarImageView) findViewById(R.id.ivRelationForRangeSeekBarImageView);
            relationImageView.setListener(imageListener);
            playStateView = (ImageView) findViewById(R.id.ivVideoImportPlayState);
            changeNumView = (TextView) findViewById(R.id.tv_ChangeNum);
            cropImageView = (ImageView) findViewById(R.id.imgCropVideo);
            ViewGroup rlVideoImportBottom = (ViewGroup) findViewById(R.id.rlVideoImportBottom);
            // The bottom panel slides in here; onBackPressed slides it back out before finishing.
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
            rlVideoImportBottom.startAnimation(animation);
            this.player = (TextureViewPlayer) findViewById(R.id.vvMain);
            this.player.setPlayerListener(new TextureViewPlayer.PlayerListener() {
                @Override
                public void onPlayStateChanged(boolean stop) {
                }

                @Override
                public void onPrepared(TextureViewPlayer player) {
                    // The frame size is known only once the player is prepared, so crop, aspect
                    // and oversize setup wait for this callback.
                    VideoImportActivity.this.setVideoSize(player.getVideoWidth(), player.getVideoHeight());
                }

                @Override
                public boolean onError(TextureViewPlayer player) {
                    DialogUtils.showMessage(VideoImportActivity.this, "", "暂时无法预览，请重试！", 0);
                    return true;
                }

                @Override
                public void onCompletion(TextureViewPlayer player) {
                    // At the end of the file, playback rewinds to the start bound and stays
                    // paused.
                    pause();
                    long value = rangeSeekBar.getStartPosition();
                    VideoImportActivity.this.player.seekTo((int) value);
                    rangeSeekBar.setPlayPosition(value);
                }

                @Override
                public void onProgress(TextureViewPlayer player, int ms) {
                    playPosition = ms;
                    // Past the seek bar's end position playback stops and returns to the
                    // earliest point.
                    if (ms <= rangeSeekBar.getEndPosition()) {
                        rangeSeekBar.setPlayPosition(ms);
                    } else {
                        pause();
                        long value = rangeSeekBar.getStartPosition();
                        VideoImportActivity.this.player.seekTo((int) value);
                        rangeSeekBar.setPlayPosition(value);
                    }
                }

                @Override
                public void onStopped() {
                }
            });
            // Loading starts here, and onPrepared later calls setVideoSize.
            this.player.setDataSource(video.getPath());
        }
    }

    @Override
    protected void onResume() {
        // The snapshot is created on the first resume and kept across pauses. onDestroy releases
        // it on a background thread.
        if (snapshot == null) {
            snapshot = new MobileVideoSnapshot();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Besides pausing the player, this shows the play icon and locks the seek bar whenever the
        // screen leaves the foreground.
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The converter and player are torn down before the snapshot release is queued. player is
        // nulled, so anything still posted that reads it must not run after this.
        if (convertor != null) {
            // The screen is gone: nothing more is reported to it.
            convertor.setListener(null);
            convertor.stopConvert();
            convertor = null;
        }
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                if (snapshot != null) {
                    snapshot.release();
                    snapshot = null;
                }
            }
        });
        super.onDestroy();
    }

    @Override
    public void clickView(View v) {
        final int id = v.getId();
        // The play-state icon toggles between play and pause.
        if (id == R.id.ivVideoImportPlayState) {
            if (player.isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (id == R.id.imgRotateVideo) {
            // 270 plus 90 wraps to 0, so four presses return to the original orientation.
            rotation = (rotation + 90) % 360;
            rotateLayout.rotateTo(rotation);
            // Only while paused is the current position sought again, 150 ms after the layout
            // starts rotating.
            if (!player.isPlaying()) {
                rotateLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.seekTo(player.getCurrentPosition());
                    }
                }, 150);
            }
        } else if (id == R.id.imgCropVideo) {
            // The icon is chosen from the state before the toggle below flips it.
            if (cropFullFrame) {
                cropImageView.setImageResource(R.drawable.edit_crop_proportion_click_n);
            } else {
                cropImageView.setImageResource(R.drawable.video_editor_trim_original_n);
            }
            if (isLandscape) {
                boolean isFull = cropFullFrame;
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) player.getLayoutParams();
                if (isFull) {
                    lps.setMargins(0, 0, 0, 0);
                    // This is an exact float comparison. 1920 by 1080 and 1280 by 720 both match
                    // 16:9, while 854 by 480 gives 1.7791667 and falls to 4:3.
                    if (videoWidth / videoHeight == 16.0f / 9.0f) {
                        cropView.setAspectRatio(16, 9);
                    } else {
                        cropView.setAspectRatio(4, 3);
                    }
                    cropFullFrame = false;
                } else {
                    // Margins of -270 on the left and right widen the player 270 pixels past each
                    // side of its parent for the square view. Zero margins restore the normal fit.
                    lps.setMargins(-270, 0, -270, 0);
                    cropView.setSquareAspect();
                    cropFullFrame = true;
                }
                Animation anim = AnimationUtils.loadAnimation(VideoImportActivity.this, android.R.anim.fade_out);
                player.startAnimation(anim);
                // The player fades out and is hidden while its layout changes. It is sought back
                // to playPosition, and ShowPlayerRunnable2 shows it again 500 ms later.
                player.setVisibility(View.GONE);
                player.setLayoutParams(lps);
                player.seekTo(playPosition);
                player.postDelayed(new ShowPlayerRunnable2(VideoImportActivity.this), 500);
            } else {
                boolean isFull = cropFullFrame;
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) player.getLayoutParams();
                if (isFull) {
                    lps.setMargins(0, 0, 0, 0);
                    if (videoWidth / videoHeight == 9.0f / 16.0f) {
                        cropView.setAspectRatio(9, 16);
                    } else {
                        cropView.setAspectRatio(3, 4);
                    }
                    cropFullFrame = false;
                } else {
                    // Portrait uses top and bottom margins instead, and ShowPlayerRunnable
                    // restores visibility.
                    lps.setMargins(0, -270, 0, -270);
                    cropView.setSquareAspect();
                    cropFullFrame = true;
                }
                Animation anim = AnimationUtils.loadAnimation(VideoImportActivity.this, android.R.anim.fade_out);
                player.startAnimation(anim);
                player.setVisibility(View.GONE);
                player.setLayoutParams(lps);
                player.seekTo(playPosition);
                player.postDelayed(new ShowPlayerRunnable(VideoImportActivity.this), 500);
            }
        }
    }

    /**
     * Fine-tuning by dragging on the image. Handle 1 moves the seek bar's start position (the
     * earlier bound) and handle 2 its end position.
     */
    private RelationForRangeSeekBarImageView.TouchListener imageListener = new RelationForRangeSeekBarImageView.TouchListener() {
        // Position of the active bound when the finger went down. onMove shows the change since
        // then.
        long pressPosition = 0;

        @Override
        public void onPress() {
            // The bound is whichever handle the seek bar last reported in onTouchStart.
            if (activeHandle == 1) {
                pressPosition = rangeSeekBar.getStartPosition();
            } else if (activeHandle == 2) {
                pressPosition = rangeSeekBar.getEndPosition();
            }
        }

        @Override
        public void onRelease() {
            changeNumView.setVisibility(View.GONE);
        }

        @Override
        public void onMove(boolean isMoveRight, double number) {
            // Every move pauses playback and ends by setting needsPrepare, so the next play uses
            // the edited range.
            pause();
            changeNumView.setVisibility(View.VISIBLE);
            long position = 0;
            if (activeHandle == 1) {
                position = rangeSeekBar.getStartPosition();
                // The offset label is computed before this move's step is applied, so it lags one
                // step behind.
                if (position > pressPosition) {
                    changeNumView.setText("+" + TimeFormat.format(position - pressPosition, true, true));
                } else {
                    changeNumView.setText("-" + TimeFormat.format(pressPosition - position, true, true));
                }
                if (isMoveRight) {
                    // A rightward step of the start is dropped once the range is 1100 ms or less,
                    // while leftward steps always apply. For example, start 5000 and end 6000
                    // ignores the step.
                    if (rangeSeekBar.getEndPosition() - rangeSeekBar.getStartPosition() <= 1100) {
                        number = 0;
                    }
                    rangeSeekBar.setStartPosition((long) (position + number));
                } else {
                    rangeSeekBar.setStartPosition((long) (position - number));
                }
            } else if (activeHandle == 2) {
                position = rangeSeekBar.getEndPosition();
                if (position > pressPosition) {
                    changeNumView.setText(" + " + TimeFormat.format(position - pressPosition, true, true));
                } else {
                    changeNumView.setText(" - " + TimeFormat.format(pressPosition - position, true, true));
                }
                if (isMoveRight) {
                    rangeSeekBar.setEndPosition((long) (position + number));
                } else {
                    // Mirrors the start rule: a leftward step of the end is dropped once the range
                    // is 1100 ms or less.
                    if (rangeSeekBar.getEndPosition() - rangeSeekBar.getStartPosition() <= 1100) {
                        number = 0;
                    }
                    rangeSeekBar.setEndPosition((long) (position - number));
                }
            }
            beginTimeView.setText(rangeSeekBar.getStartText());
            durationView.setText(rangeSeekBar.getLabelText());
            endTimeView.setText(rangeSeekBar.getEndText());
            if (activeHandle == 2) {
                // The preview jumps to the bound just edited, and playPosition follows it for
                // later re-layouts.
                player.seekTo((int) rangeSeekBar.getEndPosition());
                playPosition = (int) rangeSeekBar.getEndPosition();
            } else {
                playPosition = (int) rangeSeekBar.getStartPosition();
                player.seekTo((int) rangeSeekBar.getStartPosition());
            }
            needsPrepare = true;
            // False only when the whole clip is kept, it lasts at most 300000 ms and neither side
            // exceeds 640. A 400000 ms clip therefore always needs conversion, even untrimmed.
            isOversize = !(rangeSeekBar.getStartPosition() == 0
                    && rangeSeekBar.getEndPosition() == Math.min(300000L, video.getDuration())
                    && 300000L >= video.getDuration() && !(Math.max(videoWidth, videoHeight) > 640.0f));
        }

        @Override
        public void onTap() {
            // A tap on the image toggles playback like the play icon.
            if (player.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    };

    private SuperRangeSeekBar.SeekBarListener rangeListener = new SuperRangeSeekBar.SeekBarListener() {
        // Mode from the last onTouchStart; onPositionChanged branches on it.
        private int mode = 0;

        @Override
        public boolean onTouchStart(int mode) {
            pause();
            this.mode = mode;
            // Only modes 1 and 2 select a bound; any other mode keeps the previous activeHandle.
            switch (mode) {
                case 1:
                case 2:
                    activeHandle = mode;
                    break;
            }
            switch (mode) {
                case 0:
                    // Mode 0 returns false to leave the touch unhandled, but playback has already
                    // been paused above.
                    return false;
                case 3:
                    // In mode 3 the seek bar stays interactive, and onPositionChanged seeks the
                    // player while tracking. Other modes lock it.
                    rangeSeekBar.setInteractive(true);
                    break;
                default:
                    rangeSeekBar.setInteractive(false);
                    break;
            }
            return true;
        }

        @Override
        public void onScrolled() {
            // Same label, seek, needsPrepare and oversize bookkeeping as the drag listener's
            // onMove.
            beginTimeView.setText(rangeSeekBar.getStartText());
            durationView.setText(rangeSeekBar.getLabelText());
            endTimeView.setText(rangeSeekBar.getEndText());
            if (activeHandle == 2) {
                player.seekTo((int) rangeSeekBar.getEndPosition());
                playPosition = (int) rangeSeekBar.getEndPosition();
            } else {
                playPosition = (int) rangeSeekBar.getStartPosition();
                player.seekTo((int) rangeSeekBar.getStartPosition());
            }
            needsPrepare = true;
            isOversize = !(rangeSeekBar.getStartPosition() == 0
                    && rangeSeekBar.getEndPosition() == Math.min(300000L, video.getDuration())
                    && 300000L >= video.getDuration() && !(Math.max(videoWidth, videoHeight) > 640.0f));
        }

        @Override
        public void onPositionChanged(long pos) {
            switch (mode) {
                case 3:
                    // While tracking in mode 3 the player just follows pos. Otherwise the case
                    // falls through to the bound update used by modes 1 and 2.
                    if (rangeSeekBar.isTracking()) {
                        player.seekTo((int) pos);
                        break;
                    }
                case 1:
                case 2:
                    beginTimeView.setText(rangeSeekBar.getStartText());
                    durationView.setText(rangeSeekBar.getLabelText());
                    endTimeView.setText(rangeSeekBar.getEndText());
                    if (activeHandle == 2) {
                        player.seekTo((int) rangeSeekBar.getEndPosition());
                        playPosition = (int) rangeSeekBar.getEndPosition();
                    } else {
                        playPosition = (int) rangeSeekBar.getStartPosition();
                        player.seekTo((int) rangeSeekBar.getStartPosition());
                    }
                    needsPrepare = true;
                    // Same rule as in onMove: any trim, a clip over 300000 ms or a side over 640
                    // sets isOversize.
                    isOversize = !(rangeSeekBar.getStartPosition() == 0
                            && rangeSeekBar.getEndPosition() == Math.min(300000L, video.getDuration())
                            && 300000L >= video.getDuration() && !(Math.max(videoWidth, videoHeight) > 640.0f));
                    break;
            }
        }

        @Override
        public void onRangeChanged(long start, long end, long position) {
        }
    };

    /**
     * Sends the unconverted video with source type 1003, then closes this screen with a slide
     * transition.
     */
    final void openEditor() {
        Intent intent = new Intent(this, VideoEditorAcitivity.class);
        intent.putExtra("video_info_key", video.toBundle());
        intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 1003);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
        VideoImportActivity.this.finish();
    }

    /**
     * The crop area is a square as wide as the screen in pixels. The aspect is picked with the
     * same exact ratio test as clickView, the crop view is hidden, the player is rewound to 0 and
     * the seek bar receives the video.
     */
    protected final void setVideoSize(int mVideoWidth, int mVideoHeight) {
        videoWidth = mVideoWidth;
        videoHeight = mVideoHeight;
        // This first value depends on size alone; every later range edit also weighs the trim and
        // the duration.
        isOversize = Math.max(videoWidth, videoHeight) > 640.0f;
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        int width = dMetrics.widthPixels;
        // On a screen 1080 pixels wide this is 1080 by 1080, the same square shape previewLayout
        // was given in onCreate.
        RectF bound = new RectF(0, 0, width, width);
        cropView.initCrop(bound, bound);
        if (mVideoWidth > mVideoHeight) {
            isLandscape = true;
            if (videoWidth / videoHeight == 16.0f / 9.0f) {
                cropView.setAspectRatio(16, 9);
            } else {
                cropView.setAspectRatio(4, 3);
            }
        } else {
            isLandscape = false;
            if (videoWidth / videoHeight == 9.0f / 16.0f) {
                cropView.setAspectRatio(9, 16);
            } else {
                cropView.setAspectRatio(3, 4);
            }
        }
        player.seekTo(0);
        cropView.setVisibility(View.GONE);
        rangeSeekBar.setVideoItem(video);
    }

    /**
     * The range is applied only after an edit set needsPrepare. The start itself is posted 300 ms
     * later, which then hides the play icon and unlocks the seek bar.
     */
    protected final void play() {
        if (needsPrepare) {
            player.setPlayRange(rangeSeekBar.getStartPosition(),
                    rangeSeekBar.getEndPosition(), scale);
            player.seekTo((int) rangeSeekBar.getStartPosition());
            rangeSeekBar.setPlayPosition(rangeSeekBar.getStartPosition());
            needsPrepare = false;
        }
        player.postDelayed(new Runnable() {
            @Override
            public void run() {
                player.start();
                playStateView.setVisibility(View.GONE);
                rangeSeekBar.setInteractive(true);
            }
        }, 300);
    }

    /**
     * Works whether or not the player is playing: only a playing player is paused, but the icon
     * and the seek bar lock are always updated.
     */
    public final void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        playStateView.setVisibility(View.VISIBLE);
        rangeSeekBar.setInteractive(false);
    }

    /**
     * Probes the converted file off the main thread, then opens the editor and finishes. Called
     * only from onComplete after an uncancelled run.
     */
    protected final void saveCroppedVideo() {
        BackgroundTask.execute(new BackgroundTask.TaskCallback() {
            private VideoItem croppedVideo;

            @Override
            public void doInBackground() {
                // The copy keeps the original's other fields; the path, title, duration and id are
                // replaced, with -1 as the id.
                croppedVideo = video.copy();
                VideoInfo videoInfo = new VideoInfo();
                EffectSettings effectSettings = new EffectSettings();
                croppedVideo.setPath(outputPath);
                croppedVideo.setTitle(croppedVideo.getFileName());
                // The duration comes from probing the output, so it reflects the trimmed range
                // rather than the source length.
                croppedVideo.setDuration(MobileVideoSnapshot.getMediaInfo(outputPath, videoInfo, effectSettings));
                croppedVideo.setId(-1L);
            }

            @Override
            public void onPostExecute() {
                Intent intent = new Intent(getApplicationContext(), VideoEditorAcitivity.class);
                // The editor gets both the original under its own key and the converted video,
                // with source type 1001.
                intent.putExtra("import_orginal_video_key", video.toBundle());
                intent.putExtra("video_info_key", croppedVideo.toBundle());
                intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 1001);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
                VideoImportActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        ViewGroup rlVideoImportBottom = (ViewGroup) findViewById(R.id.rlVideoImportBottom);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
        // Fill-after keeps the panel at its slid-out position until the screen finishes.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        rlVideoImportBottom.startAnimation(animation);
        // Finishes 300 ms after the slide starts, with no exit transition.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoImportActivity.this.finish();
                overridePendingTransition(0, 0);
            }
        }, 300);
    }
}
