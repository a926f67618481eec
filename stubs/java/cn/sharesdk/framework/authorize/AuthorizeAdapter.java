/*
 * Stand-in, not the real library: ShareSDK's hook into the authorisation page. The app names its
 * subclass in the manifest (meta-data "AuthorizeAdapter" of AuthorizeActivity); the page creates it,
 * calls onCreate once the page is built, onResize when the page's size changes and onFinish before
 * the page closes (true keeps it open).
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.view.View;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	private Activity activity;
	private TitleLayout titleLayout;
	private String platformName;
	private View bodyView;

	final void attach(Activity activity, TitleLayout titleLayout, String platformName, View bodyView) {
		this.activity = activity;
		this.titleLayout = titleLayout;
		this.platformName = platformName;
		this.bodyView = bodyView;
	}

	public void onCreate() {
	}

	public void onResize(int w, int h, int oldw, int oldh) {
	}

	public boolean onFinish() {
		return false;
	}

	public Activity getActivity() {
		return activity;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public String getPlatformName() {
		return platformName;
	}

	public View getBodyView() {
		return bodyView;
	}
}
