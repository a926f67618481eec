/*
 * Shows a centered dialog with a text message and a circular progress bar. Each setter stores its
 * value in a field and pushes it to the view only when that view exists, so values set before the
 * dialog is created are replayed in onCreate. Progress is kept within 0..max.
 */
package com.rd.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landerix.lib.R;
import com.rd.xpkuisdk.ui.CircleProgressBarView;

public final class CircleProgressDialog extends Dialog {
    private String message;
    private boolean indeterminate;
    private int max = 100;
    private TextView messageView;
    private CircleProgressBarView progressBar;
    private int progress = 0;

    public CircleProgressDialog(Context context) {
        super(context, R.style.progress_dialog);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_circle_progress, null);
        messageView = (TextView) dialogView.findViewById(R.id.message);
        progressBar = (CircleProgressBarView) dialogView.findViewById(R.id.progress_bar);
        // The views did not exist when the setters ran before show(), so the stored message, mode
        // and progress are applied now.
        setMessage(message);
        setContentView(dialogView);
        setIndeterminate(indeterminate);
        // Stored progress is pushed only in determinate mode.
        if (!indeterminate)
            setProgress(progress);
        super.onCreate(savedInstanceState);
        // Window gravity is set after super.onCreate and passed to onWindowAttributesChanged so
        // the dialog stays centered.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        onWindowAttributesChanged(params);
    }


    public final void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
            // A null or empty message hides the text view, so the bar is shown alone.
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    public final void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * Only max is reset, to 100; the stored progress is re-clamped to it and kept.
     */
    public final void reset() {
        this.max = 100;
        setProgress(progress);
    }

    public final void setProgress(int progress) {
        // Clamps to 0..max, so with max 100 an input of 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(this.max, progress));
        if (progressBar != null) {
            // Max is set before progress, so the bar never gets a value above its current max.
            progressBar.setMax(max);
            progressBar.setProgress(this.progress);
        }
    }
}
