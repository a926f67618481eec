package com.rd.kx;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.ianalysis.AnalysisProxy;

/**
 * Base of the app's screens: the editing SDK's base (page name reported to the analysis proxy on resume
 * and pause) with the view helpers that the app's screens call by id.
 */
public abstract class BaseActivity extends com.rd.xpkuisdk.BaseActivity {

	/** Title shown by screens that have one; null where the screen keeps its layout's title. */
	protected String pageTitle;

	public final void setTextById(int id, CharSequence text) {
		setTextOf(getWindow().getDecorView(), id, text);
	}

	public final void setImageById(int id, int resId) {
		((ImageView) findViewById(id)).setImageResource(resId);
	}

	public final void setVisibilityById(int id, boolean visible) {
		setVisibilityOf(getWindow().getDecorView(), id, visible);
	}

	/**
	 * Shows or hides a view, with the given animation (0 for none) when its visibility changes.
	 */
	public final void setVisibilityAnimated(int id, boolean visible, int anim) {
		View view = findViewById(id);
		if (view != null) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			view.clearAnimation();
			if (anim != 0 && view.getVisibility() != visibility) {
				view.startAnimation(AnimationUtils.loadAnimation(this, anim));
			}
			view.setVisibility(visibility);
		}
	}

	public final void setTextOf(View parent, int id, CharSequence text) {
		TextView view = (TextView) parent.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	public final void setVisibilityOf(View parent, int id, boolean visible) {
		View view = parent.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** Reports a user action of this page to the analysis proxy. */
	public final void trackPageEnd(String event) {
		recordEvent(event, pageName);
	}

	/** The page shows again after a panel that covered it (comments, full screen) closed. */
	public final void startPageTrack() {
		AnalysisProxy.onResume(this, pageName);
	}

	/** A panel covers the page: its time stops counting. */
	public final void endPageTrack() {
		AnalysisProxy.onPause(this, pageName);
	}
}
