/*
 * Plays media through one of two backends behind a single API: a JNI native player or the platform
 * MediaPlayer. setDataSource picks the backend. Paths ending in ".m3u8", or calls with useNative
 * true, go to the native player; every other path goes to a new MediaPlayer. Each control method
 * then checks m_nNativeContext first. A nonzero value routes the call to native code; otherwise
 * the call goes to mediaPlayer, and it does nothing while mediaPlayer is null. Events from either
 * backend reach the same five listener fields: MediaPlayer callbacks call them directly, and
 * native events travel through postEventFromNative and MediaEventHandler.
 */
package com.landerix.kx.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.rd.kx.util.DebugState;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class KXMediaPlayer
{
    private final static String TAG = "KXMediaPlayer";
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private MediaEventHandler eventHandler;
    /**
     * No Java statement shown assigns this field. Its value after native_setup decides whether
     * native_setDataSource runs and which backend every later call uses.
     */
    private int m_nNativeContext;
    private MediaPlayer mediaPlayer;
    private Context context;

    public KXMediaPlayer(Context context)
    {
        this.context = context;
    }

    public final void setDataSource(String path, boolean useNative) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {
        // Trimming keeps trailing whitespace from defeating the suffix test: "a.m3u8 " would
        // otherwise miss. The endsWith check is case-sensitive, so ".M3U8" goes to MediaPlayer
        // unless useNative is true.
        path = path.trim();

        boolean b_m3U8 = path.endsWith(".m3u8");
        if (b_m3U8 || useNative)
        {
            /*
             * Native Player
             */
            if( Looper.myLooper() != null )
            {
                this.eventHandler = new MediaEventHandler(this, Looper.myLooper());
            } else
            {
                if( Looper.getMainLooper() != null )
                {
                    this.eventHandler = new MediaEventHandler(this, Looper.getMainLooper());
                } else
                {
                    this.eventHandler = null;
                }
            }

            // Native code gets only a weak reference as its cookie and hands it back on each
            // event. This lets the player be collected while native code still holds the cookie.
            native_setup(new WeakReference<KXMediaPlayer>(this), DebugState.isNativeSetupEnabled());

            // If native setup leaves the context at zero, no source is set. Later calls then fall
            // through to the mediaPlayer branch, which is a no-op while mediaPlayer is null.
            if( m_nNativeContext != 0 )
            {
                native_setDataSource(path);
            }
        } else
        {
            /*
             * MediaPlayer
             */
            if( mediaPlayer != null )
            {
                // Releasing the previous player before replacing it frees its resources when
                // setDataSource is called again on this path.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            // The wrappers read the listener fields at callback time, so setters called after
            // setDataSource still take effect. With no listener they return false.
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra)
                {
                    boolean b = false;
                    if( infoListener != null )
                    {
                        b = infoListener.onInfo2(what);
                    }

                    return b;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    boolean b = false;

                    if( errorListener != null )
                    {
                        // Returning false from onError makes MediaPlayer call OnCompletion as
                        // well, which matches the MEDIA_ERROR handling on the native path.
                        b = errorListener.onError2(what, extra);
                    }

                    return b;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    if( preparedListener != null )
                    {
                        preparedListener.onPrepared2();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if( completionListener != null )
                    {
                        completionListener.onCompletion2();
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
            {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                {
                    if( videoSizeListener != null )
                    {
                        videoSizeListener.onVideoSizeChanged3(width, height);
                    }
                }
            });
            // This moves the MediaPlayer from Idle to Initialized; prepareAsync must follow before
            // start.
            mediaPlayer.setDataSource(path);
        }
    }

    public final void setSurface(final Surface surface)
    {
        Log.d(TAG, "setSurface");
        this.surface = surface;
        if( m_nNativeContext != 0 )
        {
            // The surface goes only to the active backend. A call made before setDataSource only
            // stores it in the field.
            native_setVideoSurface(surface);
        } else if( mediaPlayer != null )
        {
            mediaPlayer.setSurface(surface);
        }
    }


    public final void setDisplay(final SurfaceHolder sh)
    {
        this.surfaceHolder = sh;

        if( m_nNativeContext != 0 )
        {
            Log.d(TAG, "setDisplay native");
            // A null holder detaches the surface.
            native_setVideoSurface(surfaceHolder != null ? surfaceHolder.getSurface() : null);
        } else if( mediaPlayer != null )
        {
            Log.d(TAG, "setDisplay system");
            mediaPlayer.setDisplay(this.surfaceHolder);

        }
    }


    public final void seekTo(final int ms) throws IllegalStateException
    {
        Log.d(TAG, "seekTo:" + ms);
        if( m_nNativeContext != 0 )
        {
            native_seekTo(ms);
        } else if( mediaPlayer != null )
        {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * This affects only the MediaPlayer backend, and the platform requires the stream type to be
     * set before preparing.
     */
    public final void setAudioStream()
    {
        if( mediaPlayer != null )
        {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    public final void prepareAsync() throws IllegalStateException
    {
        if( m_nNativeContext != 0 )
        {
            native_prepareAsync();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.prepareAsync();
        }
    }

    public final void reset()
    {
        Log.d(TAG, "reset");
        if( m_nNativeContext != 0 )
        {
            native_reset();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.reset();
        }
    }

    public final void release()
    {
        Log.d(TAG, "release");
        // Listeners are cleared before the backend is released, so completion, error, info or
        // prepared events still queued in the handler find no listener to call.
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;

        if( m_nNativeContext != 0 )
        {
            native_release();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        surface = null;
        surfaceHolder = null;

    }

    /**
     * Returns false when neither backend exists.
     */
    public final boolean isPlaying()
    {
        boolean b = false;
        if( m_nNativeContext != 0 )
        {
            b = native_isPlaying();
        } else if( mediaPlayer != null )
        {
            b = mediaPlayer.isPlaying();
        }
        return b;
    }

    public final void start() throws IllegalStateException
    {
        Log.d(TAG, "start");

        if( m_nNativeContext != 0 )
        {
            native_start();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.start();
        }

    }

    public final void pause() throws IllegalStateException
    {
        Log.d(TAG, "pause");
        if( m_nNativeContext != 0 )
        {
            native_pause();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.pause();
        }
    }

    public final void stop() throws IllegalStateException
    {
        Log.d(TAG, "stop");

        if( m_nNativeContext != 0 )
        {
            native_stop();
        } else if( mediaPlayer != null )
        {
            mediaPlayer.stop();
        }

    }

    public final int getCurrentPosition()
    {
        // Returns -1 when neither backend exists, whereas getDuration returns 0 in that case.
        int ret = -1;
        if( m_nNativeContext != 0 )
        {
            ret = native_getCurrentPosition();
        } else if( mediaPlayer != null )
        {
            ret = mediaPlayer.getCurrentPosition();
        }

        return ret;
    }

    public final int getDuration()
    {
        int ret = 0;
        if( m_nNativeContext != 0 )
        {
            ret = native_getDuration();
        } else if( mediaPlayer != null )
        {
            ret = mediaPlayer.getDuration();
        }
        return ret;

    }

    /**
     * Acts only on the native backend; with MediaPlayer or no backend the call is ignored.
     */
    public final void setRateRange(long start, long end, float rate)
    {
        if( m_nNativeContext != 0 )
        {
            native_setRateRange(start, end, rate);
        }
    }

    public static interface PreparedListener
    {
        void onPrepared2();
    }

    public final void setPreparedListener(KXMediaPlayer.PreparedListener preparedListener)
    {
        this.preparedListener = preparedListener;
    }

    public static interface CompletionListener
    {
        void onCompletion2();
    }

    public final void setCompletionListener(KXMediaPlayer.CompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    public static interface ErrorListener
    {
        boolean onError2(int what, int extra);
    }

    public final void setErrorListener(KXMediaPlayer.ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public static interface InfoListener
    {
        boolean onInfo2(int what);
    }

    public final void setInfoListener(KXMediaPlayer.InfoListener infoListener)
    {
        this.infoListener = infoListener;
    }

    public static interface VideoSizeListener
    {
        void onVideoSizeChanged3(int width, int height);
    }

    public final void setVideoSizeListener(KXMediaPlayer.VideoSizeListener videoSizeListener)
    {
        this.videoSizeListener = videoSizeListener;
    }

    /**
     * The MediaPlayer wrappers and MediaEventHandler both read these fields, so one setter serves
     * either backend.
     */
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;
    private VideoSizeListener videoSizeListener;

    /**
     * Called from native code when an interesting event happens. This method
     * just uses the EventHandler system to post the event back to the main app
     * thread. We use a weak reference to the original KXMediaPlayer object so
     * that the native code is safe from the object disappearing from underneath
     * it. (This is the cookie passed to native_setup().)
     */
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj)
    {
        // The unwrapped player is null once it has been garbage collected, and the event is then
        // dropped.
        KXMediaPlayer mp = (KXMediaPlayer) ((WeakReference<KXMediaPlayer>) mediaplayer_ref).get();
        if( mp == null )
        {
            return;
        }

        if( mp.eventHandler != null )
        {
            // Queuing the message moves listener calls off the native thread and onto the
            // handler's looper thread.
            Message m = mp.eventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.eventHandler.sendMessage(m);
        }
    }

    @SuppressLint("HandlerLeak")
    private final class MediaEventHandler extends Handler
    {
        private KXMediaPlayer player;

        public MediaEventHandler(KXMediaPlayer mp, Looper looper)
        {
            super(looper);
            this.player = mp;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A zero context means native playback is gone, so any events still queued are
            // discarded with a warning instead of reaching listeners.
            if( this.player.m_nNativeContext == 0 )
            {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }

            switch (msg.what)
            {
            case MEDIA_PREPARED:
                if( preparedListener != null )
                {
                    preparedListener.onPrepared2();
                }
                return;
            case MEDIA_SET_VIDEO_SIZE:
                if( videoSizeListener != null )
                {
                    videoSizeListener.onVideoSizeChanged3(msg.arg1, msg.arg2);
                }
                return;

            case MEDIA_NOP: // interface test message - ignore
                // This breaks out of the switch and does nothing more, the same as returning.
                break;

            case MEDIA_PLAYBACK_COMPLETE:
                if( completionListener != null )
                {
                    completionListener.onCompletion2();
                }

                return;
            // An error that no listener reports as handled also fires completion, so a player
            // without an error listener still sees playback end.
            case MEDIA_ERROR:
                Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                boolean error_was_handled = false;
                if( errorListener != null )
                {
                    error_was_handled = errorListener.onError2(msg.arg1, msg.arg2);
                }
                if( completionListener != null && !error_was_handled )
                {
                    completionListener.onCompletion2();
                }

                return;

            case MEDIA_INFO:
                // Info code 700 is not logged but is still forwarded to the listener like any
                // other code.
                if( msg.arg1 != 700 )
                {
                    Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                }
                if( infoListener != null )
                {
                    infoListener.onInfo2(msg.arg1);
                }

                return;
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    /*
     * Called by the garbage collector on your KXMediaPlayer instance when no
     * longer referenced by anyone.
     */
    @Override
    protected void finalize()
    {

        // Native resources are finalized only when native setup produced a context; MediaPlayer
        // instances are not released here.
        if( m_nNativeContext != 0 )
        {
            native_finalize();
        }

    }

    /**
     * Being static synchronized, snapshot calls from all instances serialize on the class lock.
     */
    private static synchronized native boolean native_getSnapshot(long timeUs, Bitmap bitmap, boolean full);


    private final native void native_finalize();

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private native boolean native_isPlaying();

    private native void native_pause();

    private native void native_prepareAsync();

    private native void native_release();

    private native void native_reset();

    private native void native_seekTo(int ms);

    private native void native_setDataSource(String filePath);

    private native void native_setVideoSurface(Surface sfurface);

    private native void native_setRateRange(long start, long end, float rate);

    private native void native_start();

    private native void native_stop();

    /**
     * These values must match the what codes that native code passes to postEventFromNative; any
     * other code reaches the default branch and is logged as unknown.
     */
    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    private final native void native_setup(Object KXMediaPlayer_this, boolean nativePlayer);

    public static final native void native_init();

    static
    {
        // This runs once when the class initializes. If the native method is not bound by then,
        // class initialization fails with UnsatisfiedLinkError.
        native_init();
    }
}
