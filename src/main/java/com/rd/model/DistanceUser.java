package com.rd.model;

/**
 * A user near the current location: id, nickname, avatar, sex (0 male) and the distance text
 * the server gives.
 */
public class DistanceUser {

	private final String guid;

	private final String nickname;

	private final String avatar;

	private final int sex;

	private final String distance;

	public DistanceUser(String guid, String nickname, String avatar, int sex, String distance) {
		this.guid = guid;
		this.nickname = nickname;
		this.avatar = avatar;
		this.sex = sex;
		this.distance = distance;
	}

	public String getGuid() {
		return guid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getSex() {
		return sex;
	}

	public String getDistance() {
		return distance;
	}
}
