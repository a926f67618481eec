package com.rd.kx.modal;

/**
 * The live camera's video encoder settings (one for the app), kept as the int array the native
 * encoder takes (LiveCameraJni.initialize(3, ...)): [1,2] encoded width and height, [3] bitrate,
 * [4] frame rate, [5,6] video width and height, [7,8] preview width and height, [9] 1 for the
 * front camera.
 */
public class VideoConfig {

	private static final VideoConfig instance = new VideoConfig();

	private final int[] values = new int[20];

	private VideoConfig() {
	}

	public static VideoConfig getInstance() {
		return instance;
	}

	public void setBitRate(int bitRate) {
		values[3] = bitRate;
	}

	public void setFrameRate(int frameRate) {
		values[4] = frameRate;
	}

	public int getFrameRate() {
		return values[4];
	}

	/** The size frames are encoded at, which is also the video's size. */
	public void setEncodeSize(int width, int height) {
		values[1] = width;
		values[2] = height;
		values[5] = width;
		values[6] = height;
	}

	public int getEncodeWidth() {
		return values[1];
	}

	public int getEncodeHeight() {
		return values[2];
	}

	public void setPreviewSize(int width, int height) {
		values[7] = width;
		values[8] = height;
	}

	public void setFrontCamera(boolean front) {
		values[9] = front ? 1 : 0;
	}

	/** The front camera cannot focus. */
	public boolean isAutoFocusDisabled() {
		return values[9] == 1;
	}

	/** The array handed to the encoder. */
	public int[] getEncoderParams() {
		return values;
	}
}
