package com.rd.loader;

import com.rd.account.UserSession;
import com.rd.model.DistanceUser;
import com.rd.model.ItemLoadListener;
import com.rd.model.PagedItemLoader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads, page by page, the users near a place, nearest first: {guid, nickname, avatar, sex,
 * distance} each.
 */
public final class PeopleLoader extends PagedItemLoader<DistanceUser> {

	private static final PeopleLoader instance = new PeopleLoader();
	private double latitude;
	private double longitude;

	private PeopleLoader() {
	}

	public static PeopleLoader getInstance() {
		return instance;
	}

	public void setListener(ItemLoadListener<DistanceUser> listener) {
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
		return "http://api.vidora.example/vidora/openapi/user/nearbyuserlist";
	}

	@Override
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
		params.add(new BasicNameValuePair("guid", UserSession.getUserId()));
	}

	@Override
	protected DistanceUser parseItem(JSONObject json) throws JSONException {
		return new DistanceUser(json.getString("guid"), json.optString("nickname"),
				json.optString("avatar"), json.optInt("sex"), json.optString("distance"));
	}
}
