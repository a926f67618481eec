package com.rd.kx.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.rd.kx.modal.WordFilterItem;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A caption over a video picture: its text in a style's bubble, centred on an anchor point of the
 * picture, turned and scaled. The view covers the whole picture. While editable, one finger moves
 * the caption and two turn and scale it. save writes the caption alone, at the picture's size, to
 * a PNG file.
 */
public class WordTextView extends View {
	/** The text size at scale 1, in sp. */
	private static final float TEXT_SIZE_SP = 20f;
	private static final float MIN_SCALE = 0.3f, MAX_SCALE = 4f;

	private final Point containerSize;
	private final Point anchor;
	private float scale;
	private float angle;
	private String text;
	private WordFilterItem filter;
	private Drawable bubble;
	private int color;
	private String fontPath;
	private final int style;
	private Typeface typeface = Typeface.DEFAULT;
	private boolean editable;
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bubbleRect = new RectF();
	private float lastX, lastY;
	private float startSpan, startTurn, startScale, startAngle;
	private boolean touching;

	/**
	 * @param scale         the caption's size, 1 for the normal size
	 * @param angle         the caption's turn, in degrees
	 * @param containerSize the picture's size in pixels
	 * @param anchor        the caption's centre, in the picture's pixels
	 * @param style         the text's Typeface style (normal, bold, italic)
	 */
	public WordTextView(Context context, double scale, String text, WordFilterItem filter, int color,
			String fontPath, double angle, Point containerSize, Point anchor, int style) {
		super(context);
		this.scale = scale > 0 ? (float) scale : 1f;
		this.angle = (float) angle;
		this.text = text == null ? "" : text;
		this.color = color;
		this.style = style;
		this.containerSize = new Point(containerSize);
		this.anchor = new Point(anchor);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics()));
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2f);
		framePaint.setPathEffect(new DashPathEffect(new float[]{10f, 6f}, 0f));
		setFilter(filter, color);
		if (TextUtils.isEmpty(fontPath)) {
			useDefaultFont(true);
		} else {
			setFontPath(fontPath);
		}
	}

	/** The style's bubble behind the text, and the text colour. */
	public final void setFilter(WordFilterItem filter, int color) {
		this.filter = filter;
		this.color = color;
		int res = filter == null ? 0 : filter.getBackgroundRes();
		bubble = res != 0 ? getResources().getDrawable(res) : null;
		invalidate();
	}

	public final void setWordColor(int color) {
		this.color = color;
		invalidate();
	}

	public final void setWordText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	/** The font in this file; the default font when the file cannot be read. */
	public final void setFontPath(String path) {
		try {
			typeface = Typeface.create(Typeface.createFromFile(path), style);
			fontPath = path;
		} catch (RuntimeException e) {
			Log.w("WordTextView", "font not loaded: " + path);
			useDefaultFont(true);
		}
		invalidate();
	}

	/** Back to the system font (forgetting any font file). */
	public final void useDefaultFont(boolean useDefault) {
		if (useDefault) {
			typeface = Typeface.defaultFromStyle(style);
			fontPath = null;
			invalidate();
		}
	}

	/** An editable caption shows its frame and follows the fingers. */
	public final void setEditable(boolean editable) {
		this.editable = editable;
		invalidate();
	}

	/** The caption's centre, in the picture's pixels. */
	public final Point getAnchor() {
		return new Point(anchor);
	}

	public final float getAngle() {
		return angle;
	}

	public final float getScale() {
		return scale;
	}

	public final int getTextColor() {
		return color;
	}

	public final String getFontPath() {
		return fontPath;
	}

	public final int getTextStyle() {
		return style;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawCaption(canvas, editable);
	}

	/**
	 * Lays the text and bubble out around the origin (before turning and scaling) into
	 * bubbleRect, and returns the text lines.
	 */
	private String[] layoutCaption() {
		textPaint.setTypeface(typeface);
		String[] lines = text.split("\n", -1);
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, textPaint.measureText(line));
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float textHeight = (metrics.descent - metrics.ascent) * lines.length;
		float boxWidth = textWidth, boxHeight = textHeight;
		if (filter != null && bubble != null) {
			// The text fills its part of the bubble, so the bubble is that much larger.
			boxWidth = textWidth / Math.max(0.1f, filter.getTextRight() - filter.getTextLeft());
			boxHeight = textHeight / Math.max(0.1f, filter.getTextBottom() - filter.getTextTop());
		}
		float pad = textPaint.getTextSize() / 4;
		bubbleRect.set(-boxWidth / 2 - pad, -boxHeight / 2 - pad, boxWidth / 2 + pad, boxHeight / 2 + pad);
		return lines;
	}

	private void drawCaption(Canvas canvas, boolean withFrame) {
		String[] lines = layoutCaption();
		canvas.save();
		canvas.translate(anchor.x, anchor.y);
		canvas.rotate(angle);
		canvas.scale(scale, scale);
		if (bubble != null) {
			bubble.setBounds(Math.round(bubbleRect.left), Math.round(bubbleRect.top),
					Math.round(bubbleRect.right), Math.round(bubbleRect.bottom));
			bubble.draw(canvas);
		}
		// The text is centred on its part of the bubble.
		float centreX = bubbleRect.centerX(), centreY = bubbleRect.centerY();
		if (filter != null && bubble != null) {
			centreX = bubbleRect.left + bubbleRect.width() * (filter.getTextLeft() + filter.getTextRight()) / 2;
			centreY = bubbleRect.top + bubbleRect.height() * (filter.getTextTop() + filter.getTextBottom()) / 2;
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		float y = centreY - lineHeight * lines.length / 2 - metrics.ascent;
		textPaint.setColor(color);
		textPaint.setShadowLayer(2f, 1f, 1f, Color.argb(128, 0, 0, 0));
		for (String line : lines) {
			canvas.drawText(line, centreX - textPaint.measureText(line) / 2, y, textPaint);
			y += lineHeight;
		}
		if (withFrame) {
			canvas.drawRect(bubbleRect, framePaint);
		}
		canvas.restore();
	}

	/** Whether the point (in the view) falls on the caption. */
	private boolean isOnCaption(float x, float y) {
		layoutCaption();
		Matrix matrix = new Matrix();
		matrix.postTranslate(-anchor.x, -anchor.y);
		matrix.postRotate(-angle);
		matrix.postScale(1 / scale, 1 / scale);
		float[] point = {x, y};
		matrix.mapPoints(point);
		return bubbleRect.contains(point[0], point[1]);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editable) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = isOnCaption(event.getX(), event.getY());
				lastX = event.getX();
				lastY = event.getY();
				if (touching) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return touching;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					startSpan = span(event);
					startTurn = turn(event);
					startScale = scale;
					startAngle = angle;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!touching) {
					return false;
				}
				if (event.getPointerCount() >= 2) {
					if (startSpan > 0) {
						scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * span(event) / startSpan));
					}
					angle = startAngle + turn(event) - startTurn;
				} else {
					anchor.offset(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY));
					anchor.x = Math.max(0, Math.min(containerSize.x, anchor.x));
					anchor.y = Math.max(0, Math.min(containerSize.y, anchor.y));
				}
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_POINTER_UP: {
				// The finger that stays goes on moving the caption from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				return true;
			default:
				return true;
		}
	}

	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float turn(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	/**
	 * Writes the caption alone, at the picture's size, to a PNG file.
	 *
	 * @return whether the file was written
	 */
	public final boolean save(String path) {
		if (containerSize.x <= 0 || containerSize.y <= 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(containerSize.x, containerSize.y, Bitmap.Config.ARGB_8888);
		drawCaption(new Canvas(bitmap), false);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("WordTextView", "caption not saved: " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			bitmap.recycle();
		}
	}

	/** Lets go of the bubble and font; the view shows nothing afterwards. */
	public final void release() {
		clearAnimation();
		bubble = null;
		filter = null;
		text = "";
		typeface = Typeface.DEFAULT;
		invalidate();
	}
}
