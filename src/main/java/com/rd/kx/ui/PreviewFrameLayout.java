package com.rd.kx.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * An auto-resized layout with given aspect ratio.
 */
public class PreviewFrameLayout extends RelativeLayout {

    /**
     * Width divided by height. setAspectRatio only ever stores a positive value.
     */
    private double aspectRatio;

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            // Default 4:3 ratio. It is skipped when the view is shown in the layout editor.
            setAspectRatio(1.3333333333333333D);
        }
    }

    /**
     * Sets width:height aspect ratio.
     *
     * @param ratio aspect ratio in width:height.
     * @return returns true if a layout request is posted; otherwise, false.
     */
    public final boolean setAspectRatio(double ratio) {
        boolean success = false;
        // Non-positive ratios are ignored. A ratio equal to the current one posts no layout
        // request.
        if (ratio > 0.0D && aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
            success = true;
        }
        return success;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        width -= horizontalPadding;
        height -= verticalPadding;

        double aspectRatio = this.aspectRatio;
        // Fits the largest box of the ratio inside the padded space. At 4:3, 1000x600 gives width
        // 600*1.333+0.5 = 800, and 600x1000 gives height 600/1.333+0.5 = 450.
        if ((double) width > (double) height * aspectRatio) {
            width = (int)((double) height * aspectRatio + 0.5D);
        } else {
            height = (int)((double) width / aspectRatio + 0.5D);
        }

        width += horizontalPadding;
        height += verticalPadding;
        // 1073741824 is MeasureSpec.EXACTLY, so the fitted box with padding added back becomes a
        // fixed size.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
    }
}
