/*
 * Shows one popup, with an arrow, anchored to a view, and calls a listener when the popup closes.
 * The popup layout is added invisibly to the anchor's root view so its arrow view can measure
 * itself. After 500 ms it is measured, removed again and placed in a PopupWindow of that size,
 * below or above the anchor. The static popup field is shared by all calls and blocks a second
 * popup while one is showing.
 */
package com.rd.xpkuisdk.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rd.xpkuisdk.ResourceIds;

public final  class PopupHelper {
	/**
	 * The popup currently shown, or null; it is set to null on each close path so the next call
	 * may open a new one.
	 */
	private static PopupWindow popup;

	/**
	 * Positions the popup relative to the anchor without the extra half-width shift that showAt
	 * applies.
	 */
	public static void show(final View v, boolean arrowTop,
			boolean arrowLeft, int arrowStart,
			boolean arrowEndAppend, double viewStart, final OnPopupClickListener d,int arrowEnd,double arrowStartR) {
		showPopup(v, arrowTop, arrowLeft, arrowStart, arrowEndAppend, viewStart, d,
				arrowEnd,arrowStartR,false);
	}
	
	/**
	 * Called once when the popup is touched or dismissed.
	 */
	public interface OnPopupClickListener {
		void onClick();
	}

	public static void showAt(final View v, int arrowStart, double viewStart, final OnPopupClickListener d, int arrowEnd){

		// Fixes the arrow on top at the left, appends from the view start, and uses 0.5 for the
		// arrow ratio.
		showPopup(v, true, true, arrowStart, true, viewStart, d,arrowEnd,0.5,true);
	}
	
	private static void showPopup(final View v, final boolean arrowTop,
			final boolean arrowLeft, int arrowStart,
			final boolean arrowEndAppend, final double viewStart, final OnPopupClickListener d,int arrowEnd,double arrowStartR,final boolean showAt) {
		// Requests are dropped while a popup is already showing.
		if (popup == null || popup.isShowing() == false) {
			View decorView = v.getRootView();
			if (decorView instanceof ViewGroup) {

				final ViewGroup dview = (ViewGroup) decorView;
				LayoutInflater li = LayoutInflater.from(v.getContext());
				 final View vv = li.inflate(
						ResourceIds.LayoutIds.popup,
						null);
				final AutoView arrow = (AutoView) vv.findViewById( ResourceIds.Ids.autoView);
				arrow.updateLayout(arrowTop, arrowStart, arrowEnd, arrowLeft, arrowStartR);
				// Kept invisible while it sits in the root view only so it can be measured.
				vv.setVisibility(View.INVISIBLE);
				dview.addView( vv);
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						int[] size = arrow.measureSize();
						// Detached before the PopupWindow takes it as content, since a view can
						// have only one parent.
						dview.removeView(vv);
						// Checked again because another call may have shown a popup during the 500
						// ms delay.
						if (popup != null && popup.isShowing()) {
							return;
						}

						vv.setVisibility(View.VISIBLE);
						popup = new PopupWindow(vv, size[0], size[1], true);
						popup.setTouchable(true);
						popup.setOutsideTouchable( false);
						popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								// A touch clears popup before dismissing, so this branch only runs
								// for other dismissals and the listener fires once either way.
								if (popup != null) {
									popup.dismiss();
									popup = null;
									d.onClick();
								}
							}
						});
						vv.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v,
									MotionEvent event) {
								d.onClick();
								if (popup != null) {
									PopupWindow p = popup;
									popup = null;
									p.dismiss();
								}
								return false;
							}
						});
						try {
							if (arrowTop) {
								if (arrowEndAppend) {
									double vw = viewStart;
									if( Math.abs( vw) == 0.5 ){
										// A viewStart of ±0.5 centres the popup on the anchor:
										// popup width 300 and anchor width 100 give an x offset of
										// -100.
										vw = -(size[0]-v.getWidth())/2;
									}
									int ow = (int)vw;
									if( showAt){
										// Shifts the offset left by half the popup width, so the
										// offset marks the popup's horizontal centre.
										ow -= size[0]/2;
										popup.showAsDropDown(
												v,  ow, 0);
									}
									else{
										popup.showAsDropDown(
												v,  ow, 0);
									}
								} else {
									// Lines the popup's right edge up with the anchor's right
									// edge.
									popup.showAsDropDown(v,
											v.getWidth() - size[0], 0);
								}
							} else {
								if (arrowEndAppend) {
									double vw = viewStart;
									if( Math.abs( vw) == 0.5 ){
										vw = -(size[0]-v.getWidth())/2;
									}
									// A y offset of -(popup height + anchor height) moves the
									// popup from below the anchor to just above it.
									popup.showAsDropDown(
											v, (int)vw, -(size[1] + v.getHeight()));
								} else {
									popup.showAsDropDown(v,
											v.getWidth() - size[0], -(size[1] + v.getHeight()));
								}
							}
						} catch (Exception e) {
						}
					}
				}, 500);
			}
		}
	}
}
