package com.rd.loader;

import com.rd.model.DistanceUser;
import com.rd.model.PagedItemLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, page by page, the users near a place, nearest first: {guid, nickname, avatar, sex,
 * distance} each.
 */
public final class PeopleLoader extends PagedItemLoader.Nearby<DistanceUser> {

	private static final PeopleLoader instance = new PeopleLoader();

	private PeopleLoader() {
		super("http://api.vidora.example/vidora/openapi/user/nearbyuserlist");
	}

	public static PeopleLoader getInstance() {
		return instance;
	}

	@Override
	protected DistanceUser parseItem(JSONObject json) throws JSONException {
		return new DistanceUser(json.getString("guid"), json.optString("nickname"),
				json.optString("avatar"), json.optInt("sex"), json.optString("distance"));
	}
}
