/*
 * Holds video encoding settings in a 20-slot int array: encode size in slots 1 and 2, bitrate 3,
 * frame rate 4, video size 5 and 6, preview size 7 and 8, enabled flag 9, and slot 10 read by
 * getAuxValue. Preview size falls back to video size while its slots are zero.
 */
package com.rd.recorder.config;

import java.io.Serializable;

public final class VideoParams implements Serializable {
    private final int defaultWidth = 480;
    private final int defaultBitrate = 512 * 1024;
    private final int defaultFrameRate = 30;
    private int[] values = new int[20];

    public final void setBitrate(int bitrate) {
        values[3] = bitrate;
    }

    public final int getBitrate() {
        return values[3];
    }

    @Override
    public final String toString() {
        return String.format("vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d",
                values[5], values[6], getPreviewWidth(), getPreviewHeight(), values[3], values[4]);
    }

    public VideoParams() {

    }

    public VideoParams(int[] arr) {
        // A fresh 20-slot array is allocated, so arr must not exceed 20 elements.
        values = new int[20];
        System.arraycopy(arr, 0, values, 0, arr.length);
    }

    public final void setFrameRate(int i) {
        values[4] = i;
    }

    public final int getFrameRate() {
        return values[4];
    }

    public final void setEncodeSize(int w, int h) {
        values[1] = w;
        values[2] = h;
    }

    public final void setPreviewSize(int previewWidth, int previewHeight) {
        setPreviewSizeExt(previewWidth, previewHeight, false);
    }

    public final void setPreviewSizeExt(int previewWidth, int previewHeight, boolean updateVideoSize) {
        values[7] = previewWidth;
        values[8] = previewHeight;
        // The test runs after the preview is stored, so it compares against the new size: video
        // 1080x1920 with preview 480x640 gives 1920 > 640 and shrinks video to 480x640, while a
        // zero preview falls back to video size and changes nothing.
        if (updateVideoSize && (Math.max(values[5], values[6]) > Math.max(getPreviewWidth(), getPreviewHeight()))) {
            setVideoSize(previewWidth, previewHeight);
        }

    }

    public final void setVideoSize(int w, int h) {
        values[5] = w;
        values[6] = h;
    }

    public final int getVideoWidth() {
        return values[5];
    }

    public final int getVideoHeight() {
        return values[6];
    }

    public final int getAuxValue() {
        return values[10];
    }

    public final int[] getValues() {
        return values;
    }

    public final int getPreviewWidth() {
        return values[7] == 0 ? values[5] : values[7];
    }

    public final int getPreviewHeight() {
        return values[8] == 0 ? values[6] : values[8];
    }

    public final void setEnabled(boolean b) {
        // isEnabled checks for exactly 1.
        values[9] = b ? 1 : 0;
    }

    public final boolean isEnabled() {
        return values[9] == 1;
    }
}
