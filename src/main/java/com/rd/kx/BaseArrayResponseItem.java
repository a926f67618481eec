package com.rd.kx;

/**
 * What a list request hands its listener: the result (a page of videos) or, on failure, the
 * message to show.
 */
public class BaseArrayResponseItem {

	public Object data;

	public String msg;
}
