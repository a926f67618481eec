/*
 * Plots a progress curve with a draggable cursor bar. addPoint turns an index and a ratio into a
 * screen point (x = index × pixelsPerUnit, y = height × ratio), stores it in dataPoints keyed by
 * index and extends path with a smoothed segment; rebuildPath regenerates the path from the stored
 * points, first dropping those at or past a boundary while recording. Touches near the cursor's
 * edges drag it and report the index under its left edge to the Listener. setScale has to be
 * called before points are added, since pixelsPerUnit stays 0 until a scale and a non-zero width
 * are known.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.model.ChartProgressInfo;

/**
 * 曲线图--自定义View
 */
public class ChartView extends View
{
    /**
     * 曲线画笔
     */
    private Paint curvePaint;

    /**
     * 坐标轴画笔
     */
    private Paint axisPaint;

    /**
     * 滑块画笔
     */
    private Paint cursorPaint;

    /**
     * 滑块矩形
     */
    private Rect cursorRect;

    /**
     * 上一座标点
     */
    private Point lastPoint;

    /**
     * 视图宽,高度
     */
    private int viewWidth, viewHeight;

    /**
     * Curve built incrementally by appendSegment and replaced wholesale by rebuildPath; onDraw
     * only strokes it.
     */
    private Path path = new Path();

    /**
     * 是否在拖动滑块
     */
    private boolean drag = false;

    /**
     * 分辨率 1倍
     */
    private int scale = 1;

    /**
     * 每刻度代表多少像素
     */
    private double pixelsPerUnit = 0;

    /**
     * 图表监听器
     */
    private Listener listener;

    /**
     * 点集合
     */
    private SparseArray<ChartProgressInfo> dataPoints;

    /**
     * 标记Recoder是否已经启动
     */
    private boolean isRecording = false;

    /**
     * 标记Chart是否可以更新
     */
    private boolean canUpdate = true;
    /**
     * Set to Hand by the constructor and by every rebuildPath; otherwise only setMode changes it.
     */
    private Mode mode;

    public ChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        axisPaint = new Paint();
        axisPaint.setColor(getResources().getColor(ColorIds.chart_axis));
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(2);

        curvePaint = new Paint();
        curvePaint.setColor(getResources().getColor(ColorIds.chart_curve));
        curvePaint.setStrokeWidth(3);
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setAlpha(200);

        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(ColorIds.chart_curve));
        cursorPaint.setAntiAlias(true);

        // getBottom() is still 0 in the constructor, so the cursor has no height until addPoint or
        // moveCursorTo resets it.
        cursorRect = new Rect(0, 0, 10, getBottom());
        dataPoints = new SparseArray<ChartProgressInfo>();

        mode = Mode.Hand;
    }

    /**
     * 为曲线添加一个点
     * 
     * @param p
     *            点的坐标
     */
    private void appendSegment(Path path, Point p)
    {
        // Each new point is joined by a quadratic curve whose control point is the previous point
        // and whose end is the midpoint between them, which rounds off corners; for (0,50) then
        // (10,30) the curve ends at (5,40). A point whose x is not greater than the last one adds
        // nothing to the path but still becomes lastPoint.
        if (lastPoint == null)
        {
            // 如果是新的path，以当前点为起点
            path.moveTo(p.x, p.y);
        } else
        {
            // 使用屏幕坐标作为端点
            if (lastPoint.x < p.x)
            {
                int midX = (lastPoint.x + p.x) / 2, midY = (lastPoint.y + p.y) / 2;
                path.quadTo(lastPoint.x, lastPoint.y, midX, midY);
            }
        }
        lastPoint = p;
    }

    /**
     * 实现了触控该view的事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false when not dragging lets the touch pass on; returning true keeps move and
        // up events coming while the cursor is held.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                drag = false;
                // A press within 15 pixels of either cursor edge starts a drag.
                if (Math.abs(cursorRect.left - event.getX()) < 15 || Math.abs(event.getX() - cursorRect.right) < 15)
                {
                    if (listener != null)
                    {
                        listener.onPressed();
                    }
                    drag = true;
                } else
                {
                    drag = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // listener is used without a null check here and in the move step, so setListener
                // has to run before the cursor can be dragged.
                if (drag && event.getX() > 0)
                {
                    // Shifts the cursor so its centre sits under the finger while keeping its
                    // width.
                    int d = (int) (event.getX() - (cursorRect.right + cursorRect.left) / 2);

                    cursorRect.set(cursorRect.left + d, cursorRect.top, cursorRect.right + d, cursorRect.bottom);

                    // Converts the left edge to an index: with viewWidth 1000 and scale 300, a
                    // left edge at 500 gives 500 × 300 / 1000 = 150; multiplying first means
                    // fractions drop only at the end.
                    int released = ((cursorRect.left) * scale / viewWidth);
                    listener.onReleased(released);
                }
                drag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag)
                {
                    if (event.getX() > 0)
                    {
                        int d = (int) (event.getX() - (cursorRect.right + cursorRect.left) / 2);

                        cursorRect.set(cursorRect.left + d, cursorRect.top, cursorRect.right + d, cursorRect.bottom);

                        int dragged = ((cursorRect.left) * scale / viewWidth);
                        listener.onDragged(dragged);
                    }
                }
                break;
            // Any other action ends the drag.
            default:
                drag = false;
                break;
        }
        if (drag)
        {
            invalidate();
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * 设置图表监听器
     * 
     * @param listener
     *            图表监听器
     */
    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * 根据需要重绘
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save();
        canvas.restore();
        // 绘曲线,数据集合大小>2
        if (dataPoints.size() > 2)
        {
            // The curve is drawn only with at least three stored points; the cursor is drawn in
            // every case.
            canvas.drawPath(path, curvePaint);
        }
        // 绘滑块
        canvas.drawRect(cursorRect, cursorPaint);
    }

    /**
     * 获取点集合
     * 
     * @return 以点对象为元素的列表
     */
    public final SparseArray<ChartProgressInfo> getPoints()
    {
        return dataPoints;
    }

    /**
     * 重新创建路径
     */
    public final void rebuildPath(int pointIndexBoundary)
    {
        // Pruning happens only while recording; otherwise every stored point is kept and the
        // argument has no effect.
        mode = Mode.Hand;
        // 提前声明不可更新，避免在删除的同时Chart尝试更新
        if (isRecording)
        {
            // canUpdate is cleared first so addPoint skips new points while the set is being
            // trimmed.
            canUpdate = false;
            synchronized (this)
            {
                // 丢掉此索引之后的点
                lastPoint = null;
                for (int i=0; i < dataPoints.size(); ++i)
                {
                    ChartProgressInfo d = dataPoints.valueAt(i);
                    if (d.getProgress() >= pointIndexBoundary)
                    {
                        dataPoints.removeAt(i);
                        // Stepping i back after removeAt keeps the element that shifted into slot
                        // i from being skipped.
                        i--;
                    }
                }
            }
            canUpdate = true;
        }
        lastPoint = null;
        // The path is rebuilt from scratch in ascending index order, since SparseArray keeps its
        // keys sorted.
        path = new Path();
        int size = dataPoints.size();
        for (int i = 0; i < size; i++)
        {
            ChartProgressInfo data = dataPoints.valueAt(i);
            appendSegment(path, data.getPoint());
        }
        if (size > 1)
        {
            Point p = dataPoints.valueAt(size - 1).getPoint();
            // appendSegment ends each segment at a midpoint, so this call carries the curve to the
            // final point itself; with points at x 0, 10, 20 the curve ends at 15 before this line
            // and at 20 after it.
            path.quadTo(p.x, p.y, p.x, p.y);
        }
        // The redraw is delayed by 150 ms after the rebuild.
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                invalidate();
            }
        }, 150);

    }

    /**
     * 设置标记为游标是否可以在路径修改后更新
     */
    public final void startRecording()
    {
        isRecording = true;
    }

    /**
     * 标记录制已停止
     */
    public final void stopRecording()
    {
        isRecording = false;
    }

    /**
     * 用于计算View的高，宽
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // With a scale set, every layout pass calls initScale, which appends a point at (0, half
        // height) to the current path.
        if (scale != 1)
        {
            initScale();
        }
    }

    /**
     * 初始化刻度
     */
    private void initScale()
    {
        if (pixelsPerUnit == 0)
        {
            // Computed once: with viewWidth 1000 and scale 250 each index step is 4 pixels. If the
            // width is still 0 the result is 0 and is recomputed on a later call.
            pixelsPerUnit = viewWidth / (scale + 0.0);
        }
        appendSegment(path, new Point(0, (int) (viewHeight * 0.5)));
    }

    /**
     * 设置分辨率
     * 
     * @param scale
     *            x轴刻度
     */
    public final void setScale(int scale)
    {
        this.scale = scale;
        initScale();
    }

    /**
     * 为列表添加一个点
     * 
     * @param index
     *            点的索引号
     * @param location
     *            点占有的区域
     * @param ratio
     *            纵坐标的比例
     */
    public final void addPoint(int index, RectF location, double ratio)
    {
        // Points are ignored while rebuildPath is trimming. A repeated index replaces the stored
        // entry, but the path gets a new segment only if x is greater than lastPoint's.
        if (canUpdate)
        {
            ChartProgressInfo data = new ChartProgressInfo();
            data.progressRatio = ratio;
            data.setProgress(index);
            // ratio 0 maps to the top edge and 1 to the bottom; height 200 and ratio 0.25 give y =
            // 50.
            Point p = new Point((int) (index * pixelsPerUnit), (int) (viewHeight * ratio));
            data.setPoint(p);
            data.setRect(location);

            // The cursor jumps to the new point, 5 pixels wide here against 10 in the constructor
            // and moveCursorTo.
            cursorRect.set(p.x, 0, p.x + 5, this.getHeight());

            dataPoints.put(index, data);
            appendSegment(path, data.getPoint());
            invalidate();
        }
    }

    /**
     * 清空点集合
     */
    public final void clearPoints()
    {
        // Only the stored points are cleared; path and lastPoint stay until rebuildPath runs.
        dataPoints.clear();
    }

    public final Mode getMode()
    {
        return mode;
    }

    public final void setMode(Mode mode)
    {
        this.mode = mode;
    }

    public enum Mode
    {
        /**
         * 自动
         */
        Auto,
        /**
         * 手动模式
         */
        Hand
    }
    /**
     * 移动滑块到指定Index
     * 
     * @param index
     *            目标索引
     */
    public final void moveCursorTo(int index)
    {
        // Uses the same index-to-pixel scale as addPoint, with a 10-pixel-wide bar of full view
        // height.
        cursorRect.set((int) (index * pixelsPerUnit), 0, (int) (index * pixelsPerUnit) + 10, getBottom());
        invalidate();
    }

    /**
     * 寻找与target最近的点
     */
    public final ChartProgressInfo findNearestPoint(int target)
    {
        ChartProgressInfo result = null;
        if (dataPoints.size() > 0)
        {
            // Ties go to the later point because of <=: for target 12 with points at 10 and 14,
            // the one at 14 is returned. With no points stored the result is null.
            int minDeltaIndex = Math.abs(dataPoints.valueAt(0).getProgress() - target);
            for (int i = 0, c = dataPoints.size(); i < c; i++)
            {
                ChartProgressInfo point = dataPoints.valueAt(i);
                int deltaIndex = Math.abs(point.getProgress() - target);
                if (deltaIndex <= minDeltaIndex)
                {
                    result = point;
                    minDeltaIndex = deltaIndex;
                }
            }
        }
        return result;
    }

    /**
     * 图表监听器
     */
    public interface Listener
    {
        /**
         * 拖动滑块时触发
         */
        public void onDragged(int index);

        /**
         * 释放时触发
         */
        public void onReleased(int index);

        /**
         * 开始拖动时触发
         */
        public void onPressed();
    }
}
