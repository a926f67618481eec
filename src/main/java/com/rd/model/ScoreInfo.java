package com.rd.model;

/**
 * One entry of the user's points record: what earned or spent the points, how many, and when.
 */
public class ScoreInfo {

	private final String title;

	private final int score;

	private final String time;

	public ScoreInfo(String title, int score, String time) {
		this.title = title;
		this.score = score;
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	/** Negative when points were spent. */
	public int getScore() {
		return score;
	}

	public String getTime() {
		return time;
	}
}
