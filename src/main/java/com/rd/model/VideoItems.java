package com.rd.model;

import android.content.Context;
import android.util.SparseArray;

import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a list of online videos page by page: by default the videos of one category. A reply is
 * {result: 1, data: [video, ...], total: n}; a page shorter than {@link #PAGE_SIZE}, or reaching
 * the total, is the last. Subclasses load other lists by their own request.
 */
public class VideoItems {

	public static final int PAGE_SIZE = 20;

	/**
	 * Told, on the main thread: onStart when a list starts over, then for each page
	 * onGetPageStart, one onGotVideoItem per video and onGetPageFinish, and onFinish after the last
	 * page; onError when a page fails. The flag tells whether the page starts the list over.
	 */
	public interface VideoItemLoadListener {
		void onStart();

		void onGotVideoItem(IVideoItemInfo item);

		void onGetPageStart();

		void onGetPageFinish(boolean firstPage);

		void onFinish();

		void onError(boolean firstPage);
	}

	private static final String VIDEO_API = "http://api.vidora.example/vidora/openapi/video/";
	/** First pages kept by category, for loads that may show them again. */
	private static final SparseArray<JSONArray> firstPages = new SparseArray<JSONArray>();

	protected Context context;
	private VideoItemLoadListener listener;
	private int typeId;
	private boolean replaceOnFirstPage = true;
	private boolean keepFirstPage;
	private int page;
	private int loaded;
	private boolean hasMore;
	private boolean loading;
	/** Raised by each start: replies of an earlier list are dropped. */
	private int generation;

	public VideoItems() {
	}

	public void initlize(Context context, VideoItemLoadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Starts the category's list over.
	 * 
	 * @param refresh whether the first page replaces what the list shows
	 * @param useCache whether the category's first page, once loaded, is shown again without a
	 *            request
	 */
	public void startGetPageVideos(int typeId, boolean refresh, boolean useCache) {
		this.typeId = typeId;
		startOver(refresh, useCache);
	}

	/**
	 * Asks for the next page.
	 * 
	 * @return false when the last page has come or a page is loading already
	 */
	public boolean nextPage() {
		if (loading || !hasMore) {
			return false;
		}
		loadPage(page + 1);
		return true;
	}

	/**
	 * Starts the list over from its first page.
	 * 
	 * @param refresh whether the first page replaces what the list shows
	 * @param useCache whether a first page kept for the category is shown instead of a request
	 */
	protected final void startOver(boolean refresh, boolean useCache) {
		replaceOnFirstPage = refresh;
		keepFirstPage = useCache;
		generation++;
		page = 0;
		loaded = 0;
		hasMore = false;
		loading = false;
		onListStart();
		if (keepFirstPage) {
			JSONArray cached;
			synchronized (firstPages) {
				cached = firstPages.get(typeId);
			}
			if (cached != null) {
				loading = true;
				onPageStart();
				deliverPage(1, cached, -1);
				return;
			}
		}
		loadPage(1);
	}

	/** The address of a page's request. */
	protected String getPageUrl() {
		return VIDEO_API + "typevideolist";
	}

	/** The fields of a page's request besides page and pagesize. */
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("typeid", Integer.toString(typeId)));
	}

	protected void onListStart() {
		if (listener != null) {
			listener.onStart();
		}
	}

	protected void onPageStart() {
		if (listener != null) {
			listener.onGetPageStart();
		}
	}

	/** The list's total, when the reply gives it. */
	protected void onTotal(int total) {
	}

	protected void onItem(IVideoItemInfo item) {
		if (listener != null) {
			listener.onGotVideoItem(item);
		}
	}

	protected void onPageFinish(boolean firstPage) {
		if (listener != null) {
			listener.onGetPageFinish(firstPage);
		}
	}

	protected void onListFinish() {
		if (listener != null) {
			listener.onFinish();
		}
	}

	protected void onPageError(String message, boolean firstPage) {
		if (listener != null) {
			listener.onError(firstPage);
		}
	}

	private void loadPage(final int number) {
		loading = true;
		final int current = generation;
		onPageStart();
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
						fail(number, response.optString("data", "获取数据失败"));
						return;
					}
					JSONArray data = response.getJSONArray("data");
					if (number == 1 && keepFirstPage) {
						synchronized (firstPages) {
							firstPages.put(typeId, data);
						}
					}
					deliverPage(number, data, response.optInt("total", -1));
				} catch (JSONException e) {
					fail(number, "服务器繁忙,请稍后重试");
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (current == generation) {
					fail(number, "网络繁忙,稍后再试");
				}
			}
		}, params.toArray(new NameValuePair[params.size()]));
	}

	void deliverPage(int number, JSONArray data, int total) {
		page = number;
		if (total >= 0) {
			onTotal(total);
		}
		for (int i = 0; i < data.length(); i++) {
			IVideoItemInfo item = ParseJsonUtils.ParseToVideoItem(data.optJSONObject(i));
			if (item != null) {
				onItem(item);
			}
		}
		loaded += data.length();
		hasMore = data.length() >= PAGE_SIZE && (total < 0 || loaded < total);
		loading = false;
		onPageFinish(number == 1 && replaceOnFirstPage);
		if (!hasMore) {
			onListFinish();
		}
	}

	void fail(int number, String message) {
		loading = false;
		onPageError(message, number == 1 && replaceOnFirstPage);
	}
}
