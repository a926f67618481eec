package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rd.xpkuisdk.ResourceIds;

/**
 * A list item's picture with a frame: the highlight colour while the item is selected, the warning
 * colour while it is marked (select) for deletion.
 */
public class ExtListItemView extends ImageView {
    private Bitmap thumbnail;
    private boolean marked;
    private final Paint framePaint = new Paint();

    public ExtListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDimension(ResourceIds.DimenIds.borderWidth));
    }

    public final void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
        setImageBitmap(bitmap);
    }

    /**
     * The picture shown, or null before one is set.
     */
    public final Bitmap getSnapshot() {
        return thumbnail;
    }

    /**
     * Marks the item for deletion.
     */
    public final void select() {
        marked = true;
        invalidate();
    }

    public final void deselect() {
        marked = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (marked || isSelected()) {
            framePaint.setColor(getResources().getColor(
                    marked ? ResourceIds.ColorIds.itemMarked : ResourceIds.ColorIds.colorHighlight));
            float inset = framePaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
        }
    }
}
