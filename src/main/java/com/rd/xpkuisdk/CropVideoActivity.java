/*
 * Lets the user pick a crop rectangle over media passed in under video_info_key and played in the
 * playback view. The crop view overlays it; a fling on the gesture area or the two mode buttons
 * switch between free (1) and square (2) cropping through applyMode. On confirm the box is rounded
 * to a Rect, stored on the media and returned with RESULT_OK; cancel returns RESULT_CANCELED. Both
 * paths stop playback and finish after a short delay.
 */
package com.rd.xpkuisdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.crop.CropView;
import com.rd.xpkuisdk.ui.PopupHelper;

public class CropVideoActivity extends BaseActivity implements View.OnTouchListener {

	EnhancePlaybackView playbackView;// 视频播放界面
	CropView cropView;// 裁剪框

	ImageObject media;// 正在被裁剪的视频
	private RectF cropBounds;// 裁剪区域

	private int mode;// 裁剪模式

	private final int modeOne = 1;// 自由裁剪
	private final int modeTwo = 2;// 1:1裁剪

	private View view_play;

	private Runnable tipRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageName = getString(ResourceIds.StringIds.title_crop_video);
		setContentView(ResourceIds.LayoutIds.activity_crop_video);

		view_play = findViewById(ResourceIds.Ids.layout_contextMenu);

		media = getIntent().getParcelableExtra("video_info_key");
		// Without media nothing can be shown, so the screen closes at once.
		if (media == null) {
			finish();
			return;
		}

		cropView = (CropView) findViewById(ResourceIds.Ids.crop_view);
		cropView.setCropListener(new CropViewCallback(this));

		this.findViewById(ResourceIds.Ids.title_extra_view).setVisibility(View.INVISIBLE);

		((TextView) this.findViewById(ResourceIds.Ids.tv_title)).setText(pageName);

		// 初始化预览界面及画面比例
		PreviewFrameLayout mPreviewFrameLayout = (PreviewFrameLayout) this.findViewById(ResourceIds.Ids.preview_frame);
		// Sizes the preview to the media's aspect, e.g. 1280×720 gives about 1.78.
		mPreviewFrameLayout.setAspectRatio((double) media.getWidth() / media.getHeight());

		findViewById(ResourceIds.Ids.gesture_area).setOnTouchListener(this);

		modeTwoButton = (ImageView) findViewById(ResourceIds.Ids.iv_mode_square);
		modeTwoButton.setOnClickListener(new ModeTwoClickListener(this));
		modeOneButton = (ImageView) findViewById(ResourceIds.Ids.iv_mode_free);
		modeOneButton.setOnClickListener(new ModeOneClickListener(this));

		gestureDetector = new GestureDetector(this, new FlingGestureListener());

		playbackView = (EnhancePlaybackView) findViewById(ResourceIds.Ids.playback_view);
		playbackView.setPlaybackListener(new CropPlaybackListener(this));

		// 初始化视频裁剪区域（裁剪框的位置也是由此确定）
		this.cropBounds = new RectF(media.getSourceRect());
		// && binds before ||: a non-square earlier crop, or no earlier crop on a VideoObject,
		// selects free mode; a square earlier crop, or no crop on other media, selects square.
		// E.g. 0,0,500,500 gives mode 2.
		if (!cropBounds.isEmpty() && cropBounds.width() != cropBounds.height() || cropBounds.isEmpty() && media instanceof VideoObject) {
			mode = modeOne;
		} else {
			mode = modeTwo;
		}

		// 把原来已经裁剪过的数据重置
		media.setCropRects(null, null);
		// With the earlier crop cleared, playback shows the full frame; the old region survives
		// only in cropBounds, for the first box.
		media.setRectsWithSize(null, null, 0, 0);

		playbackView.addMedia(media);
		// 启动显示界面
		playbackView.start();
		// 开始播放
		playbackView.play();

	}

	@Override
	protected void onPause() {
		// Cancels a tip still waiting to be posted, so it cannot appear after the screen is left.
		view_play.removeCallbacks(tipRunnable);
		pausePlayback();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the tip flag is set, the popup is shown one second after every resume; tapping it
		// clears the flag.
		if (EditorState.isTipPending()) {
			tipRunnable = new Runnable() {

				@Override
				public void run() {
					view_play = findViewById(ResourceIds.Ids.layout_contextMenu);
					PopupHelper.show(view_play, false, true, -1, true, 0.5, new PopupHelper.OnPopupClickListener() {
						@Override
						public void onClick() {
							EditorState.clearTipPending();
						}
					}, ResourceIds.StringIds.crop_tip, 0.0);
				}
			};
			view_play.postDelayed(tipRunnable, 1000);
		}

	}

	/** Pause playback */
	final void pausePlayback() {
		if (playbackView.isPlaying()) {
			playbackView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		if (playbackView != null) {
			playbackView.release();
			playbackView = null;// 释放播放窗口，解除内存引用
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		view_play.removeCallbacks(tipRunnable);
		// 停止播放窗口
		playbackView.stop();

		// Finishes 200 ms after stopping playback, with no exit animation.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 关闭
				finish();
				overridePendingTransition(0, 0);

			}
		}, 200);
	}

	public void clickView(View view) {
		int id = view.getId();
		if (id == ResourceIds.Ids.ibtn_cancel) {

			setResult(Activity.RESULT_CANCELED);
			onBackPressed();

		} else if (id == ResourceIds.Ids.ibtn_ok) {

			Intent intent = new Intent();

			RectF customRect = cropView.getCropRect();

			// Rounds each edge to the nearest pixel, e.g. 10.6 becomes 11 and 10.4 becomes 10.
			Rect cropRect = new Rect(Math.round(customRect.left), Math.round(customRect.top), Math.round(customRect.right), Math.round(customRect.bottom));

			media.setCropRects(cropRect, null);
			media.setRectsWithSize(null, null, 0, 0);

			intent.putExtra("video_info_key", media);
			setResult(Activity.RESULT_OK, intent);
			onBackPressed();
		}

	}

	protected final void resetCrop() {
		// Builds the first box from the earlier crop, then empties cropBounds so the next
		// applyMode starts from the full frame.
		applyMode(this.mode);
		cropBounds.setEmpty();
		setVisible(ResourceIds.Ids.loading_view, false);
	}

	private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1，e2分别是手指按下和抬起时的两个event事件, velocityX 横向速度, velocityY纵向速度
			if (e1.getX() < e2.getX()) {// 向右
				// Flinging right raises the mode, left lowers it; applyMode clamps it, so a right
				// fling in mode 2 stays at 2.
				applyMode(++mode);
			} else {// 向左
				applyMode(--mode);
			}

			return true;
		}
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == ResourceIds.Ids.gesture_area) {
			gestureDetector.onTouchEvent(event);
		}
		// Returning true consumes every touch on views using this listener.
		return true;
	}

	private ImageView modeTwoButton;
	private ImageView modeOneButton;

	final void applyMode(int mode) {
		// Clamps to 1..2, e.g. 0 becomes 1 and 3 becomes 2; the box is rebuilt on every call.
		this.mode = Math.max(Math.min(modeTwo, mode), modeOne);
		RectF bounds = new RectF(0, 0, media.getWidth(), media.getHeight());
		if (this.cropBounds.isEmpty()) {
			this.cropBounds = bounds;
		}
		this.cropView.initCrop(cropBounds, bounds);
		this.cropView.setLabel(getText(ResourceIds.StringIds.title_crop_video).toString());
		if (modeTwo == this.mode) {
			this.cropView.setSquareAspect();
			modeTwoButton.setImageResource(ResourceIds.DrawableIds.mode_square_checked);
			modeOneButton.setImageResource(ResourceIds.DrawableIds.mode_free_normal);
		} else {
			this.cropView.setMediaSize(media.getWidth(), media.getHeight());
			modeTwoButton.setImageResource(ResourceIds.DrawableIds.mode_square_normal);
			modeOneButton.setImageResource(ResourceIds.DrawableIds.mode_free_checked);
		}

	}
}
