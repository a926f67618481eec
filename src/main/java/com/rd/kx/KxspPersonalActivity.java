/*
 * Supplies navigation for the inherited personal page. Users open their profile, videos open their
 * detail page, fans open through MediaUtils, and the like list starts KxspZanListActivity with the
 * URL in the zanlisturl extra. Sharing casts the item to VideoItem before passing it on.
 */
package com.rd.kx;

import android.content.Intent;

import com.rd.activity.PersonalActivity;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;

public class KxspPersonalActivity extends PersonalActivity {
	@Override
	public void onUserClicked(String userId) {
		MediaUtils.openUserProfile(this, userId);
	}

	@Override
	public void shareVideo(IVideoItemInfo item) {
		MediaUtils.shareVideoItem(this, (VideoItem) item, null);
	}

	@Override
	public void openVideo(IVideoItemInfo info) {
		MediaUtils.openVideoDetail(this, info);
	}

	@Override
	public void openZanList(String url) {
		Intent intent=new Intent(KxspPersonalActivity.this,KxspZanListActivity.class);
		intent.putExtra("zanlisturl",url);
		startActivity(intent);
	}

	@Override
	public void openFans(String userId) {
		MediaUtils.openFansPage(this, userId);
	}
}
