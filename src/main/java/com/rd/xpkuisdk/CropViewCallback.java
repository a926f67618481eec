/*
 * Handles taps on the crop box by toggling playback and showing an icon; drag callbacks do
 * nothing.
 */
package com.rd.xpkuisdk;

import android.graphics.BitmapFactory;

import com.rd.xpkuisdk.crop.CropView;

final class CropViewCallback implements CropView.CropListener {
	final CropVideoActivity activity;

	 CropViewCallback(CropVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onTap() {
		// A pause leaves the play icon up; resuming shows the pause icon, which ClearBitmapTask
		// removes after 500 ms.
		if (activity.playbackView.isPlaying()){
			this.activity.pausePlayback();
			activity.cropView.setBitmap(BitmapFactory.decodeResource(this.activity.getResources(), ResourceIds.DrawableIds.crop_play));
		}else{
			// 开始播放
			this.activity.playbackView.play();
			activity.cropView.setBitmap(BitmapFactory.decodeResource(this.activity.getResources(), ResourceIds.DrawableIds.crop_pause));
			activity.cropView.postDelayed(new ClearBitmapTask(this), 500);
		}
		
	}

	// Dragging the box needs no reaction here: the box is read when the crop is confirmed.
	@Override
	public final void onDragStart() {
	}

	@Override
	public final void onCropChanged() {
	}

	@Override
	public final void onDragEnd() {
	}
}
