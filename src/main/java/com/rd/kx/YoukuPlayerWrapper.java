/*
 * Binds the Youku player manager to the app's PlaybackListener. onCreate looks up the player view
 * and starts its initialization, which completes later in onInitializationSuccess. playVideo calls
 * made before that are held in pendingUrl and played once the plugin player exists. The inner
 * plugin turns player events into listener calls. playCompleted, set on completion and cleared on
 * load, makes resumePlayback restart rather than continue.
 */
package com.rd.kx;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.rd.kx.res.ResIds;
import com.rd.kx.player.TextureViewPlayer;
import com.youku.player.base.YoukuBasePlayerManager;
import com.youku.player.base.YoukuPlayer;
import com.youku.player.base.YoukuPlayerView;
import com.youku.player.plugin.PluginExternPlayer;
import com.youku.player.ui.interf.IMediaPlayerDelegate;

/**
 * 优酷视频
 */
final class YoukuPlayerWrapper extends YoukuBasePlayerManager {

    private Activity activity;
    private YoukuPlayerView playerView;
    /**
     * Set only in onInitializationSuccess; until then playVideo defers.
     */
    private boolean initialized = false;
    private boolean playCompleted = false;
    /**
     * Holds only the latest url requested before initialization; earlier ones are overwritten.
     */
    private String pendingUrl;
    private YoukuPluginPlayer pluginPlayer;

    protected TextureViewPlayer.PlaybackListener listener;

    public YoukuPlayerWrapper(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public final void pausePlayback() {
        if (getMediaPlayerDelegate() != null) {
            getMediaPlayerDelegate().pause();
        }
    }

    public final void resumePlayback() {
        if (getMediaPlayerDelegate() != null) {
            if (playCompleted) {
                // After completion, the plugin's restart is used instead of the delegate's start.
                pluginPlayer.restart();
            } else {
                getMediaPlayerDelegate().start();
            }
        }
    }

    public static void releaseResources() {
    }

    /**
     * The system bars came back after a tap in full screen. The Youku plugin shows its dock on
     * that tap itself (onSetDockViewVisiability), so there is nothing more to show.
     */
    public static void onSystemUiVisible() {
    }

    public final void setPlayerListener(TextureViewPlayer.PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInitializationSuccess(YoukuPlayer youkuPlayer) {
        // Builds the plugin with the manager's mediaPlayerDelegate and registers it for
        // small-screen play before the plugins are added.
        pluginPlayer = new YoukuPluginPlayer(YoukuPlayerWrapper.this, mediaPlayerDelegate);
        setmPluginSmallScreenPlay(pluginPlayer);
        addPlugins();
        initialized = true;
        // Plays a url that arrived before initialization finished.
        if (pendingUrl != null) {
            playVideo(pendingUrl);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerView = (YoukuPlayerView) activity.findViewById(ResIds.ViewIds.youkuPlayerView);
        // -1 is MATCH_PARENT, so the view fills its parent in both small and full screen.
        playerView.setSmallScreenLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        playerView.setFullScreenLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        // Initialization reports back through onInitializationSuccess.
        playerView.initialize(this);
    }

    public final void playVideo(String url) {
        if (initialized && pluginPlayer != null) {
            pluginPlayer.playVideo(url);
        } else {
            pendingUrl = url;
        }
    }

    public final void setPlayerVisibility(int v) {
        playerView.setVisibility(v);
    }

    public final boolean isPlayerVisible() {
        return playerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onFullscreenListener() {

    }

    @Override
    public void setPadHorizontalLayout() {
    }

    @Override
    public void onSmallscreenListener() {
    }

    private final class YoukuPluginPlayer extends PluginExternPlayer {

        public YoukuPluginPlayer(YoukuBasePlayerManager playerManager, IMediaPlayerDelegate mediaPlayerDelegate) {
            super(playerManager, mediaPlayerDelegate);
        }

        @Override
        public void OnSeekCompleteListener() {
            // The state reset is posted through pluginPlayer rather than called directly from the
            // seek-complete callback.
            pluginPlayer.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onStateReset();
                    }
                }
            });
        }

        @Override
        public void OnCurrentPositionChangeListener(int position) {
            if (listener != null) {
                listener.onProgress(null, position);
            }
        }

        @Override
        public void onLoadedListener() {
            super.onLoadedListener();
            // A newly loaded video clears the completion flag, so resumePlayback goes back to a
            // normal start.
            playCompleted = false;
            if (listener != null) {
                listener.onPrepared(null);
            }
        }

        @Override
        public void onVideoInfoGetFail(boolean failed) {
            if (listener != null) {
                listener.onPlaybackError();
            }
        }

        @Override
        public void OnTimeoutListener() {
            if (listener != null) {
                listener.onPlaybackError();
            }
        }

        @Override
        public boolean onErrorListener(int what, int extra) {
            // The base handling runs first and its result is returned unchanged; the listener is
            // notified whatever that result is.
            boolean ret = super.onErrorListener(what, extra);
            if (listener != null) {
                listener.onPlaybackError();
            }
            return ret;
        }

        @Override
        protected void playComplete() {
            // Set whether or not a listener is attached, so resumePlayback restarts after any
            // completion.
            playCompleted = true;
            if (listener != null) {
                listener.onPlaybackComplete();
            }
        }

        @Override
        protected void onSetDockViewVisiability(boolean visible) {
            if (listener != null) {
                // The plugin's dock visibility is mirrored to the listener's control visibility.
                listener.setControlsVisible(visible);
            }
        }
    }
}
