/*
 * Records mono 16-bit microphone audio at 44100 Hz into an MP3 file. start() sets up LameUtil and
 * an EncodeThread, then starts a reading thread that queues each read into the encoder, while the
 * recorder's periodic notifications make the encoder thread encode queued chunks. stop() clears
 * the volatile flag; the reading thread then drains, releases the recorder and sends message 1,
 * and stop() joins the encoder thread until the file is finished.
 */
package com.rd.xpk.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;

import java.io.File;
import java.io.IOException;

/** Class which handles taking input audio from the microphone and encoding it to disk in the MP3
 * format.
 */
public final class AudioRecorder {
	private static final PcmEncoding ENCODING = PcmEncoding.PCM_16BIT;

	private File outputFile;
	private short[] readBuffer;
	private EncodeThread encoder;
	private AudioRecord recorder = null;
	private int bufferSize;
	private volatile boolean recording = false;
	private long startTime;

	public AudioRecorder(File outputFile) {
		this.outputFile = outputFile;
	}

	public final void start() throws IOException {
		if (!recording) {

			this.bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, ENCODING.getAudioFormat());

			int bytesPerFrame = ENCODING.getBytesPerSample();
			int frameSize = bufferSize / bytesPerFrame;
			// Rounds the buffer up to a whole number of 160-sample frames, matching the
			// notification period; e.g. a 3528-byte minimum is 1764 samples, padded by 156 to 1920
			// samples, so 3840 bytes.
			if (frameSize % 160 != 0) {
				frameSize += (160 - frameSize % 160);
				bufferSize = frameSize * bytesPerFrame;
			}

			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, ENCODING.getAudioFormat(), bufferSize);

			readBuffer = new short[bufferSize];

			LameUtil.init(44100, 1, 44100, 32, 7);

			encoder = new EncodeThread(outputFile, bufferSize);
			encoder.start();
			// getHandler blocks until the encoder thread has built its handler, so encoder.start()
			// must come first; notifications then run encodeOne on that thread.
			recorder.setRecordPositionUpdateListener(encoder, encoder.getHandler());
			recorder.setPositionNotificationPeriod(160);

			recorder.startRecording();

			new Thread() {

				long samplesRead = 0;

				public final void run() {
					int samples;

					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

					recording = true;
					synchronized (AudioRecorder.this) {
						AudioRecorder.this.notifyAll();
					}
					startTime = System.currentTimeMillis();
					while (recording) {
						samples = recorder.read(readBuffer, 0, bufferSize);
						if (samples > 0) {
							samplesRead += samples;
							encoder.queueSamples(readBuffer, samples);
						}
					}

					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;

					// After the flag drops, reading goes on until the sample count covers the
					// measured duration, e.g. 2000 ms gives 88200 samples.
					long encodedSize = duration * 44100 / 1000;
					while (samplesRead < encodedSize) {
						samples = recorder.read(readBuffer, 0, bufferSize);
						if (samples > 0) {
							samplesRead += samples;
							encoder.queueSamples(readBuffer, samples);
						}
					}

					recorder.stop();

					recorder.release();
					recorder = null;

					Message.obtain(encoder.getHandler(), 1).sendToTarget();
				}
			}.start();

			// wait until the reading thread has started recording
			synchronized (this) {
				try {
					// Waiting for the reading thread to set recording itself keeps an immediate
					// stop() from being undone by that thread's later recording = true.
					while (!recording) {
						wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public final void stop() {
		recording = false;

		// block until all samples are encoded
		try {
			encoder.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
