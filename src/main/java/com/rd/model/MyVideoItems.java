package com.rd.model;

import android.content.Context;

import com.rd.kx.BaseArrayResponseItem;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads, page by page, the videos a user (the account, or an author) has published. Besides the
 * item-by-item hooks, the listener gets after each page the whole list so far as a {@link Page}
 * of type 2 (loadNext), or the failure's message (loadFailed).
 */
public class MyVideoItems extends VideoItems {

	private static final MyVideoItems instance = new MyVideoItems();

	private VideoItemInfoLoadListener infoListener;
	private String guid = "";
	private final ArrayList<IVideoItemInfo> items = new ArrayList<IVideoItemInfo>();

	protected MyVideoItems() {
	}

	public static MyVideoItems getInstance() {
		return instance;
	}

	public void initlize(Context context, VideoItemInfoLoadListener listener, String guid) {
		this.context = context;
		infoListener = listener;
		this.guid = guid == null ? "" : guid;
	}

	/**
	 * Starts the list over.
	 * 
	 * @param refresh whether the first page replaces what the list shows
	 */
	public void startGetPageVideos(boolean refresh) {
		startOver(refresh, false);
	}

	/** The type of the pages handed on: 2 published videos, 3 favorites. */
	protected int getPageType() {
		return 2;
	}

	@Override
	protected String getPageUrl() {
		return "http://api.vidora.example/vidora/openapi/user/myvideolist";
	}

	@Override
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("guid", guid));
	}

	@Override
	protected void onListStart() {
		items.clear();
		if (infoListener != null) {
			infoListener.onStart();
		}
	}

	@Override
	protected void onPageStart() {
		if (infoListener != null) {
			infoListener.onGetPageStart();
		}
	}

	@Override
	protected void onTotal(int total) {
		if (infoListener != null) {
			infoListener.onGetCount(total);
		}
	}

	@Override
	protected void onItem(IVideoItemInfo item) {
		items.add(item);
		if (infoListener != null) {
			infoListener.onGotVideoItem(item);
		}
	}

	@Override
	protected void onPageFinish(boolean firstPage) {
		if (infoListener != null) {
			infoListener.onGetPageFinish(firstPage);
			Page page = new Page();
			page.setType(getPageType());
			page.setItems(new ArrayList<IVideoItemInfo>(items));
			BaseArrayResponseItem response = new BaseArrayResponseItem();
			response.data = page;
			infoListener.loadNext(response);
		}
	}

	@Override
	protected void onListFinish() {
		if (infoListener != null) {
			infoListener.onFinish();
		}
	}

	@Override
	protected void onPageError(String message, boolean firstPage) {
		if (infoListener != null) {
			infoListener.onError(message, firstPage);
			BaseArrayResponseItem error = new BaseArrayResponseItem();
			error.msg = message;
			infoListener.loadFailed(error);
		}
	}
}
