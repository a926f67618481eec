package com.rd.im.chat;

/**
 * A chat partner: the chat user name, and the nickname and avatar shown for it.
 */
public class User {

	private final String username;
	private String nick;
	private String avatar;

	public User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
