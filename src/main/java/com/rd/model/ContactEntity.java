package com.rd.model;

import com.rd.im.chat.User;

/**
 * One partner of the contact list request: chat user name, profile, and whether the current user
 * may keep chatting with them (contactObserver 1).
 */
public class ContactEntity implements IContactInfo {

	private final String hxUserId;

	private final int contactObserver;

	private final String guid;

	private final String nickname;

	private final String avatar;

	public ContactEntity(String hxUserId, int contactObserver, String guid, String nickname, String avatar) {
		this.hxUserId = hxUserId;
		this.contactObserver = contactObserver;
		this.guid = guid;
		this.nickname = nickname;
		this.avatar = avatar;
	}

	@Override
	public String getHXUserID() {
		return hxUserId;
	}

	/** 1 when the partner is a contact of the current user. */
	public int getContactObserver() {
		return contactObserver;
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

	/** The chat user under that user name, with this partner's nickname and avatar. */
	public User toEMChatUser(String username) {
		User user = new User(username);
		user.setNick(nickname);
		user.setAvatar(avatar);
		return user;
	}
}
