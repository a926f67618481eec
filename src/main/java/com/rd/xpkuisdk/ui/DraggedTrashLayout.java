package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The drop area shown during a drag. A DraggedView beside it selects it while the dragged item is
 * over it, so its views can show that lifting the finger drops the item there.
 */
public class DraggedTrashLayout extends FrameLayout {

    public DraggedTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
