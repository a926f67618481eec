/*
 * Shows a single video in a preview player and lets the user pick a playback speed from a
 * five-step strip. The chosen speed is written onto both the VideoOb passed in through the intent
 * and its VideoObject media, then the player is cleared and reloaded so playback resumes with it.
 * Taps on the player toggle play and pause, and a play/pause icon mirrors the state. Lifecycle
 * callbacks save the position on pause and restore it on resume. The done button returns the
 * edited VideoOb to the caller under the same extra key it arrived with.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DragItemScrollView;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.util.TipHelper;

public class SpeedPreviewActivity extends BaseActivity {
    private PreviewFrameLayout previewFrame;
    private EnhancePlaybackView playbackView;
    private ProgressBar progressBar;
    private ImageView playIcon;
    private TextView timeText;
    private VideoOb videoInfo;
    /**
     * Position captured in onPause; -1 means nothing is pending, and only values above zero are
     * restored in onResume.
     */
    private int savedPosition;
    private DragItemScrollView speedView;
    /**
     * Strip index that matches the incoming speed, where 2 stands for normal speed.
     */
    private int speedIndex;

    private DragItemScrollView.OnItemSelectedListener speedListener=new DragItemScrollView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
                // Index 2, and any index outside 0 to 4, falls through to 1.0. The five items
                // therefore read 0.25, 0.5, 1, 2 and 4 times.
                float speed;
                if (index == 0) {
                    speed = 0.25f;
                } else if (index == 1) {
                    speed = 0.5f;
                } else if (index == 3) {
                    speed = 2.0f;
                } else if (index == 4) {
                    speed = 4.0f;
                } else {
                    speed = 1.0f;
                }

                // 获取 VideoObject 并设置播放速度
                VideoObject videoObject = (VideoObject) videoInfo.media;
                videoObject.setSpeed(speed);

                // 更新 VideoOb 对象的播放速度
                videoInfo.setSpeed(speed);

                // 停止并清空当前播放器
                playbackView.stop();
                playbackView.clear();

                // 重新绑定视频并开始播放
                bindVideo();
                // Playback is rebuilt from the same media object, which now carries the new speed.
                // It starts at once, even if the user had paused before choosing.
                startPlayback();
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vepreview_layout);

        pageName = getString(R.string.speed_title);

        try {
            // A read failure is only logged. The finally block below then decides whether the
            // screen can continue.
            videoInfo = getIntent().getParcelableExtra("video_info_key");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This check runs even after an exception. It closes the screen when nothing usable
            // arrived, which guarantees the VideoObject cast in the speed listener.
            if (videoInfo == null || !(videoInfo.media instanceof VideoObject)) {
                finish();
                return;
            }
        }

        ((PreviewFrameLayout) findViewById(R.id.ve_preview_width)).setAspectRatio(1.15f);
        speedView=(DragItemScrollView) findViewById(R.id.speedview);
        findViewById(R.id.preview_back).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.preview_title)).setText(pageName);
        progressBar = (ProgressBar) findViewById(R.id.activity_progress);
        previewFrame = (PreviewFrameLayout) findViewById(R.id.preview_frame);
        previewFrame.setClickable(true);
        playIcon = (ImageView) findViewById(R.id.ve_preview_play_iv);
        timeText = (TextView) findViewById(R.id.ve_preview_duration);
        // Starts with no saved position, so the first onResume does not seek.
        savedPosition = -1;
        playbackView = (EnhancePlaybackView) findViewById(R.id.ve_preview_playback_v);
        // 添加点击监听器来播放或暂停
        playbackView.setOnClickListener(clickListener);
        playbackView.setPlaybackListener(playbackListener);

        bindVideo(); // 添加视频媒体
        startPlayback();
        // This is the reverse of the listener's mapping. For example, 2.0 selects index 3, and an
        // unlisted speed such as 1.5 selects index 2. Exact float comparison works for these
        // presets because each one is an exact binary fraction.
        float currentSpeed = videoInfo.getSpeed();
        if (currentSpeed == 0.25f) {
            speedIndex = 0;
        } else if (currentSpeed == 0.5f) {
            speedIndex = 1;
        } else if (currentSpeed == 2.0f) {
            speedIndex = 3;
        } else if (currentSpeed == 4.0f) {
            speedIndex = 4;
        } else {
            speedIndex = 2;
        }

        // The initial selection is applied 200 ms after onCreate instead of immediately. The item
        // listener is registered on the line below, before that delay runs out.
        speedView.postDelayed(new Runnable() {
            @Override
            public void run() {
                speedView.setSelectedIndex(speedIndex);
            }
        }, 200);

        speedView.setOnItemSelectedListener(speedListener);
    }

    // 将 VideoOb 中的媒体对象添加到 EnhancePlaybackView 中
    private void bindVideo() {
        playbackView.addMedia(videoInfo.media);
    }

    /**
     * Example: a 1280 by 720 video gives a ratio of about 1.78, so the frame lays out wide.
     */
    protected final void updateAspectRatio(int mVideoWidth, int mVideoHeight) {
        float ratio = (float) mVideoWidth / (float) mVideoHeight;
        previewFrame.setAspectRatio(ratio);
    }

    @Override
    public void clickView(View v) {
        super.clickView(v);
        int id = v.getId();
        // Tapping the preview frame flips between playing and paused, using the player's live
        // state.
        if (id == R.id.preview_frame) {
            if (playbackView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else if (id == R.id.back_btn) {
            setResult(RESULT_CANCELED);
            onBackPressed();

        } else if (id == R.id.done_btn) {
            Intent result = new Intent();
            result.putExtra("video_info_key", videoInfo);
            setResult(RESULT_OK, result);
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playbackView != null) {
            playbackView.onPause();
            // The position is read after the player has been told about the pause, and is replayed
            // in onResume.
            savedPosition = playbackView.getCurrentPosition(); // 记录当前播放位置
            pausePlayback(); // 暂停播放
        }
    }

    @Override
    protected void onDestroy() {
        if (playbackView != null) {
            playbackView.stop(); // 停止播放器
            playbackView.clear(); //清空播放器
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackView.onResume();

        // Only a positive saved position triggers a seek and autoplay, so a pause at 0 stays
        // paused after resume. Resetting to -1 consumes the value.
        if (savedPosition > 0 && playbackView != null) {
            playbackView.seekTo(savedPosition);
            savedPosition = -1;
            startPlayback();
        }
    }

    private void startPlayback() {
        playbackView.play();
        playIcon.setImageResource(R.drawable.ve_preview_pause_icon);
        // Shows the pause symbol and then lets TipHelper fade it out, so the icon disappears while
        // playing.
        TipHelper.fadeOut(this, playIcon);
    }

    private void pausePlayback() {
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
        // Cancels any running fade so the play icon stays visible while paused.
        playIcon.clearAnimation();
        playIcon.setImageResource(R.drawable.ve_preview_play_icon);
        playIcon.setVisibility(View.VISIBLE);
    }

    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {
        @Override
        public void onStart(EnhancePlaybackView videoView) {
            // Fills in the duration label and matches the frame to the real video size once
            // playback begins.
            timeText.setText(TimeFormat.format(videoView.getDuration(), true));
            updateAspectRatio(videoView.getVideoWidth(), videoView.getVideoHeight());
        }

        @Override
        public boolean onError(int errorCode, int extra) {
            ExitHelper.showToast(SpeedPreviewActivity.this, R.string.video_edit_pic_play_err);
            onBackPressed();
            return false;
        }

        @Override
        public void onComplete(EnhancePlaybackView videoView) {
            // At the end of playback the play icon reappears, but the player is not rewound here.
            playIcon.setImageResource(R.drawable.ve_preview_play_icon);
            playIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(EnhancePlaybackView videoView, int currentPosition) {
            // The maximum is reset on every tick, so the bar keeps tracking the player's current
            // duration.
            progressBar.setMax(videoView.getDuration());
            progressBar.setProgress(currentPosition);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playbackView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    };
}
