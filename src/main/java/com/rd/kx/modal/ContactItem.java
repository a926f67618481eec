package com.rd.kx.modal;

/**
 * A friend of a sign-in platform that the app can be recommended to: avatar, nickname and
 * account name.
 */
public class ContactItem {

	private final String avatarUrl;

	private final String nick;

	private final String name;

	public ContactItem(String avatarUrl, String nick, String name) {
		this.avatarUrl = avatarUrl;
		this.nick = nick;
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getNick() {
		return nick;
	}

	/** The account name, used to mention the friend. */
	public String getName() {
		return name;
	}
}
