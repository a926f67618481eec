/*
 * Stand-in, not the real library: Easemob's chat manager. It keeps the conversations of this run in
 * memory, one per user name; there is no chat server, so messages are those added by code
 * (getConversation(user).addMessage).
 */
package com.easemob.chat;

import java.util.Hashtable;

public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	/** The live table: lock it while iterating. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** The conversation with the user, made empty the first time. */
	public EMConversation getConversation(String userName) {
		synchronized (conversations) {
			EMConversation c = conversations.get(userName);
			if (c == null) {
				c = new EMConversation(userName);
				conversations.put(userName, c);
			}
			return c;
		}
	}

	/** false when there was no conversation with the user. */
	public boolean deleteConversation(String userName) {
		return conversations.remove(userName) != null;
	}
}
