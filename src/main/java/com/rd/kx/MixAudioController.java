package com.rd.kx;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.rd.common.AppCacheDir;
import com.rd.kx.modal.EditSnapshot;
import com.rd.kx.modal.MixAudioInfo;
import com.rd.kx.modal.TimelineAdjustmentForJoiner;
import com.rd.kx.modal.TimelineAdjustmentForTimmer;
import com.rd.kx.ui.HorizontalListView;
import com.rd.kx.ui.MixAudioSeekBar;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor's sound over the video: the sound track list (no music, or a piece of music picked on
 * the phone), the voice-over takes recorded while the video plays, and how loud the sound track
 * and the voice-over are against the video's own sound (factors 0..1). Times are milliseconds of
 * the video.
 */
public class MixAudioController {

	public interface Listener {
		/** A track of the list was chosen (TRACK_NONE, or TRACK_MUSIC once music is set). */
		void onSoundTrackSelected(int index);

		/** The list's music item was tapped: a piece of music is to be picked. */
		void onSelectMusic();
	}

	public static final int TRACK_NONE = 0;

	public static final int TRACK_MUSIC = 1;

	/** A take shorter than this is dropped. */
	private static final int MIN_TAKE_MS = 1000;

	private final Activity activity;

	private HorizontalListView list;

	private Listener listener;

	private float soundTrackFactor = 0.5f;

	private float recordFactor = 0.5f;

	/** The chosen music, null for none. */
	private MixAudioInfo music;

	private final ArrayList<MixAudioInfo> takes = new ArrayList<MixAudioInfo>();

	/** The files recorded in this session. */
	private final ArrayList<String> recordings = new ArrayList<String>();

	private MediaRecorder recorder;

	/** The take being recorded, null while none is. */
	private MixAudioInfo take;

	private long takeClock;

	private int duration;

	private MixAudioSeekBar boundBar;

	public MixAudioController(Activity activity) {
		this.activity = activity;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Fills the sound track list: no music, and the music item that opens the picker. */
	public void attachList(HorizontalListView list) {
		this.list = list;
		list.addItem(TRACK_NONE, 0, activity.getString(R.string.mix_audio_track_none));
		list.addItem(TRACK_MUSIC, 0, activity.getString(R.string.mix_audio_track_music));
		list.selectItem(TRACK_NONE);
		list.setOnItemCheckedListener(new HorizontalListView.OnItemCheckedListener() {
			@Override
			public void onItemChecked(View view, int id, boolean checked) {
			}

			@Override
			public boolean onItemClicked(View view, int id) {
				// The music item is chosen once a piece is picked (setMusic).
				if (id == TRACK_MUSIC && listener != null) {
					listener.onSelectMusic();
					return true;
				}
				return false;
			}
		});
		list.setItemListener(new HorizontalListView.ItemListener() {
			@Override
			public void onItemClicked(int id) {
				if (id == TRACK_NONE) {
					music = null;
				}
				if (listener != null) {
					listener.onSoundTrackSelected(id);
				}
			}
		});
	}

	public void setSoundTrackFactor(float factor) {
		soundTrackFactor = factor;
	}

	public void setRecordFactor(float factor) {
		recordFactor = factor;
	}

	public float getSoundTrackFactor() {
		return soundTrackFactor;
	}

	public float getRecordFactor() {
		return recordFactor;
	}

	public boolean hasSoundTrack() {
		return music != null;
	}

	/**
	 * The picked music as the sound track: its part from start to end (ms; end 0 for the whole)
	 * plays from the video's start.
	 */
	public void setMusic(String path, int start, int end) {
		music = new MixAudioInfo(TRACK_MUSIC, path, 1.0f);
		music.setInPoint(start);
		music.setOutPoint(end);
		music.setEndTime(duration);
		if (list != null) {
			list.addItem(TRACK_MUSIC, 0, new File(path).getName());
			list.selectItem(TRACK_MUSIC);
		}
		if (listener != null) {
			listener.onSoundTrackSelected(TRACK_MUSIC);
		}
	}

	public void setDuration(int duration) {
		this.duration = duration;
		if (music != null) {
			music.setEndTime(duration);
		}
	}

	/**
	 * Starts a voice-over take from the microphone at this position of the video.
	 *
	 * @return false when a take is already running or the microphone cannot record
	 */
	public boolean startRecording(int position) {
		if (take != null) {
			return false;
		}
		String path = AppCacheDir.getTempFilePath("record", "m4a");
		MediaRecorder mr = new MediaRecorder();
		try {
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mr.setOutputFile(path);
			mr.prepare();
			mr.start();
		} catch (Exception e) {
			Log.w("MixAudioController", "cannot record: " + e.getMessage());
			mr.release();
			new File(path).delete();
			return false;
		}
		recorder = mr;
		recordings.add(path);
		take = new MixAudioInfo(TRACK_MUSIC + 1, path, 1.0f);
		take.setStartTime(position);
		take.setEndTime(position);
		takeClock = SystemClock.uptimeMillis();
		return true;
	}

	public boolean isRecording() {
		return take != null;
	}

	/** Whether the running take is long enough to be kept. */
	public boolean isLongEnough() {
		return take != null && takeLength() >= MIN_TAKE_MS;
	}

	/** Ends the running take: kept when long enough, dropped otherwise. */
	public void pauseRecording() {
		if (take == null) {
			return;
		}
		boolean keep = isLongEnough();
		int length = takeLength();
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Nothing was recorded.
			keep = false;
		}
		recorder.release();
		recorder = null;
		if (keep) {
			take.setEndTime(take.getStartTime() + length);
			take.setOutPoint(length);
			// A new take replaces the voice-over under it.
			for (int i = takes.size() - 1; i >= 0; i--) {
				MixAudioInfo t = takes.get(i);
				if (t.getStartTime() < take.getEndTime() && t.getEndTime() > take.getStartTime()) {
					takes.remove(i);
				}
			}
			takes.add(take);
		} else {
			new File(take.getPath()).delete();
		}
		take = null;
		if (boundBar != null) {
			bindSeekBar(boundBar, duration);
		}
	}

	/** Stretches the seek bar's last range over the running take. */
	public void updateRecordProgress(MixAudioSeekBar bar, int duration) {
		if (take != null && duration > 0) {
			int end = Math.min(take.getStartTime() + takeLength(), duration);
			bar.updateLastRange(take.getStartTime() * bar.getMax() / duration, end * bar.getMax() / duration);
		}
	}

	/** Shows the microphone's loudness, 0..100. */
	public void updateVuMeter(ProgressBar meter) {
		int level = 0;
		if (recorder != null) {
			try {
				level = recorder.getMaxAmplitude() * meter.getMax() / 32767;
			} catch (RuntimeException e) {
				level = 0;
			}
		}
		meter.setProgress(level);
	}

	/** Whether there is voice-over, recorded or being recorded. */
	public boolean hasRecording() {
		return take != null || !takes.isEmpty();
	}

	/** Whether recorded voice-over is in the mix. */
	public boolean hasRecordTrack() {
		return !takes.isEmpty();
	}

	/** Drops the voice-over: the running take and the recorded ones. */
	public void discardRecording() {
		discardTake();
		takes.clear();
	}

	/** Clears the voice-over mixed into the video. */
	public void clearMix() {
		discardRecording();
	}

	/** Shows the recorded takes as ranges of the seek bar (in its max units). */
	public void bindSeekBar(MixAudioSeekBar bar, int duration) {
		boundBar = bar;
		setDuration(duration);
		bar.clearRanges();
		if (duration > 0) {
			for (MixAudioInfo t : takes) {
				bar.addRange(t.getStartTime() * bar.getMax() / duration, t.getEndTime() * bar.getMax() / duration);
			}
		}
	}

	public void saveTo(EditSnapshot snapshot) {
		Bundle state = new Bundle();
		state.putParcelable("music", music == null ? null : new MixAudioInfo(music));
		ArrayList<MixAudioInfo> copies = new ArrayList<MixAudioInfo>();
		for (MixAudioInfo t : takes) {
			copies.add(new MixAudioInfo(t));
		}
		state.putParcelableArrayList("takes", copies);
		state.putFloat("soundTrackFactor", soundTrackFactor);
		state.putFloat("recordFactor", recordFactor);
		snapshot.setSoundState(state);
	}

	/** Back to a saved state. */
	public void restoreState(EditSnapshot snapshot) {
		Bundle state = snapshot.getSoundState();
		if (state == null) {
			return;
		}
		discardTake();
		ArrayList<MixAudioInfo> saved = state.getParcelableArrayList("takes");
		takes.clear();
		if (saved != null) {
			for (MixAudioInfo t : saved) {
				takes.add(new MixAudioInfo(t));
			}
		}
		MixAudioInfo savedMusic = state.getParcelable("music");
		music = savedMusic == null ? null : new MixAudioInfo(savedMusic);
		soundTrackFactor = state.getFloat("soundTrackFactor", soundTrackFactor);
		recordFactor = state.getFloat("recordFactor", recordFactor);
		if (list != null) {
			list.selectItem(music == null ? TRACK_NONE : TRACK_MUSIC);
		}
	}

	/** The video was trimmed: the takes follow the parts of the video kept. */
	public void applyAdjustment(TimelineAdjustmentForTimmer adjustment) {
		ArrayList<MixAudioInfo> current = new ArrayList<MixAudioInfo>(takes);
		takes.clear();
		for (MixAudioInfo t : current) {
			for (TimelineAdjustmentForTimmer.TimelineItem segment : adjustment.getSegments()) {
				// Looping keeps the one segment from 0; otherwise a later segment moves back over
				// the part cut out.
				int shift = adjustment.isLooping() ? segment.start
						: segment.start == 0 ? 0 : adjustment.getKeptLength();
				int start = Math.max(t.getStartTime(), segment.start);
				int end = Math.min(t.getEndTime(), segment.end);
				if (start < end) {
					MixAudioInfo part = new MixAudioInfo(t);
					part.setInPoint(t.getInPoint() + start - t.getStartTime());
					part.setOutPoint(part.getInPoint() + end - start);
					part.setStartTime(start - shift);
					part.setEndTime(end - shift);
					takes.add(part);
				}
			}
		}
	}

	/** Clips were joined in front of the video: the takes move back by the offset. */
	public void applyAdjustment(TimelineAdjustmentForJoiner adjustment) {
		for (MixAudioInfo t : takes) {
			t.setStartTime(t.getStartTime() + adjustment.getOffset());
			t.setEndTime(t.getEndTime() + adjustment.getOffset());
		}
	}

	/**
	 * Ends the session: every recording made in it is deleted (a snapshot may still name a take
	 * dropped from the mix, so files go only here).
	 */
	public void release() {
		discardRecording();
		for (String path : recordings) {
			new File(path).delete();
		}
		recordings.clear();
		boundBar = null;
	}

	private void discardTake() {
		if (take != null) {
			MixAudioInfo running = take;
			take = null;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Nothing was recorded.
			}
			recorder.release();
			recorder = null;
			new File(running.getPath()).delete();
		}
	}

	private int takeLength() {
		return (int) (SystemClock.uptimeMillis() - takeClock);
	}
}
