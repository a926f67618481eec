package com.rd.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the discover tab's web pages. The pages (RdWebView) give up sideways drags, so a
 * swipe turns the page.
 */
public class ExtWebViewPager extends ViewPager {

    public ExtWebViewPager(Context context) {
        super(context);
    }

    public ExtWebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
