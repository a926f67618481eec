/*
 * A single shared instance, fixed to one endpoint address, turns each JSON item it is given into a
 * video item through ParseJsonUtils.
 */
package com.rd.loader;

import com.rd.model.IVideoItemInfo;
import com.rd.model.PagedItemLoader;
import com.rd.model.ParseJsonUtils;

import org.json.JSONObject;

/**
 * Loads, page by page, the videos published near a place, nearest first.
 */
public final class VideoLoader extends PagedItemLoader.Nearby<IVideoItemInfo> {

	private static final VideoLoader instance = new VideoLoader();

	private VideoLoader() {
		super("http://api.vidora.example/vidora/openapi/video/nearbyvideolist");
	}

	public static VideoLoader getInstance() {
		return instance;
	}

	@Override
	protected IVideoItemInfo parseItem(JSONObject json) {
		// Parsing is left wholly to ParseJsonUtils, so unlike PeopleLoader this override declares
		// no JSONException.
		return ParseJsonUtils.ParseToVideoItem(json);
	}
}
