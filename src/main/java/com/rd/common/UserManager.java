package com.rd.common;

import android.content.Context;

import com.rd.account.UserSession;
import com.rd.model.ActionInfo;

/**
 * The account's state on this device besides the log-in itself: the action waiting for a
 * log-in to finish, the video upload under way, and whether a newer version of the app is out.
 */
public final class UserManager {

	private static final UserManager instance = new UserManager();
	private static ActionInfo pendingAction;

	private volatile boolean uploading;
	private volatile long uploadingId = -1;
	private volatile long uploadProgress;
	private volatile String uploadedPath;
	private volatile boolean newVersion;

	private UserManager() {
	}

	public static UserManager getInstance() {
		return instance;
	}

	/** Loads the account stored on the device. */
	public void init(Context context) {
		UserSession.init(context);
	}

	/** The action a screen keeps while the user logs in, to run it after (request 20, result 20). */
	public static ActionInfo getPendingAction() {
		return pendingAction;
	}

	public static void setPendingAction(ActionInfo action) {
		pendingAction = action;
	}

	public boolean isUploading() {
		return uploading;
	}

	/** An upload starts (true) or ends (false); at its end no video is uploading any more. */
	public void setUploadState(boolean uploading) {
		this.uploading = uploading;
		if (!uploading) {
			uploadingId = -1;
			uploadProgress = 0;
		}
	}

	/** The local id of the video being uploaded; -1 when none is. */
	public long getUploadingId() {
		return uploadingId;
	}

	public void setUploadingId(long id) {
		uploadingId = id;
	}

	/** The bytes of the upload sent so far. */
	public void setUploadProgress(long size) {
		uploadProgress = size;
	}

	/** The file that the last upload started to send. */
	public void setUploadedPath(String path) {
		uploadedPath = path;
	}

	public boolean hasNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}
}
