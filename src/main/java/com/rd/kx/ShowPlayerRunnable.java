/*
 * Runs on the UI thread when the activity posts it, 500 ms after it hides and re-lays out the
 * player in portrait. It shows the player again and fades it in with the platform fade-in.
 */
package com.rd.kx;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

final class ShowPlayerRunnable implements Runnable {
   final VideoImportActivity activity;

   ShowPlayerRunnable(VideoImportActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      this.activity.player.setVisibility(View.VISIBLE);
      Animation animation = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), android.R.anim.fade_in);
      this.activity.player.startAnimation(animation);
   }
}
