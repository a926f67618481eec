package com.rd.discuss;

import com.rd.account.UserSession;

/**
 * The broadcast that the comment count has been refreshed (ApiRequests.refreshDiscussCount sends
 * it, with the boolean extra "refleshdiscuss").
 */
public final class DiscussNotify {

	public static final String ACTION = "刷新评论数目_" + UserSession.PRODUCT_TYPE;

	private DiscussNotify() {
	}
}
