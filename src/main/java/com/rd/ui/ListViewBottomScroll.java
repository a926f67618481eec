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
 * 上拉加载更多底部: the footer that a pull at the end of a list opens. Its visible height follows
 * the pull; its state says what a release would do (0 pull for more, 1 release for more, 2
 * loading).
 */
public class ListViewBottomScroll extends LinearLayout {

    private final View container;
    private final View content;
    private final TextView hintView;
    private final ProgressBar progressBar;
    private int state = -1;

    public ListViewBottomScroll(Context context) {
        super(context);
        setGravity(Gravity.TOP);
        container = LayoutInflater.from(context).inflate(R.layout.video_play_listview_bottom_scroll, null);
        addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        content = findViewById(R.id.footer_content);
        hintView = (TextView) findViewById(R.id.footer_hint_text);
        progressBar = (ProgressBar) findViewById(R.id.footer_progressbar);
        setState(0);
    }

    public final void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        progressBar.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == 1) {
            hintView.setText(R.string.xlistview_footer_hint_ready);
        } else if (state == 2) {
            hintView.setText(R.string.xlistview_header_hint_loading);
        } else {
            hintView.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    public final void setVisibleHeight(int height) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = Math.max(0, height);
        container.setLayoutParams(params);
    }

    public final int getVisibleHeight() {
        return container.getLayoutParams().height;
    }

    /** Hides the whole footer. */
    public final void hide() {
        container.setVisibility(View.GONE);
    }

    public final void show() {
        container.setVisibility(View.VISIBLE);
    }

    /** Hides the hint and the spinner, leaving the footer's space blank. */
    public final void hideContent() {
        content.setVisibility(View.INVISIBLE);
    }

    public final void showContent() {
        content.setVisibility(View.VISIBLE);
    }
}
