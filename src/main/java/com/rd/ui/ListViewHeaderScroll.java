/*
 * Pull-to-refresh header whose inflated content sits in a child container that starts at zero
 * height. The list's pull sets that height through setVisibleHeight and reads it back through
 * getVisibleHeight, while setState swaps the hint text and shows the spinner only while
 * refreshing. Bottom gravity keeps the content against the lower edge as the container grows.
 */
package com.rd.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landerix.lib.R;

/**
 * 下拉刷新头部: the header that a pull at the top of a list opens. Its visible height follows the
 * pull; its state says what a release would do (0 pull to refresh, 1 release to refresh, 2
 * refreshing).
 */
public class ListViewHeaderScroll extends LinearLayout {

    private final View container;
    private final TextView hintView;
    private final ProgressBar progressBar;
    /**
     * Starts at -1 so that the constructor's setState(0) is not skipped by the equal-state check.
     */
    private int state = -1;

    public ListViewHeaderScroll(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM);
        container = LayoutInflater.from(context).inflate(R.layout.video_play_listview_header_scroll, null);
        // Height 0 keeps the header hidden until a pull sets a height.
        addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
        setState(0);
    }

    public final void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        progressBar.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == 1) {
            hintView.setText(R.string.xlistview_header_hint_ready);
        } else if (state == 2) {
            hintView.setText(R.string.xlistview_header_hint_loading);
        } else {
            hintView.setText(R.string.xlistview_header_hint_normal);
        }
    }

    public final void setVisibleHeight(int height) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Negative heights clamp to 0, so a height of -15 leaves the header hidden.
        params.height = Math.max(0, height);
        container.setLayoutParams(params);
    }

    public final int getVisibleHeight() {
        return container.getLayoutParams().height;
    }
}
