package com.rd.account;

/**
 * The counts of news not yet looked at, as the last push message gave them: new fans (the
 * attention tab), likes, and comments (discussions). Opening a tab clears its count.
 */
public final class CountStats {

	private static final CountStats instance = new CountStats();

	private static volatile int attentionCount;
	private static volatile int likeCount;
	private static volatile int commentCount;

	private CountStats() {
	}

	public static CountStats getInstance() {
		return instance;
	}

	/** Every count back to 0. */
	public static synchronized void reset() {
		attentionCount = 0;
		likeCount = 0;
		commentCount = 0;
	}

	/** The counts a push message brought. */
	public static synchronized void update(int fansCount, int likes, int discussCount) {
		attentionCount = fansCount;
		likeCount = likes;
		commentCount = discussCount;
	}

	public int getAttentionCount() {
		return attentionCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void clearAttentionCount() {
		attentionCount = 0;
	}

	public void clearLikeCount() {
		likeCount = 0;
	}

	public void clearCommentCount() {
		commentCount = 0;
	}
}
