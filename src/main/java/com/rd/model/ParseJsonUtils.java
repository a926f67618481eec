/*
 * Builds one VideoItem from a JSON object by copying each key into its setter. Keys tested with
 * has (id, fid, vid, platform, distance, lon, lat, videoshots) are set only when present, while
 * the text fields become "" when missing and the counters 0.
 */
package com.rd.model;

import com.rd.kx.modal.VideoItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the servers' video objects into {@link VideoItem}s. A field the object lacks keeps the
 * item's default.
 */
public final class ParseJsonUtils {

	private ParseJsonUtils() {
	}

	/**
	 * @return the video, or null for no object
	 */
	public static IVideoItemInfo ParseToVideoItem(JSONObject json) {
		// A null object yields null, so a caller reading entries with optJSONArray's
		// optJSONObject, as VideoItems.deliverPage does, skips entries that are not objects.
		if (json == null) {
			return null;
		}
		VideoItem item = new VideoItem();
		if (json.has("id")) {
			item.setId(json.optLong("id"));
		}
		if (json.has("fid")) {
			item.setFid(json.optString("fid"));
		}
		if (json.has("vid")) {
			item.setVid(json.optString("vid"));
		}
		if (json.has("platform")) {
			// Matching ignores case and surrounding spaces, so "youku" gives YOUKU, and an unknown
			// name such as "xyz" gives RD.
			item.setPlatform(VideoPlatform.valueBy(json.optString("platform")));
		}
		item.setTitle(json.optString("title", ""));
		item.setDescription(json.optString("description", ""));
		item.setGuid(json.optString("guid", ""));
		item.setAuthor(json.optString("author", ""));
		item.setHead(json.optString("head", ""));
		item.setThumbnail(json.optString("thumbnail", ""));
		item.setVideoUrl(json.optString("videourl", ""));
		item.setVideoShareUrl(json.optString("shareurl", ""));
		item.setLocation(json.optString("location", ""));
		item.setPubTime(json.optString("pubtime", ""));
		item.setFormattime(json.optString("formattime", ""));
		item.setFormatcount(json.optString("formatcount", ""));
		// The view count stays text and defaults to "0", unlike the other text fields, which
		// default to "".
		item.setViewCount(json.optString("viewcount", "0"));
		item.setZan(json.optInt("zan", 0));
		item.setCmtCount(json.optInt("cmtcount", 0));
		item.setlike(json.optInt("like", 0));
		item.setidol(json.optInt("idol", 0));
		item.setdeleted(json.optInt("deleted", 0));
		item.setLDuration(json.optInt("duration", 0));
		if (json.has("distance")) {
			item.setdistance(json.optString("distance"));
		}
		if (json.has("lon")) {
			item.setLon(json.optString("lon"));
		}
		if (json.has("lat")) {
			item.setLat(json.optString("lat"));
		}
		// Each position is copied as text. An empty array gives an empty path array, and a missing
		// key leaves the shots unset.
		JSONArray shots = json.optJSONArray("videoshots");
		if (shots != null) {
			String[] paths = new String[shots.length()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = shots.optString(i);
			}
			item.setVideoShots(paths);
		}
		return item;
	}
}
