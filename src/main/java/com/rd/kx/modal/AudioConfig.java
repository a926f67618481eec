package com.rd.kx.modal;

/**
 * The live camera's audio encoder settings, kept as the int array the native encoder takes
 * (LiveCameraJni.initialize(2, ...)): [1] sample rate, [2] channels, [3] quality 100, [4] 0,
 * [5] bitrate, [6] bits per sample. Rates are chosen with setSampleRate/setBitRate and take effect
 * with applySampleRate/applyBitRate.
 */
public class AudioConfig {

	private final int[] values = new int[7];

	private int sampleRate;

	private int bitRate;

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	/** Mono (as the recorder SDK's camera records) at full quality. */
	public void initChannels() {
		values[2] = 1;
		values[3] = 100;
	}

	/** 16-bit samples. */
	public void initSampleFormat() {
		values[4] = 0;
		values[6] = 16;
	}

	public void applySampleRate() {
		values[1] = sampleRate;
	}

	public void applyBitRate() {
		values[5] = bitRate;
	}

	/** The array handed to the encoder. */
	public int[] getEncoderParams() {
		return values;
	}

	public int getSampleRate() {
		return values[1];
	}

	public int getChannels() {
		return values[2];
	}

	public int getBitRate() {
		return values[5];
	}

	public int getBitsPerSample() {
		return values[6];
	}
}
