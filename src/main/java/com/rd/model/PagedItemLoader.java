package com.rd.model;

import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The paging of the server lists told to an {@link ItemLoadListener} (friends found, nearby videos
 * and people). A reply is {result: 1, data: [item, ...], total: n}, or another result with the
 * reason in data; a page shorter than {@link #PAGE_SIZE}, or reaching the total, is the last.
 */
public abstract class PagedItemLoader<T> {

	public static final int PAGE_SIZE = 20;

	private ItemLoadListener<T> listener;
	private int page;
	private int loaded;
	private boolean hasMore;
	private boolean loading;
	/** Raised by each start: replies of an earlier list are dropped. */
	private int generation;

	/** The address of a page's request. */
	protected abstract String getPageUrl();

	/** The fields of a page's request besides page and pagesize. */
	protected abstract void addParams(List<NameValuePair> params);

	/** One item of a reply's data. */
	protected abstract T parseItem(JSONObject json) throws JSONException;

	protected final void setItemListener(ItemLoadListener<T> listener) {
		this.listener = listener;
	}

	/** Empties the list (onClear) and loads its first page. */
	protected final void startOver() {
		generation++;
		page = 0;
		loaded = 0;
		hasMore = false;
		if (listener != null) {
			listener.onClear();
		}
		loadPage(1);
	}

	/**
	 * Loads the next page; after the last one the listener is told onFinish again.
	 * 
	 * @return whether a page is loading
	 */
	protected final boolean loadNextPage() {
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
			listener.onStart();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", Integer.toString(number)));
		params.add(new BasicNameValuePair("pagesize", Integer.toString(PAGE_SIZE)));
		addParams(params);
		HttpPoster.post(getPageUrl(), new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				if (current != generation) {
					return;
				}
				try {
					JsonResponse response = new JsonResponse(content);
					if (response.getInt("result") != 1) {
						fail(response.optString("data", "获取数据失败"));
						return;
					}
					JSONArray data = response.getJSONArray("data");
					ArrayList<T> items = new ArrayList<T>();
					for (int i = 0; i < data.length(); i++) {
						T item = parseItem(data.getJSONObject(i));
						if (item != null) {
							items.add(item);
						}
					}
					int total = response.optInt("total", -1);
					page = number;
					loaded += data.length();
					hasMore = data.length() >= PAGE_SIZE && (total < 0 || loaded < total);
					loading = false;
					if (listener != null) {
						listener.getSize(total >= 0 ? total : loaded);
						listener.onRefreshItems(items);
						listener.onPageFinish();
						if (!hasMore) {
							listener.onFinish();
						}
					}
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
		}, params.toArray(new NameValuePair[params.size()]));
	}

	void fail(String message) {
		loading = false;
		if (listener != null) {
			listener.onException(message);
		}
	}

	/**
	 * Loads, page by page, what is near a place, nearest first.
	 */
	public abstract static class Nearby<T> extends PagedItemLoader<T> {

		private final String url;
		private double latitude;
		private double longitude;

		protected Nearby(String url) {
			this.url = url;
		}

		public void setListener(ItemLoadListener<T> listener) {
			setItemListener(listener);
		}

		/** Starts the list over around the place. */
		public void load(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
			startOver();
		}

		/** @return whether a page is loading */
		public boolean loadMore() {
			return loadNextPage();
		}

		@Override
		protected String getPageUrl() {
			return url;
		}

		@Override
		protected void addParams(List<NameValuePair> params) {
			params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
			params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
			params.add(new BasicNameValuePair("guid", UserSession.getUserId()));
		}
	}
}
