package com.rd.kx.modal;

import android.app.Activity;
import android.content.Intent;

import com.rd.kx.VideoImportActivity;

/**
 * Opens a picked clip that is too large or too long to edit as it is in the import screen, which
 * converts or trims it first.
 */
public final class VideoInfoBundle {

	private VideoInfoBundle() {
	}

	public static void open(Activity activity, VideoItem clip) {
		Intent intent = new Intent(activity, VideoImportActivity.class);
		intent.putExtra("video_info_key", clip.toBundle());
		activity.startActivity(intent);
	}
}
