package com.rd.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of a long task (import, crop, join, save) that the user may cancel: a
 * message over a bar, which runs by itself until a percentage is given. The task learns of a
 * cancel through the dialog's cancel listener.
 */
public class CancelableTask extends ProgressDialog {

    public CancelableTask(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setIndeterminate(true);
        setMax(100);
    }

    /**
     * Shows the progress value again, as after a change made while the dialog was hidden.
     */
    public void refreshProgress() {
        setProgress(getProgress());
    }
}
