/*
 * Holds one subtitle entry: its text, its id, a rectangle and a timeline range. The rectangle's
 * left and right give a horizontal span, and its bottom gives a height with the top at 0. Each
 * constructor fills either the rectangle and text or the timeline. The other part keeps its
 * defaults of an empty text, an empty rectangle or zero times.
 */
package com.rd.xpkuisdk.ui;

import android.graphics.Rect;

import com.rd.xpkuisdk.model.WordInfo;

public final  class SubInfo {
	private  String text = "";
	private	Rect rect = new Rect();
	
	private  int id;
	private int timelineFrom = 0;
	private int timelineTo = 0;

	private void init(int left, int right, int bottom,String text,int id){
		this.text = text;
		this.id = id;
		// The top is always 0, so bottom is the height.
		rect.set(left, 0, right, bottom);
	}
	
	public SubInfo(int f,int t,int id){
		setTimeline(f,t);
		this.id = id;
	}

	public SubInfo(WordInfo info){
		// Clip start and end are cast to int, dropping any fraction.
		setTimeline((int)info.getClipStart(), (int)info.getClipEnd());
		id = info.getId();
	}
	public SubInfo(int left, int right, int bottom,String text,int id){
		init(left, right, bottom, text, id);
	}
	/**
	 * Copies span, text and id with a new bottom; the timeline is not copied and stays 0 to 0.
	 */
	public SubInfo(SubInfo info,int bottom){
		init(info.rect.left, info.rect.right, bottom, info.text,info.id);
	}

	public   final int getRight(){
		return rect.right;
	}
	
	public   final int getLeft(){
		return rect.left;
	}
	public   final void setLeft(int left){
		rect.left = left;
	}
	public   final void setRight(int right){
		rect.right  = right;
	}

	public  final void setText(String text){
			this.text = text;
	}
	
	@Override
	public   final String toString() {
		return "SubInfo [str=" + text + ", id=" + id + ", rect="
				+ rect.toShortString() + ", timelinefrom=" + timelineFrom + ", timelineTo="
				+ timelineTo + "]";
	}

	public   final String getText() {
		return text;
	}

	public   final int getId() {
		return id;
	}

	/**
	 * Returns the live rectangle, so changes made through it change this entry.
	 */
	public   final Rect getRect() {
		return rect;
	}

	public   final void setTimeline(int f,int t){
		timelineFrom = f;
		this.timelineTo = t;
	}

	public   final int getTimelineFrom() {
		return timelineFrom;
	}

	public   final int getTimelineTo() {
		return timelineTo;
	}
}
