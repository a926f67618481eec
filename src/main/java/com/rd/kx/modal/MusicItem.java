package com.rd.kx.modal;

/**
 * A song of the local music list: its media id, name, file and duration, and whether it is picked
 * or playing in the list.
 */
public class MusicItem {

	private final long id;

	private final String name;

	private final String path;

	private final long duration;

	private boolean selected;

	private boolean playing;

	public MusicItem(long id, String name, String path, long duration) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.duration = duration;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/** In milliseconds. */
	public long getDuration() {
		return duration;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
