/*
 * Hosts an on-demand player inside the activity's player container and runs a tap-to-toggle
 * control panel over it. init must run first: it starts the LeCloud library, creates the
 * VodPlayerWrapper, hands it the playback listener, adds its player view, and then adds a
 * full-size clickable overlay on top. Playback calls are forwarded to the wrapper. The wrapper's
 * ControlListener reports back the total duration and each play start, and a play start restarts
 * the hide timer. Controls hide themselves through hideControlsTask posted on the container, so
 * showing, toggling and timer resets all share controlsVisible and that one pending task.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lecloud.common.cde.LeCloud;
import com.rd.kx.res.ResIds;
import com.rd.kx.player.TextureViewPlayer;

/**
 * 视频播放器
 */
final class PlayerController {

    private VodPlayerWrapper playerWrapper = null;
    private String sourceUrl = "";
    private String sourceTitle = "";
    private boolean controlsVisible = false;
    private RelativeLayout container;
    private FrameLayout overlayLayout;
    private Context context;
    private Activity activity;
    /**
     * Total duration reported by the wrapper's first prepared state; 0 until then.
     */
    private int duration;

    protected TextureViewPlayer.PlaybackListener listener;

    public PlayerController(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public final int getDuration() {
        return duration;
    }

    /**
     * Set this before init, because init passes the current listener to the wrapper once and later
     * changes here do not reach it.
     */
    public final void setPlayerListener(TextureViewPlayer.PlaybackListener listener) {
        this.listener = listener;
    }

    public final void seekTo(int time) {
        // Stores time in the wrapper as a pending seek position; it only takes effect on the
        // wrapper's next resume after a pause, where negative values become 0.
        playerWrapper.onDurationChanged(time);
    }

    public final void setControlsVisibility(int v) {
        // Before init, container is null and this throws; the catch swallows that, along with any
        // failure on the surface view.
        try {
            container.setVisibility(v);//容器
            playerWrapper.onPlayStarted().getsurfaceview().setVisibility(v);//播放器
        } catch (Exception ex) {
        }
    }

    public final boolean isLayoutVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    public final void resume() {
        if (playerWrapper != null) {
            playerWrapper.resume();
        }
    }

    public final void play(String url, String title) {
        // Before init, the url and title are only stored here and init does not start them, so
        // call this after init to play.
        sourceUrl = url;
        sourceTitle = title;
        if (playerWrapper != null) {
            playerWrapper.play(sourceUrl, sourceTitle);
        }
    }

    public final void pause() {
        if (playerWrapper != null) {
            playerWrapper.pause();
        }
    }

    public final void continuePlay() {
        if (playerWrapper != null) {
            playerWrapper.continuePlay();
        }
    }

    public final void suspend() {
        if (playerWrapper != null) {
            playerWrapper.suspend();
        }
    }

    //强制横竖屏
    public final void applyOrientation(Configuration config) {
        // Portrait maps to wrapper orientation 1 and landscape to 2; any other orientation value
        // leaves the current one unchanged.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            playerWrapper.setOrientation(1);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            playerWrapper.setOrientation(2);
        }
    }

    public final void destroy() {
        // Requires init; the library shutdown here matches the LeCloud.init call in init.
        playerWrapper.destroy();
        container.removeAllViews();
        playerWrapper = null;
        LeCloud.destory();
    }

    public final void stop() {
        playerWrapper.stop();
    }

    public final void showControls() {
        if (listener != null) {
            listener.setControlsVisible(true);
        }
        // Auto-hide is only scheduled while playing; removing first keeps a single pending hide,
        // so repeated calls push the deadline to 4000 ms after the latest call.
        if (hideDelayMs > 0 && isPlaying()) {
            container.removeCallbacks(hideControlsTask);
            container.postDelayed(hideControlsTask, hideDelayMs);
        }
        controlsVisible = true;
    }

    public final void toggleControls() {
        if (controlsVisible) {
            if (controlsVisible) {
                hideControlsTask.run();
            }
        } else {
            showControls();
        }
    }

    public final void restartHideTimer() {
        if (controlsVisible) {
            // Called on each play start: while playing it resets the 4000 ms countdown, otherwise
            // it cancels the hide and shows the controls again, so they stay up whenever playback
            // is not running.
            if (hideDelayMs > 0 && isPlaying()) {
                container.removeCallbacks(hideControlsTask);
                container.postDelayed(hideControlsTask, hideDelayMs);
            } else {
                container.removeCallbacks(hideControlsTask);
                showControls();
            }
        }
    }

    private Runnable hideControlsTask = new Runnable() {//隐藏播放面板(Control)
        @Override
        public void run() {
            if (listener != null) {
                listener.setControlsVisible(false);
            }
            // Also cancels any pending copy, so a manual hide is not followed by another hide
            // later.
            container.removeCallbacks(this);
            controlsVisible = false;
        }
    };
    /**
     * Delay in ms before the controls auto-hide; 0 or less disables auto-hide in both showControls
     * and restartHideTimer.
     */
    private int hideDelayMs = 4000;

    // 播放状态 2 为播放中
    public final boolean isPlaying() {
        // Requires init, since the wrapper and its play center must exist.
        return playerWrapper.onPlayStarted().getCurrentPlayState() == 2;
    }

    private VodPlayerWrapper.ControlListener controlListener;

    public final void init() {
        LeCloud.init(context);
        container = (RelativeLayout) activity.findViewById(ResIds.ViewIds.playerContainer);//容器
        playerWrapper = new VodPlayerWrapper(activity);//播放器
        controlListener = new VodPlayerWrapper.ControlListener() {
            @Override
            public void onPlayStarted() {
                restartHideTimer();
            }

            @Override
            public void onDurationChanged(int time) {
                duration = time;
            }
        };

        playerWrapper.setControlListener(controlListener);
        playerWrapper.init();//初始化播放器
        playerWrapper.setPlaybackListener(listener);
        // The player view goes in first, so the overlay added below sits above it and receives
        // taps.
        container.addView(playerWrapper.onPlayStarted().getPlayerView());//添加播放

        overlayLayout = new FrameLayout(activity);//点击切换控制面板
        overlayLayout.setClickable(true);
        // -1 is MATCH_PARENT for both width and height, so the overlay covers the whole container.
        overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });
        container.addView(overlayLayout);
    }
}
