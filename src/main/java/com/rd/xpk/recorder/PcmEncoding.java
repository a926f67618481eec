package com.rd.xpk.recorder;

import android.media.AudioFormat;

/** Contains encoding information for the recorder. */
public enum PcmEncoding {

	/** Represents 8-bit PCM encoding. */
	PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),

	/** Represents 16-bit PCM encoding. */
	PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Converts the buffer size in bytes to frames; audioFormat is the AudioFormat constant passed
	 * to AudioRecord.
	 */
	private int bytesPerSample;
	private int audioFormat;

	PcmEncoding(int bytesPerSample, int audioFormat) {
		this.bytesPerSample = bytesPerSample;
		this.audioFormat = audioFormat;
	}

	public final int getBytesPerSample() {
		return bytesPerSample;
	}

	public final int getAudioFormat() {
		return audioFormat;
	}
}
