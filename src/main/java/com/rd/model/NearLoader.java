package com.rd.model;

import java.util.ArrayList;

/**
 * Takes the nearby items that a location load brings, page by page, and empties when a new load
 * starts over.
 */
public interface NearLoader<T> {
	void GetData(ArrayList<T> items);

	void onClear();
}
