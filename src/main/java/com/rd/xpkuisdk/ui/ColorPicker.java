/*
 * Draws 24 fixed colors as a staggered grid of 4 rows by 6 columns, shown as circles or squares,
 * and reports the touched color. onLayout computes the centers, and onDraw paints them with the
 * selected swatch enlarged and outlined. onTouchEvent hit-tests the same centers to change the
 * selection and call the listener. onDraw needs onLayout to have filled points with 24 entries
 * first.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds;

import java.util.ArrayList;

/**
 * 颜色选择器.
 */
public class ColorPicker extends View {
	/** Paints */
	private Paint                   fillPaint = new Paint();
	private Paint                   strokePaint = new Paint();

	/** Collection */
	private ArrayList<Point2> points;
	/**
	 * Indexed as row * 6 + col, so the entry order matches the order of points.
	 */
	protected int[] colors;
	/** Sizes */
	private int                     width, height;
	/**
	 * Half the smaller cell size from onLayout. It is used only for touch hit testing, while
	 * onDraw computes its own drawing radius.
	 */
	private int                     radius = 0;

	/** Flags */
	protected Boolean               highlightLastColor = false;
	
	// 网格边距
	private final int padding = 20; // px
	
	/**
	 * Read from the circleShape attribute, true by default; false draws squares instead.
	 */
	private boolean circleShape = true;
	private int selectedIndex = 0;
	
	/**
	 * Extra half-size added to the selected square; circles use a literal 8 for the same purpose.
	 */
	private final int selectionMargin = 8; // px
	
	
	public ColorPicker(Context context) {
		this(context, null, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		points = new ArrayList<Point2>();

		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4.0f);

		// 24种颜色绘制
		colors = new int[]{
				Color.parseColor("#FFFFFF"),
				Color.parseColor("#F9EBD1"),
				Color.parseColor("#FFA078"),
				Color.parseColor("#FE6C6C"),
				Color.parseColor("#FE4241"),
				Color.parseColor("#7CDDFE"),
				Color.parseColor("#41C5DC"),
				Color.parseColor("#0695B5"),
				Color.parseColor("#2791DB"),
				Color.parseColor("#0271FE"),
				Color.parseColor("#DCFFA3"),
				Color.parseColor("#C7FE64"),
				Color.parseColor("#82E23A"),
				Color.parseColor("#25BA66"),
				Color.parseColor("#017E54"),
				Color.parseColor("#FDBACC"),
				Color.parseColor("#FF5A85"),
				Color.parseColor("#FF5AB0"),
				Color.parseColor("#B92CEC"),
				Color.parseColor("#7E01FF"),
				Color.parseColor("#848484"),
				Color.parseColor("#88754D"),
				Color.parseColor("#164C6E"),
				Color.parseColor("#000000") };
		
		TypedArray a = context.obtainStyledAttributes(attrs,ResourceIds.StyleableIds.ColorPicker);
		this.circleShape = a.getBoolean(ResourceIds.StyleableIds.ColorPicker_circleShape,true);
		// 释放资源
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		points.clear();

		// 获取视图大小
		this.width = this.getWidth();
		this.height = this.getHeight();

		// 用它计算半径
		int hSize = (int) ((width - padding * 2) / 6);
		// Example: a view of 640 by 440 px gives hSize 100 and vSize 100, so radius is 50.
		int vSize = (int) ((height - padding * 2) / 4);
		radius = Math.min(hSize, vSize);
		radius = (int) (radius / 2);

		// 将各点分配到网格
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 6; col++) {
				int x = 0;
				// Odd rows sit half a cell to the right of even rows. In the example above, row 0,
				// col 0 lands at x 45, y 70, and row 1, col 0 at x 95, y 170.
				if (row % 2 == 1) {
					x = (int) (hSize * (col + 0.75));
					x = x + padding;
				} else {
					x = (int) (hSize * (col + 0.25));
					x = x + padding;
				}
				int y = (int) (vSize * (row + 0.5));
				y = y + padding;
				points.add(new Point2(x, y));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (circleShape == true) {
			// The drawing radius is a quarter of one column's content width; for example, 640 px
			// without padding gives 640 / 6 / 2 / 2 = 26.
			int radius = (getWidth() - getPaddingLeft() - getPaddingRight()) / 6 / 2 / 2;
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 6; col++) {
					int idx = row * 6 + col;
					Point2 pt = points.get(idx);
					fillPaint.setColor(colors[idx]);

					if (selectedIndex == idx) {
						// The selected swatch is filled 8 px larger and then outlined at the
						// normal radius, so a colored ring shows outside the stroke.
						canvas.drawCircle(pt.x, pt.y, radius + 8, fillPaint);

						// 根据所选颜色更新轮廓颜色
						updateStrokeColor();

						// 绘制轮廓圆圈
						canvas.drawCircle(pt.x, pt.y, radius, strokePaint);
					} else {
						canvas.drawCircle(pt.x, pt.y, radius, fillPaint);	
					}
				}
			}
		} else {
			// square color
			int radius = (getWidth() - getPaddingLeft() - getPaddingRight()) / 6 / 2 /  2;
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 6; col++) {
					int idx = row * 6 + col;
					Point2 pt = points.get(idx);
					fillPaint.setColor(colors[idx]);
					
					Rect rect = new Rect();
					
					if (selectedIndex == idx) {
						// Squares follow the same idea: the fill is selectionMargin larger on each
						// side and the outline is drawn at the normal size.
						rect.set(pt.x - (radius+selectionMargin), pt.y - (radius+selectionMargin), pt.x + (radius+selectionMargin), pt.y + (radius+selectionMargin));
						canvas.drawRect(rect, fillPaint);
						Rect strokedRect = new Rect();
						strokedRect.set(pt.x - radius, pt.y - radius, pt.x + radius, pt.y + radius);
						
						// 根据所选颜色更新轮廓颜色
						updateStrokeColor();
						canvas.drawRect(strokedRect, strokePaint);
					} else {	
						rect.set(pt.x - radius, pt.y - radius, pt.x + radius, pt.y + radius);
						canvas.drawRect(rect, fillPaint);
					}
				}
			}
		}
	}

	/**
	 * The stroke is white only when highlightLastColor is set and the last entry is selected;
	 * otherwise it is black.
	 */
	private void updateStrokeColor() {
		if (highlightLastColor && selectedIndex == colors.length - 1) {
			strokePaint.setColor(Color.WHITE);
		} else {
			strokePaint.setColor(Color.BLACK);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int x = (int) event.getX();
			int y = (int) event.getY();
			int len = points.size();
			for (int i = 0; i < len; i++) {
				Point2 pt = points.get(i);
				int hitRadius = radius + 8;
				// The hit area is a square reaching radius + 8 from each center; the first center
				// in row order that contains the point wins.
				if ((x > pt.x - hitRadius && x < pt.x + hitRadius)
						&& (y > pt.y - hitRadius && y < pt.y + hitRadius)) {
					// Touching the swatch that is already selected neither redraws nor notifies
					// the listener.
					if (i != selectedIndex) {
						selectedIndex = i;
						invalidate();
						if (listener != null && selectedIndex < len)
							listener.onColorChanged(colors[selectedIndex]);
					}
					break;
				}
			}
			break;
		}
		// Returns false in every case, leaving the event unconsumed; the selection above is
		// already made on ACTION_DOWN.
		return false;
	}

	/**
	 * Returns to the first swatch without notifying the listener.
	 */
	public final void resetSelection() {
		this.selectedIndex = 0;
		invalidate();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * Simple interface to send back the new color selected
	 */
	public interface OnColorChangedListener {
		/**
		 * Receives the color value taken from colors, not its index.
		 */
		public void onColorChanged(int color);
	}

	private OnColorChangedListener listener;

	public final void setOnColorChangedListener(OnColorChangedListener l) {
		this.listener = l;
	}

	/** 网格中的一个点 */
	private final class Point2 {

		int	x;
		int y;

		Point2(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
}
