/*
 * Collects video encoding settings in a 20-slot int array that the setters write by index and
 * getSettings hands out as the same live array, so writes by a caller change this config. The
 * constructor stores a bitrate of 1048576 (512 * 1024 doubled) and 15 frames per second (half of
 * 30), sets a 640x360 size, then copies that size into slots 7 and 8 and slots 1 and 2. Later
 * setSize calls change only slots 5 and 6, so those copies keep the constructor's size.
 */
package com.rd.xpk.editor.modal;

final public class EncodeConfig {


    private final int baseSize = 480;
    private final int defaultBitrate = 512 * 1024;
    private final int defaultFrameRate = 30;

    /**
     * Each setter writes one fixed index and checks no range, so zero or negative values are
     * stored as given.
     */
    private int[] settings = new int[20];

    public EncodeConfig() {

        settings[3] = defaultBitrate * 2;
        settings[4] = defaultFrameRate / 2;
        setSize(640, 360);
        settings[7] = settings[5];
        settings[8] = settings[6];

        settings[1] = settings[5];
        settings[2] = settings[6];

    }

    public final int getWidth() {
        return settings[5];
    }


    /**
     * The duration in ms, kept in slot 0.
     */
    public final void setDuration(int duration) {
        settings[0] = duration;
    }

    public final void setBitrate(int bitrate) {


        settings[3] = bitrate;
    }


    public final void setSize(int width, int height) {


        settings[5] = width;
        settings[6] = height;
    }

    public final void setHardwareFlag(boolean enableHW) {

        settings[12] = enableHW ? 1 : 0;
    }

    public final int getHeight() {
        return settings[6];
    }

    public final void setFrameRate(int fr) {

        settings[4] = fr;
    }

    public final int getKeyFrameInterval() {
        return settings[10];
    }

    public final void setKeyFrameInterval(int keyFrameInterval) {


        settings[10] = keyFrameInterval;
    }

    public final void setHighBitrateProfile() {
        // Stores a fixed value in slot 14; nothing else in this class writes that slot.
        settings[14] = 1200000;
    }

    public final void setGopSize(int gs) {

        settings[11] = gs;
    }

    public final void enableFastStart() {
        settings[15] = 1;
    }

    /**
     * @return int[] settings
     */
    public final int[] getSettings() {
        return settings;
    }


    public final void enableLowLatency() {

        settings[13] = 1;
    }

    @Override
    public final String toString() {
        return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d", settings[5], settings[6], settings[3], settings[4]);
    }
}
