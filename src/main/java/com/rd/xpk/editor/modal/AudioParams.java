package com.rd.xpk.editor.modal;

final public class AudioParams {

    /**
     * Array of audio params. 1 =sample rate, 2 =channels, 5 =bitrate
     */
    private int[] values = new int[7];

    /**
     * Returns the internal array itself, so writes to it change this object.
     */
    public final int[] getValues() {

        return values;
    }

    @Override
    public final String toString() {

        return String.format("bitrate:%d,sample rate:%d,channels:%d", values[5], values[1], values[2]);
    }
}
