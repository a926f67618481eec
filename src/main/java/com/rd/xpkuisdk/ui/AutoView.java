/*
 * Shows a label bubble with an arrow pointing at a slot, stacking an arrow View and a TextView
 * vertically in an order chosen by arrowFirst. updateLayout sets the text, picks the arrow
 * drawable, builds margins and adds both children; measureSize is then called once the label has a
 * real width, to recompute the arrow position, optionally from a ratio of the label width, and to
 * report the combined size. The arrow is placed from the left when the relative flag is set, or
 * measured back from the label's right edge otherwise.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DimenIds;
import com.rd.xpkuisdk.ResourceIds.DrawableIds;

/**
 * 卡槽点击时的提示视图
 */
public class AutoView extends LinearLayout
{
    /**
     * 箭头所在的View
     */
    private View arrow;

    /**
     * 箭头大小
     */
    private final int arrowSize = 45;

    /**
     * 卡槽UI标签
     */
    private String text;

    private TextView label;
    /**
     * arrowAtEnd keeps the relative flag of updateLayout: true places the arrow from the left
     * edge, false from the label's right edge.
     */
    private boolean arrowFirst, arrowAtEnd;
    /**
     * Fraction of the label width where measureSize centres the arrow; 0 keeps the offset from
     * updateLayout.
     */
    private double ratio;
    private int arrowOffset;
    private Paint paint = new Paint();

    public AutoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        context.getResources().getDimensionPixelSize(DimenIds.auto_view_spacing);
        this.setOrientation(LinearLayout.VERTICAL);
        label = new TextView(context);
        label.setText(text);
        label.setTextSize(15);
        paint.setTextSize(15);
        paint.setAntiAlias(true);
        label.setTextColor(getResources().getColor(ColorIds.auto_view_text));
        label.setPadding(8, 8, 8, 8);
        label.setBackgroundResource(DrawableIds.auto_view_label_bg);
        arrow = new View(context);
    }

    /**
     * 更新布局
     * 
     * @param arrowFirst
     *            箭头是否在上方
     * @param offset
     *            箭头相对media左边界的偏移量
     * @param resId
     *            标签文本资源ID
     * @param relative
     *            箭头是否从左侧定位
     * @param ratio
     *            箭头在标签宽度上的位置比例
     */
    public final void updateLayout(boolean arrowFirst, int offset, int resId, boolean relative, double ratio)
    {
        this.arrowFirst = arrowFirst;
        this.arrowAtEnd = relative;
        this.ratio = ratio;
        // An offset of -1 hides the arrow, though its margins are still computed and it is still
        // added.
        if (offset == -1)
        {
            arrow.setVisibility(View.GONE);
        }
        text = label.getResources().getString(resId);
        // 22 is arrowSize / 2 in integer division, so the arrow's centre lands near offset; offset
        // 100 gives a left margin of 78 and a 45-pixel arrow spanning 78–123.
        arrowOffset = offset - 22;// 修正箭头偏移
        label.setText(text);
        LayoutParams llParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(llParam);
        LayoutParams arrowParas = new LayoutParams(arrowSize, arrowSize);
        if (arrowFirst)
        {
            arrow.setBackgroundResource(DrawableIds.auto_view_arrow_up);
            if (relative)
            {
                arrowParas.setMargins(arrowOffset, 0, arrowOffset + arrowParas.width, arrowParas.height);
            } else
            {
                // 从右侧寻找进行焦点定位
                int rightX = label.getWidth() - arrowOffset;
                // Before the label has been laid out getWidth() is 0, so rightX is just
                // -arrowOffset; measureSize repeats this once real widths exist.
                arrowParas.setMargins(rightX - arrowParas.width, 0, rightX, arrowParas.height);
            }
            arrow.setLayoutParams(arrowParas);
            // addView throws if a view already has a parent, and both children are added here on
            // every call, so updateLayout can run only once per instance.
            addView(arrow);
            // The arrow's bottom margin equals its 45-pixel height; this top margin of -45 cancels
            // it, so the label starts right under the arrow instead of 45 pixels lower.
            llParam.setMargins(0, -arrowParas.bottomMargin, 0, 0);
            label.setLayoutParams(llParam);
            addView(label);
        } else
        {
            // Arrow below: the label is added first, and the arrow's margins follow the same left
            // or right rule as above.
            label.setLayoutParams(llParam);
            addView(label);
            if (relative)
            {
                arrowParas.setMargins(arrowOffset, 0, arrowOffset + arrowParas.width, arrowParas.height);
            } else
            {
                // 从右侧寻找进行焦点定位
                int rightX = label.getWidth() - arrowOffset;
                arrowParas.setMargins(rightX - arrowParas.width, 0, rightX, arrowParas.height);
            }
            arrow.setBackgroundResource(DrawableIds.auto_view_arrow_down);
            arrow.setLayoutParams(arrowParas);
            addView(arrow);
        }
    }

    /**
     * 测算宽高
     */
    public final int[] measureSize()
    {
        // Fresh params each call; margins are rebuilt from the current arrowOffset and applied
        // without adding the views again.
        LayoutParams layoutParams = new LayoutParams(arrowSize, arrowSize);
        if (ratio != 0)
        {
            // With label width 200, ratio 0.25 and a 45-pixel-wide arrow: 200 × 0.25 − 22 = 28,
            // which centres the arrow a quarter of the way across the label.
            arrowOffset = (int) (label.getWidth() * ratio - arrow.getWidth() / 2);
        }
        if (arrowFirst)
        {
            if (arrowAtEnd)
            {
                layoutParams.setMargins(arrowOffset, 0, arrowOffset + layoutParams.width, layoutParams.height);
            } else
            {
                // 从右侧寻找进行焦点定位
                int rightX = label.getWidth() - arrowOffset;
                layoutParams.setMargins(rightX - arrowSize, 0, rightX, layoutParams.height);
            }
            arrow.setLayoutParams(layoutParams);
        } else
        {
            if (arrowAtEnd)
            {
                layoutParams.setMargins(arrowOffset, 0, arrowOffset + layoutParams.width, layoutParams.height);
            } else
            {
                // 从右侧寻找进行焦点定位
                int rightX = label.getWidth() - arrowOffset;
                layoutParams.setMargins(rightX - arrowSize, 0, rightX, layoutParams.height);
            }
            arrow.setLayoutParams(layoutParams);
        }
        // Both sizes come from the last layout pass, so they are 0 until the views are laid out;
        // the margins set above take effect only at the next layout.
        return new int[] { label.getWidth(), label.getHeight() + arrow.getHeight() };
    }
}
