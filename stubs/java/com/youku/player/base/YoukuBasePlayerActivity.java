/*
 * Stand-in, not the real library: the Youku player's base activity, a FragmentActivity holding a
 * player manager (see YoukuBasePlayerManager) whose callbacks it passes on, with the helpers its
 * screens call: setViewVisibility, setText, clickView (the layout's onClick) and
 * onOrientationChanged (the device's turn, snapped to 0, 90, 180 or 270, each time it changes).
 */
package com.youku.player.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

public abstract class YoukuBasePlayerActivity extends FragmentActivity {

	final YoukuBasePlayerManager manager = new YoukuBasePlayerManager(this) {
		@Override
		public void onInitializationSuccess(YoukuPlayer player) {
			YoukuBasePlayerActivity.this.onInitializationSuccess(player);
		}

		@Override
		public void onFullscreenListener() {
			YoukuBasePlayerActivity.this.onFullscreenListener();
		}

		@Override
		public void onSmallscreenListener() {
			YoukuBasePlayerActivity.this.onSmallscreenListener();
		}

		@Override
		public void setPadHorizontalLayout() {
			YoukuBasePlayerActivity.this.setPadHorizontalLayout();
		}
	};
	private OrientationEventListener orientationListener;
	private int orientation = -1;

	public abstract void onInitializationSuccess(YoukuPlayer player);

	public abstract void onFullscreenListener();

	public abstract void onSmallscreenListener();

	public abstract void setPadHorizontalLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager.onCreate();
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int degrees) {
				if (degrees == ORIENTATION_UNKNOWN) {
					return;
				}
				int snapped = (degrees + 45) / 90 % 4 * 90;
				if (snapped != orientation) {
					orientation = snapped;
					YoukuBasePlayerActivity.this.onOrientationChanged(snapped);
				}
			}
		};
	}

	public void addPlugins() {
		manager.addPlugins();
	}

	/** The device turned to 0, 90, 180 or 270 degrees. */
	public void onOrientationChanged(int orientation) {
	}

	/** The layout's onClick handler. */
	public void clickView(View view) {
	}

	public void setViewVisibility(int id, boolean visible) {
		setViewVisibility(getWindow().getDecorView(), id, visible);
	}

	public void setViewVisibility(View parent, int id, boolean visible) {
		View v = parent == null ? null : parent.findViewById(id);
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setText(int id, String text) {
		setText(getWindow().getDecorView(), id, text);
	}

	public void setText(View parent, int id, String text) {
		View v = parent == null ? null : parent.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		manager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.onResume();
		orientationListener.enable();
	}

	@Override
	protected void onPause() {
		orientationListener.disable();
		manager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		manager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		manager.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		manager.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		manager.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		manager.onBackPressed();
		super.onBackPressed();
	}
}
