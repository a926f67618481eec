package com.rd.model;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Loads, page by page, the videos related to the one being watched.
 */
public final class RelevantVideoItems extends VideoItems {

	private static final RelevantVideoItems instance = new RelevantVideoItems();
	private String fid = "";

	private RelevantVideoItems() {
	}

	public static RelevantVideoItems getInstance() {
		return instance;
	}

	/** Starts the list of the videos related to the item. */
	public void startGetPageVideos(IVideoItemInfo item) {
		fid = item.getFid();
		startOver(true, false);
	}

	@Override
	protected String getPageUrl() {
		return "http://api.vidora.example/vidora/openapi/video/relatedvideolist";
	}

	@Override
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("fid", fid));
	}
}
