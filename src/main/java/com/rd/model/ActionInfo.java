package com.rd.model;

import com.rd.common.ActionType;

/**
 * An action (comment, like, favourite, share, open a profile) that waits for the user to log
 * in, with the video it concerns; it is carried out when the login screen returns.
 */
public class ActionInfo {

	private final ActionType action;

	private final IVideoItemInfo item;

	/** The caller's share mode or list position; -1 when none. */
	private final int mode;

	public ActionInfo(ActionType action, IVideoItemInfo item, int mode) {
		this.action = action;
		this.item = item;
		this.mode = mode;
	}

	public ActionType getAction() {
		return action;
	}

	public IVideoItemInfo getItem() {
		return item;
	}
}
