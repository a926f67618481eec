/*
 * Shows a centred dialog with a circular progress bar and an optional message. Each setter stores
 * its value in a field and also updates the view if it exists. Values set before onCreate are
 * therefore applied when the layout is inflated.
 */
package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds;

public final class ProgressDialog extends Dialog{

	private CircleProgressBarView progressBar;
	private int max = 100;
	private int progress = 0;
	private String message;
	private boolean indeterminate;
	private TextView messageView;

	public ProgressDialog(Context context) {
		super(context,ResourceIds.StyleIds.dialog);
	}
	@Override
	@SuppressWarnings("deprecation")
	protected final void onCreate(Bundle savedInstanceState) {
		 View vv = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.progressDialog, null );
		messageView = (TextView)vv.findViewById(ResourceIds.Ids.message);
		 progressBar = (CircleProgressBarView)vv.findViewById(ResourceIds.Ids.progressBar);
		 setMessage(message);
		 setContentView(vv);
		 setIndeterminate(indeterminate);
		// Progress is only pushed to the bar in determinate mode.
		if( !indeterminate ) {
			setProgress( progress);
		}
		 super.onCreate(savedInstanceState);
		 // Centres the dialog window on screen.
		 WindowManager.LayoutParams p = getWindow().getAttributes();  
		 p.gravity = Gravity.CENTER;
		 onWindowAttributesChanged(p);
	}
	
	public  final void setMessage(String message) {
		this.message = message;
		if( messageView != null) {
			messageView.setText( message);
			// A null or empty message hides the text view instead of leaving a blank line.
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE
					: View.VISIBLE);
		}
	}

	public final void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		if( progressBar != null ) {
			progressBar.setIndeterminate( indeterminate);
		}
	}

	/**
	 * Restores max to 100 and re-applies the stored progress, clamped against that max.
	 */
	public final void reset() {
		max = 100;
		setProgress( progress);
	}
	public final void setProgress(int progress) {
		// Clamps to [0, max]: with max 100, 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min( max, progress));
		if( progressBar != null ) {
			progressBar.setMax( max);
			progressBar.setProgress( this.progress);
		}
	}
}
