/*
 * A GL surface view that wraps an EnhanceVideoEditor. Media and audio objects are collected in
 * lists, and an editor is built from them and prepared asynchronously once the surface exists.
 * Play and seek calls made before preparation finishes are stored as pendingStart and pendingSeek,
 * then replayed in onEditorReady. The busy flag blocks a second prepare, and releasing blocks one
 * during teardown. A posted runnable reports the position to the listener every 40 ms. Destroying
 * the surface releases the editor, and the next surfaceCreated rebuilds it from the lists that are
 * kept.
 */
package com.rd.xpk.editor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.kx.gl2view.GL2ViewBase;

import java.util.ArrayList;

public class EnhancePlaybackView extends GL2ViewBase {
    protected int videoWidth;
    protected int videoHeight;
    private SurfaceRenderer renderer;
    private EnhanceVideoEditor editor;
    protected PlaybackListener listener;
    /**
     * playing means the editor has been prepared, not that it is running. busy covers prepareAsync
     * until onPrepared or an error. pendingStart is set by play before preparation. loopEnabled is
     * passed to prepareAsync.
     */
    private boolean playing, busy, surfaceReady, pendingStart, releasing,loopEnabled;
    /**
     * -1 means no seek is pending; a value of 0 or more is applied in onEditorReady.
     */
    private int pendingSeek = -1;
    private float volume;
    /**
     * Set on error so that completion skips its final onProgress; cleared in releaseEditor.
     */
    protected boolean suppressProgress;
    /**
     * Reschedules itself before reporting, so the chain runs every 40 ms (about 25 reports a
     * second) until the callbacks are removed or the listener becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                postDelayed(this, 40);
                listener.onProgress(EnhancePlaybackView.this, getCurrentPosition());
            }
        }
    };

    /**
     * mediaById rejects duplicate ids in addMedia; mediaList keeps the objects handed to the
     * editor.
     */
    private SparseArray<MediaObject> mediaById = new SparseArray<>();
    private ArrayList<MediaObject> mediaList = new ArrayList();
    private ArrayList<AudioObject> audioList = new ArrayList();

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs under the view's lock so a prepare cannot start halfway through. playing and busy are
     * reset only when an editor existed. The listener is dropped only when asked, which release()
     * does.
     */
    private void releaseEditor(boolean clearListener) {
        synchronized (this) {
            releasing = true;
            suppressProgress = false;
            if (editor != null) {
                if (editor.isPlaying())
                    editor.stop();
                editor.reset();
                editor.release();
                editor = null;
                removeCallbacks(progressUpdater);
                playing = false;
                busy = false;
            }
            if (clearListener)
                listener = null;
            setKeepScreenOn(false);
            releasing = false;
        }
    }

    private void setAudioStream(int stream) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setVolumeControlStream(stream);
        }
    }

    /**
     * Returns false when the surface is not ready, there is no media, a prepare is running, or a
     * release is in progress. Otherwise it discards any current editor and builds a fresh one from
     * the stored lists.
     */
    private boolean prepareEditor() {
        if (!surfaceReady || mediaById.size() == 0 || busy || releasing)
            return false;
        releaseEditor(false);
        editor = new EnhanceVideoEditor(getContext());
        editor.setOnPreparedListener(new EnhanceVideoEditor.OnPreparedListener() {
            @Override
            public void onPrepared() {
                onEditorReady();
            }
        });

        editor.setOnVideoSizeChangedListener(new EnhanceVideoEditor.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                videoWidth = width;
                videoHeight = height;
            }
        });

        editor.setOnCompletionListener(new EnhanceVideoEditor.OnCompletionListener() {
            @Override
            public void onCompletion() {
                onPlaybackComplete();
            }
        });

        editor.setOnErrorListener(new EnhanceVideoEditor.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                EnhancePlaybackView.this.busy = false;
                // Progress reports stop on error, and the later completion skips its final
                // onProgress.
                suppressProgress = true;
                removeCallbacks(progressUpdater);
                boolean handled = false;
                if (listener != null)
                    handled = listener.onError(what, extra);
                // The listener's answer is returned to the editor; with no listener the error
                // counts as unhandled.
                return handled;
            }
        });
        // mediaList is sorted in place before being fed to the editor, so its order may differ
        // from the order of addMedia calls.
        EnhanceVideoEditor.sortMediaObjects(mediaList);
        int index = 0;
        for (; index < mediaList.size(); ++index) {
            editor.addMediaObject(mediaList.get(index));
        }
        for (AudioObject obj : audioList) {
            editor.addAudioSource(obj, false);
        }
        editor.setRenderer(renderer);
        editor.prepareAsync(loopEnabled, volume);
        // busy stays true until onEditorReady or the error callback, so prepare calls made in
        // between return false.
        busy = true;
        playing = false;
        return true;
    }

    /**
     * Does not start playback. It enables looping for the next prepare and, if an editor is
     * already prepared, turns on auto repeat for it.
     */
    public void start() {
        loopEnabled = true;
        if(playing&&editor!=null){
            editor.setAutoRepeat();
        }
    }

    /**
     * Only stored; it takes effect at the next prepareAsync.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean setFilter(int filter) {
        if (editor != null) {
            return editor.setFilter(filter);
        }
        return false;
    }

    /**
     * The lists change even when no editor exists; in that case the method returns false and the
     * audio is used at the next prepare. A null audio with deleteExist true only clears.
     */
    public boolean addAudio(AudioObject audio, boolean deleteExist) {
        if (deleteExist) {
            audioList.clear();
        }
        if (audio != null) {
            audioList.add(audio);
        }
        if (editor != null) {
            return editor.addAudioSource(audio, deleteExist);
        }
        return false;

    }

    /**
     * Refused once an editor has been prepared. A media object with no status gets its list index,
     * so the third one added gets status 2.
     */
    public boolean addMedia(MediaObject media) {
        if (playing)
            return false;
        if (media != null && mediaById.get(media.getId()) == null) {
            mediaById.append(media.getId(), media);
            if (media.isStatusUnset())
                media.setStatus(mediaList.size());
            mediaList.add(media);
            return true;
        }
        return false;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Before preparation, a seek is stored only if a prepare starts now or is already running.
     * With no surface or no media, the seek is dropped.
     */
    public void seekTo(final int pos) {
        if (!playing) {
            // The seek is applied once the editor is prepared
            if (prepareEditor() || busy) {
                // Stored when a prepare was started or is already pending, and applied in onEditorReady.
                pendingSeek = pos;
                return;
            }
        }
        if (playing&&editor!=null) {
            editor.seekTo(pos);
        }
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * When prepared, playback starts if not running, and any earlier updater chain is removed so
     * only one runs. Otherwise pendingStart stays set until a prepare succeeds, possibly a later
     * one started by surfaceCreated.
     */
    public void play() {
        try {
            if (playing && editor != null) {
                if (!isPlaying())
                    editor.start();
                setKeepScreenOn(true);
                removeCallbacks(progressUpdater);
                post(progressUpdater);
                // Volume keys control the music stream while playing; stop and completion restore
                // the default.
                setAudioStream(AudioManager.STREAM_MUSIC);
            } else {
                pendingStart = true;
                prepareEditor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (editor != null) {
            return editor.isPlaying();
        }
        return false;
    }

    /**
     * Keeps the position; only progress reports and keep-screen-on stop.
     */
    public void pause() {
        if (playing && editor != null) {
            editor.pause();
            removeCallbacks(progressUpdater);
            setKeepScreenOn(false);
        }
    }

    public void stop() {
        if (playing && editor != null && editor.isPlaying()) {
            editor.stop();
        }
        removeCallbacks(progressUpdater);
        setKeepScreenOn(false);
        setAudioStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

    }

    public void clear() {
        for (MediaObject media : mediaList)
            media.resetStatus();
        mediaById.clear();
        mediaList.clear();
        audioList.clear();
        volume = 0;
        removeCallbacks(progressUpdater);
        releaseEditor(false);
    }

    public int getCurrentPosition() {
        // Reports 0 until the editor is prepared.
        return playing && editor != null ? editor.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return editor != null ? editor.getDuration() : 0;
    }

    public EnhanceVideoEditor getEditor() {
        return editor;
    }

    protected void onPlaybackComplete() {
        if (listener != null) {
            // Reports the full duration once, so the listener sees the end reached, unless an
            // error came first.
            if (!suppressProgress)
                listener.onProgress(this, getDuration());
            listener.onComplete(this);
        }
        removeCallbacks(progressUpdater);
        setAudioStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    protected void onEditorReady() {
        synchronized (this) {
            // playing is set first so the seekTo and play calls below take their prepared branches
            // and do not store the request again.
            playing = true;
            busy = false;
            if (pendingStart) {
                pendingStart = false;
                if (pendingSeek >= 0) {
                    // With pendingStart and a seek of 5000 stored, the editor seeks to 5000 and
                    // then plays.
                    seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                play();
            } else {
                // Start and pause at once when no playback was requested
                play();
                pause();
                if (pendingSeek >= 0) {
                    seekTo(pendingSeek);
                    pendingSeek = -1;
                }
            }
            if (listener != null)
                listener.onStart(this);
        }
    }

    public void release() {
        stop();
        // clear releases the editor without dropping the listener; the next call drops it.
        clear();
        releaseEditor(true);
        // Relies on initRenderer having run.
        renderer.release();
        // Only asks the runtime to collect; it does not force it.
        System.gc();
    }

    @Override
    protected void initRenderer() {
        // The same renderer is given to every editor that prepareEditor builds.
        renderer = new SurfaceRenderer(this);
        setRenderer(renderer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Set before prepareEditor so its surface check passes, letting media added earlier start
        // preparing now.
        surfaceReady = true;
        synchronized (this) {
            prepareEditor();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        surfaceReady = false;
        // The media and audio lists are kept, so the next surfaceCreated rebuilds the editor from
        // them.
        releaseEditor(false);
    }

    public interface PlaybackListener {
        void onStart(EnhancePlaybackView view);

        void onProgress(EnhancePlaybackView view, int progress);

        /**
         * The returned value is passed back as the editor's error result.
         */
        boolean onError(int errorCode, int what);

        void onComplete(EnhancePlaybackView view);
    }
}
