package com.rd.model;

import java.util.ArrayList;

/**
 * One tab of the personal video library: its kind (0 own videos, 1 other local videos, 2
 * published, 3 favourites) and the videos it shows.
 */
public class Page {

	private int type;

	private ArrayList<IVideoItemInfo> items;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Null until a list is set. */
	public ArrayList<IVideoItemInfo> getItems() {
		return items;
	}

	public void setItems(ArrayList<IVideoItemInfo> items) {
		this.items = items;
	}
}
