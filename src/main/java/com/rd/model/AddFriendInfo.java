package com.rd.model;

/**
 * A user found by the friend search: id, nickname, avatar, sex (0 male) and whether the current
 * user already follows them.
 */
public class AddFriendInfo {

	private final String guid;

	private final String nickname;

	private final String avatar;

	private final int sex;

	private boolean followed;

	public AddFriendInfo(String guid, String nickname, String avatar, int sex, boolean followed) {
		this.guid = guid;
		this.nickname = nickname;
		this.avatar = avatar;
		this.sex = sex;
		this.followed = followed;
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

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
