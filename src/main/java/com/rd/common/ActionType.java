package com.rd.common;

/**
 * What a user asked for before being sent to log in: comment, like, favourite, share, or open
 * the author's page.
 */
public enum ActionType {
	CMT, ZAN, FAV, SHARE, HEAD
}
