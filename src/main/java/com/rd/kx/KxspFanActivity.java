/*
 * Sends taps on a user in the fan list to their profile.
 */
package com.rd.kx;

import com.rd.activity.FansActivity;
import com.rd.kx.utils.MediaUtils;

public class KxspFanActivity extends FansActivity {
	@Override
	public void onUserClicked(String userId) {
		MediaUtils.openUserProfile(this, userId);
	}

}
