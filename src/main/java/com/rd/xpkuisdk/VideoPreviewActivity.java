/*
 * Plays one video, given either a file path extra or a URI from a VIEW intent, in a VideoView. It
 * shows a seek bar, current and total time labels, and a play/pause icon. A self-reposting
 * Runnable drives the seek bar and the current-time label every 100 ms. The seek, pause and
 * completion paths remove it, and startPlayback is the only place that restarts it. The prepared
 * callback sets up the labels and aspect ratio and then starts playback. The pause and resume
 * callbacks carry the playback position across lifecycle changes.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.ianalysis.AnalysisProxy;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.TimeFormat;

@SuppressLint("HandlerLeak")
public class VideoPreviewActivity extends BaseActivity {
    private VideoView videoView;
    private PreviewFrameLayout previewFrame;
    private ImageView playIcon;
    private String videoPath;
    private int savedPosition;
    private TextView currentTimeText, durationText;
    private SeekBar seekBar;

    /**
     * Reposts itself before updating the UI, so it keeps ticking every 100 ms until something
     * removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final int progress = videoView.getCurrentPosition();
            videoView.postDelayed(this, 100);
            seekBar.setProgress(progress);
            currentTimeText.setText(TimeFormat.format(progress, false));
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.prv_title);
        setContentView(R.layout.vepreview);

        Intent intent = getIntent();
        Uri uri = null;
        // A VIEW intent supplies a URI. Otherwise the path is read from the extra named "视频路径",
        // and exactly one of the two sources is used below.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
            AnalysisProxy.onEvent(this, "enterPreviewVideoByUri","第三方播放");
        }else{
            videoPath = intent.getStringExtra("视频路径");
            AnalysisProxy.onEvent(this, "enterPreviewVideo","xpk播放视频");
        }
        findViewById(R.id.preview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.preview_title)).setText(pageName);
        previewFrame = (PreviewFrameLayout) findViewById(R.id.preview_frame);
        previewFrame.setClickable(true);
        previewFrame.setOnClickListener(clickListener);
        playIcon = (ImageView) findViewById(R.id.ve_preview_play_iv);
        currentTimeText = (TextView) findViewById(R.id.ve_preview_time_current);
        durationText = (TextView) findViewById(R.id.ve_preview_duration);

        seekBar = (SeekBar) findViewById(R.id.ve_preview_progress);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // This placeholder maximum of 100 holds only until onPrepared replaces it with the
        // duration in milliseconds.
        seekBar.setMax(100);
        savedPosition = -1;
        videoView = (VideoView) findViewById(R.id.vt_preview_vv);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer arg0) {
                if (playIcon.getVisibility() != View.VISIBLE) {
                    playIcon.setVisibility(View.VISIBLE);
                }
                // A restored position from an earlier pause is applied here. A fresh start, where
                // savedPosition is -1, begins at 0.
                seekToPosition(savedPosition > 0 ? savedPosition : 0);
                // Labels, seek bar range and aspect ratio are set only while savedPosition is
                // still -1, which means before any pause. For example, a 640 by 480 video gives a
                // ratio of about 1.33, and unknown dimensions fall back to 4:3.
                if (savedPosition == -1) {
                    currentTimeText.setText(TimeFormat.format(0, false));
                    durationText.setText(TimeFormat.format(arg0.getDuration(), false));
                    seekBar.setMax(arg0.getDuration());
                    int w = arg0.getVideoWidth();
                    int h = arg0.getVideoHeight();
                    if (previewFrame != null) {
                        if (w > 0 && h > 0) {
                            previewFrame.setAspectRatio((float) w / h);
                        } else {
                            previewFrame.setAspectRatio(4.0 / 3.0);
                        }
                    }
                }
                startPlayback();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                ExitHelper.showToast(VideoPreviewActivity.this, R.string.video_edit_pic_play_err);
                onBackPressed();
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaplayer) {
                // Rewinds to the start and stops the ticker, leaving the play icon ready for
                // another run.
                seekToPosition(0);
                seekBar.setProgress(0);
                playIcon.setImageResource(R.drawable.ve_preview_play_icon);
                playIcon.setVisibility(View.VISIBLE);
                currentTimeText.setText(TimeFormat.format(0, false));
                videoView.removeCallbacks(progressUpdater);
            }
        });
        if (!TextUtils.isEmpty(videoPath))
            videoView.setVideoPath(videoPath);
        if (uri != null)
            videoView.setVideoURI(uri);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean isPlaying = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Progress set by the ticker also reaches this callback
            // and is ignored.
            if (fromUser) {
                currentTimeText.setText(TimeFormat.format(progress, false));
                seekToPosition(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remembers whether the video was playing when the drag began, and pauses it for the
            // drag. Release resumes playback only in that case.
            if (videoView.isPlaying()) {
                isPlaying = true;
                pausePlayback();
            } else {
                isPlaying = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (isPlaying)
                startPlayback();
        }
    };


    private void seekToPosition(int position) {
        // Stops the ticker so it does not write stale positions during the seek. startPlayback
        // starts it again.
        videoView.removeCallbacks(progressUpdater);
        videoView.seekTo(position);
    }

    @Override
    public void onBackPressed() {
        // Pauses before leaving, so the saved state and icon match a stopped video.
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
        super.onBackPressed();
    }

    @Override
    public void clickView(View v) {
        // Any click routed here toggles playback. The preview frame's listener below forwards to
        // this method.
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickView(v);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The saved position is used both by onResume and by a later onPrepared.
            savedPosition = videoView.getCurrentPosition();
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved position of 0 is not restored, so resuming from the very start waits for a tap.
        if (savedPosition > 0 && videoView != null) {
            seekToPosition(savedPosition);
            startPlayback();
        }
    }

    private void startPlayback() {
        videoView.start();
        playIcon.setImageResource(R.drawable.ve_preview_pause_icon);
        // The pause icon is shown, then faded out and hidden while the video plays.
        final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        playIcon.setAnimation(a);
        playIcon.setVisibility(View.INVISIBLE);
        // Removing the ticker before posting it keeps a single update loop running, even when
        // playback is started twice.
        videoView.removeCallbacks(progressUpdater);
        videoView.post(progressUpdater);
    }

    private void pausePlayback() {
        if (videoView.isPlaying())
            videoView.pause();
        playIcon.setImageResource(R.drawable.ve_preview_play_icon);
        playIcon.setVisibility(View.VISIBLE);
        videoView.removeCallbacks(progressUpdater);
    }

}
