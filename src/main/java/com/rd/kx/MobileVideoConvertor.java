/*
 * Converts one media file into another on a background thread by driving a native converter, and
 * reports start, progress, completion or an error to a listener through a handler on the main
 * looper. Callers set inputs, optional rate and trim ranges and a listener, then call
 * startConvert. The worker prepares the native conversion, applies the stored ranges and starts
 * it. It also posts handler messages, and the progress message re-polls native progress until a
 * completion or error message removes it. stopConvert stops the native work and blocks until the
 * worker exits.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.common.ThreadPolicy;
import com.rd.kx.modal.CropParams;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;

import java.io.File;

public class MobileVideoConvertor {
	/**
	 * Bound to the main looper in the constructor, so every listener callback runs there rather
	 * than on the worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private final class ConvertHandler extends Handler {
		public ConvertHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(final Message msg) {
			// With no listener every message is dropped, including the self-reposting progress
			// message, so polling stops as well.
			if (listener != null) {
				if (msg.what == msgProgress) {
					listener.onProgress(mediaConvertGetProgress());
					// Polls every 100 ms until the final error or completion message is handled.
					sendEmptyMessageDelayed(msgProgress, 100);
				} else if (msg.what == msgStart) {
					listener.onStart();
				} else if (msg.what == msgComplete) {
					// Removing the queued progress messages ends the polling loop, so no progress
					// call follows completion or an error.
					removeMessages(msgProgress);
					listener.onComplete();
				} else if (msg.what == msgError) {
					removeMessages(msgProgress);
					listener.onError(msg.arg1);
				}
			}
		}
	}

	public interface ConvertListener {
		public void onError(int error);

		public void onComplete();

		public void onStart();

		public void onProgress(int progress);
	}

	/**
	 * Message codes for the handler; error messages carry the native result or -2 in arg1.
	 */
	private final int msgStart = 1;
	private final int msgComplete = 2;
	private final int msgProgress = 3;
	private final int msgError = 4;

	private native int mediaConvertStart();

	private native int mediaConvertGetProgress();

	private native int mediaConvertStop();

	private native int mediaPrepareConvert(String videoInput,
			String videoOutput, int[] videoParams, int[] effects,int[] overlays,
			boolean bValidationOnly, int appBackwardCompat);

	private native int setMediaRateRange(long audioStartMS, long audioEndMS,
			float audioRepeat);

	private native int setMediaTrimRange(long audioStartMS, long audioEndMS);

	private native int enableHWEncoder();

	private native int enableHWDecoder();

	private CropParams overlaySettings;
	private EffectSettings effectSettings;
	ConvertListener listener;
	private ConvertHandler handler;

	private String sourcePath, targetPath;
	private VideoInfo mediaInfo;
	private float rateFactor = 1.0f;
	private long rateStart, rateEnd, trimStart, trimEnd;
	/**
	 * When non-zero, the range setters call native code at once instead of storing values for the
	 * worker; the worker zeroes it after a successful conversion.
	 */
	private int m_nNativeHandle;
	/**
	 * Read by the worker just before it starts native conversion; setInputs clears both, so set
	 * them after calling it.
	 */
	boolean enableHwEncoder, enableHwDecoder;
	private boolean cancelled;

	public MobileVideoConvertor() {
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper != null)
			handler = new ConvertHandler(mainLooper);
		else
			handler = null;
	}

	public final void setInputs(VideoInfo videoInfo,
			EffectSettings effectSettings, CropParams overlaySettings) {
		this.mediaInfo = videoInfo;
		this.effectSettings = effectSettings;
		this.overlaySettings = overlaySettings;
		enableHwEncoder = enableHwDecoder = false;
	}

	/**
	 * Before a native handle exists, this stores the values and returns true. The worker applies
	 * them only if the factor is not 1.0 and the start or end is positive. With a handle, it
	 * returns whether the native call gave a positive result.
	 */
	public final boolean setRateRange(long audioStartMS, long audioEndMS,
			float audioRepeat) {
		boolean success = true;
		if (m_nNativeHandle != 0) {
			success = setMediaRateRange(audioStartMS, audioEndMS, audioRepeat) > 0;
		} else {
			rateStart = audioStartMS;
			rateEnd = audioEndMS;
			rateFactor = audioRepeat;
		}
		return success;
	}

	/**
	 * Follows the same store-or-apply rule as setRateRange; stored values are applied when either
	 * bound is positive, so 0 to 5000 ms is applied but 0 to 0 is not.
	 */
	public final boolean setTrimRange(long audioStartMS, long audioEndMS) {
		boolean success = true;
		if (m_nNativeHandle != 0) {
			success = setMediaTrimRange(audioStartMS, audioEndMS) > 0;
		} else {
			trimStart = audioStartMS;
			trimEnd = audioEndMS;
		}
		return success;
	}

	public final void setListener(final ConvertListener listener) {
		this.listener = listener;
	}

	private Thread convertThread;

	/**
	 * Returns false without starting anything if the source file is missing, no VideoInfo was set,
	 * or the two path strings are equal. Otherwise it returns true at once and reports the outcome
	 * only through the listener.
	 */
	public final boolean startConvert(String sourcePath, String targetPath) {
		File file = new File(sourcePath);
		if (file.exists()) {
			this.sourcePath = sourcePath;
			this.targetPath = targetPath;
			if (mediaInfo != null
					&& !this.sourcePath.equals(this.targetPath)) {
				convertThread = new Thread(convertTask);
				convertThread.start();
				return true;
			}
		}
		return false;
	}

	private Runnable convertTask = new Runnable() {
		@Override
		public final void run() {
			int error = 0;
			Message errorMsg = new Message();
			handler.sendEmptyMessage(msgStart);
			if (mediaInfo == null) {
				errorMsg.what = msgError;
				errorMsg.arg1 = -2;
				handler.sendMessage(errorMsg);
				return;
			}
			// Effects and overlays are sent as null when their settings are absent; a result of
			// zero or less is forwarded to the listener as the error code.
			error = mediaPrepareConvert(sourcePath, targetPath,
					mediaInfo.getVideoParams(),
					effectSettings==null?null:effectSettings.getEffects(),overlaySettings==null?null:overlaySettings.getParams(), false,
					ThreadPolicy.getLevel());
			if (error <= 0) {
				errorMsg.what = msgError;
				errorMsg.arg1 = error;
				handler.sendMessage(errorMsg);
				return;
			}
			// Example: a factor of 2.0 with a range of 1000 to 3000 ms is applied, while a factor
			// of 1.0 skips the call whatever the range.
			if (rateFactor != 1.0f && (rateStart > 0 || rateEnd > 0)) {
				error = setMediaRateRange(rateStart, rateEnd, rateFactor);
				if (error <= 0) {
					errorMsg.what = msgError;
					errorMsg.arg1 = error;
					handler.sendMessage(errorMsg);
					return;
				}
			}
			if (trimStart > 0 || trimEnd > 0) {
				error = setMediaTrimRange(trimStart, trimEnd);
				if (error <= 0) {
					errorMsg.what = msgError;
					errorMsg.arg1 = error;
					handler.sendMessage(errorMsg);
					return;
				}
			}
			if (error <= 0) {
				errorMsg.what = msgError;
				errorMsg.arg1 = error;
				handler.sendMessage(errorMsg);
			} else {
				if (enableHwEncoder) {
					enableHWEncoder();
				}
				if (enableHwDecoder) {
					enableHWDecoder();
				}
				// Polling starts before mediaConvertStart because its return is treated as the end
				// of conversion, so the listener sees progress only while it runs.
				handler.sendEmptyMessage(msgProgress);
				error = mediaConvertStart();
				if (error <= 0) {
					errorMsg.what = msgError;
					errorMsg.arg1 = error;
					// The progress loop is removed before the error is posted, so onProgress does
					// not follow onError.
					handler.removeMessages(msgProgress);
					handler.sendMessage(errorMsg);
				} else {
					// Passes the target path and the current time in milliseconds, as text, to
					// setMP4Metadata with the other fields null, before completion is signalled.
					MobileVideoEditorJNI.setMP4Metadata(targetPath, null, null,
							null, null, null, null,
							String.valueOf(System.currentTimeMillis()));
					handler.removeMessages(msgProgress);
					handler.sendEmptyMessage(msgComplete);
					// Clearing the thread lets stopConvert skip the join, and clearing the handle
					// makes the range setters store values again.
					convertThread = null;
					m_nNativeHandle = 0;
				}
			}
		}
	};

	public final void cancel() {
		cancelled = true;
		mediaConvertStop();
	}

	/**
	 * Returns false only when interrupted while waiting for the worker.
	 */
	public final boolean stopConvert() {
		boolean success = false;
		try {
			mediaConvertStop();
			// Read once into a local because the worker may null the field between the check and
			// the join.
			Thread thread = convertThread;
			if (thread != null)
				thread.join();
			success = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return success;
	}
}
