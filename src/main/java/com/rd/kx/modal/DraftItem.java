package com.rd.kx.modal;

import java.io.File;

/**
 * A video or GIF saved as a draft to share later: its file, title, kind (0 video, 1 GIF) and the
 * date it was saved (as shown).
 */
public class DraftItem {

	private final long id;

	private final File file;

	private final String title;

	private final int type;

	private final String date;

	public DraftItem(long id, File file, String title, int type, String date) {
		this.id = id;
		this.file = file;
		this.title = title;
		this.type = type;
		this.date = date;
	}

	/** The row of the drafts table. */
	public long getId() {
		return id;
	}

	public File getFile() {
		return file;
	}

	public String getTitle() {
		return title;
	}

	/** 0 video, 1 GIF. */
	public int getType() {
		return type;
	}

	public String getDate() {
		return date;
	}
}
