package com.rd.kx;

import android.view.KeyEvent;

import com.rd.kx.adapter.VideoListAdapter2;

/**
 * A screen whose video list can open a comment panel over it: the list tells the screen when its panel opens
 * and again when it closes (setComment toggles), and Back closes an open panel before the screen sees it.
 */
public abstract class CommentTotggleBaseActivity extends BaseActivity {

	private VideoListAdapter2 commentOwner;

	public final void setComment(VideoListAdapter2 adapter) {
		commentOwner = commentOwner == adapter ? null : adapter;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && commentOwner != null) {
			commentOwner.toggleCommentPanel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
