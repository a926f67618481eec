/*
 * Base activity for the SDK screens: small view helpers keyed by resource id, plus lifecycle hooks
 * that report pageName to AnalysisProxy on resume and pause and record named events.
 */
package com.rd.xpkuisdk;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.ianalysis.AnalysisProxy;

import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Subclasses replace this before onResume so analytics receive their own page name.
	 */
	protected String pageName = "baseActivity";

	public void clickView(View view) {

	}

	/**
	 * 按资源id设置文字
	 * 
	 * @param id
	 * @param txt
	 */
	protected final void setText(int id, String txt) {
		((TextView) findViewById(id)).setText(txt);
	}

	/**
	 * 控件的显示与隐藏
	 * 
	 * @param id
	 * @param show true:显示false:隐藏
	 */
	public final void setVisible(int id, boolean show) {
		// Hiding uses GONE, so the view gives up its layout space; anim 0 means no animation.
		setVisibilityAnimated(id, show ? View.VISIBLE : View.GONE, 0);
	}

	/**
	 * 按资源id设置图片
	 * 
	 * @param id
	 * @param resid
	 */
	protected final void setImage(int id, int resid) {
		((ImageView) findViewById(id)).setImageResource(resid);
	}

	protected final void setVisibilityAnimated(int id, int visibility, int anim) {
		View view = findViewById(id);
		if (view != null) {
			view.clearAnimation();
			// An animation is loaded only for a positive resource id and an actual change of
			// visibility; the clearAnimation before it stops any running one.
			if (anim > 0 && view.getVisibility() != visibility) {
				view.setAnimation(AnimationUtils.loadAnimation(this, anim));
			}
			view.setVisibility(visibility);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalysisProxy.onResume(this, this.pageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalysisProxy.onPause(this, this.pageName);
	}

	protected final void recordEvent(String eVentId, String lable) {
		AnalysisProxy.onEvent(this, eVentId, lable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	private HashMap<String, Object> values = new HashMap<String, Object>();
}
