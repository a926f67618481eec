/*
 * Click handler whose action depends on the activity's mode. In mode 3 it opens a StyleEditDialog
 * built from the video item's info and pauses playback when needed; wasPlaying records whether
 * VideoEditorAcitivity$18$1 should resume it on dismiss. In mode 4 the current title text chooses
 * between adding a special item through the player controller and deleting the one at the current
 * playback position.
 */
package com.rd.kx;

import android.view.View;

import com.rd.kx.modal.ModalInitializer;
import com.rd.kx.modal.VideoInfoBundle;
import com.rd.kx.tools.StyleEditDialog;

final class VideoEditorAcitivity$18 implements View.OnClickListener {
    final VideoEditorAcitivity activity;
    boolean wasPlaying = false;

    VideoEditorAcitivity$18(VideoEditorAcitivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.activity.mode == 3) {
            this.activity.styleEditor = new StyleEditDialog(this.activity, this.activity.importListener, VideoInfoBundle.from(this.activity.videoItem.getInfo()));
            this.activity.styleEditor.setOnDismissListener(new VideoEditorAcitivity$18$1(this));
            this.activity.styleEditor.show();
            ModalInitializer.setDialogShowing(true);
            this.wasPlaying = this.activity.playbackView.isPlaying();
            // wasPlaying stays true only when this handler paused playback; otherwise it is
            // cleared so the dismiss listener will not resume playback that was never paused here.
            if (this.wasPlaying && this.activity.controlsHidden) {
                this.activity.pausePlayback();
            } else {
                this.wasPlaying = false;
            }
        } else if (this.activity.mode == 4) {
            if (this.activity.bottomControl.getVisibility() == 0) {
                this.activity.bottomControl.setVisibility(8);
                this.activity.bottomControl.forceLayout();
            }
            String title = this.activity.titleText.getText().toString().trim();
            // The trimmed title is compared with string resources, so the title acts as the
            // add/delete state; a delete switches the title back to the add text.
            if (title.equals(this.activity.getString(R.string.edit_video_activity_type_special_add))) {
                this.activity.playerController.addSpecial();
                this.activity.previewThumb.setVisibility(0);
            } else if (title.equals(this.activity.getString(R.string.edit_video_activity_type_special_del))) {
                this.activity.timelineEditor.setSpecialItems(this.activity.playerController.removeSpecialAt(this.activity.playbackView.getCurrentPosition()));
                this.activity.videoItem.setSpecialData(this.activity.timelineEditor.getSpecialData());
                this.activity.playbackView.reload();
                this.activity.pauseAndCheckPlaying();
                this.activity.uiHandler.sendEmptyMessage(1);
                this.activity.titleText.setText(R.string.edit_video_activity_type_special_add);
            }
        }
    }
}
