package com.rd.loader;

import com.rd.account.UserSession;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ItemLoadListener;
import com.rd.model.PagedItemLoader;
import com.rd.model.ParseJsonUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads, page by page, the videos published near a place, nearest first.
 */
public final class VideoLoader extends PagedItemLoader<IVideoItemInfo> {

	private static final VideoLoader instance = new VideoLoader();
	private double latitude;
	private double longitude;

	private VideoLoader() {
	}

	public static VideoLoader getInstance() {
		return instance;
	}

	public void setListener(ItemLoadListener<IVideoItemInfo> listener) {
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
		return "http://api.vidora.example/vidora/openapi/video/nearbyvideolist";
	}

	@Override
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
		params.add(new BasicNameValuePair("guid", UserSession.getUserId()));
	}

	@Override
	protected IVideoItemInfo parseItem(JSONObject json) {
		return ParseJsonUtils.ParseToVideoItem(json);
	}
}
