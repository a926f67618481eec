package com.rd.kx.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 操作进度框: a progress dialog with a title and a message, shown while an action runs.
 */
public class ActionDialog extends ProgressDialog {

	public ActionDialog(Context context, int titleId, String message, boolean indeterminate,
			boolean cancelable) {
		super(context);
		setTitle(titleId);
		setMessage(message);
		setIndeterminate(indeterminate);
		setCancelable(cancelable);
	}
}
