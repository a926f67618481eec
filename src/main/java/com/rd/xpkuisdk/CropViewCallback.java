package com.rd.xpkuisdk;

import android.graphics.BitmapFactory;

import com.rd.xpkuisdk.crop2.CropView;

final class CropViewCallback implements CropView.Callback {
	final CropVideoActivity activity;

	 CropViewCallback(CropVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onToggle() {
		// Tapping pauses and shows a play icon, or resumes and shows a pause icon for 500 ms.
		if (activity.playbackView.isPlaying()){
			this.activity.pausePlayback();
			activity.cropView.setOverlayBitmap(BitmapFactory.decodeResource(this.activity.getResources(), ResourceIds.DrawableIds.crop_play));
		}else{
			// 开始播放
			this.activity.playbackView.play();
			activity.cropView.setOverlayBitmap(BitmapFactory.decodeResource(this.activity.getResources(), ResourceIds.DrawableIds.crop_pause));
			activity.cropView.postDelayed(new ClearBitmapTask(this), 500);
		}
		
	}

	
}
