package com.rd.model;

/**
 * Told, on the main thread, how the account's score records load, page by page: onStart,
 * onGetPageStart, the account's score and its total (getScore) and VIP pictures, one
 * onGotVideoItem per record, onGetPageFinish, and onFinish once the last page has come;
 * onError with a message when a page fails.
 */
public interface ScoreItemInfoLoadListener {
	void getVipimg(String vipimg);

	void getVipfg(String vipfg);

	void getVipbg(String vipbg);

	void onGotVideoItem(ScoreInfo item);

	void onStart();

	void onGetPageStart();

	void onGetPageFinish();

	void onError(String message);

	void onFinish();

	void getScore(int score, int amount);
}
