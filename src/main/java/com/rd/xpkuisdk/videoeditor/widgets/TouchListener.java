/*
 * Callbacks for finger down, move and lift on the timeline.
 */
package com.rd.xpkuisdk.videoeditor.widgets;

public interface TouchListener {
	void onDown();

	void onMove();

	void onUp();
}
