/*
 * Handles the two pull actions on the video list, and a() does nothing while the adapter has no
 * page. a() reloads the current tab. The kx and local tabs share loadVideoList, while the upload
 * and collect tabs first disable the other radios, which their load listener re-enables. b() asks
 * the upload or collect source for its next page. With no page or a network type of 0, b() shows a
 * failure message.
 */
package com.rd.kx;

import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.util.DialogUtils;
import com.rd.util.NetworkUtil;
import com.rd.model.MyFavVideoItems;
import com.rd.model.MyVideoItems;

final class VideoRefreshListener implements PullToRefreshBase.com1<ListView>
{
		final LocalVideosActivity activity;

		VideoRefreshListener(LocalVideosActivity paramLocalVideosActivity)
		{
			this.activity = paramLocalVideosActivity;
		}
		
        @Override
		public final void a()
		{
			if(this.activity.videoAdapter.getPage() != null){
				// 刷新
				if (this.activity.isKxVideoTab() || activity.isLocalVideoTab()) {
					// 酷秀视频或本地视频
					activity.loadVideoList();
				}else if (activity.isUploadTab()) {
					// 上传视频
					// 禁止单选事件
					activity.kxVideoRadio.setEnabled(false);
					activity.collectRadio.setEnabled(false);
					activity.loadMyVideos();
				}else if (activity.isCollectTab()) {
					// 收藏视频
					if (activity.collectedPage.getItems() != null) {
						// Cached favorites are cleared before the reload so it starts empty, and a
						// null list is skipped.
						activity.collectedPage.getItems().clear();
					}
					// 禁止单选事件
					activity.kxVideoRadio.setEnabled(false);
					activity.uploadRadio.setEnabled(false);
					activity.loadFavoriteVideos();
				}
			}
		}
		
		@Override
		public final void b()
		{
			if((this.activity.videoAdapter.getPage() != null) && NetworkUtil.getNetworkType(activity)!= 0){
				// 加载更多
				if (activity.isUploadTab()) {
					// 我的视频
					if (!activity.loadingVideos && !MyVideoItems.getInstance().nextPage()) {
						Toast.makeText(activity.getApplicationContext(), "\u5df2\u53d1\u5e03\u89c6\u9891\u52a0\u8f7d\u5b8c\u6bd5!", Toast.LENGTH_SHORT).show();
					}
				} else if (activity.isCollectTab()) {
					// 收藏视频
					if (!activity.loadingVideos && !MyFavVideoItems.getInstance().nextPage()) {
						Toast.makeText(activity.getApplicationContext(), "\u5df2\u6536\u85cf\u89c6\u9891\u52a0\u8f7d\u5b8c\u6bd5!", Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				DialogUtils.showMessage(activity, "", "获取数据失败！", 0);
			}
		}
	}
