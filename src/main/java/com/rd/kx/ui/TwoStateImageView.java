/*
 * Image view that paints a black background under its image, skips drawing when its bitmap has
 * been recycled, and dims its image while disabled.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 两态图片控件
 */
public class TwoStateImageView extends ImageView
{
    private final float disabledAlpha = .4F;
    private boolean dimWhenDisabled = true;

    /**
     * The Constructor
     *
     * @param context   Context
     * @param attrs     Attributes
     */
    public TwoStateImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TwoStateImageView(Context paramContext)
    {
        this(paramContext, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        if (dimWhenDisabled)
        {
            // While dimWhenDisabled is set, enabling restores full image alpha 255 and disabling
            // lowers it to 102, which is 40 percent of 255. Both go through
            // ImageView.setAlpha(int).
            if (flag)
            {
                setAlpha(255);
            }
            else
            {
                setAlpha(102);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas paramCanvas)
    {
        // The black fill covers the whole canvas, so any area the image leaves uncovered shows
        // black.
        paramCanvas.drawColor(Color.BLACK);
        if (getDrawable() instanceof BitmapDrawable)
        {
            BitmapDrawable localBitmapDrawable = (BitmapDrawable)getDrawable();
            // Returns before super.onDraw because drawing a recycled bitmap throws; the black fill
            // is still shown.
            if ((localBitmapDrawable != null) && (localBitmapDrawable.getBitmap() != null) && (localBitmapDrawable.getBitmap().isRecycled()))
                return;
        }
        super.onDraw(paramCanvas);
    }
}
