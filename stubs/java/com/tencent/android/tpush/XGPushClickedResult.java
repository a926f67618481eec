/*
 * Stand-in, not the real library: Tencent XG push's a notification of XG push that the user opened: title, content and the
 * sender's custom content (JSON).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

	private final String title;
	private final String content;
	private final String customContent;

	XGPushClickedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
