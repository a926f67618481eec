package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The slot between two clips: it names the transition chosen for it. While the slot is the one
 * being set it shows the label of the transition picked in the list, selected; released, it goes
 * back to the name of its own transition.
 */
public class TransitionView extends TextView {
    private String description = "";

    public TransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names the slot's own transition.
     */
    public final void setDescription(String description) {
        this.description = description;
        setText(description);
    }

    /**
     * Shows a picked transition's label, selected.
     */
    public final void setLabel(String label) {
        setText(label);
        setSelected(true);
    }

    /**
     * {@link #setLabel} with the label's string resource.
     */
    public final void setCurrentIndex(int labelResId) {
        setLabel(getResources().getString(labelResId));
    }

    /**
     * @return the name shown
     */
    public final String getLabel() {
        return getText().toString();
    }

    public final void release() {
        setSelected(false);
        setText(description);
    }
}
