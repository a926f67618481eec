package com.rd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.landerix.lib.R;

/**
 * Pull-to-refresh list that tells the user, in place of an empty list, that it is loading, that
 * loading failed or that there is nothing to show.
 */
public class ExtPullListView extends PullToRefreshListView {

    private LinearLayout stateView;
    private ProgressBar progressBar;
    private TextView messageView;

    public ExtPullListView(Context context) {
        super(context);
        initStateView(context);
    }

    public ExtPullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateView(context);
    }

    private void initStateView(Context context) {
        stateView = new LinearLayout(context);
        stateView.setOrientation(LinearLayout.VERTICAL);
        stateView.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        stateView.addView(progressBar);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        stateView.addView(messageView);
        finishLoading();
        setEmptyView(stateView);
    }

    /** While the list is empty, shows a spinner and the message. */
    public final void showLoading(String message) {
        setState(true, message);
    }

    /** While the list is empty, shows why loading failed. */
    public final void showError(String message) {
        setState(false, message);
    }

    /** While the list is empty, says there is nothing to show. */
    public final void showEmpty() {
        setState(false, getContext().getString(R.string.list_empty));
    }

    /** Clears the spinner and the message. */
    public final void finishLoading() {
        setState(false, null);
    }

    private void setState(boolean loading, String message) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
