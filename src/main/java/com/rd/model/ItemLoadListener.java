package com.rd.model;

import java.util.ArrayList;

/**
 * Told, on the main thread, how a paged list load goes: onClear when a new search or location
 * starts over, onStart, getSize (the total count), onRefreshItems (the items of the page just
 * loaded), onPageFinish, and onFinish once the last page has come; onException with a message
 * when a page fails.
 */
public interface ItemLoadListener<T> {
	void onStart();

	void onPageFinish();

	void onException(String message);

	void getSize(int size);

	void onRefreshItems(ArrayList<T> items);

	void onFinish();

	void onClear();
}
