/*
 * Opens the profile of any user tapped in the inherited blacklist screen.
 */
package com.rd.kx;

import com.rd.activity.BlackListActivity;
import com.rd.kx.utils.MediaUtils;

public class KxspBlackListActivity extends BlackListActivity {
	@Override
	public void onUserClicked(String userId) {
		MediaUtils.openUserProfile(this, userId);
	}

}
