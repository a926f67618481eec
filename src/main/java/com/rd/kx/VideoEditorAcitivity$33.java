/*
 * Task callback that deletes a video. onPrepare shows a progress dialog, and doInBackground
 * notifies the server of the deletion by vid and platform. onFinished then removes the item
 * through VideoManager, updates the editor and dismisses the dialog.
 */
package com.rd.kx;

import android.text.TextUtils;

import com.rd.common.AsyncTaskHelper;
import com.rd.common.DialogHelper;
import com.rd.common.Logger;
import com.rd.common.ServerApi;
import com.rd.kx.data.VideoManager;
import com.rd.kx.modal.VideoItem;
import com.rd.model.IVideoItemInfo;

final class VideoEditorAcitivity$33 extends AsyncTaskHelper.TaskCallback {
    final VideoEditorAcitivity activity;
    final boolean removeFromEditor;
    final VideoItem videoItem;

    VideoEditorAcitivity$33(VideoEditorAcitivity videoEditorAcitivity, VideoItem videoItem, boolean z) {
        this.activity = videoEditorAcitivity;
        this.videoItem = videoItem;
        this.removeFromEditor = z;
    }

    @Override
    public final void onPrepare() {
        DialogHelper.showProgress(this.activity, "删除中...");
    }

    @Override
    public final void doInBackground() {
        String errStr = ServerApi.notifyDelete(this.videoItem.getVid(), this.videoItem.getPlatform());
        // A non-empty error string is only logged; onFinished still deletes the video locally.
        if (!TextUtils.isEmpty(errStr)) {
            Logger.log("notifyServerDelete", errStr);
        }
    }

    @Override
    public final void onFinished() {
        VideoManager.getInstance().delete((IVideoItemInfo) this.videoItem);
        // removeFromEditor chooses between onVideoDeleted and access$8600 called with true.
        if (this.removeFromEditor) {
            this.activity.onVideoDeleted(this.videoItem);
        } else {
            VideoEditorAcitivity.access$8600(this.activity, this.videoItem, true);
        }
        DialogHelper.dismiss();
    }
}
