/*
 * Stand-in, not the real library: an entry of the app's share grid, a share target found on the
 * device (its label and the activity that takes the share).
 */
package cn.sharesdk.onekeyshareapi;

import android.content.pm.ResolveInfo;

public class PlatformItem {

	private final String lable;
	private final ResolveInfo res;

	public PlatformItem(String lable, ResolveInfo res) {
		this.lable = lable;
		this.res = res;
	}

	public String getLable() {
		return lable;
	}

	public ResolveInfo getRes() {
		return res;
	}
}
