package com.rd.model;

import android.content.Context;

import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the account's score records page by page. A reply is {result: 1, data: {score, amount,
 * vipimg, vipfg, vipbg, total, list: [{title, score, time}, ...]}}; a page shorter than
 * {@link #PAGE_SIZE}, or reaching the total, is the last.
 */
public final class MyScoreItems {

	public static final int PAGE_SIZE = 20;

	private static final MyScoreItems instance = new MyScoreItems();

	private ScoreItemInfoLoadListener listener;
	private int page;
	private int loaded;
	private boolean hasMore;
	private boolean loading;
	/** Raised by each start: replies of an earlier list are dropped. */
	private int generation;

	private MyScoreItems() {
	}

	public static MyScoreItems getInstance() {
		return instance;
	}

	public void initlize(Context context, ScoreItemInfoLoadListener listener) {
		if (UserSession.getContext() == null) {
			UserSession.init(context);
		}
		this.listener = listener;
	}

	/** Starts the records over from the first page. */
	public void startGetPageVideos() {
		generation++;
		page = 0;
		loaded = 0;
		hasMore = false;
		if (listener != null) {
			listener.onStart();
		}
		loadPage(1);
	}

	/**
	 * Asks for the next page; after the last one the listener is told onFinish again.
	 * 
	 * @return whether a page is loading
	 */
	public boolean nextPage() {
		if (loading) {
			return true;
		}
		if (!hasMore) {
			if (listener != null) {
				listener.onFinish();
			}
			return false;
		}
		loadPage(page + 1);
		return true;
	}

	private void loadPage(final int number) {
		loading = true;
		final int current = generation;
		if (listener != null) {
			listener.onGetPageStart();
		}
		HttpPoster.post("http://api.vidora.example/vidora/openapi/user/myscorelist",
				new HttpCallback() {
					@Override
					public void onSuccess(String content) {
						if (current != generation) {
							return;
						}
						try {
							JsonResponse response = new JsonResponse(content);
							if (response.getInt("result") != 1) {
								fail(response.optString("data", "获取积分记录失败"));
								return;
							}
							deliver(number, response.getJSONObject("data"));
						} catch (JSONException e) {
							fail("服务器繁忙,请稍后重试");
						}
					}

					@Override
					public void onFailure(Throwable error) {
						if (current == generation) {
							fail("网络繁忙,稍后再试");
						}
					}
				}, new BasicNameValuePair("guid", UserSession.getUserId()),
				new BasicNameValuePair("page", Integer.toString(number)),
				new BasicNameValuePair("pagesize", Integer.toString(PAGE_SIZE)));
	}

	void deliver(int number, JSONObject data) throws JSONException {
		JSONArray list = data.getJSONArray("list");
		int total = data.optInt("total", -1);
		page = number;
		loaded += list.length();
		hasMore = list.length() >= PAGE_SIZE && (total < 0 || loaded < total);
		loading = false;
		if (listener == null) {
			return;
		}
		listener.getScore(data.optInt("score"), data.optInt("amount"));
		listener.getVipimg(data.optString("vipimg"));
		listener.getVipfg(data.optString("vipfg"));
		listener.getVipbg(data.optString("vipbg"));
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.getJSONObject(i);
			listener.onGotVideoItem(new ScoreInfo(json.optString("title"), json.optInt("score"),
					json.optString("time")));
		}
		listener.onGetPageFinish();
		if (!hasMore) {
			listener.onFinish();
		}
	}

	void fail(String message) {
		loading = false;
		if (listener != null) {
			listener.onError(message);
		}
	}
}
