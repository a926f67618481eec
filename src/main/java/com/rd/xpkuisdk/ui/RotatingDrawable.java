package com.rd.xpkuisdk.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A drawable that can rotate another Drawable.
 * 
 */
final class RotatingDrawable extends Drawable implements Animatable,
		Drawable.Callback, Runnable {

	/**
	 * Shared state for the rotation. Copying it gives the new owner its own child drawable,
	 * rebuilt from the source child's constant state, plus the same pivot and timing values.
	 */
	static final class RotatingState extends ConstantState {

		/*
		 * the drawable to rotate
		 */
		Drawable drawable;

		/*
		 * whether pivotX is a fraction of the inner drawable's width rather
		 * than an absolute value
		 */
		boolean pivotXRelative;

		/*
		 * either a value from 0..1 or an absolute value, indicating the
		 * x-coordinate of the pivot for this drawable's animation
		 */
		float pivotX;
		/*
		 * whether pivotY is a fraction of the inner drawable's height rather
		 * than an absolute value
		 */
		boolean pivotYRelative;
		/*
		 * either a value from 0..1 or an absolute value, indicating the
		 * y-coordinate of the pivot for this drawable's animation
		 */
		float pivotY;

		/*
		 * the number of steps in this animation
		 */
		int segmentCount;
		/*
		 * duration in milliseconds of each frame
		 */
		int frameDelay;

		/**
		 * The changing configurations reported by this state.
		 */
		int changingConfigurations;
		/**
		 * These cache the result of hasConstantState(). A copied state sets both to true because
		 * its child was just rebuilt from a constant state.
		 */
		private boolean stateChecked;
		private boolean stateAvailable;

		/**
		 * Creates a new rotating state.
		 * 
		 * @param copyFrom
		 *            if non-null, the state container to copy from, or else
		 *            <code>null</code> to create an empty state
		 * @param owner
		 *            the drawable that owns this state
		 * @param res
		 *            the resources against which to inflate drawable resources
		 */
		public RotatingState(RotatingState copyFrom, RotatingDrawable owner,
				Resources res) {
			// With a null source every field keeps its default. createState fills them in
			// afterwards.
			if (copyFrom != null) {
				if (res != null) {
					drawable = copyFrom.drawable.getConstantState()
							.newDrawable(res);
				} else {
					drawable = copyFrom.drawable.getConstantState()
							.newDrawable();
				}

				// The child's invalidate and schedule requests now come back to this drawable.
				drawable.setCallback(owner);
				pivotXRelative = copyFrom.pivotXRelative;
				pivotX = copyFrom.pivotX;
				pivotYRelative = copyFrom.pivotYRelative;
				pivotY = copyFrom.pivotY;
				segmentCount = copyFrom.segmentCount;
				frameDelay = copyFrom.frameDelay;

				stateChecked = true;
				stateAvailable = true;
			}
		}

		@Override
		public Drawable newDrawable() {
			return new RotatingDrawable(this, null);
		}

		@Override
		public Drawable newDrawable(Resources res) {
			return new RotatingDrawable(this, res);
		}

		@Override
		public int getChangingConfigurations() {
			return changingConfigurations;
		}

		/**
		 * @return true if the child drawable includes a constant state
		 */
		public boolean hasConstantState() {
			if (!stateChecked) {
				final Drawable dr = drawable;
				stateAvailable = dr.getConstantState() != null;
				stateChecked = true;
			}

			return stateAvailable;
		}
	}

	/*
	 * the state of this drawable. This must be non-null.
	 */
	private RotatingState state;
	/*
	 * whether or not we've been mutated.
	 */
	private boolean mutated;
	/*
	 * whether the rotation animation is running.
	 */
	private boolean running;
	/*
	 * the current angle
	 */
	private float angle;

	private float angleStep;

	/**
	 * The given state is always copied, so its child must return a non-null constant state.
	 */
	public RotatingDrawable(RotatingState rotatingState, Resources res) {
		state = new RotatingState(rotatingState, this, res);
		// With createState's 12 segments, each frame turns 360 / 12 = 30 degrees.
		angleStep = 360.0f / state.segmentCount;
		Drawable d = state.drawable;
		if (d != null) {
			d.setFilterBitmap(true);
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
				bitmapDrawable.setAntiAlias(true);
			}
		}
	}
	private Callback callback = null;

	@Override
	public final void draw(Canvas canvas) {
		// The rotation is undone at restoreToCount, so it does not affect anything drawn after
		// this drawable.
		final int saveCount = canvas.save();
		RotatingState st = state;
		final Drawable drawable = st.drawable;

		// figure out where we need to rotate about
		final Rect bounds = drawable.getBounds();
		final int w = bounds.right - bounds.left;
		final int h = bounds.bottom - bounds.top;
		// A relative pivot scales by the child's size. For example, width 48 with pivotX 0.5 gives
		// px = 24.
		float px = (st.pivotXRelative) ? (w * st.pivotX) : st.pivotX;
		float py = (st.pivotYRelative) ? (h * st.pivotY) : st.pivotY;

		canvas.rotate(angle, bounds.left + px, bounds.top + py);

		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void start() {
		if (!running) {
			running = true;
			scheduleNextFrame();
		}
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Dropping any pending frame first keeps at most one frame queued.
	 */
	private void scheduleNextFrame() {
		unscheduleSelf(this);
		scheduleSelf(this, SystemClock.uptimeMillis() + state.frameDelay);
	}

	@Override
	public void run() {
		// With a 30 degree step the angle runs 30 up to 330. The next step gives 360, which is
		// above 330, so it resets to 0. That gives 12 distinct positions.
		angle += angleStep;
		if (angle > 360 - angleStep) {
			angle = 0;
		}
		invalidateSelf();
		scheduleNextFrame();
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		state.drawable.setVisible(visible, restart);
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			if (changed || restart) {
				angle = 0.0f;
				scheduleNextFrame();
			}
		} else {
			unscheduleSelf(this);
		}
		return changed;
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | this.state.changingConfigurations | state.drawable.getChangingConfigurations();
	}

	@Override
	public void setAlpha(int alpha) {
		this.state.drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.state.drawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return state.drawable.getOpacity();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		final Callback callback = getCallback();
		if (null != callback) {
			callback.invalidateDrawable(this);
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		final Callback callback = getCallback();
		if (null != callback) {
			callback.scheduleDrawable(this, what, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		final Callback callback = getCallback();
		if (null != callback) {
			callback.unscheduleDrawable(this, what);
		}
	}
	@Override
	public boolean getPadding(Rect padding) {
		return this.state.drawable.getPadding(padding);
	}
	@Override
	public boolean isStateful() {
		return this.state.drawable.isStateful();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		// The child always fills exactly this drawable's bounds.
		this.state.drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	@Override
	public int getIntrinsicWidth() {
		return this.state.drawable.getIntrinsicWidth();
	}
	@Override
	public int getIntrinsicHeight() {
		return this.state.drawable.getIntrinsicHeight();
	}
	@Override
	public ConstantState getConstantState() {
		if (state.hasConstantState()) {
			// The current changing configurations are stored into the shared state before it is
			// handed out.
			state.changingConfigurations = super.getChangingConfigurations();
			return this.state;
		}
		return null;
	}
	
	/**
	 * Defaults: pivot at the centre and 12 steps of 100 ms, so one full turn takes 1.2 s. The
	 * child is stored as given here; the constructor makes the copy.
	 */
	public static RotatingState createState(Drawable d) {
		RotatingState st = new RotatingState(null, null, null);
		st.drawable = d;
		st.pivotXRelative = true;
		st.pivotX = 0.5f;
		st.pivotYRelative = true;
		st.pivotY = 0.5f;
		st.segmentCount = 12;
		st.frameDelay = 100;
		return st;
	}

	@Override
	public Drawable mutate() {
		// The child is mutated once, and only when the base class returns this drawable.
		if (!mutated && this == super.mutate()) {
			this.state.drawable.mutate();
			mutated = true;
		}
		return this;
	}
	
}
