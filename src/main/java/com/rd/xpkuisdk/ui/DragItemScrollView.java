/*
 * Shows a row of equal square text items with a gradient-filled selection box that the user drags,
 * taps or flings across them. onMeasure and onLayout derive the item width from the view width and
 * place the item rectangles; selectedRect is a movable copy of one of them. Gestures move
 * selectedRect, updateSelection maps its position back to an index, and snapToSelection moves it
 * onto that item's rectangle and informs the listener. onDraw paints the items, box, highlight and
 * texts from this shared state.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds;

/**
 * 控制视图来显示水平滚动的文本列表.
 */
public class DragItemScrollView extends View {
	//条目文本
	private CharSequence[] items = null;
	//绘制条目、选中框和文本的画笔
	private Paint itemPaint = null, selectedPaint = null, itemTextPaint = null;
	private Paint selectedTextPaint, highlightPaint;
	//条目的位置
	private Rect[] itemRects = null;
	/**
	 * selectedRect moves while dragging; selectedFrame and highlightFrame are recomputed from it
	 * in every onDraw.
	 */
	private Rect selectedRect, selectedFrame, highlightFrame;
	/**
	 * The constructor replaces this value with the middle index.
	 */
	private int selectedIndex = 3;

	//文本定位: 文本Y位置
	private int itemTextY, selectedTextY;
	//条目顶部的y位置
	private final int topMargin = 30;
	//条目之间的间隙
	private final int itemGap = 4;
	//选定边框的边界
	private final int frameInset = 11;//inPixels
	//条目文本的垂直偏移
	private int itemTextOffset = 0;
	//选中文本的垂直偏移和两侧边距
	private int selectedTextOffset,sidePadding = 60;

	//条目宽度和一半的条目宽度
	private int itemWidth,halfItemWidth = 0;
	
	//是否正在拖动选中框
	private boolean dragging = false;
	
	// 上一个x位置
	private float touchX = -1;
	/**
	 * Receives every touch event first; its callbacks set dragging, move selectedRect and snap the
	 * box.
	 */
	private GestureDetector gestureDetector;
	
	/* ==================================================
	 * Interfaces
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(int index);
	}
	private OnItemSelectedListener listener;

	public DragItemScrollView(Context context) {
		this(context, null, 0);
	}

	public DragItemScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragItemScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 读取条目文本
		TypedArray a = context.obtainStyledAttributes(attrs,ResourceIds.StyleableIds.DragItemScrollView);
		items = a.getTextArray(ResourceIds.StyleableIds.DragItemScrollView_items);
		// The items attribute is required, since items.length is read right away. The middle index
		// rounds down: 5 items give ceil(1.5) = 2 and 4 items give ceil(1.0) = 1.
		a.recycle();

		// 初始化选定的项目
		selectedIndex = (int) Math.ceil((double) items.length / 2d - 1);
		// 初始化矩形
		itemRects = new Rect[items.length];

		// 拖动时选中框外的高亮边框
		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(getResources().getColor(ResourceIds.ColorIds.dragHighlight));
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(4);

		// 选中框的渐变填充,着色器在onLayout中设置
		selectedPaint = new Paint();

		// 条目框的填充
		itemPaint = new Paint();
		itemPaint.setAntiAlias(true);
		itemPaint.setColor(getResources().getColor(ResourceIds.ColorIds.dragItem));

		// 条目文本
		itemTextPaint = new Paint();
		itemTextPaint.setAntiAlias(true);
		itemTextPaint.setColor(getResources().getColor(ResourceIds.ColorIds.dragItemText));
		itemTextPaint.setTextSize(getResources().getDimension(ResourceIds.DimenIds.dragItemTextSize));
		//计算文本布局居中的盒子
		Paint.FontMetrics fM = itemTextPaint.getFontMetrics();
		// Baseline offset that centers text vertically: with ascent -28, descent 7 and leading 0,
		// it is (int)(35 / 2 - 7) = 10 px below the box center.
		itemTextOffset = (int)(((Math.abs(fM.ascent)+Math.abs(fM.leading)+Math.abs(fM.descent))/2)-Math.abs(fM.descent));

		// 这处理选定项框的颜色，选中的文本
		selectedTextPaint = new Paint();
		selectedTextPaint.setAntiAlias(true);
		selectedTextPaint.setColor(getResources().getColor(ResourceIds.ColorIds.dragSelectedText));
		selectedTextPaint.setTextSize(getResources().getDimensionPixelSize(ResourceIds.DimenIds.dragSelectedTextSize));
		//计算文本布局居中的盒子
		Paint.FontMetrics fM2 = selectedTextPaint.getFontMetrics();
		selectedTextOffset = (int)(((Math.abs(fM2.ascent)+Math.abs(fM2.leading)+Math.abs(fM2.descent))/2)-Math.abs(fM2.descent));

		// 选中框和高亮边框的矩形
		highlightFrame = new Rect();
		selectedFrame = new Rect();

		//两侧边距
		sidePadding = AppInfo.dpToPx(30f);
		// 手势检测,也处理单击事件
		gestureDetector = new GestureDetector(context, new ScrollGestureListener());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		//绘制条目
		for(int i = 0, len = itemRects.length;i<len;i++) {
			Rect rect = itemRects[i];

			canvas.drawRect(rect, itemPaint);
			// 绘制文本
			String text = (String) items[i];
			int textWidth = (int) itemTextPaint.measureText(text);
				// 项目居中
			int right = rect.right;
			// This reduces to the item center minus half the text width: right 266 and itemWidth
			// 176 put a 40 px wide text at 266 - 88 - 20 = 158.
			int textX = (right + rect.right - itemWidth) / 2 - textWidth / 2;
			canvas.drawText(text,textX, itemTextY, itemTextPaint);
		}
		//最终计算边框的选定项目：
		selectedFrame.set(selectedRect.left - frameInset,selectedRect.top - frameInset,
				selectedRect.right + frameInset,selectedRect.bottom+ frameInset);

		//拖动时绘制高亮边框：
		if(dragging) {
			// The highlight is drawn before the gradient fill, so the fill covers its inner part
			// and only the outer band stays visible.
			highlightFrame.set(selectedFrame.left - 4,selectedFrame.top - 4,selectedFrame.right + 4,
					selectedFrame.bottom + 4);
			canvas.drawRect(highlightFrame, highlightPaint);
		}
		//用渐变填充选中框
		canvas.drawRect(selectedFrame, selectedPaint);
		
		// 绘制选中的文本：
		String text = (String) items[selectedIndex];
		int size = (int) selectedTextPaint.measureText(text);
		final int left = selectedFrame.left;
		// The selected text is centered horizontally inside the frame.
		canvas.drawText(text, (selectedFrame.width() - size) / 2 + left, selectedTextY,selectedTextPaint);
	}

	/**
	 * Items are squares with itemWidth on each side, starting at sidePadding and stepping by
	 * itemWidth + itemGap.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 按条目数量布局条目矩形
		int itemCount = items.length;
		//让他们有足够的空间的项目将显示在屏幕上。
		int w = (getWidth() - (int) ((itemCount - 1) * itemGap) - sidePadding * 2) / itemCount;
		this.itemWidth = w;
		this.halfItemWidth = itemWidth / 2;
		int x = sidePadding;
		for(int i = 0;i<itemCount;i++) {
			Rect rect = new Rect(x, topMargin, x + itemWidth, topMargin + itemWidth);
			itemRects[i] = rect;
			x += itemWidth + itemGap;
		}
		//条目文本的基线：
		itemTextY = 0 + itemRects[selectedIndex].height()/2 + itemTextOffset+itemRects[selectedIndex].top;

		// This is a copy, so moving the selection box leaves the item rectangle unchanged.
		selectedRect = new Rect(itemRects[selectedIndex]);
		selectedTextY = 0 + selectedRect.height()/2 + selectedTextOffset+selectedRect.top;

		final Rect rect = selectedRect;
		// The gradient runs top to bottom over the box height and does not vary across x, so the
		// box looks the same wherever it is dragged horizontally.
		LinearGradient mLSb = new LinearGradient(rect.width() / 2,rect.top, rect.width() / 2, rect.bottom,
						new int[]{
							getResources().getColor(ResourceIds.ColorIds.dragGradientStart),
							getResources().getColor(ResourceIds.ColorIds.dragGradientEnd)},
						new float[] { 0.1f,1 }, Shader.TileMode.MIRROR);
		selectedPaint.setShader(mLSb);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is forced to 2 * topMargin + itemWidth. itemWidth is computed here from the width.
		int itemCount = items.length;
		// Uses the same formula as onLayout so the height fits the square items; with the example
		// above the height becomes 30 + 176 + 30 = 236.
		this.itemWidth = (MeasureSpec.getSize(widthMeasureSpec) - (itemCount - 1) * itemGap - sidePadding * 2) / itemCount;
		this.halfItemWidth = itemWidth / 2;
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(topMargin + itemWidth + topMargin,MeasureSpec.EXACTLY));
	}

	/** 处理拖动、单击和快速滑动 */
	private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			dragging = true;
			invalidate();
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY) {
			if(e2.getX() > itemWidth/2 &&
					e2.getX() < getWidth()-itemWidth/2) { // 保持x位置,不允许滚动到完成左或右!
				// The box follows the finger by the negated scroll delta. updateSelection(false)
				// updates the index during the drag without snapping or notifying.
				selectedRect.offset(-(int)distanceX, 0);
				updateSelection(false);
			}
			// Recorded even when the box did not move, so a later snap centers on the last finger
			// position.
			touchX = e2.getX();
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			touchX = e.getX();
			snapToSelection(); // 吸附到最近的条目
			return false;
		}
		/**
		 * A fling snaps at the last touchX that onScroll recorded.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			snapToSelection(); // 吸附到最近的条目
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch(event.getAction()) {
			// When onSingleTapUp or onFling ran for this ACTION_UP, they already snapped and
			// cleared dragging, so this branch snaps only a drag that ended without either.
			case MotionEvent.ACTION_UP:
				if(dragging == true) {
					touchX = event.getX();
					snapToSelection(); // 吸附到最近的条目
				}
		}
		invalidate();
		// Consumes every event so the rest of the gesture keeps arriving at this view.
		return true;
	}

	/**
	 * 根据触摸位置吸附到最近的条目,并结束拖动。
	 */
	private void snapToSelection()
	{
		// Centers the box on the finger before the index lookup.
		this.selectedRect.offsetTo((int)this.touchX-this.itemWidth/2,this.selectedRect.top);
		this.dragging = false;
		this.updateSelection(true);
	}

	/**
	 * 确定哪一个项目选中的时候，这取决于位置左矩形。
	 * 选定项的索引也在这里更新了。
	 *
	 * @param notifyListener 是否吸附到所选条目并通知侦听器。
	 */
	private void updateSelection(boolean notifyListener) {
		int len = itemRects.length;
		for (int i = 0; i < len; i++) {
			Rect rect = itemRects[i];
			// Because the box and the items share one width, this holds when the box's left edge
			// lies within half an item of an item's left edge. With items at left 90 and 270 and
			// width 176, a box at left 200 fails item 0 (right 376 is not below 266 + 88) and
			// matches item 1. If no item matches, the index stays unchanged.
			if (selectedRect.left >= (rect.left - this.halfItemWidth) &&
					selectedRect.right < (rect.right + this.halfItemWidth)) {
				selectedIndex = i;
				break;
			}
		}

		// 吸附到所选条目并通知侦听器
		if (notifyListener) {
			// The listener is called on every snap, even when the index did not change.
			Rect snappedRect = itemRects[selectedIndex];
			selectedRect = new Rect(snappedRect);
			if(listener != null) {
				listener.onItemSelected(selectedIndex);
			}
		}
	}

	/**
	 * 重置指定的所选索引,越界时选中中间的条目
	 * @param index 项目的位置。
	 */
	public final void setSelectedIndex(int index)
	{
		// Does not notify the listener; the box is copied from the item rectangle of the last
		// layout.
		this.selectedIndex = index;
		if(this.selectedIndex >= this.items.length||selectedIndex < 0) {
			this.selectedIndex = (int)(Math.ceil((double) items.length / 2d - 1));
		}
		this.selectedRect = new Rect(itemRects[selectedIndex]);
		invalidate();
	}

	/**
	 * 直接设置的通知侦听器
	 */
	public final void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.listener = onItemSelectedListener;
	}
}
