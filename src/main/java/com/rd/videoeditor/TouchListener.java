package com.rd.videoeditor;

/**
 * Told of the finger on a timeline: when it goes down, and when it goes down or moves over the
 * timeline itself.
 */
public interface TouchListener {
	void onTouchDown();

	void onTouchMove();
}
