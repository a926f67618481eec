/*
 * Fills in the navigation hooks of the inherited video list. A user tap opens a profile, and a
 * like list opens KxspZanListActivity with its URL in the zanlisturl extra. Videos open their
 * detail page, and sharing casts the item to VideoItem.
 */
package com.rd.kx;

import android.content.Intent;

import com.rd.activity.ListVideoActivity;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;

public class KxspListVideoActivity extends ListVideoActivity{

	@Override
	protected void onUserClicked(String userId) {
		MediaUtils.openUserProfile(this, userId);
	}

	@Override
	protected void openZanList(String url) {
		Intent intent=new Intent(KxspListVideoActivity.this,KxspZanListActivity.class);
		intent.putExtra("zanlisturl",url);
		startActivity(intent);
	}

	@Override
	protected void openVideo(IVideoItemInfo item) {
		MediaUtils.openVideoDetail(this, item);
	}

	@Override
	protected void shareVideo(IVideoItemInfo info) {
		MediaUtils.shareVideoItem(this, (VideoItem) info, null);
	}
}
