/*
 * Adapts LeCloud's VODPlayCenter to the app's playback listener and control listener. init creates
 * the play center and turns its numbered state callbacks into listener calls and flag changes, and
 * the paused, stopped and resumePending flags decide what resume and continuePlay do. A Handler
 * polls the current position every 100 ms while playing and reports it through onProgress; pause
 * and destroy cancel that polling. Every playback method except destroy skips its work while the
 * play center is null.
 */
package com.rd.kx;

import android.app.Activity;
import android.os.Handler;

import com.lecloud.skin.PlayerStateCallback;
import com.lecloud.skin.vod.VODPlayCenter;
import com.rd.kx.player.TextureViewPlayer;

/**
 * 点播播放器
 */
final class VodPlayerWrapper {

    private Activity activity;
    private VODPlayCenter playCenter;
    private String url = "";
    private String title = "";
    private boolean resumePending = false;
    private boolean stopped = false;
    private boolean paused = false;
    /**
     * Pending seek target set through onDurationChanged; only resume after a pause applies and
     * clears it.
     */
    private int seekPosition = 0;
    private ControlListener controlListener;
    protected TextureViewPlayer.PlaybackListener listener;

    public VodPlayerWrapper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the play center itself, which is null before init and after destroy.
     */
    public VODPlayCenter onPlayStarted() {
        return playCenter;
    }

    public void setPlaybackListener(TextureViewPlayer.PlaybackListener listener) {
        this.listener = listener;
    }

    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    public void onDurationChanged(int time) {
        seekPosition = time;
    }

    // 播放状态 2 为播放中
    public final void resume() {
        // Nothing to do without a play center, or while state 2 already reports playing.
        if (playCenter == null || playCenter.getCurrentPlayState() == 2) {
        } else if (paused) {
            // A pending seek is applied before resuming; a stored -5 seeks to 0, while a stored 0
            // means no seek.
            if (seekPosition != 0 && playCenter != null) {
                if (seekPosition < 0)
                    seekPosition = 0;
                playCenter.seekTo(seekPosition);
                seekPosition = 0;
            }
            playCenter.resumeVideo();
            paused = false;
        } else if (stopped) {
            // After completion sets stopped (state 5), playback restarts with the last url and
            // title.
            playCenter.playVideo(url, title, "", "", "", false);
        }
    }

    public final void play(String url, String title) {
        this.url = url;
        this.title = title;
        if (playCenter != null) {
            // Without a play center, url and title are only stored, for later replays by resume
            // and continuePlay.
            playCenter.playVideo(this.url, this.title, "", "", "", false);
        }
    }

    public final void pause() {
        if (playCenter != null) {
            playCenter.pauseVideo();
            // Stops position reports while paused; state 7 starts them again.
            handler.removeCallbacks(progressTask);
            paused = true;
        }
    }

    public final void stop() {
        if (playCenter != null) {
            playCenter.stopVideo();
        }
    }

    // 播放状态 3 为已暂停
    public final void continuePlay() {
        // Acts only after suspend has set resumePending; a plain pause is not undone here.
        if (playCenter == null || !resumePending) {
        } else if (playCenter.getCurrentPlayState() == 3) {
            resumePending = false;
            playCenter.resumeVideo();
        } else {
            // Any state other than 3 starts the stored url again, and resumePending stays true in
            // this branch.
            playCenter.playVideo(url, title, "", "", "");
        }
    }

    public final void suspend() {
        if (playCenter != null) {
            playCenter.pauseVideo();
            // Marks the pause as one that continuePlay may undo, separate from the paused flag
            // used by resume.
            resumePending = true;
        }
    }

    Handler handler = new Handler();
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // The position is scaled by 1000, so 12 is reported as 12000; the player argument
                // is null.
                listener.onProgress(null, playCenter.getCurrentPosition() * 1000);
            }
            // Reposts itself, so polling continues until removeCallbacks in pause or destroy.
            handler.postDelayed(progressTask, 100);
        }
    };

    public final void destroy() {
        handler.removeCallbacks(progressTask);
        // Requires init, since playCenter is used here without a null check.
        playCenter.destroyVideo();
        playCenter = null;
        resumePending = false;
        controlListener = null;
    }

    public interface ControlListener {
        void onPlayStarted();

        void onDurationChanged(int time);
    }

    public final void init() {
        playCenter = new VODPlayCenter(activity, false);
        // Starts in orientation 1, the value PlayerController passes for portrait.
        playCenter.changeOrientation(1);
        playCenter.setPlayerStateCallback(new PlayerStateCallback() {

            boolean firstBuffering = true;
            boolean firstPrepared = true;

            @Override
            public void onStateChange(int state, Object... data) {
                switch (state) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2: {// 准备完成
                        // onPrepared and the duration are reported once per playback;
                        // firstPrepared is reset on completion. Both listeners must be set by
                        // then, as state 2 calls them unguarded.
                        if (firstPrepared) {
                            listener.onPrepared(null);
                            firstPrepared = false;
                            controlListener.onDurationChanged((int) playCenter.getTotalDuration());
                        }
                        // Each prepared state also counts as a play start, which restarts the
                        // controller's hide timer, and it begins position polling.
                        controlListener.onPlayStarted();
                        handler.post(progressTask);
                        break;
                    }
                    case 3: {
                        // State 3 also notifies the control listener as a play start, but does
                        // nothing else.
                        controlListener.onPlayStarted();
                        if (listener != null) {
                        }
                        break;
                    }
                    case 4:
                        if (listener != null) {
                        }
                        break;
                    case 5:// 播放完成
                        if (listener != null) {
                            // Setting the completion flag and resetting firstPrepared depend on a
                            // listener being set; without one, neither changes.
                            stopped = true;
                            listener.onPlaybackComplete();
                            firstPrepared = true;
                        }
                        break;
                    case 6:
                        if (listener != null) {
                        }
                        break;
                    case 7:// 开始播放
                        if (listener != null) {
                            // A playback start clears paused and restarts the polling that pause
                            // stopped.
                            paused = false;
                            handler.post(progressTask);
                        }
                        break;
                    case 8:// 开始缓冲
                        if (listener != null) {
                            // Buffering clears stopped, so resume no longer replays once a new
                            // playback is under way.
                            stopped = false;
                            listener.setBuffering(true);
                        }
                        break;
                    case 9:// 缓冲结束
                        if (listener != null) {
                            if (firstBuffering) {
                                firstBuffering = false;
                            }
                            listener.setBuffering(false);
                        }
                        break;
                }
            }
        });
    }

    public void setOrientation(int type) {
        if (playCenter != null) {
            playCenter.changeOrientation(type);
        }
    }

}
