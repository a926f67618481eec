package com.rd.videoeditor.widgets;

/**
 * Told of a timeline's scrolling: the first move after rest, each later move, and the rest that
 * follows. smooth is true for a scroll the program started, false for one the finger drives.
 */
public interface ScrollListener {
	void onScrollStart(int scrollX, boolean smooth);

	void onScroll(int scrollX, boolean smooth);

	void onScrollEnd(int scrollX, boolean smooth);
}
