package com.rd.model;

/**
 * One comment of a video's comment list: who wrote it and what it says. Its id is the parent id
 * of a reply.
 */
public class Comment {

	private final String id;

	private final String guid;

	private final String nickname;

	private final String avatar;

	private final String content;

	private final String time;

	public Comment(String id, String guid, String nickname, String avatar, String content, String time) {
		this.id = id;
		this.guid = guid;
		this.nickname = nickname;
		this.avatar = avatar;
		this.content = content;
		this.time = time;
	}

	public String getId() {
		return id;
	}

	/** The commenter's user id. */
	public String getGuid() {
		return guid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
