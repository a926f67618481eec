package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 扩展文本控件: the text view the app's layouts name for titles, names and counts.
 */
public class ExtTextView extends TextView {

	public ExtTextView(Context context) {
		super(context);
	}

	public ExtTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
