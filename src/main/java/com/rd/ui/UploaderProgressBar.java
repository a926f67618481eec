package com.rd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 上传进度条: a horizontal bar of an upload's percentage (0 to 100).
 */
public class UploaderProgressBar extends ProgressBar {

    public UploaderProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}
