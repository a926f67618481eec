package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 轮播图片: a stack of pictures (a video's shots) that, while turning, shows them one after
 * another.
 */
public class ByTurnsImageView extends FrameLayout {

	/** How long each picture shows while turning, in milliseconds. */
	private static final int INTERVAL = 1500;

	private final ArrayList<ImageView> images = new ArrayList<ImageView>();
	/** How many pictures have been asked for since the last reset. */
	private int used;
	private int shown;
	private boolean turning;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (turning && used > 1) {
				show((shown + 1) % used);
				postDelayed(this, INTERVAL);
			}
		}
	};

	public ByTurnsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The picture at index, made when first asked for. */
	public final ImageView getImageAt(int index) {
		while (images.size() <= index) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			images.add(image);
		}
		used = Math.max(used, index + 1);
		ImageView image = images.get(index);
		image.setVisibility(index == shown ? View.VISIBLE : View.INVISIBLE);
		return image;
	}

	public final ImageView getFirstImage() {
		return getImageAt(0);
	}

	/** Stops turning, clears the pictures and shows the first. */
	public final void reset() {
		setTurning(false);
		used = 0;
		for (ImageView image : images) {
			image.setImageDrawable(null);
			image.setVisibility(View.INVISIBLE);
		}
		shown = 0;
	}

	public final void setTurning(boolean turning) {
		this.turning = turning;
		removeCallbacks(turn);
		if (turning) {
			postDelayed(turn, INTERVAL);
		} else if (used > 0) {
			show(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}

	private void show(int index) {
		for (int i = 0; i < images.size(); i++) {
			images.get(i).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
		shown = index;
	}
}
