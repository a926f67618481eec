/*
 * Radio group that wires every RadioButton found at any depth of its inflated children to one
 * shared listener, which keeps a single checked button and reports its id. Wiring happens once in
 * onFinishInflate, so only buttons present after inflation take part. The checkedButton field and
 * the updating flag are the state that the shared listener keeps between calls.
 */
package com.rd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose buttons may sit anywhere inside it, not only as its own children: checking
 * one unchecks the others and tells the listener the checked button's id.
 */
public class MyRadioGroup extends LinearLayout {

    /** Told the id of the button just checked. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener listener;
    private CompoundButton checkedButton;
    private boolean updating;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Unchecking events are ignored, so neither the nested callback from setChecked(false)
            // nor an uncheck by code changes checkedButton or reaches the listener.
            if (updating || !isChecked) {
                return;
            }
            // The flag brackets the uncheck of the previous button, so the callback that the
            // uncheck fires returns at once.
            updating = true;
            if (checkedButton != null && checkedButton != button) {
                checkedButton.setChecked(false);
            }
            updating = false;
            checkedButton = button;
            if (listener != null) {
                listener.onCheckedChanged(MyRadioGroup.this, button.getId());
            }
        }
    };

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attach(this);
    }

    private void attach(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (button.isChecked()) {
                    // If several buttons start checked, the last one met depth-first becomes
                    // checkedButton.
                    checkedButton = button;
                }
                button.setOnCheckedChangeListener(childListener);
            } else if (child instanceof ViewGroup) {
                attach((ViewGroup) child);
            }
        }
    }

    public final void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
