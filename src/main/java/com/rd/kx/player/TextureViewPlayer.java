/*
 * A FrameLayout that plays one media source through MediaPlayer, drawing video onto a TextureView
 * or, when MediaUtils.isIcsOrLater() is false, a SurfaceView, inside a preview layout whose aspect
 * ratio follows the reported video size. A player is only built once both a data source and a
 * ready surface exist, so setDataSource and the surface callbacks both call openMedia and
 * whichever comes last opens the media. Start and seek calls made before preparation are kept as
 * flags and replayed in onMediaPrepared. While playing, a runnable reports the position to both
 * listeners every 100 ms and ends playback at the end of the play range, and another hides the
 * controls after a timeout. prepareForDetach sets the detached flag so the player can outlive its
 * texture while the view moves to a new parent, and is bound to the new surface when that texture
 * reports its size.
 */
package com.rd.kx.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.rd.common.Logger;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.ui.PreviewFrameLayout;

/**
 * Player that renders into a TextureView, or into a SurfaceView when
 * {@link MediaUtils#isIcsOrLater()} is false.
 */
@SuppressLint("NewApi")
public class TextureViewPlayer extends FrameLayout implements
        MediaController.MediaPlayerControl {
	
	/* Preview frame layout */
	protected PreviewFrameLayout previewLayout;

    private boolean loading;
    /**
     * Set only by the two-argument setDataSource, so the one-argument form reuses whatever value
     * was last given.
     */
    private boolean showProgress;
	/**
	 * Filled by the player's size callback and zeroed on release, so isPortrait is true until a
	 * size arrives.
	 */
	private int videoWidth, videoHeight;
	
	/* Views used to render frames */
	private TextureView textureView;
	/**
	 * Only one of textureView and surfaceView is created in the constructor; the other stays null,
	 * which setKeepScreenOn checks.
	 */
	private SurfaceView surfaceView;

    private ProgressBar progressBar;
	
	/* Surface and data source state */
	private boolean resumeOnSurface;
    /**
     * Set by prepareForDetach; while true, texture destruction keeps the player, and the next
     * texture hands it a new surface instead of reopening the media.
     */
    private boolean detached;
	/**
	 * True between surface creation and destruction; openMedia returns without doing anything
	 * while it is false.
	 */
	private boolean surfaceReady;
	/**
	 * Passed straight to MediaPlayer.setDataSource; null means there is nothing to open.
	 */
	private String dataSource;
	private long startTime;

	/* Media player and helpers */
	private MediaPlayer mediaPlayer;
	private long pendingTime;
	/**
	 * The pair brackets the async prepare: preparing stops a second openMedia while prepareAsync
	 * runs, and prepared gates start, pause and seekTo.
	 */
	private boolean prepared;
	private boolean preparing;

	/* Player Controller and state */
    protected boolean controlsShown;
	/**
	 * Delay in ms before the controls hide after start or showControls; 0 or less turns auto-hide
	 * off.
	 */
	private int controlsTimeout = 4000;


	/* Last known surface texture size */
	private int surfaceWidth, surfaceHeight;
	/**
	 * Wraps the TextureView's SurfaceTexture; made when the texture becomes available or lazily in
	 * openMedia, and released with the player or the texture.
	 */
	private Surface surface;
	
	/*
	 * Seek state
	 */
	protected int seekPosition;
	/**
	 * Holds a seek asked for before preparation; only the first such request is kept and
	 * onMediaPrepared replays it.
	 */
	private int pendingSeekPosition;
	private boolean seekRequested;
	protected boolean seekPending;
	/**
	 * Set when start is called before preparation; onMediaPrepared clears it and calls start
	 * again.
	 */
	private boolean startRequested;
	
	/* Playback callback listener */
	protected PlaybackListener listener;
	/* The edit screens' listener */
	protected PlayerListener playerListener;

	/* Play range in ms (an end of 0 plays to the end) and rate, set by setPlayRange */
	private long rangeStart, rangeEnd;
	/**
	 * A rate of 0 or less leaves the player's speed unchanged; the rate is applied only on API 23
	 * and up.
	 */
	private float playRate;

    /**
     * Debounces seeks: seekTo stores only the latest position and posts this once, so seekTo(1000)
     * followed 50 ms later by seekTo(1500) gives one MediaPlayer.seekTo(1500).
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {
            if (hasMediaPlayer()) {
                mediaPlayer.seekTo(seekPosition);
            }
            // Clearing the flag lets the next seekTo post a new run.
            seekPending = false;

        }
    };

    /**
     * Also run directly on touch; removing itself cancels any other pending post of this runnable.
     */
    private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
            if (listener != null) {
                listener.setControlsVisible(false);
            }
			removeCallbacks(this);
			controlsShown = false;
		}
	};
	
	/**
	 * Reposts itself every 100 ms until pause, an error, completion or release removes it.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			int position = getCurrentPosition();
			if(listener != null) {
				listener.onProgress(TextureViewPlayer.this, position);
			}
			if (playerListener != null) {
				playerListener.onProgress(TextureViewPlayer.this, position);
			}
			// The end of a play range completes playback like the end of the file.
			if (rangeEnd > 0 && position >= rangeEnd && isPlaying()) {
				// With rangeEnd 5000, the first tick at or past 5000 pauses, reports completion
				// and returns without reposting, so the end is only as precise as the 100 ms tick.
				pause();
				onMediaCompleted();
				return;
			}
			postDelayed(this, 100);
		}
	};

	/**
	 * Builds the render view, wraps it in previewLayout and adds a centered loading spinner; in
	 * the layout editor none of this is done.
	 */
	public TextureViewPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);

		if(!isInEditMode()) {

			setBackgroundColor(Color.BLACK);

			// Preview layout
			previewLayout = new PreviewFrameLayout(context, attrs);
			
			View targetView = null;
			
			// This choice fixes which set of surface callbacks drives openMedia and
			// releaseMediaPlayer for the life of the view.
			if(MediaUtils.isIcsOrLater()) {

				/*
				 * Render through a TextureView
				 */
				textureView = new TextureView(getContext());
				textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					
					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
					}
					
					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
							int width, int height) {
                        // After prepareForDetach the player survives texture destruction; here it
                        // is given the new texture's surface and resumes if it was playing before
                        // the detach.
                        if (detached) {

                            if (surfaceWidth != width && surfaceHeight != height) {

                                if (mediaPlayer != null) {

                                    mediaPlayer.setSurface(TextureViewPlayer.this.surface);

                                    if(resumeOnSurface) {
                                        start();
                                        resumeOnSurface = false;
                                    }

                                    detached = false;


                                }

                            }

                        }
						// Kept so a detached player is only rebound when the size differs from the
						// last texture's; destruction zeroes it.
						surfaceWidth = width;
						surfaceHeight = height;
					}
					
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						if(TextureViewPlayer.this.surface != null) {
							TextureViewPlayer.this.surface.release();
							TextureViewPlayer.this.surface = null;
						}
						TextureViewPlayer.this.surfaceReady = false;
						// The next texture reports its size afresh through the size-change path.
						surfaceWidth = surfaceHeight = 0;
						// Only a detached player outlives its texture; otherwise the surface it
						// draws on is gone, so the player is released.
						if (!detached) {
                            releaseMediaPlayer();
                        }
						// Returning true lets TextureView release the SurfaceTexture itself.
						return true;
					}
					
					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
							int height) {

						TextureViewPlayer.this.surfaceReady = true;
						TextureViewPlayer.this.surface = new Surface(surface);
						// Slight scale change so the TextureView gets invalidated
						setScaleX(1.00001f);

                        // A detached player already holds the media, so reopening would restart
                        // it; it is rebound through the size callback below instead.
                        if (!detached) {
                            openMedia();
                        }

						// Calling the size callback directly records the first size and, when
						// detached, rebinds the player to the new surface.
						onSurfaceTextureSizeChanged(surface, width, height);
					}
				});
				
				targetView = textureView;
				
			} else {

				/*
				 * Fall back to a SurfaceView
				 */
				surfaceView = new SurfaceView(getContext());
				
				SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
					
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						// This path has no detach handling: destroying the surface always releases
						// the player.
						surfaceReady = false;
						holder.getSurface().release();
						releaseMediaPlayer();
					}
					
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						surfaceReady = true;
						holder.setFormat(PixelFormat.RGBX_8888);
						// Opens a data source that was set before the surface existed.
						openMedia();
					}
					
					
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width,
							int height) {
					}
				};

				surfaceView.getHolder().addCallback(callback);
				targetView = surfaceView;
			}
			
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

			previewLayout.addView(targetView);

			addView(previewLayout, flp);

            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(GONE);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(ResIds.DrawableIds.loadingIndicator));

            // 40 dp in pixels, e.g. 80 px at density 2.0.
            final int size = (int) (40 * context.getResources()
                            .getDisplayMetrics().density);
            LayoutParams layoutParams = new LayoutParams(size, size, Gravity.CENTER);

            addView(progressBar, layoutParams);
		}
	}
	
	public final boolean isPortrait() {
		// Square video and an unknown 0x0 size both count as portrait.
		return videoWidth <= videoHeight;
	}
	
	public final int getVideoWidth() {
		return videoWidth;
	}
	
	public final int getVideoHeight() {
		return videoHeight;
	}
	
	public final void setPlaybackListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public final void setPlayerListener(PlayerListener listener) {
		this.playerListener = listener;
	}
	
	public final boolean setDataSource(String dataSource) {
		return setDataSourceInternal(dataSource);
	}

	/**
	 * @param showProgress show the loading indicator until the video is prepared
	 */
	public final boolean setDataSource(String dataSource, boolean showProgress) {
		this.showProgress = showProgress;
		return setDataSourceInternal(dataSource);
	}

	public final boolean isPrepared() {
		return prepared;
	}

	/**
	 * Plays from start to end (ms; end 0 = to the end of the file) at the given rate. The range
	 * applies from the next start; reaching its end completes playback.
	 */
	public final void setPlayRange(long start, long end, float rate) {
		// Nothing is checked or applied here; start reads these values each time it begins
		// playback.
		rangeStart = start;
		rangeEnd = end;
		playRate = rate;
	}

	/**
	 * Opens the source at once only if the surface is ready; otherwise it returns true and a
	 * surface callback opens it later. Because openMedia catches its own exceptions and releases,
	 * a missing player afterwards is read as failure.
	 */
	private boolean setDataSourceInternal(String dataSource) {
		this.dataSource = dataSource;
        Logger.log("TextureViewPlayer", "setDataSource: " + dataSource);
        loading = false;
        if (showProgress) {
            progressBar.setVisibility(VISIBLE);
        }

		if (surfaceReady) {
			try {
				openMedia();
				// A null source opens nothing and still returns true.
				if (dataSource != null && !hasMediaPlayer()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		 }
		
		return true;
	}

    /**
     * Call before moving the view to another parent: a playing player is paused and marked for
     * resume, and detached keeps it alive through texture destruction. Nothing happens when the
     * view has no parent.
     */
    public final void prepareForDetach() {

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {

            if (isPlaying()) {
                pause();
                resumeOnSurface = true;
            }

            detached = true;
        }
    }

	/**
	 * Needs a source, a ready surface and no prepare already running, or it returns quietly. Each
	 * call throws away any existing player and builds a new one, so opening again restarts the
	 * media; onMediaPrepared finishes the work.
	 */
	public final void openMedia() {

        if (dataSource != null && surfaceReady && !preparing) {
            try {
                releaseMediaPlayer();

                prepared = false;
                preparing = true;

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(dataSource);

                if (MediaUtils.isIcsOrLater()) {

                    // The surface can be null here if it was released with an earlier player while
                    // the texture stayed available.
                    if (surface == null) {
                        surface = new Surface(textureView.getSurfaceTexture());
                    }

                    mediaPlayer.setSurface(surface);
                } else {
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                }

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // prepared is set here; the video size may be reported before or after
                        // this callback, or never for audio-only media.
                        onMediaPrepared();
                    }
                });

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                videoWidth = width;
                                videoHeight = height;
                                // For example, 1920x1080 gives an aspect ratio of about 1.78.
                                previewLayout.setAspectRatio((double) width / height);

                                if (!MediaUtils.isIcsOrLater()) {
                                    // On the SurfaceView path the buffer is fixed to the video
                                    // size.
                                    surfaceView.getHolder().setFixedSize(width, height);
                                }
                            }
                        });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onMediaCompleted();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Logger.log("TextureViewPlayer", "OnError - Error code: " + what + " Extra code: " + extra);

                        // Stops the progress ticks, which would otherwise keep polling a failed
                        // player.
                        removeCallbacks(progressRunnable);

                        // Clearing preparing lets a later openMedia try again; the player itself
                        // is kept until released.
                        preparing = false;
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                Logger.log("Streaming Media","MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                                break;

                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                Logger.log("Streaming Media","MEDIA_ERROR_SERVER_DIED");
                                break;
                        }
                        switch (extra) {
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                Logger.log("Streaming Media","MEDIA_ERROR_MALFORMED");
                                break;

                            case MediaPlayer.MEDIA_ERROR_IO:
                                Logger.log("Streaming Media","MEDIA_ERROR_IO");
                                break;

                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                Logger.log("Streaming Media","MEDIA_ERROR_TIMED_OUT");
                                break;

                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                Logger.log("Streaming Media","MEDIA_ERROR_UNSUPPORTED");
                                break;
                        }
                        // The edit screens' listener takes precedence and only one result is
                        // returned; with neither listener set the error is reported as handled, so
                        // the player does not go on to call the completion listener.
                        if (playerListener != null) {
                            return playerListener.onError(TextureViewPlayer.this);
                        }
                        if (listener != null) {
                            return listener.onPlaybackError();
                        }
                        return true;
                    }
                });

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (playerListener != null) {
                            playerListener.onSeekComplete();
                        }
                    }
                });

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {

                        if (playerListener != null) {
                            playerListener.onInfo();
                        }
                        if (listener != null) {
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                listener.setBuffering(true);
                                // The spinner follows buffering only when listener is set.
                                progressBar.setVisibility(VISIBLE);
                            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                listener.setBuffering(false);
                                progressBar.setVisibility(GONE);
                            }
                        }
                        // Returning false reports the info event as not handled.
                        return false;
                    }
                });

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Returns at once; onPrepared or onError follows later.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure anywhere in setup leaves no player, which setDataSourceInternal reads
                // as failure.
                releaseMediaPlayer();
            }
        }
    }
	
	/**
	 * Tears down the player, its timers and every flag, including the detach and resume state.
	 * With no player the flags are left as they are and only keep-screen-on is cleared.
	 */
	private void releaseMediaPlayer() {
		
		if(mediaPlayer != null) {
			// Zeroing the size clears the previous player's dimensions until the next player
			// reports its own.
			videoWidth = videoHeight = 0;
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.reset();
			mediaPlayer.release();
			
			// Only the TextureView path owns surface; on the SurfaceView path the surface belongs
			// to the holder.
			if(MediaUtils.isIcsOrLater()) {
                if (surface != null) {
                    surface.release();
                }
				surface = null;
			}
			
			mediaPlayer = null;
			removeCallbacks(hideControlsRunnable);
			removeCallbacks(progressRunnable);
			prepared = false;
            // Clearing these ends any pending rebind after a detach.
            detached = false;
            resumeOnSurface = false;
            preparing = false;
        }
		
		System.gc();
        
        setKeepScreenOn(false);
	}
	
	/**
	 * Stops, releases and reports onStopped only when a player exists.
	 */
	public final void stopPlayback() {
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying())	{
				mediaPlayer.stop();
			}
			releaseMediaPlayer();
			if (playerListener != null) {
				playerListener.onStopped();
			}
		}
		setKeepScreenOn(false);
	}
	
	// pragma mark MediaController.MediaPlayerControl
	@Override
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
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
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	/**
	 * Before preparation it records the request and opens the media, and onMediaPrepared calls it
	 * again. Once prepared, it seeks into the range if needed, applies the rate and starts, and it
	 * re-arms the hide timer and progress ticks even when already playing.
	 */
	@Override
	public void start() {

        try {

            if (prepared && mediaPlayer != null) {
                if (!isPlaying()) {
                    int position = mediaPlayer.getCurrentPosition();
                    // With range 2000 to 5000, positions 1500 and 5000 both seek to 2000 while
                    // 3000 plays on; with rangeEnd 0 only positions before rangeStart seek.
                    if (position < rangeStart || (rangeEnd > 0 && position >= rangeEnd)) {
                        mediaPlayer.seekTo((int) rangeStart);
                    }
                    if (playRate > 0 && Build.VERSION.SDK_INT >= 23) {
                        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playRate));
                    }
                    mediaPlayer.start();
                    if (playerListener != null) {
                        playerListener.onPlayStateChanged(false);
                    }
                }
                setKeepScreenOn(true);
                if(controlsTimeout > 0){
                    removeCallbacks(hideControlsRunnable);
                    postDelayed(hideControlsRunnable, controlsTimeout);
                }
                removeCallbacks(progressRunnable);
                post(progressRunnable);
            } else {
                startRequested = true;
                openMedia();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner is hidden on every call, even when start only queued the request.
        progressBar.setVisibility(GONE);
	}
	
	@Override
	public void pause() {
		
        // A pause before preparation is ignored and leaves a queued start in place.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
            removeCallbacks(progressRunnable);
            removeCallbacks(hideControlsRunnable);
            setKeepScreenOn(false);
            if (playerListener != null) {
                playerListener.onPlayStateChanged(true);
            }
        }

        progressBar.setVisibility(GONE);
	}

	
	@Override
	public void seekTo(int pos) {

        try {

            // Prepared seeks are debounced through seekRunnable.
            if (mediaPlayer != null && prepared) {

                seekPosition = pos;

                if(!seekPending) {
                    seekPending = true;
                    removeCallbacks(seekRunnable);
                    postDelayed(seekRunnable, 200);
                }

            } else {

                // Only the first unprepared seek is kept; openMedia does nothing if a prepare is
                // already running.
                if(!seekRequested) {
                    pendingSeekPosition = pos;
                    seekRequested = true;
                    openMedia();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


	}
	
	public final boolean hasMediaPlayer() {
		return mediaPlayer != null;
	}
	
	/**
	 * The queued start runs before the queued seek, so if start jumps to rangeStart, the queued
	 * seek then moves playback to its own position.
	 */
	protected final void onMediaPrepared() {
		prepared = true;
		preparing = false;

		if(prepared) {
			
			if(startRequested) {
				startRequested = false;
				start();
			}
			
			if(seekRequested) {
				mediaPlayer.seekTo(pendingSeekPosition);
				pendingSeekPosition = 0;
				seekRequested = false;
			}
		}

		if (startTime == 0L) {
			long diff = pendingTime;
		}
		
		// Listeners hear of preparation only after the queued start and seek are applied.
		if(listener != null) {
			listener.onPrepared(this);
		}
		if (playerListener != null) {
			playerListener.onPrepared(this);
		}

        progressBar.setVisibility(GONE);
	}
	
	/**
	 * Reached from the player's completion callback or from the range end in progressRunnable. It
	 * stops the ticks and the hide timer but leaves the player prepared, so with a range end set a
	 * later start seeks back to rangeStart.
	 */
	protected final void onMediaCompleted() {
		Logger.log("TextureViewPlayer", "onCompletion call");

        if(this.listener != null) {
			this.listener.onPlaybackComplete();
		}
		if (playerListener != null) {
			playerListener.onCompletion(this);
		}

		removeCallbacks(progressRunnable);
		removeCallbacks(hideControlsRunnable);
	}
	
	
	@Override
	public boolean canSeekForward() {
		return true;
	}
	
	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}
	
	/**
	 * Unlike prepareForDetach, this releases the player first; it returns the former parent, or
	 * null if there was none.
	 */
	public final ViewGroup detachFromParent() {
        setKeepScreenOn(false);
		releaseMediaPlayer();
		ViewGroup parent = (ViewGroup) getParent();
		if(parent != null) {
			parent.removeView(this);
		}
		return parent;
	}
	
	@Override
	public void setKeepScreenOn(boolean keepScreenOn) {
		if (textureView != null) {
			textureView.setKeepScreenOn(keepScreenOn);
		}
		if (surfaceView != null) {
			surfaceView.setKeepScreenOn(keepScreenOn);
		}
		super.setKeepScreenOn(keepScreenOn);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Masking drops the pointer-index bits, so only the action itself is compared.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Touches toggle the controls only while playing; the super result is returned, so the
		// touch still reaches the children.
		if (action == MotionEvent.ACTION_DOWN) {
			if (isPlaying()) {
				if (controlsShown) {
                    if (controlsShown) {
                        hideControlsRunnable.run();
                    }
				} else {
					showControls();
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}

    /**
     * The auto-hide timer is armed only while playing, so controls shown while paused stay
     * visible.
     */
    public final void showControls() {
		if (listener != null) {
			listener.setControlsVisible(true);
		}
		if (controlsTimeout > 0 && isPlaying()) {
			removeCallbacks(hideControlsRunnable);
			postDelayed(hideControlsRunnable, controlsTimeout);
		}
		controlsShown = true;
	}
	
	@Override
	public int getAudioSessionId() {
		return 0;
	}
	
	/**
	 * Playback listener
	 *
	 */
	public interface PlaybackListener {
        /**
         * Called every 100 ms while playing, with the position in ms.
         */
        void onProgress(TextureViewPlayer player, int currentPosition);

		/**
		 * Called from TextureViewPlayer after it has been prepared and is ready to play
		 *
		 * @param player TextureViewPlayer
		 */
		void onPrepared(TextureViewPlayer player);

		/**
		 * Called when playback is complete
		 */
		void onPlaybackComplete();
		
		/**
		 * Shows or hides the playback controls
		 * @param show
		 */
		void setControlsVisible(boolean show);

        void onStateReset();
		
		/**
		 * Called when playback caused an error. The result is returned from the MediaPlayer's
		 * OnErrorListener; true means the error was handled.
		 */
		boolean onPlaybackError();
		
		/**
		 * Receives true when buffering starts and false when it ends.
		 */
		void setBuffering(boolean buffering);
	}

	/**
	 * The edit screens' listener (set through setPlayerListener).
	 */
	public interface PlayerListener {
		/**
		 * Called after any queued start and seek have been applied.
		 */
		void onPrepared(TextureViewPlayer player);

		void onCompletion(TextureViewPlayer player);

		/** @return true when the error is handled */
		boolean onError(TextureViewPlayer player);

		/**
		 * Gets the same 100 ms ticks as PlaybackListener.onProgress.
		 */
		void onProgress(TextureViewPlayer player, int ms);

		/** @param paused true on pause, false on start */
		void onPlayStateChanged(boolean paused);

		/**
		 * Called from stopPlayback, only when a player existed.
		 */
		default void onStopped() {
		}

		/**
		 * Called when any seek completes, including debounced and queued ones.
		 */
		default void onSeekComplete() {
		}

		/**
		 * Called for every info event, before the buffering cases are handled.
		 */
		default void onInfo() {
		}
	}
}
