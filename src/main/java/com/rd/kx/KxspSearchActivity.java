/*
 * Handles search results. A null video, or one whose getdeleted() is 1, shows a "video does not
 * exist" message instead of opening. User taps go through MediaUtils.openUserPageIfLoggedIn.
 */
package com.rd.kx;

import com.rd.common.ShareUtils;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;
import com.rd.search.SearchActivity;

public class KxspSearchActivity extends SearchActivity {
	@Override
	protected void openVideo(IVideoItemInfo dto) {
		if(dto==null || 1==dto.getdeleted()){
			ShareUtils.showMessage(this, "视频不存在");
		}else{
			MediaUtils.openVideoDetail(this,dto);
		}
	}

	@Override
	protected void onUserClicked(String userId) {
		MediaUtils.openUserPageIfLoggedIn(this, userId);
	}


}
