/*
 * Holds audio encoding settings in one seven-slot int array: sample rate in slot 1, channels in 2,
 * bitrate in 5, bits per sample in 6. reset writes a baseline that the single-value setters then
 * override.
 */
package com.rd.recorder.config;

import java.io.Serializable;

public final class AudioParams implements Serializable {
    private int[] values = new int[7];

    public AudioParams() {
    }

    public AudioParams(int[] arr) {
        // arr must have at most seven elements; a shorter one leaves the remaining slots at zero.
        System.arraycopy(arr, 0, values, 0, arr.length);
    }

    public final boolean matchesFormat(AudioParams otherParams) {
        // Only sample rate and channels are compared, so bitrate and bits per sample may differ.
        return values[1] == otherParams.values[1]
                && values[2] == otherParams.values[2];
    }

    @Override
    public final String toString() {
        return String.format("bitrate:%d,sample rate:%d,channels:%d",
                values[5], values[1], values[2]);
    }

    public final void reset() {
        values[1] = 8000;
        values[5] = 16384;
        values[3] = 100;
        values[2] = 2;
        setBitsPerSample16();
        values[4] = 0;
    }

    public final int[] getValues() {
        return values;
    }

    public final int getSampleRate() {
        return values[1];
    }

    public final void setStandardSampleRate() {
        values[1] = 44100;
    }

    public final void setHighBitrate() {
        values[5] = 65536;
    }

    public final int getChannels() {
        return values[2];
    }

    public final void setMono() {
        values[2] = 1;
    }

    public final int getBitsPerSample() {
        return values[6];
    }

    public final void setBitsPerSample16() {
        values[6] = 16;
    }
}
