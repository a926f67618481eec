package com.rd.search;

import com.rd.account.UserSession;
import com.rd.model.AddFriendInfo;
import com.rd.model.ItemLoadListener;
import com.rd.model.PagedItemLoader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Searches users by a keyword (nickname or number), page by page: {guid, nickname, avatar, sex,
 * followed (1 when the account follows them)} each.
 */
public final class FriendSearcher extends PagedItemLoader<AddFriendInfo> {

	private static final FriendSearcher instance = new FriendSearcher();
	private String keyword = "";

	private FriendSearcher() {
	}

	public static FriendSearcher getInstance() {
		return instance;
	}

	public void setLoadListener(ItemLoadListener<AddFriendInfo> listener) {
		setItemListener(listener);
	}

	/** Starts a new search. */
	public void search(String keyword) {
		this.keyword = keyword == null ? "" : keyword;
		startOver();
	}

	/** @return whether a page is loading */
	public boolean loadNextPageFriend() {
		return loadNextPage();
	}

	@Override
	protected String getPageUrl() {
		return "http://api.vidora.example/vidora/openapi/user/searchfriend";
	}

	@Override
	protected void addParams(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("guid", UserSession.getUserId()));
	}

	@Override
	protected AddFriendInfo parseItem(JSONObject json) throws JSONException {
		return new AddFriendInfo(json.getString("guid"), json.optString("nickname"),
				json.optString("avatar"), json.optInt("sex"), json.optInt("followed") == 1);
	}
}
