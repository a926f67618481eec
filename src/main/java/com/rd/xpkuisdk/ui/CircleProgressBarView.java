/*
 * Draws one of two drawables as a progress indicator. In determinate mode the static drawable is
 * drawn dimmed through a gray filter. A full-color copy is layered over it, with a pie wedge
 * cleared from the copy so the colored part grows clockwise from twelve o'clock as progress rises.
 * In indeterminate mode the animated drawable is either started as an Animatable or driven by an
 * endless alpha animation whose value sets the drawable's level. setProgress and setMax maintain
 * the sweep angle that onDraw reads, while setIndeterminate swaps the current drawable and
 * rebuilds the offscreen bitmap used for determinate drawing.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.rd.xpkuisdk.ResourceIds;

/**
 * 进度条控件,画节的方式来渲染圆形从360度到0度
 */
public class CircleProgressBarView extends View {

	/** 灰色过滤器 */
	static final ColorFilter grayFilter;
	/** 加载动画变形 */
	private Transformation transformation;
	/** 加载动画 */
	private AlphaAnimation  alphaAnimation;
	/** 加载动画补间加速器 */
	private Interpolator     interpolator;

	/**
	 * Current mode; setIndeterminate acts only when the requested value differs from this one.
	 */
	private boolean          indeterminate;
	private Drawable         staticDrawable;
	private Drawable 		 animatedDrawable;
	private Drawable         currentDrawable;
	/**
	 * Offscreen copy sized to the static drawable's intrinsic size, allocated by
	 * setIndeterminate(false); cacheCanvas draws into it and arcBounds covers it.
	 */
	private Bitmap           cacheBitmap;
	private Canvas           cacheCanvas;
	private RectF            arcBounds;

	/**
	 * Drawing with this clear-mode paint erases pixels of the cache bitmap instead of painting
	 * color.
	 */
	private Paint            fillPaint;
	/**
	 * Set while onDraw changes the drawable level, so invalidateDrawable ignores the callback that
	 * setLevel can raise in the middle of a draw.
	 */
	private boolean          suppressInvalidate;

	public CircleProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 没有属性集时不做初始化
		if (attrs == null) {
			return;
		}

		// While this is set, postInvalidate is swallowed, so the setup calls below do not post
		// redraws before construction ends.
		initializing = true;

		TypedArray a = context.obtainStyledAttributes(attrs,
				ResourceIds.StyleableIds.CircleProgressBar);

		staticDrawable = a.getDrawable(ResourceIds.StyleableIds.CircleProgressBar_staticDrawable);
		if (staticDrawable != null) {
			staticDrawable.setCallback(this);
			requestLayout();
			// indeterminate still holds its default false here, so the static drawable becomes
			// current; the animated one becomes current only through setIndeterminate below.
			if (!indeterminate) {
				currentDrawable = staticDrawable;
				postInvalidate();
			}
		}

		animatedDrawable = a.getDrawable(ResourceIds.StyleableIds.CircleProgressBar_animatedDrawable);
		if (animatedDrawable != null) {
			// 位图包装成可按等级绘制的Drawable
			if (animatedDrawable instanceof BitmapDrawable) {
				animatedDrawable = new ProgressBitmapDrawable(ProgressBitmapDrawable.toBitmap(animatedDrawable),
						getResources());
			}
			animatedDrawable.setCallback(this);
			if (indeterminate) {
				currentDrawable = animatedDrawable;
				postInvalidate();
			}
		}

		this.fillPaint = new Paint();
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setColor(Color.TRANSPARENT);
		this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		boolean startIndeterminate = a.getBoolean(ResourceIds.StyleableIds.CircleProgressBar_indeterminate, false);
		// Start from the opposite mode so setIndeterminate always runs its setup branch.
		indeterminate = !startIndeterminate;
		setIndeterminate(startIndeterminate);
		initializing = false;

		// 释放资源
		a.recycle();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable d = currentDrawable;
		if (d != null) {

			// 平移画布到内边距处,绘制后恢复
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());

			// Example with max 100 and progress 25: sweepAngle is 270, so the arc from 0 (three
			// o'clock) clockwise to 270 (twelve o'clock) is cleared from the colored copy. This
			// leaves the first quarter clockwise from the top in color over the gray base.
			if (!indeterminate) {
				// 灰显的图像
				d.setColorFilter(grayFilter);
				d.draw(canvas);
				d.clearColorFilter();

				// The cache is cleared to transparent on every frame, otherwise the previous
				// frame's pixels would still show.
				if (cacheBitmap != null) {
					cacheBitmap.eraseColor(0);
				}
				if (d != null) {
					d.draw(cacheCanvas);
				}
				cacheCanvas.drawArc(arcBounds, 270 - sweepAngle, sweepAngle, true, fillPaint);
				canvas.drawBitmap(cacheBitmap, 0, 0, null);
			} else {

				// 将获得当前的目标绘制时间
				long time = getDrawingTime();
				// Alpha runs linearly from 0 to 1 over 4000 ms and then restarts, so the level
				// climbs from 0 to 10000 in each cycle. A delayed redraw is posted only after at
				// least 200 ms have passed since the last one, so this branch posts at most one
				// redraw per 200 ms window.
				if (alphaAnimation != null) {
					alphaAnimation.getTransformation(time, transformation);
					float scale = transformation.getAlpha();
					try {
						suppressInvalidate = true;
						d.setLevel((int) (scale * 10000));
					}
					finally {
						suppressInvalidate = false;
					}
	
					// 重绘每200毫秒
					if (SystemClock.uptimeMillis() - lastInvalidateTime >= 200) {
						lastInvalidateTime = SystemClock.uptimeMillis();
						postInvalidateDelayed(200);
					}
				}
				d.draw(canvas);
			}

			canvas.restore();
			// Animatable drawables are started here, on the first draw after startAnimation, and
			// the flag is cleared so each request starts them once.
			if (startAnimationPending && d instanceof Animatable) {
				((Animatable) d).start();
				startAnimationPending = false;
			}
		}
	}

	/**
	 * When a drawable is current, each dimension is at least 50 px plus padding; without one it is
	 * 0. resolveSize then fits the value to the parent's spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = currentDrawable;

		int width = 0;
		int height = 0;

		if (d != null) {
			width = d != null ? Math.max(50, d.getIntrinsicWidth()) : 0;
			height = d != null ? Math.max(50, d.getIntrinsicHeight()) : 0;
			width += (getPaddingLeft() + getPaddingRight());
			height += (getPaddingTop() + getPaddingBottom());
		}

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Non-positive or unchanged values are ignored; otherwise the stored progress is clamped again
	 * and the angle is recomputed against the new max.
	 */
	public final synchronized void setMax(int max) {
		if (max > 0) {
			if (this.max != max) {
				this.max = max;
				setProgress(progress);
			}
		}
	}

	/**
	 * sweepAngle holds the part not yet reached: progress 0 gives 360 and progress max gives 0.
	 * The view redraws only when the integer angle changes.
	 */
	public final synchronized void setProgress(int progress) {
		this.progress = progress;
		// 将进度限制在0到max之间
		if (this.progress > max) {
			this.progress = max;
		} else if (this.progress < 0) {
			this.progress = 0;
		}
		// Integer arithmetic: max 100 and progress 33 give 67 * 360 / 100 = 241.
		int angle = (max - this.progress) * 360 / max;
		if (angle != sweepAngle) {
			sweepAngle = angle;
			invalidate();
		}
	}

	/**
	 * Switching to indeterminate starts the animation. Switching back makes the static drawable
	 * current, replaces the cache bitmap and stops the animation.
	 */
	public final synchronized void setIndeterminate(boolean indeterminate) {
		if (indeterminate != this.indeterminate) {
			this.indeterminate = indeterminate;

			if (indeterminate) {
				currentDrawable = animatedDrawable;
				startAnimation();
			} else {

				// 更新当前的Drawable
				currentDrawable = staticDrawable;

				// 回收缓冲区
				if (cacheBitmap != null) {
					cacheBitmap.recycle();
					cacheBitmap = null;
				}
				if (currentDrawable != null) {
					// createBitmap needs a positive width and height, so the static drawable must
					// report a positive intrinsic size.
					cacheBitmap = Bitmap.createBitmap(currentDrawable.getIntrinsicWidth(),
							currentDrawable.getIntrinsicHeight(),
							Bitmap.Config.ARGB_8888);
					cacheCanvas = new Canvas(cacheBitmap);
					arcBounds = new RectF(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
				}

				stopAnimation();
			}
		}
	}

	/**
	 * Only indeterminate mode reacts. The new visibility is applied first because startAnimation
	 * reads getVisibility.
	 */
	@Override
	public void setVisibility(int v) {
		if (getVisibility() != v) {
			super.setVisibility(v);
			// 设置动画
			if (indeterminate) {
				// GONE或INVISIBLE时停止动画
				if (v == GONE || v == INVISIBLE) {
					stopAnimation();
				} else {
					startAnimation();
				}
			}
		}
	}

	@Override
	public void postInvalidate() {
		if (!initializing) {
			super.postInvalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (indeterminate) {
			startAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		if (indeterminate) {
			stopAnimation();
		}
	}

	/**
	 * The view's own drawables invalidate only their bounds, shifted by scroll and padding to
	 * match the translation in onDraw; nothing is invalidated while suppressInvalidate is set.
	 */
	@Override
	public void invalidateDrawable(Drawable dr) {
		if (!suppressInvalidate) {
			if (verifyDrawable(dr)) {
				final Rect dirty = dr.getBounds();
				final int scrollX = getScrollX() + getPaddingLeft();
				final int scrollY = getScrollY() + getPaddingTop();

				invalidate(dirty.left + scrollX, dirty.top + scrollY, dirty.right + scrollX, dirty.bottom
						+ scrollY);
			} else {
				super.invalidateDrawable(dr);
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] state = getDrawableState();
		if (staticDrawable != null && staticDrawable.isStateful()) {
			staticDrawable.setState(state);
		}
		if (animatedDrawable != null && animatedDrawable.isStateful()) {
			animatedDrawable.setState(state);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		return dr == staticDrawable || dr == animatedDrawable || super.verifyDrawable(dr);
	}

	/**
	 * Both drawables are bounded to the content area, which matches the padding translation done
	 * in onDraw.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		w = w - getPaddingRight() - getPaddingLeft();
		h = h - getPaddingBottom() - getPaddingTop();
		if (animatedDrawable != null) {
			animatedDrawable.setBounds(0, 0, w, h);
		}
		if (staticDrawable != null) {
			staticDrawable.setBounds(0, 0, w, h);
		}
	}

	/**
	 * Does nothing unless the view is visible. An Animatable is deferred to onDraw. Otherwise a
	 * fresh alpha animation replaces any earlier one, so each call restarts the level cycle from
	 * zero.
	 */
	private void startAnimation() {
		if (getVisibility() != VISIBLE) {
			return;
		}
		if (animatedDrawable instanceof Animatable) {
			startAnimationPending = true;
			invalidate();
		} else {

			// 创建动画相关
			if (interpolator == null) {
				interpolator = new LinearInterpolator();
			}
			if (transformation != null) {
				transformation.clear();
			}
			if (alphaAnimation != null) {
				alphaAnimation.reset();
				alphaAnimation = null;
			}

			// 初始化动画
			transformation = new Transformation();
			alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setRepeatMode(Animation.RESTART);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setDuration(4000);
			alphaAnimation.setInterpolator(interpolator);
			// The start time is fixed on the first getTransformation call made in onDraw.
			alphaAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			postInvalidate();
		}
	}

	/**
	 * Once the animation is dropped, onDraw skips level updates and stops posting delayed redraws.
	 */
	private void stopAnimation() {
		alphaAnimation = null;
		transformation = null;
		if (animatedDrawable instanceof Animatable) {
			((Animatable) animatedDrawable).stop();
			startAnimationPending = false;
		}
	}

	private boolean	startAnimationPending;
	/**
	 * Uptime of the last delayed redraw posted by onDraw.
	 */
	private long	lastInvalidateTime;

	private int	progress;

	/**
	 * -1 never equals a computed angle (0 to 360), so the first setProgress call always redraws.
	 */
	private int	sweepAngle	= -1;

	/**
	 * Must stay positive because setProgress divides by it; setMax rejects values below 1.
	 */
	private int	max	= CircleProgressBarView.defaultMax;

	private boolean	initializing;

	static {
		// 灰色色彩过滤器
		grayFilter = new LightingColorFilter(0xFF444444, 0x010101);
	}

	/**
	 * Static initialization runs before any instance exists, so max receives 100 even though this
	 * declaration comes later.
	 */
	private static int	defaultMax	= 100;
}
