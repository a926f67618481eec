/*
 * Runs a looper thread that MP3-encodes queued PCM chunks and appends the bytes to an output file.
 * The reading thread adds chunks to a synchronized list, and each periodic recorder notification,
 * delivered on this thread's handler, encodes one chunk. Message 1 drains the rest of the queue,
 * flushes and closes the encoder and file, and quits the looper so join() returns.
 */
package com.rd.xpk.recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Class which appends PCM audio data to a file encoded in MP3 format. The file is
 * completed when the handler receives message 1.
 */
public final class EncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
	private FileOutputStream output;
	private EncodeHandler handler;
	private List<PcmChunk> pending;
	private byte[] encodePending;
	private CountDownLatch startedLatch;

	private final class PcmChunk {
		private short[] samples;
		private int length;

		public PcmChunk(short[] source, int length) {
			// Copies the samples because the caller reuses one read buffer for every read.
			this.samples = (short[]) source.clone();
			this.length = length;
		}

		public final short[] getSamples() {
			return samples;
		}

		public final int getLength() {
			return length;
		}
	}

	public EncodeThread(File outputFile, int minBufferSize) throws FileNotFoundException {
		output = new FileOutputStream(outputFile);
		startedLatch = new CountDownLatch(1);

		pending = Collections.synchronizedList(new ArrayList<PcmChunk>());

		double ratio = 1.25;
		// Output buffer sized from the PCM buffer size; e.g. 3840 gives 7200 + 3840 × 2 × 1.25 =
		// 16800 bytes.
		encodePending = new byte[(int) (7200 + (minBufferSize * 2 * ratio))];
	}

	/** Encodes one queued chunk; returns its sample count, or 0 if the queue was empty. */
	private int encodeOne() {
		int chunkLength = 0;

		if (pending.size() > 0) {
			PcmChunk chunk = pending.remove(0);
			short[] samples = chunk.getSamples();
			chunkLength = chunk.getLength();
			// The same array is passed for both sample arguments.
			int bytesEncoded = LameUtil.encode(samples, samples, chunkLength, encodePending);
			if (bytesEncoded > 0) {
				try {
					output.write(encodePending, 0, bytesEncoded);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return chunkLength;
	}

	public final Handler getHandler() {
		try {
			// Blocks until run() has created the handler; if the thread was never started this
			// waits forever.
			startedLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return handler;
	}

	public final void queueSamples(short[] samples, int length) {
		pending.add(new PcmChunk(samples, length));
	}

	@Override
	public final void onMarkerReached(AudioRecord arg0) {
	}

	@Override
	public final void onPeriodicNotification(AudioRecord recorder) {
		encodeOne();
	}

	@Override
	public final void run() {
		Looper.prepare();
		handler = new EncodeHandler(this);
		startedLatch.countDown();
		Looper.loop();
	}

	static final class EncodeHandler extends Handler {
		WeakReference<EncodeThread> owner;

		public EncodeHandler(EncodeThread owner) {
			super();
			this.owner = new WeakReference<EncodeThread>(owner);
		}

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				EncodeThread encodeThread = owner.get();

				// Encodes every remaining chunk; the loop ends when encodeOne reports 0 for an
				// empty queue.
				while (encodeThread.encodeOne() > 0) {
				}
				// Drops pending periodic callbacks so nothing is encoded after the flush.
				removeCallbacksAndMessages(null);

				int outputSize = LameUtil.flush(encodeThread.encodePending);
				if (outputSize > 0) {
					try {
						encodeThread.output.write(encodeThread.encodePending, 0, outputSize);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (encodeThread.output != null) {
							try {
								encodeThread.output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						LameUtil.close();
					}
				}
				// Ending the loop lets run() return, which releases the join() in stop().
				getLooper().quit();
			}
			super.handleMessage(msg);
		}
	}
}
