package com.rd.model;

/**
 * A chat partner as the contact list request reports it.
 */
public interface IContactInfo {

	/** The partner's chat (Easemob) user name. */
	String getHXUserID();
}
