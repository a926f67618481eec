package com.rd.xpkuisdk.model;

import android.content.Context;

/**
 * A transition type in the list of transitions. Its index is the type.
 */
public final class TransitionItemView extends LabelItemView {

    public interface Listener {
        /** The type tapped. */
        void onTransitionSelected(int index);
    }

    public TransitionItemView(Context context, LabelInfo config, int type, final Listener listener) {
        super(context, new OnItemSelectListener() {
            @Override
            public void onItemSelected(int newIndex, BaseTransitionItem item) {
                listener.onTransitionSelected(newIndex);
            }
        }, config, type);
    }
}
