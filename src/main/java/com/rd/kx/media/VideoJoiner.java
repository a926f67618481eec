package com.rd.kx.media;

import com.rd.kx.MobileVideoEditorJNI;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.VideoInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Joins clips into one video file with the editor library's trim/join functions, used for a
 * join (trimOrJoin false):
 * <ol>
 * <li>setMediaEditAndSaveParams(aspect, frame rate, sample rate): the picture's aspect (0 square,
 * 1 4:3, 2 16:9) and the first clip's frame and sample rates;</li>
 * <li>addMediaTrimOrJoinClip(index, false, path, 0, duration in ns) for each clip, in order;</li>
 * <li>prepareMediaTrimOrJoin(false, id, memory): fills id[0] with the join's id;</li>
 * <li>startTrimOrJoin(id, false, output) returns once the file is written (less than 0 when it
 * failed or was stopped), while getProgressForTrimOrJoin(id, false) reports 0 to 100 from
 * another thread and stopTrimOrJoin(id, false) makes it return early.</li>
 * </ol>
 * Each step returns less than 0 on failure. A trim (trimOrJoin true, the trim screen) takes the same
 * steps on parts of one video: each clip's start..end.
 */
public class VideoJoiner {

	/** A clip to join, probed with MobileVideoSnapshot.getMediaInfo. */
	public static class JoinClip {
		public VideoInfo info;
		public EffectSettings effect;
		public String path;

		/** The part of the clip taken, ms; an end of 0 takes it to its end. */
		public long start, end;

		/** The clip's bitrate in bits per second, to estimate the joined file's size. */
		public int getEstimatedSize() {
			return info.getBitrate();
		}
	}

	public interface JoinProgressListener {
		/** 0 to 100, on the join's thread. */
		void onProgress(int progress);

		/** Once, on the join's thread: whether the file was written. */
		void onComplete(boolean success);
	}

	private static final long POLL_MS = 200;

	private final String outputPath;

	private final boolean trim;

	private volatile boolean cancelled;

	private volatile boolean running;

	private int joinId = -1;

	private JoinProgressListener listener;

	public VideoJoiner(String outputPath) {
		this(outputPath, false);
	}

	/** @param trim the clips are parts of one video cut out of it, rather than videos joined */
	public VideoJoiner(String outputPath, boolean trim) {
		this.outputPath = outputPath;
		this.trim = trim;
	}

	public void setProgressListener(JoinProgressListener listener) {
		this.listener = listener;
	}

	/** Stops the join; a running one ends with onComplete(false). */
	public void cancel() {
		cancelled = true;
		if (running) {
			MobileVideoEditorJNI.stopTrimOrJoin(joinId, trim);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Hands the clips over; false when the library refuses one of them. */
	public boolean join(ArrayList<JoinClip> clips, int aspect) {
		if (clips == null || clips.isEmpty() || cancelled) {
			return false;
		}
		int[] first = clips.get(0).info.getVideoParams();
		if (MobileVideoEditorJNI.setMediaEditAndSaveParams(aspect, first[4], first[11]) < 0) {
			return false;
		}
		for (int i = 0; i < clips.size(); i++) {
			JoinClip clip = clips.get(i);
			long end = clip.end > 0 ? clip.end : clip.info.getDuration();
			if (MobileVideoEditorJNI.addMediaTrimOrJoinClip(i, trim, clip.path, clip.start * 1000000L,
					end * 1000000L) < 0) {
				return false;
			}
		}
		int[] id = new int[1];
		int[] memory = new int[1];
		if (MobileVideoEditorJNI.prepareMediaTrimOrJoin(trim, id, memory) < 0) {
			return false;
		}
		joinId = id[0];
		return true;
	}

	/** Writes the joined file on a worker thread, reporting progress and the end to the listener. */
	public void start() {
		running = true;
		final Thread poller = new Thread("VideoJoinerProgress") {
			@Override
			public void run() {
				int last = -1;
				while (running && listener != null) {
					int progress = MobileVideoEditorJNI.getProgressForTrimOrJoin(joinId, trim);
					if (progress != last && progress >= 0 && progress < 100) {
						last = progress;
						listener.onProgress(progress);
					}
					try {
						Thread.sleep(POLL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		Thread worker = new Thread("VideoJoiner") {
			@Override
			public void run() {
				int result = MobileVideoEditorJNI.startTrimOrJoin(joinId, trim, outputPath);
				running = false;
				poller.interrupt();
				try {
					poller.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				boolean success = result >= 0 && !cancelled && new File(outputPath).isFile();
				if (listener != null) {
					if (success) {
						listener.onProgress(100);
					}
					listener.onComplete(success);
				}
			}
		};
		poller.start();
		worker.start();
	}
}
