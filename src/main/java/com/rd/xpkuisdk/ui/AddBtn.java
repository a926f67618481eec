/*
 * Draws an add button: an outline around the whole view plus a centred plus sign made of two
 * filled bars, both in the add_btn colour. Sizes come from fixed pixel fields, except the outline
 * width, which is read from a dimension resource.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DimenIds;

/**
 * 添加按钮--自定义View
 */
public class AddBtn extends View
{
    /**
     * 文本画笔
     */
    private Paint mTxtPaint = new Paint();

    public AddBtn(Context context)
    {
        this(context, null, 0);
    }

    public AddBtn(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AddBtn(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mTxtPaint.setColor(getResources().getColor(ColorIds.add_btn));// 文本颜色
        mTxtPaint.setAntiAlias(true);// 抗锯齿
        // mStrokePaint and the field defaults below are assigned by their initializers before this
        // body runs, so using them here is valid; the resource value replaces the default of 2.
        strokeWidth = getResources().getDimensionPixelSize(DimenIds.add_btn_stroke);
        // 笔触画笔
        mStrokePaint.setColor(getResources().getColor(ColorIds.add_btn));
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(strokeWidth);
    }

    /** 笔触画笔 */
    private Paint mStrokePaint = new Paint();

    private int strokeWidth = 2;
    private int txtWidth = 6;
    private int margin = 20;

    @Override
    protected void onDraw(Canvas canvas)
    {
        // For a 100×80 view with margin 20 and bar width 6, the horizontal bar spans x 20–80, y
        // 37–43 and the vertical bar x 47–53, y 20–60. The outline is stroked on the view's own
        // edges, so half its width falls outside the bounds.
        super.onDraw(canvas);
        // 绘笔触
        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mStrokePaint);
        // 绘+号
        canvas.drawRect(new Rect(margin, this.getHeight() / 2 - txtWidth / 2, this.getWidth() - margin, this.getHeight() / 2
                + txtWidth / 2), mTxtPaint);// +号横线
        canvas.drawRect(new Rect(this.getWidth() / 2 - txtWidth / 2, margin, this.getWidth() / 2 + txtWidth / 2, this
                .getHeight() - margin), mTxtPaint);// +号竖线
    }

}
