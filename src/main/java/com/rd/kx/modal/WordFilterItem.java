package com.rd.kx.modal;

import android.graphics.Color;

/**
 * A caption style: the bubble picture drawn behind the text, the part of it (as fractions of its
 * width and height) the text fills, and the text a new caption of this style starts with.
 */
public class WordFilterItem {

	private final int id;

	private final int backgroundRes;

	private final float textLeft, textTop, textRight, textBottom;

	private final String defaultText;

	public WordFilterItem(int id, int backgroundRes, float textLeft, float textTop, float textRight,
			float textBottom, String defaultText) {
		this.id = id;
		this.backgroundRes = backgroundRes;
		this.textLeft = textLeft;
		this.textTop = textTop;
		this.textRight = textRight;
		this.textBottom = textBottom;
		this.defaultText = defaultText;
	}

	public int getId() {
		return id;
	}

	/** The drawable behind the text; 0 for none. */
	public int getBackgroundRes() {
		return backgroundRes;
	}

	public float getTextLeft() {
		return textLeft;
	}

	public float getTextTop() {
		return textTop;
	}

	public float getTextRight() {
		return textRight;
	}

	public float getTextBottom() {
		return textBottom;
	}

	public String getDefaultText() {
		return defaultText;
	}

	/** The text colour a caption of this style starts with: dark on a bubble, white without one. */
	public int getDefaultColor() {
		return backgroundRes != 0 ? Color.BLACK : Color.WHITE;
	}

	@Override
	public String toString() {
		return "WordFilterItem [id=" + id + ", defaultText=" + defaultText + "]";
	}
}
