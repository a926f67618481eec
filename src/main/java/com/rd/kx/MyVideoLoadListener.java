/*
 * Applies the progress of a my-video load to the shared list while the upload tab is showing.
 * onGotVideoItem buffers items after onStart, and onGetPageFinish moves them into the adapter and
 * refreshes the labels and empty-state view. The finish and error paths both re-enable the kx and
 * collect radios that VideoRefreshListener disables before loading, and both close the dialog.
 */
package com.rd.kx;

import android.text.TextUtils;
import android.view.View;

import com.rd.util.DialogUtils;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoItemInfoLoadListener;

import java.util.ArrayList;

final class MyVideoLoadListener implements VideoItemInfoLoadListener
{
	final LocalVideosActivity activity;
	/**
	 * Items received since the last onStart. It is emptied by onStart and by an upload-tab page
	 * finish.
	 */
	ArrayList<IVideoItemInfo> videoItems;
	
	MyVideoLoadListener(LocalVideosActivity paramLocalVideosActivity)
	{
		this.activity = paramLocalVideosActivity;
		this.videoItems = new ArrayList<IVideoItemInfo>();
	}

    @Override
	public final void onStart()
	{
    	activity.reloadVideos();
		videoItems.clear();
	}

	@Override
	public final void onFinish()
	{
		if (this.activity.isUploadTab()) {
			activity.updatePullToRefreshLabels();
			this.activity.videoListView.o();
		}
	}

	@Override
	public final void onGotVideoItem(IVideoItemInfo paramIVideoItemInfo)
	{
		this.videoItems.add(paramIVideoItemInfo);
	}

	@Override
	public void onGetPageStart()
	{
	}

    @Override
    public void onGetCount(int paramInt)
	{
    	// With no filter text the count goes through updateMyVideoNum. With a filter the number is
    	// only written as text, so 12 becomes "12".
    	if(activity.filterText == null){
			activity.updateMyVideoNum(paramInt);
    	}else{
			activity.setMyVideoNumText(Integer.toString(paramInt));
    	}
	}

	@Override
	public final void onGetPageFinish(boolean paramBoolean)
	{
		// 使能“酷秀视频”、“收藏视频”
		activity.kxVideoRadio.setEnabled(true);
		activity.collectRadio.setEnabled(true);
		
		// On another tab the list is left alone, and buffered items wait until the next onStart
		// clears them.
		if (this.activity.isUploadTab()) {
			
			// A true flag replaces the adapter's contents and false appends: 10 shown plus 5 new
			// gives 15.
			if (paramBoolean) {
				activity.videoAdapter.clear();
			}
			if (this.videoItems.size() > 0) {
				activity.videoAdapter.addItems(this.videoItems);
				this.videoItems.clear();
			}
			activity.videoAdapter.notifyDataSetChanged();
			
			this.activity.updatePullToRefreshLabels();
			this.activity.videoListView.o();
			
			if(this.activity.videoAdapter.getCount() <= 0){
				this.activity.emptyHintView.setText("尚未发布任何视频！");
				this.activity.noVideoLayout.setVisibility(View.VISIBLE);
			}else{
				this.activity.noVideoLayout.setVisibility(View.GONE);
			}
		}
		
		DialogUtils.dismissDialog();
	}

    @Override
	public final void onError(String paramString, boolean paramBoolean)
	{
		// 使能“酷秀视频”、“收藏视频”
		activity.kxVideoRadio.setEnabled(true);
		activity.collectRadio.setEnabled(true);
		
		DialogUtils.dismissDialog();
		
    	if (this.activity.isUploadTab()) {
    		
    		// 更新数量
    		onGetCount(0);
    		// On error the count is zeroed, and a true flag rebuilds the adapter from the buffer,
    		// which is not cleared here.
    		if(paramBoolean){
        		this.activity.videoAdapter.clear();
    			if(this.videoItems.size() > 0){
    				this.activity.videoAdapter.addItems(this.videoItems);
    			}
    		}
    		 
    		this.activity.updatePullToRefreshLabels();
    		this.activity.videoListView.o();
    		
    		// A still-empty list also passes the error text to loadVideos before the hint below is
    		// set.
    		if(this.activity.videoAdapter.getCount() <= 0){
    			activity.loadVideos(false, true, paramString);
    		}
    	}
		
		// The empty hint shows only over the upload tab's empty list, with the error's text if it has one.
		if (this.activity.isUploadTab() && this.activity.videoAdapter.getCount() <= 0) {
			this.activity.emptyHintView.setText(TextUtils.isEmpty(paramString) ? "尚未发布任何视频！" : paramString);
			this.activity.emptyHintView.setVisibility(View.VISIBLE);
			this.activity.noVideoLayout.setVisibility(View.VISIBLE);
		}
	}
}
