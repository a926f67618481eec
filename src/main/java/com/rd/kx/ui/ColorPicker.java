/*
 * Draws a horizontal colour bar with a round thumb and maps touch positions to one of 26 fixed
 * colours, filling the thumb with the chosen one. onMeasure and onSizeChanged derive the bar
 * length from the view width minus the thumb diameter, then rebuild the bar rectangle, gradient
 * and thumb position. Touches move the thumb and pick a colour through selectColorAt, while
 * setColor positions it from code through indicatorFor. The listener hears onColorChanging on
 * moves and setColor, and onColorPickEnd when the finger lifts.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rd.kx.R;

public class ColorPicker extends View {
	/**
	 * Ordered colour table: a position along the bar picks an index in proportion, with index 0 at
	 * the left end and the last entry at the right.
	 */
	private static final int[] colors = new int[] { -1, -3998417, -8527852,
			-16730880, -16459912, -16648491, -16730131, -16746767, -16632380,
			-16768887, -11449089, -6923778, -2981121, -25096, -37738,
			-1295279, -4521472, -1424338, -37569, -213960, -224, -98,
			-10723187, -6645343, -12829636, -16777216 };
	/**
	 * Used for the gradient only in the layout editor, where isInEditMode is true.
	 */
	private static final int[] previewColors = new int[] { 0xFFFFFFFF, // white
			0xFFFF0000, // red
			0xFF00FF00, // green
			0xFF0000FF, // blue

			0xFFFFFF00, // yellow
			0xFFFF00FF, // magenta
			0xFF00FFFF, // cyan
			0xFF000000 // black
	};
	private static final int colorCount = colors.length;
	/**
	 * barWidth is the usable bar length and is recomputed on layout, so fullWidth keeps the
	 * attribute value for sizing requests.
	 */
	private int barWidth, barHeight, fullWidth;
	private boolean isHorizontal, isDragging;
	private Paint barPaint, thumbPaint, shadowPaint;
	@SuppressWarnings("unused")
	private int indicatorX, selectedColor;
	private float pixelsPerUnit;
	private Shader gradientShader;
	private ColorPickerListener listener;
	private RectF barRect = new RectF();

	private int innerRadius, thumbRadius;

	public ColorPicker(Context context) {
		super(context);
		initFromAttributes(null, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(attrs, defStyle);
	}

	public final void setListener(ColorPickerListener listener) {
		this.listener = listener;
	}

	public interface ColorPickerListener {
		public void onColorPickEnd();

		public void onColorChanging();
	}

	private void initFromAttributes(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ColorPicker, defStyle, 0);

		Resources r = getContext().getResources();

		// Attributes are read by position in the ColorPicker styleable, each falling back to a
		// dimension resource.
		barHeight = a.getDimensionPixelSize(0,
				r.getDimensionPixelSize(R.dimen.color_picker_bar_height));

		barWidth = a.getDimensionPixelSize(1,
				r.getDimensionPixelSize(R.dimen.color_picker_bar_width));

		fullWidth = barWidth;

		innerRadius = a.getDimensionPixelSize(2,
				r.getDimensionPixelSize(R.dimen.color_picker_inner_radius));

		thumbRadius = a.getDimensionPixelSize(3,
				r.getDimensionPixelSize(R.dimen.color_picker_thumb_radius));

		isHorizontal = a.getBoolean(4, true);

		a.recycle();
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setShader(gradientShader);

		// Until a layout runs, the thumb sits at the right end of the bar.
		indicatorX = barWidth + thumbRadius;

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setAlpha(80);

		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint.setColor(Color.WHITE);
		pixelsPerUnit = (float) barWidth / (float) 255;
	}

	/**
	 * Width follows the measure spec, while height is always one thumb diameter. For example, with
	 * thumbRadius 20, fullWidth 260 and AT_MOST 250, width is 250 and barWidth becomes 210.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// determine the width
		int desiredWidth = fullWidth + thumbRadius * 2; // add padding
		isHorizontal = true;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int width;

		// Measure width
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(desiredWidth, widthSize);
		} else {
			width = desiredWidth;
		}

		barWidth = width - (thumbRadius * 2);

		if (isHorizontal) {
			setMeasuredDimension(barWidth + (thumbRadius * 2), thumbRadius * 2);
		} else {
			setMeasuredDimension(thumbRadius * 2, barWidth + (thumbRadius * 2));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		isHorizontal = true;
		int r = thumbRadius;

		int ow, oh;
		// ow and oh are taken before barWidth is recomputed, so the gradient end uses the length
		// left by onMeasure.
		ow = barWidth + r;
		oh = barHeight;

		barWidth = w - (r * 2);

		barRect.set(r, r - barHeight / 2, thumbRadius + barWidth,
				thumbRadius + barHeight / 2);

		if (!isInEditMode()) {
			gradientShader = new LinearGradient(r, 0, ow, oh, colors, null,
					Shader.TileMode.CLAMP);
		} else {
			gradientShader = new LinearGradient(r, 0, ow, oh, previewColors,
					null, Shader.TileMode.CLAMP);
		}

		barPaint.setShader(gradientShader);
		pixelsPerUnit = (float) barWidth / (float) 255;

		// The thumb is placed from the current colour; the loop stops at index 0, so an unmatched
		// colour puts it at the left.
		if (!isInEditMode()) {
			int i = colorCount - 1;
			while (i > 0 && colors[i] != selectedColor) {
				i--;
			}
			indicatorX = indicatorFor(i);
		} else {
			indicatorX = barWidth + r;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(barRect, barPaint);
		isHorizontal = true;
		int indicatorX = this.indicatorX;
		int indicatorY = thumbRadius;
		// The translucent black circle at full thumb radius frames the smaller white or coloured
		// inner circle.
		canvas.drawCircle(indicatorX, indicatorY, thumbRadius, shadowPaint);
		canvas.drawCircle(indicatorX, indicatorY, innerRadius, thumbPaint);
		Log.d("color....draw..", thumbPaint.getColor() + "...");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Passing false leaves the parent free to intercept, and returning true below consumes
		// every event.
		getParent().requestDisallowInterceptTouchEvent(false);
		float x = 0;
		if (isHorizontal) {
			x = event.getX();
		} else {
			x = event.getY();
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				listener.onColorPickEnd();
			}
			isDragging = false;
			break;
		case MotionEvent.ACTION_DOWN:
			isDragging = true;
			// A press outside the bar still starts dragging but keeps the current colour.
			if (x >= thumbRadius && x <= (thumbRadius + barWidth)) {
				indicatorX = Math.round(x);
				selectColorAt(Math.round(x));
				thumbPaint.setColor(selectedColor);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (isDragging) {
				if (x >= thumbRadius && x <= (thumbRadius + barWidth)) {
					indicatorX = Math.round(x);
					selectColorAt(Math.round(x));
					thumbPaint.setColor(selectedColor);
					invalidate();
				} else if (x < thumbRadius) {
					indicatorX = thumbRadius;
					selectedColor = colors[0];
					thumbPaint.setColor(selectedColor);
					invalidate();
				} else if (x > (thumbRadius + barWidth)) {
					indicatorX = thumbRadius + barWidth;
					selectedColor = colors[colorCount - 1];
					thumbPaint.setColor(selectedColor);
					invalidate();
				}
			}
			// Runs on every move event, even when no drag is active.
			if (listener != null) {
				listener.onColorChanging();
			}
			break;
		}
		return true;
	}

	/**
	 * With thumbRadius 20 and barWidth 260, x 150 becomes 130 and index 130*26/260 = 13; x 280
	 * gives 26, which is pulled back to 25.
	 */
	private void selectColorAt(int x) {
		x = x - thumbRadius;
		if (x < 0) {
			selectedColor = colors[0];
		} else if (x > barWidth) {
			x = barWidth;
			selectedColor = colors[colorCount - 1];
		} else {
			int i = x * colorCount / barWidth;
			if (i >= colorCount) {
				i = i - 1;
			}
			selectedColor = colors[i];
		}
	}

	/**
	 * The colour must match a table entry exactly. The thumb lands through indicatorFor rather
	 * than selectColorAt, and the view redraws through postInvalidate.
	 */
	public final void setColor(int color) {
		int i = 0;
		for (i = 0; i < colorCount; i++) {
			if (color == colors[i]) {
				break;
			}
		}
		// unknown color falls back to the first entry
		if (i >= colorCount) {
			i = 0;
		}
		selectColorAt(i);
		// Places the thumb at the start of the bar slot that selectColorAt maps back to index i.
		indicatorX = indicatorFor(i);
		selectedColor = colors[i];
		thumbPaint.setColor(selectedColor);
		postInvalidate();
		if (listener != null) {
			listener.onColorChanging();
		}
	}

	/**
	 * With thumbRadius 20 and barWidth 260, index 13 gives 20 + ceil(10*13) = 150.
	 */
	private int indicatorFor(int i) {
		return thumbRadius + (int) Math.ceil(((float) barWidth / colorCount) * i);
	}

	public final int getColor() {
		// A selectedColor of 0, its value before any pick, reports the first table entry instead.
		return selectedColor == 0 ? colors[0] : selectedColor;
	}

}
