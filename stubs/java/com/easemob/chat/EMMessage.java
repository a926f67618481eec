/*
 * Stand-in, not the real library: an Easemob chat message: who sent it, its text and when (ms).
 */
package com.easemob.chat;

public class EMMessage {

	private final String from;
	private final String text;
	private final long msgTime;

	public EMMessage(String from, String text, long msgTime) {
		this.from = from;
		this.text = text;
		this.msgTime = msgTime;
	}

	public String getFrom() {
		return from;
	}

	public String getText() {
		return text;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
