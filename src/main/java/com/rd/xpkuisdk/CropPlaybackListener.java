/*
 * Playback callbacks for the crop screen: once playback starts, the crop box is set up and the
 * placeholder hidden; on error a toast is shown and true is returned.
 */
package com.rd.xpkuisdk;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpkuisdk.util.DialogUtil;

final class CropPlaybackListener implements EnhancePlaybackView.PlaybackListener {
	CropPlaybackListener(CropVideoActivity activity) {
		this.activity = activity;
	}

	final CropVideoActivity activity;

	public final void onStart(EnhancePlaybackView epv) {

		CropVideoActivity activity = this.activity;
		this.activity.media.getWidth();
		this.activity.media.getHeight();
		activity.resetCrop();
		this.activity.cropView.hidePlaceholder();
	}

	@Override
	public final void onProgress(EnhancePlaybackView epv, int prog) {

	}

	public final void onComplete(EnhancePlaybackView epv) {

	}

	@Override
	public final boolean onError(int w, int h) {
		DialogUtil.showToast(this.activity, "", "暂时无法预览，请重试！", 0);
		return true;
	}
}
