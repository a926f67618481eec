/*
 * A RelativeLayout that plays one video path and implements MediaPlayerControl. It drives an
 * Android MediaPlayer, the native player in MobileVideoEditorJNI, or both, selected by the static
 * displayMode: mode 0 uses only the MediaPlayer, mode 1 only the native player, and mode 2 runs
 * both with the MediaPlayer muted and a GL view stacked on top. The child video views report
 * surfaces through attachSurface, clearSurface and releaseSurfaceTexture. openMediaPlayer needs
 * both a path and a surface, and onMediaPrepared finishes setup on a background task, then replays
 * a start or seek that arrived too early. Protected hooks take native player events; the native
 * player receives this view through nativeInitPlayback. Listener events are mostly posted to the
 * UI thread, and the instance monitor, playLock and stopLock guard the shared play state.
 */
package com.rd.kx.gl2view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.Logger;
import com.rd.kx.MobileVideoEditorJNI;
import com.rd.kx.util.DebugState;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoFrameResourceData;
import com.rd.kx.modal.VideoInfo;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlaybackView extends RelativeLayout implements MediaPlayerControl {

    /**
     * playLock wraps native play, pause and state queries and is notified when preparation ends;
     * stopLock guards the stopping flag.
     */
    Object playLock = new Object();
    Object stopLock = new Object();
    private MediaPlayer mediaPlayer = null;
    private SurfaceHolder surfaceHolder = null;
    private Surface surface = null;
    private String videoPath = null;
    private boolean playbackStarted;
    boolean videoOpened, preparing, stopping;
    private PlaybackListener listener;
    private int duration;
    /**
     * -1 means no seek is waiting. A seek made before the media is ready is stored here and
     * replayed by start or handlePendingActions.
     */
    private int pendingSeekPosition = -1;
    int mediaWidth, mediaHeight;
    int frameWidth, frameHeight;
    /**
     * Set when start arrives before a MediaPlayer exists; handlePendingActions calls start again
     * once preparation ends.
     */
    private boolean resumeAfterPrepare;
    private RectF videoRect = new RectF();
    private Runnable startCallback;
    /**
     * When set, start skips MediaPlayer.start and pauses right after the native start, so a seek
     * on unstarted playback takes effect without playing on.
     */
    private boolean seekPending;
    SurfaceVideoView surfaceView;
    TextureVideoView textureView;
    GLSurfaceVideoView glSurfaceView;
    /**
     * Static, so it applies to views created afterwards; the constructor reads it to choose which
     * child views to build.
     */
    private static int displayMode = 0;
    private static boolean hwDecoderEnabled = false;

    public static void setDisplayMode(int mode) {
        displayMode = mode;
        SurfaceVideoView.setDisplayMode(mode);
    }

    public static void clearHwDecoder() {
        hwDecoderEnabled = false;
    }

    /**
     * true means native preparation may run. onMediaPrepared sets it false, which start uses as
     * its prepared test; release and markReady set it back.
     */
    private boolean readyForPlayback = true;

    public PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewGroup.LayoutParams viewLayout = new ViewGroup.LayoutParams(context, attrs);
        viewLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;

        boolean useTextureView = false;
        // A TextureView is used only in mode 2, and only when the debug flag allows it.
        if (displayMode == 2) {
            useTextureView = DebugState.isTextureViewEnabled();
        }
        if (useTextureView) {
            textureView = new TextureVideoView(context, attrs, this);
            textureView.setLayoutParams(viewLayout);
            textureView.setScaleX(1.00001f);
            addView(textureView);
        } else {
            surfaceView = new SurfaceVideoView(context, attrs, this);
            surfaceView.setLayoutParams(new ViewGroup.LayoutParams(viewLayout));
            addView(surfaceView);

            if (displayMode == 2) {
                // Mode 2 stacks a GL view over the SurfaceView.
                glSurfaceView = new GLSurfaceVideoView(context, attrs, this);
                glSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(viewLayout));
                addView(glSurfaceView);

                if (glSurfaceView != null) {
                    // A translucent format with media-overlay z-order puts the GL layer above the
                    // video surface while the video shows through it.
                    glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                    glSurfaceView.setZOrderMediaOverlay(true);
                }
            }
        }

    }

    public final boolean openVideo(String path) {
        // Reopening the same path in mode 0 only repeats onPlayerReady, posted so the listener
        // runs on the UI thread after openVideo has returned.
        if (displayMode == 0 && videoPath != null && videoPath.equals(path) && videoOpened) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayerReady(PlaybackView.this, videoInfo);
                    }
                }
            });
            return true;
        }

        videoPath = path;
        videoOpened = false;

        boolean success = true;
        if (displayMode != 0) {
            // Native modes stay in preparing until the runnable posted by onPlaybackPrepared
            // clears it; videoOpened takes the result of setSource.
            preparing = true;
            success = videoOpened = MobileVideoEditorJNI.setSource(path);
        } else {
            // Returns false without opening anything when no surface holder or surface is attached
            // yet.
            success = openMediaPlayer();
        }
        return success;
    }

    public final synchronized void markReady() {
        readyForPlayback = true;
    }

    public final void markClosed() {
        videoOpened = false;
    }

    public final void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public final void setStartCallback(Runnable callback) {
        startCallback = callback;
    }

    @Override
    public synchronized void start() {
        // Java precedence makes this (playing and stopping) or not opened or preparing, so start
        // is ignored in any of those cases.
        if (isPlaying() && isStopping() || !videoOpened || preparing) {
            return;
        }
        // Mode 1, or media already prepared (readyForPlayback false), goes to the play branch;
        // otherwise modes 0 and 2 reopen the MediaPlayer and replay start after preparation.
        if (displayMode == 1 || (isMediaReady() && !readyForPlayback)) {
            if (isPausing()) {
                Logger.log("PlaybackView", "Restart after pause!");
                // Resuming from pause restarts the MediaPlayer, and onSeekComplete2 then resyncs
                // the native position in mode 2.
                synchronized (playLock) {
                    if (displayMode != 1 && isMediaReady()) {
                        mediaPlayer.start();
                        post(new Runnable() {
                            public void run() {
                                onSeekComplete2();
                            }
                        });
                    }
                    if (displayMode != 0) {
                        MobileVideoEditorJNI.continuePlayback();
                        Logger.log("PlaybackView", "pausePlayback called!");
                    }
                }
            } else {
                Logger.log("PlaybackView", "start!");
                // seekPending keeps the MediaPlayer still when start was only called so that a
                // seek would land.
                if (displayMode != 1 && isMediaReady() && !seekPending) {
                    mediaPlayer.start();
                    Logger.log("PlaybackView", "Media player start!");
                }
                if (displayMode != 0) {
                    MobileVideoEditorJNI.startPlayback(frameWidth, frameHeight);
                    playbackStarted = true;
                }
                // Posted only when isPlaying is true; that method asks the native player in every
                // mode.
                if (startCallback != null && isPlaying()) {
                    post(startCallback);
                }
                // A seek stored while the media was not ready is replayed now that playback runs.
                if (pendingSeekPosition >= 0) {
                    seekTo(pendingSeekPosition);
                    pendingSeekPosition = -1;
                }
                if (seekPending) {
                    pause();
                    seekPending = false;
                }
            }
        } else if (displayMode != 1) {
            // resumeAfterPrepare makes handlePendingActions call start again once onMediaPrepared
            // completes; seekPending is dropped because the player is rebuilt.
            openMediaPlayer();
            resumeAfterPrepare = true;
            seekPending = false;
            Logger.log("PlaybackView", "start while open video!");
        }
    }

    protected final synchronized void preparePlayback() {
        // Runs only in native modes while readyForPlayback is true. The listener gets
        // onPlaybackStarted on the calling thread before the native prepare call, and
        // onPlaybackStopped afterwards on the UI thread.
        if (listener != null && displayMode != 0 && readyForPlayback) {
            listener.onPlaybackStarted();
            MobileVideoEditorJNI.preparePlayback();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaybackStopped();
                }
            });
        }
    }

    @Override
    public synchronized void seekTo(int position) {
        // Negative positions are clamped to 0.
        if (position < 0) {
            position = 0;
        }
        if (isMediaReady() && !preparing) {
            if (displayMode != 1) {
                Logger.log("PlaybackView", String.format("MediaPlayer seekto: %d current pos: %d", position, mediaPlayer.getCurrentPosition()));
                mediaPlayer.seekTo(position);
            }
            // Before playback has started, seekPending is set ahead of start so start pauses at
            // once; the native seek below then moves the paused position.
            if (!playbackStarted) {
                seekPending = true;
                start();
            }
            if (displayMode != 0) {
                MobileVideoEditorJNI.seekPlayback(position);
            }
        } else {
            // When the media is not ready, the position is kept for later. Modes 0 and 2 first try
            // start to get the MediaPlayer opening.
            if (displayMode != 1 && !isMediaReady()) {
                start();
                seekPending = true;
            }
            pendingSeekPosition = position;
        }
    }

    @Override
    public synchronized void pause() {
        // Same guards as start: pausing is ignored when already paused, unopened or preparing.
        if (isPausing() || !videoOpened || preparing) {
            return;
        }
        Logger.log("PlaybackView", "pause");
        if (displayMode != 1 && isMediaReady() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        synchronized (playLock) {
            if (displayMode != 0) {
                MobileVideoEditorJNI.pausePlayback();
            }
        }
    }

    /**
     * Returns true at once when nothing is open, and false without stopping while preparation is
     * in progress.
     */
    public final synchronized boolean stopPlayback() {
        if (!videoOpened) {
            return true;
        }
        boolean success = true;
        Logger.log("PlaybackView", "stop");
        synchronized (playLock) {
            // preparing is read under playLock, the lock onMediaPrepared holds when it clears the
            // flag.
            if (preparing) {
                return false;
            }
        }
        synchronized (stopLock) {
            // stopping stays true for the whole stop; start ignores calls made while playing and
            // stopping.
            stopping = true;
            if (displayMode != 1 && mediaPlayer != null) {
                mediaPlayer.stop();
                // The MediaPlayer is released entirely, so the next start in modes 0 and 2 goes
                // through openMediaPlayer again.
                releaseMediaPlayer();
            }
            if (displayMode != 0) {
                playbackStarted = false;
                MobileVideoEditorJNI.stopPlayback();
            }
            stopping = false;
        }
        return success;
    }

    /**
     * Pauses every child view first, then stops and frees the native player; resume reverses this,
     * initialising the native player before rendering resumes.
     */
    public final void release() {
        if (surfaceView != null) {
            surfaceView.onPause();
        }

        if (textureView != null) {
            textureView.pauseRendering();
        }

        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }

        if (displayMode != 0) {
            if (isPlaying() || isPausing()) {
                stopPlayback();
            }
            MobileVideoEditorJNI.nativeReleasePlayback();
        }
        // Lets native preparation run again after the next resume and open.
        readyForPlayback = true;
    }

    public final void resume() {
        if (displayMode != 0) {
            MobileVideoEditorJNI.nativeInitPlayback(this);
        }
        if (surfaceView != null) {
            surfaceView.onResume();
        }
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
        if (textureView != null) {
            textureView.resumeRendering();
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        synchronized (playLock) {
            // isPlaying and isPausing both ask the native player in every mode, under playLock.
            return MobileVideoEditorJNI.isPlaying();
        }
    }

    public final synchronized boolean isPausing() {
        synchronized (playLock) {
            return MobileVideoEditorJNI.isPausing();
        }
    }

    private synchronized boolean isStopping() {
        synchronized (stopLock) {
            return stopping;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Native modes report the native player's clock, so mode 2 reads its position there and
        // not from the MediaPlayer.
        if (displayMode != 0) {
            return MobileVideoEditorJNI.getPlaybackCurrentPosition();
        }
        if (isMediaReady()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (displayMode != 0) {
            return MobileVideoEditorJNI.getPlaybackDuration();
        }
        // The cache is reset whenever the media is not ready. openMediaPlayer sets it to -1, so
        // the first call after preparation fetches from the MediaPlayer and later calls return the
        // cached value.
        if (!videoOpened || !isMediaReady()) {
            duration = 0;
            return duration;
        }
        if (duration > 0) {
            return duration;
        }

        duration = mediaPlayer.getDuration();
        return duration;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Only mode 0 plays its sound through the MediaPlayer; the native player has no session.
        return displayMode == 0 && mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    private boolean isMediaReady() {
        // Mode 1 has no MediaPlayer, so only videoOpened counts there; other modes also need the
        // player object, which may still be preparing.
        return (displayMode != 1 ? mediaPlayer != null : true) && videoOpened;
    }

    /**
     * Native preparation wraps the info arrays and resets the frame size to the media size.
     */
    protected void onPlaybackPrepared(int[] videoInfo, int[] frameInfo) {
        this.videoInfo = new VideoInfo(videoInfo);
        this.frameInfo = new EffectSettings(frameInfo);
        mediaWidth = this.videoInfo.getWidth();
        mediaHeight = this.videoInfo.getHeight();
        frameWidth = mediaWidth;
        frameHeight = mediaHeight;

        post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayerReady(PlaybackView.this, PlaybackView.this.videoInfo);
                    // preparing is cleared here on the UI thread, right after the listener hears
                    // onPlayerReady.
                    preparing = false;
                }
            }
        });
    }

    protected void onPlaybackCompletion() {
        handleEndOfPlayback(false);
    }

    /**
     * The flag names the source that ended: true for MediaPlayer completion, false for native
     * completion. Mode 1 acts only on the native end, and modes 0 and 2 only on the MediaPlayer
     * end, so in mode 2 a native end is ignored.
     */
    protected final void handleEndOfPlayback(boolean mediaPlayer) {
        if (displayMode == 1 && !mediaPlayer || displayMode != 1 && mediaPlayer) {
            if (listener != null) {
                // The listener hears onPlayerAttached, then playback stops, both on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlayerAttached(PlaybackView.this);
                        stopPlayback();
                    }
                });
            } else {
                stopPlayback();
            }
        }
    }

    protected void onPlaybackError(final int code, final String message) {
        reportError(code, message, false);
    }

    private void reportError(final int code, final String message, boolean mediaPlayerError) {
        Logger.log("PlaybackView", String.format("onPlaybackError and playing:%s,from MediaPlayer:%s", isPlaying() ? "true" : "false", mediaPlayerError ? "true" : "false"));
        // MediaPlayer errors release the player in modes 0 and 2. preparing is cleared so start
        // and pause are accepted again, and the listener is told on the UI thread.
        if (mediaPlayerError && displayMode != 1) {
            if (mediaPlayer != null) {
                releaseMediaPlayer();
            }
        }
        preparing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackFailed(code, message);
                }
            }
        });
    }

    protected void onDrawFrameDataReady() {
        // Mode 1 asks the SurfaceView renderer for a frame. Mode 2 first grows the frame resource
        // array to m_nCurrentFrameResourceSize entries when it is missing or too short, then
        // requests a render from whichever GL view exists.
        if (displayMode == 1) {
            surfaceView.getRenderer().requestFrame();
        } else if (displayMode == 2) {
            if (m_arrCurrentVideoFrameRes == null || (m_arrCurrentVideoFrameRes != null && m_arrCurrentVideoFrameRes.length < m_nCurrentFrameResourceSize)) {
                m_arrCurrentVideoFrameRes = new VideoFrameResourceData[m_nCurrentFrameResourceSize];
                for (int i = 0; i <= 0; i += 1) {
                    m_arrCurrentVideoFrameRes[i] = new VideoFrameResourceData();
                }
            }
            if (glSurfaceView != null) {
                glSurfaceView.requestRender();
            }
            if (textureView != null) {
                textureView.requestRender();
            }
        }
    }
    
    protected void onDrawMainVideo() {
        if (textureView != null) {
            textureView.drawMainVideo();
        } 
    }

    /**
     * When the surface goes, the holder and player are dropped, and queued seek and start requests
     * are discarded so none runs against a later surface.
     */
    final void clearSurface() {
        if (displayMode != 1) {
            surfaceHolder = null;
            releaseMediaPlayer();
        }
        pendingSeekPosition = -1;
        seekPending = false;
        resumeAfterPrepare = false;
    }

    /**
     * Releases the player, its Surface wrapper and the texture itself, clears queued requests,
     * then returns false.
     */
    final boolean releaseSurfaceTexture(SurfaceTexture texture) {
        if (displayMode != 1) {
            releaseMediaPlayer();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            texture.release();
        }
        pendingSeekPosition = -1;
        seekPending = false;
        resumeAfterPrepare = false;
        return false;
    }

    final void attachSurface() {
        // Modes 0 and 2 store the new surface. The previous Surface is released before the new
        // texture is wrapped.
        if (displayMode != 1) {
            if (textureView != null) {
                SurfaceTexture texture = textureView.getVideoTexture();
                if (displayMode != 1) {
                    if (surface != null) {
                        surface.release();
                    }
                    surface = new Surface(texture);
                    // When a video is already open, the MediaPlayer is reopened onto the new
                    // texture surface.
                    if (videoOpened) {
                        openMediaPlayer();
                    }
                }
            } else if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                if (displayMode != 1) {
                    surfaceHolder = holder;
                }
            }
        }

        // Without an opened video, the listener gets onFrameReady on the UI thread.
        if (!videoOpened) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFrameReady();
                    }
                }
            });
        }
    }

    final void syncVideoRect() {
        VideoFrameResourceData fd;
        // Copies the first frame resource's rcShow into videoRect only when it differs, so margins
        // are recomputed only on a change.
        if ((m_nCurrentFrameResourceSize > 0) && (m_arrCurrentVideoFrameRes != null)
                && (m_arrCurrentVideoFrameRes.length > 0)
                && ((fd = m_arrCurrentVideoFrameRes[0]) != null) && (fd.rcShow != null)
                && !videoRect.equals(fd.rcShow)) {
            videoRect.set(fd.rcShow.left, fd.rcShow.top, fd.rcShow.right, fd.rcShow.bottom);
            applyVideoMargins();
        }
    }

    /**
     * Needs a non-empty path and a holder or surface. The previous player is released, and the new
     * one is prepared asynchronously with onMediaPrepared continuing the setup. An exception is
     * reported as code 1 with the MediaPlayer flag set, which releases the partly built player.
     */
    private boolean openMediaPlayer() {

        boolean success = true;
        if (TextUtils.isEmpty(videoPath) || (surfaceHolder == null && surface == null)) {
            return false;
        }
        releaseMediaPlayer();

        try {
            // -1 clears the cached duration so getDuration fetches it again after preparation.
            duration = -1;
            // Built under the instance monitor, the same lock releaseMediaPlayer and the
            // synchronized public methods take.
            synchronized (this) {
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        onMediaPrepared();
                    }
                });

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        onVideoSizeChanged2(width, height, true);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        handleEndOfPlayback(true);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return onMediaError();

                    }
                });

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        onSeekComplete2();
                    }
                });

                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // The TextureView path renders into the wrapped Surface; the SurfaceView path uses
                // the holder and only there keeps the screen on.
                if (textureView != null && surface != null) {
                    mediaPlayer.setSurface(surface);
                } else {
                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                }
                mediaPlayer.prepareAsync();

                if (displayMode == 2) {
                    // Mode 2 mutes the MediaPlayer.
                    mediaPlayer.setVolume(0, 0);
                }
                // Stays true until onMediaPrepared clears it under playLock, or an error clears
                // it.
                preparing = true;
            }
        } catch (Exception ex) {
            Log.w("PlaybackView", "Unable to open content: " + videoPath, ex);
            success = false;
            reportError(1, ex.getMessage(), true);
        }
        return success;
    }

    private void releaseMediaPlayer() {
        synchronized (this) {
            if (mediaPlayer != null) {
                // Listeners are detached first so no callback arrives for a player being reset and
                // released.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnVideoSizeChangedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    protected final void onMediaPrepared() {
        // false as the last argument lets onVideoSizeChanged2 mark the video opened and tell the
        // listener, provided both sizes are positive.
        onVideoSizeChanged2(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false);

        // The rest runs on a background task; the UI follow-up is posted back.
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                if (displayMode == 1) {
                    surfaceView.getRenderer().onVideoPrepared();
                } else if (displayMode == 2) {
                    // Mode 2 resets the rect to the full frame and drops earlier frame resources
                    // before the renderer is told the video is prepared.
                    videoRect.set(0, 0, frameWidth, frameHeight);
                    m_arrCurrentVideoFrameRes = null;
                    m_nCurrentFrameResourceSize = 0;
                    applyVideoMargins();
                    if (glSurfaceView != null) {
                        glSurfaceView.getRenderer().onVideoPrepared();
                    } else if (textureView != null) {
                        textureView.getRenderer().onVideoPrepared();
                    }
                }
                preparePlayback();
                if (displayMode != 0) {
                    if (hwDecoderEnabled) {
                        MobileVideoEditorJNI.setEnableHWDecoder();
                    }
                    if (displayMode == 2) {
                        MobileVideoEditorJNI.setDisableVideoWhilePreview();
                    }
                }
                // From here start treats the media as prepared.
                readyForPlayback = false;
                synchronized (playLock) {
                    // preparing is cleared under playLock, and notifyAll wakes any thread waiting
                    // on that lock.
                    preparing = false;
                    playLock.notifyAll();
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Queued start or seek requests are replayed on the UI thread.
                        handlePendingActions();
                    }
                });
            }
        });
    }

    protected final void handlePendingActions() {
        // A queued start wins; start itself then replays any stored seek position.
        if (resumeAfterPrepare && isMediaReady()) {
            start();
            resumeAfterPrepare = false;
        } else if (pendingSeekPosition >= 0) {
            seekTo(pendingSeekPosition);
            pendingSeekPosition = -1;
        }
    }

    protected final void onVideoSizeChanged2(int width, int height, boolean mediaPlayer) {
        if (width > 0 && height > 0) {
            if (textureView != null) {
                textureView.setFrameSize(frameWidth, frameHeight);
            }
            videoInfo.setVideoSize(width, height);
            videoInfo.setDisplaySize(width, height);
            // Only size reports from preparation (flag false) mark the video opened; size changes
            // during playback only update videoInfo.
            if (!videoOpened && !mediaPlayer) {
                videoOpened = true;
                if (listener != null) {
                    listener.onPlayerReady(this, videoInfo);
                }
            }
        }
    }

    protected final void onSeekComplete2() {
        // Runs only in mode 2 and not while paused. After a 300 ms delay, the native player is
        // sought to the MediaPlayer's position so both stay in step.
        if (displayMode != 2 || isPausing()) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (playLock) {
                    if (isMediaReady() && !preparing) {
                        MobileVideoEditorJNI.seekPlayback(mediaPlayer.getCurrentPosition());
                    }
                }
            }
        }, 300);
    }

    protected static boolean onMediaError() {
        // Returning false from an OnErrorListener makes MediaPlayer call its completion listener,
        // so an error ends playback through handleEndOfPlayback(true).
        return false;
    }

    // Places the surface view inside the area given by videoRect (in frame coordinates)
    private void applyVideoMargins() {
        if (surfaceView != null) {
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layout = (LayoutParams) surfaceView.getLayoutParams();
                    int w = getWidth(), h = getHeight();
                    // Margins scale rect offsets from frame to view pixels. With frameWidth 1280,
                    // a view width of 640 and a rect from 320 to 960, left = 320*640/1280 = 160
                    // and right = (1280-960)*640/1280 = 160.
                    float left = videoRect.left * w / frameWidth;
                    float right = (frameWidth - videoRect.right) * w / frameWidth;
                    float top = videoRect.top * h / frameHeight;
                    float bottom = (frameHeight - videoRect.bottom) * h / frameHeight;
                    layout.leftMargin = Math.round(left);
                    layout.rightMargin = Math.round(right);
                    layout.topMargin = Math.round(top);
                    layout.bottomMargin = Math.round(bottom);
                    surfaceView.setLayoutParams(layout);
                }
            });
        } else if (textureView != null) {
            // The TextureView applies the rect itself.
            textureView.setVideoRect(videoRect);
        }
    }

    /**
     * Most events are posted to the UI thread, but onPlayerReady from onVideoSizeChanged2 and
     * onPlaybackStarted from preparePlayback run on the calling thread.
     */
    public interface PlaybackListener {
        public void onPlayerAttached(MediaPlayerControl player);

        public void onPlayerReady(MediaPlayerControl player, VideoInfo vi);

        public void onFrameReady();

        public void onPlaybackStarted();

        public void onPlaybackStopped();

        public boolean onPlaybackFailed(int code, String message);
    }

    /**
     * Replaced by onPlaybackPrepared and resized by onVideoSizeChanged2.
     */
    VideoInfo videoInfo = new VideoInfo();

    EffectSettings frameInfo = new EffectSettings();
    /**
     * Frame resource count and array read by mode 2 drawing and syncVideoRect; onMediaPrepared
     * resets both.
     */
    int m_nCurrentFrameResourceSize;
    VideoFrameResourceData[] m_arrCurrentVideoFrameRes;
}
