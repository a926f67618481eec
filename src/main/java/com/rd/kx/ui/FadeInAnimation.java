package com.rd.kx.ui;

import android.view.animation.AlphaAnimation;

/**
 * 淡入动画: from transparent to opaque.
 */
public class FadeInAnimation extends AlphaAnimation {

	public FadeInAnimation() {
		super(0f, 1f);
	}
}
