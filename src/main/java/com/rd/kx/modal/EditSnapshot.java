package com.rd.kx.modal;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The editor's state at one moment, to tell whether a sub-mode changed anything, to undo it on
 * back, and to hand the edit to the share screen. It is one Bundle:
 * <ul>
 * <li>"timeline": the timeline editor's state, with "words" (ArrayList of WordInfo, the captions)
 * and "selected" (int, the chosen style);</li>
 * <li>"mix": the timeline editor's mix settings;</li>
 * <li>"range": int[] {start, end} ms, the time range edited;</li>
 * <li>"sound": the sound track state the mix controller saves and restores;</li>
 * <li>"sourceModified": whether the source file was replaced.</li>
 * </ul>
 */
public class EditSnapshot {

	private final Bundle data = new Bundle();

	public void setTimelineState(Bundle state) {
		data.putBundle("timeline", state);
	}

	public void setMixState(Bundle mix) {
		data.putBundle("mix", mix);
	}

	public void setRange(int[] range) {
		data.putIntArray("range", range);
	}

	public void setSoundState(Bundle sound) {
		data.putBundle("sound", sound);
	}

	public Bundle getSoundState() {
		return data.getBundle("sound");
	}

	public void setSourceModified(boolean modified) {
		data.putBoolean("sourceModified", modified);
	}

	/** Whether a timeline state was captured. */
	public boolean isValid() {
		return data.getBundle("timeline") != null;
	}

	/** The whole snapshot, as an intent extra. */
	public Bundle getShareData() {
		return new Bundle(data);
	}

	/** The captions, or null. */
	public ArrayList<WordInfo> getWords() {
		Bundle timeline = data.getBundle("timeline");
		return timeline == null ? null : timeline.<WordInfo>getParcelableArrayList("words");
	}

	/** The chosen style, 0 by default. */
	public int getSelectedIndex() {
		Bundle timeline = data.getBundle("timeline");
		return timeline == null ? 0 : timeline.getInt("selected");
	}

	/** Equal when both hold the same values. */
	@Override
	public boolean equals(Object o) {
		return o instanceof EditSnapshot && Arrays.equals(marshall(), ((EditSnapshot) o).marshall());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(marshall());
	}

	private byte[] marshall() {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(data);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}
}
