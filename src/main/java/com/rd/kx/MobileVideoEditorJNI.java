/*
 * Exposes the native media editor as static calls for preview playback of a source, trim and join
 * jobs, filters, mixed audio, export to video or GIF, MP4 metadata and progress queries. A few
 * private natives are wrapped by public methods that also record, in a static flag, whether the
 * last action was an export or a playback setup. loadLibraries loads the native libraries and then
 * passes the debug state and log path to native code.
 */
package com.rd.kx;

import com.rd.common.AppCacheDir;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.util.DebugState;

/**
 * 移动端音视频编辑jni实现
 */
public final class MobileVideoEditorJNI {
    public static native int setMediaEditAndSaveParams(int videoResolution, int videoFrameRate, int audioSamplingFreq);
    public static native int addMainVideoMedia();
    public static native int disableSourceAudio();
    /**
     * Wrapped by setSource, startPlayback, editAndSave and saveAsGif, which update the editing
     * flag before each call.
     */
    private static native int nativeMediaEditGifFps(int fps);
    private static native int nativeMediaEditAndSave(String outputFile);
    private static native boolean nativeSetSource(String path);
    private static native void nativeStartPlayback(int startTimeMS, int endTimeMS);

    public static native int setMediaTrimOrJoinBackgroud(int index, String imagePath);

    public static native int appendFilterMedia(int index, int[] effects);

    public static native int addFilterMedia(String filterPath, int[] effects, boolean applyToWholeVideo, boolean flag);

    public static native int addMixAudio(String audioFile, int loopMode, int startMS, int endMS, int seekMS, double volume, boolean muteOriginal);

    public static native void setPlaybackViewRange(int startTimeMs, int endTimeMs);

    public static native void setPlaybackViewReady();

    public static native void preparePlayback();

    public static native void renderPlaybackVideoFrame(boolean forceRender);

    public static native int seekPlayback(int timeMS);

    public static native void continuePlayback();

    public static native void pausePlayback();

    public static native boolean isPlaying();

    public static native boolean isPausing();

    public static native void stopPlayback();

    public static native void nativeInitPlayback(Object objMainPanel);

    public static native void nativeReleasePlayback();

    public static native int addMediaTrimOrJoinClip(int index, boolean flag, String clipMediaPath, long startTimeNs, long endTimeNs);

    public static native int prepareMediaTrimOrJoin(boolean trimOrJoin, int[] index, int[] neededMemory);

    public static native int startTrimOrJoin(int id, boolean trimOrJoin, String tempPath);

    public static native int stopTrimOrJoin(int id, boolean trimOrJoin);

    public static native int getProgressForTrimOrJoin(int id, boolean trimOrJoin);

    public static native int setEnableHWDecoder();

    public static native int setEnableHWEncoder();

    public static native int getVideoToGifProgress(int id);

    public static native int cancelVideoToGif(int id);

    public static native void setDebuggable(boolean debuggable, String logFile);

    public static native int setDisableVideoWhilePreview();

    public static native boolean resetFilterObjects(boolean reset);

    /**
     * 停止正在进行的编辑导出工作。
     */
    public static native int stopMediaEdit();

    public static native int getMediaEditProgress();

    public static native int getPlaybackDuration();

    public static native int getPlaybackCurrentPosition();

    public static native int setMP4Metadata(String title, String artist, String album, String genre, String comment, String lyricsFile, String artworkFile, String creationTime);

    public static native int createVideoToGifHandle();

    public static native int saveVideoToGif(int gifId, String outputFile, String imageFilePrefix, int[] param);

    /**
     * Set true by editAndSave and saveAsGif and false by setSource and startPlayback; nothing here
     * clears it when an export ends, so it reflects the last call made rather than native state.
     */
    private static boolean editing;
    public static boolean isEditing(){return editing;}

    public static boolean setSource(String path) {
        editing = false;
        return nativeSetSource(path);
    }

    public static void startPlayback(int timeStart, int timeEnd) {
        editing = false;
        nativeStartPlayback(timeStart, timeEnd);
    }

    /**
     * Returns the native export result unchanged.
     */
    public static int editAndSave(String path) {
        editing = true;
        return nativeMediaEditAndSave(path);
    }

    /**
     * The extension check is case-sensitive, so "clip" becomes "clip.gif" and "clip.GIF" becomes
     * "clip.GIF.gif". The frame rate is set first, then the same native export as editAndSave runs
     * and its result is returned.
     */
    public static int saveAsGif(int fps, String path) {
        editing = true;
        if (!path.endsWith(".gif")) path = path + ".gif";
        nativeMediaEditGifFps(fps);
        return nativeMediaEditAndSave(path);
    }

    /**
     * Whether the editor can work on the file: a video it reads, of some length.
     */
    public static boolean canEdit(String path) {
        // Fresh VideoInfo and EffectSettings objects are filled and then discarded; only a
        // positive native result counts as editable.
        return MobileVideoSnapshot.getMediaInfo(path, new VideoInfo(), new EffectSettings()) > 0;
    }

    /**
     * Loads the four libraries in this order. setDebuggable is itself native, so it runs only
     * after every load returns, and an exception from any load skips the remaining steps.
     */
    public static void loadLibraries() {
        try {
            System.loadLibrary("MobileVE");
            System.loadLibrary("MP4Metadata");
            System.loadLibrary("MobilePlayerJni");
            System.loadLibrary("MobileVideoEditorJni");
            setDebuggable(DebugState.isDebug(), AppCacheDir.getLogPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
