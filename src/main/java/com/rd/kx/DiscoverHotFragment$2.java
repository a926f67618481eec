/*
 * Loader callback that opens the detail screen for a played video, using the context field of the
 * owning DiscoverHotFragment.
 */
package com.rd.kx;

import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;
import com.rd.web.WebUtils;

final class DiscoverHotFragment$2 implements WebUtils.Loader {
    final DiscoverHotFragment fragment;

    DiscoverHotFragment$2(DiscoverHotFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPlayVideo(IVideoItemInfo info) {
        MediaUtils.openVideoDetail(fragment.context, info);
    }
}
