package com.rd.model;

/**
 * Loads, page by page, the videos a user has kept as favorites; the pages handed on are of type 3.
 */
public final class MyFavVideoItems extends MyVideoItems {

	private static final MyFavVideoItems instance = new MyFavVideoItems();

	private MyFavVideoItems() {
	}

	public static MyFavVideoItems getInstance() {
		return instance;
	}

	@Override
	protected int getPageType() {
		return 3;
	}

	@Override
	protected String getPageUrl() {
		return "http://api.vidora.example/vidora/openapi/user/myfavoritelist";
	}
}
