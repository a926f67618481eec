/*
 * Listener for the platform strip: on touch-driven selections only, it saves the video platform
 * for the chosen index and logs an event carrying the selected platform name.
 */
package com.rd.kx;

import com.rd.kx.modal.AppSettings;
import com.rd.kx.ui.HorizontalListView;
import com.rd.model.VideoPlatform;

final class ConfigActivity$5 implements HorizontalListView.SelectionListener {
    final ConfigActivity owner;

    ConfigActivity$5(ConfigActivity activity) {
        owner = activity;
    }

    @Override
    public void onSelected(int index, boolean touch) {
        if (touch) {
            AppSettings.setVideoPlatform(VideoPlatform.valueOf(index));
            owner.trackEvent("选择视频平台", owner.platformList.getSelectedName());
        }
    }
}
