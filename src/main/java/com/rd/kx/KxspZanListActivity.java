/*
 * Opens the profile of any user tapped in the inherited like list.
 */
package com.rd.kx;

import com.rd.activity.ZanlistActivity;
import com.rd.kx.utils.MediaUtils;

public class KxspZanListActivity extends ZanlistActivity {

    @Override
    public void onUserClicked(String userId) {
        MediaUtils.openUserProfile(this, userId);
    }
}
