/*
 * Hides the given text view with the alpha-out animation and then empties its text.
 */
package com.rd.kx;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

final class HideTextRunnable implements Runnable
{
		final LocalVideosActivity activity;
		private final TextView textView;

		HideTextRunnable(LocalVideosActivity paramLocalVideosActivity, TextView paramTextView)
		{
			this.activity = paramLocalVideosActivity;
			this.textView = paramTextView;
		}
		
        @Override
		public final void run()
		{
        	this.textView.setAnimation(AnimationUtils.loadAnimation(this.textView.getContext(), R.anim.alpha_out));
        	this.textView.setVisibility(View.GONE);
        	// Clearing the text after hiding means no old message shows if the view is made
        	// visible again.
        	this.textView.setText("");
		}
	}
