package com.rd.model;

import com.rd.kx.BaseArrayResponseItem;

/**
 * Told, on the main thread, how the account's video lists (uploaded, favorites) load, page by
 * page. Two kinds of listener take it, so every hook does nothing unless overridden: item by item
 * (onStart, onGetPageStart, onGetCount with the total, one onGotVideoItem per video,
 * onGetPageFinish, onFinish after the last page, onError), or page by page (loadNext with the
 * page in the response's data, loadFailed with the message in its msg).
 */
public interface VideoItemInfoLoadListener {
	default void onStart() {
	}

	default void onGetPageStart() {
	}

	default void onGetCount(int count) {
	}

	default void onGotVideoItem(IVideoItemInfo item) {
	}

	/** @param firstPage whether the page starts the list over */
	default void onGetPageFinish(boolean firstPage) {
	}

	default void onFinish() {
	}

	default void onError(String message, boolean firstPage) {
	}

	default void loadNext(BaseArrayResponseItem response) {
	}

	default void loadFailed(BaseArrayResponseItem error) {
	}
}
