package com.rd.kx.util;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The ways a caption comes on screen, by number (a caption's animation type, 0 to 7): fade, grow,
 * slide in from each side, spin, and bounce in.
 */
public final class WordAnimations {
	/** How long a caption takes to come in, in milliseconds. */
	private static final long DURATION = 500;
	private static WordAnimations instance;

	private WordAnimations() {
	}

	public static synchronized WordAnimations getInstance() {
		if (instance == null) {
			instance = new WordAnimations();
		}
		return instance;
	}

	/**
	 * A new animation of this type; a type outside 0..7 fades in.
	 */
	public Animation loadAnimation(Context context, int type) {
		Animation animation;
		switch (type) {
			case 1:
				animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				break;
			case 2:
				animation = slide(-1f, 0f);
				break;
			case 3:
				animation = slide(1f, 0f);
				break;
			case 4:
				animation = slide(0f, -1f);
				break;
			case 5:
				animation = slide(0f, 1f);
				break;
			case 6:
				animation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				break;
			case 7: {
				AnimationSet set = new AnimationSet(false);
				ScaleAnimation grow = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				grow.setInterpolator(new OvershootInterpolator());
				set.addAnimation(grow);
				set.addAnimation(new AlphaAnimation(0f, 1f));
				animation = set;
				break;
			}
			default:
				animation = new AlphaAnimation(0f, 1f);
				break;
		}
		animation.setDuration(DURATION);
		if (type != 7) {
			animation.setInterpolator(context, android.R.anim.decelerate_interpolator);
		}
		return animation;
	}

	/** From a whole parent's width or height away, on the given side. */
	private static Animation slide(float fromX, float fromY) {
		return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, fromY,
				Animation.RELATIVE_TO_PARENT, 0f);
	}
}
