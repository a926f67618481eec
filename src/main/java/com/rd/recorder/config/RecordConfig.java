/*
 * Holds a recording configuration of audio and video parameters, an enabled flag, a timeout and a
 * label. The constructor sets mono 16-bit 44100 Hz audio at bitrate 65536 and 480x640 video at 15
 * fps and bitrate 524288; mergeFrom overlays another configuration onto this one.
 */
package com.rd.recorder.config;

import android.text.TextUtils;

import java.io.Serializable;

public final class RecordConfig implements Serializable {
    private boolean enabled;
    private AudioParams audioParams = new AudioParams();
    private int timeoutMs = 3000;
    private String label;
    private VideoParams videoParams;

    public final AudioParams getAudioParams() {
        return audioParams;
    }

    public final VideoParams getVideoParams() {
        return videoParams;
    }

    public final void setVideoParams(VideoParams videoParams) {
        this.videoParams = videoParams;
    }

    public RecordConfig() {
        // reset runs first because it also fills slots 3 and 4, which the later setters leave
        // alone.
        audioParams.reset();
        audioParams.setStandardSampleRate();
        audioParams.setBitsPerSample16();
        audioParams.setHighBitrate();
        audioParams.setMono();

        videoParams = new VideoParams();
        videoParams.setBitrate(524288);
        videoParams.setFrameRate(15);
        videoParams.setVideoSize(480, 640);

        enabled = false;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean z) {
        enabled = z;
    }

    public final int getTimeoutMs() {
        return timeoutMs;
    }

    public final String getLabel() {
        // Null is reported as an empty string, so this getter never returns null.
        return label == null ? "" : label;
    }

    public final void mergeFrom(RecordConfig config) {
        if (config.audioParams != null) {
            // Audio is replaced by a copy only when sample rate or channels differ; for example,
            // two 44100 Hz mono configs with different bitrates keep this object's bitrate.
            if (!config.audioParams.matchesFormat(audioParams)) {
                audioParams = new AudioParams(config.audioParams.getValues());
            }
        }
        if (config.videoParams != null) {
            VideoParams videoParamsOther = config.videoParams;
            VideoParams videoParamsSelf = videoParams;
            // Because the preview getters fall back to video size, an unset preview equals one
            // explicitly set to the video size.
            boolean
            same = videoParamsOther.getVideoWidth() == videoParamsSelf.getVideoWidth()
                    && videoParamsOther.getVideoHeight() == videoParamsSelf.getVideoHeight()
                    && videoParamsOther.getPreviewWidth() == videoParamsSelf.getPreviewWidth()
                    && videoParamsOther.getPreviewHeight() == videoParamsSelf.getPreviewHeight()
                    && videoParamsOther.getFrameRate() == videoParamsSelf.getFrameRate()
                    && videoParamsOther.getAuxValue() == videoParamsSelf.getAuxValue()
                    && videoParamsOther.getBitrate() == videoParamsSelf.getBitrate()
                    && videoParamsOther.getValues()[1] == videoParamsSelf.getValues()[1]
                    && videoParamsOther.getValues()[2] == videoParamsSelf.getValues()[2]
                    && videoParamsOther.isEnabled() == videoParamsSelf.isEnabled();
            if (!same) {
                videoParams = new VideoParams(config.videoParams.getValues());
            }
        }
        // enabled is always taken over, while timeout and label are taken only when positive or
        // non-empty, so a zero timeout or an empty label keeps the current value.
        enabled = config.enabled;

        if (config.timeoutMs > 0) {
            timeoutMs = config.timeoutMs;
        }

        if (!TextUtils.isEmpty(config.label)) {
            label = config.label;
        }
    }
}
