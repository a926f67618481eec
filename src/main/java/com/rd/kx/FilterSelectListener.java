/*
 * Applies a filter picked in the horizontal list: when filters are switchable it first asks the
 * native layer to switch to that position, then sets the adapter's path for that position as the
 * preview color effect.
 */
package com.rd.kx;

import android.util.Log;
import android.view.View;

import com.rd.kx.util.PlayerUtils;
import com.rd.kx.ui.HorizontalListView;

final class FilterSelectListener extends Object implements HorizontalListView.OnItemChangeListener {
	final LiveCameraActivity activity;

	FilterSelectListener(LiveCameraActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onItemSelected(View view, int position, boolean isTouch) {
		if (PlayerUtils.isFilterSwitchable()) {
			int value = LiveCameraJni.switchCameraFilter(position);

			// A nonzero native result is logged and the method returns early, so the preview
			// effect stays as it was.
			if (value != 0) {
				Log.e("LiveCameraActivity", activity.getString(R.string.livecamera_record_switch_filter_failed));
				return;
			}
		}
		String name = activity.filterAdapter.getItemPath(position);
		activity.cameraView.setColorEffect(name);	
	}

	@Override
	public boolean onItemLongClick(View view, int position) {
		return false;
	}


}
