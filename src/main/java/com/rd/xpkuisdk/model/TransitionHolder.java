/*
 * One transition cell backed by a TransitionView. initView inflates the item layout, the
 * constructor sizes the view to 40 by 86 dp and wires its click, and the other methods pass
 * current index, label, description and release through to that view. A click on an item with an
 * index notifies the index listener, then asks the TransitionController's listener to select
 * targetIndex, or 0 when no target is set.
 */
package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.ui.TransitionView;

public final class TransitionHolder extends BaseTransitionItem {

    private TransitionView transitionView;
    private int groupIndex;
    private int currentIndex;
    private Context context2;

    /**
     * super calls initView, which assigns transitionView before this body runs. The field has no
     * initializer, so the value survives; giving it one would reset it to null before
     * setLayoutParams below.
     */
    public TransitionHolder(Context context, int groupIndex, int index, int currentIndex) {
        super(context, index);
        this.context2 = context;
        this.groupIndex = groupIndex;
        this.currentIndex = currentIndex;

        transitionView.setLayoutParams(new LinearLayout.LayoutParams(AppInfo.dpToPx(40f),
                AppInfo.dpToPx(86f)));
        transitionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Items whose index is -1 ignore clicks entirely.
                if (TransitionHolder.this.index != -1) {
                    if (indexListener != null)
                    {indexListener.onIndexChanged(TransitionHolder.this.index
                                    );}
                    // A negative targetIndex, including the default -1, selects index 0.
                    if (targetIndex < 0) {
                        TransitionController.getInstance().getListener().selectIndex(0);
                    } else {
                        TransitionController.getInstance().getListener().selectIndex(targetIndex);
                    }
                }
            }

        });
    }

    @Override
    @SuppressLint("InflateParams")
    public final void initView() {
        // Inflated with no parent, so the constructor sets the layout params instead.
        view = inflater.inflate(ResourceIds.LayoutIds.transitionItem, null);
        transitionView = (TransitionView) view.findViewById(ResourceIds.Ids.transitionView);

    }

    @Override
    public final void setCurrentIndex(int currentIndex) {
        // Kept here and forwarded to the view, so both hold the same index.
        this.currentIndex = currentIndex;
        transitionView.setCurrentIndex(currentIndex);
    }

    public final String getName() {
        return transitionView.getLabel();
    }

    public final void setLabel(String label) {
        transitionView.setLabel(label);
    }

    public final void setDescription(String description) {
        transitionView.setDescription(description);
    }

    @Override
    public final void release() {
        transitionView.release();
    }

}
