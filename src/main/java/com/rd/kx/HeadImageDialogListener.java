/*
 * Handles the head-image dialog choice. Item 0 opens the photo album, and any other item prepares
 * a cache file and opens the camera with that file's URI.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.net.Uri;

import com.rd.common.AppCacheDir;
import com.rd.util.ImageIntentUtil;

import java.io.File;

final class HeadImageDialogListener implements DialogInterface.OnClickListener{
	final LocalVideosActivity activity;
	HeadImageDialogListener(LocalVideosActivity paramLocalVideosActivity){
		this.activity = paramLocalVideosActivity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				ImageIntentUtil.openAlbum(HeadImageDialogListener.this.activity);
			} else {
				// The file is stored on the activity, where it outlives this listener, and any
				// leftover file at that path is deleted before the camera opens.
				HeadImageDialogListener.this.activity.photoFile = new File(
						AppCacheDir.getFilePath("head_kxv", "png"));
				if (HeadImageDialogListener.this.activity.photoFile.exists()) {
					HeadImageDialogListener.this.activity.photoFile.delete();
				}
				ImageIntentUtil.openCamera(HeadImageDialogListener.this.activity,
						Uri.fromFile(HeadImageDialogListener.this.activity.photoFile));
			}
	}
}
