/*
 * A compound view that inflates a layout holding a count text and a label text into itself and
 * fills them from the count and text XML attributes. Callers switch its background between
 * selected and normal looks and set a right-hand popup icon on the label.
 */
package com.rd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landerix.lib.R;

/**
 * 可扩展的单选按钮
 */
public class ExtRadioButton extends LinearLayout {

    private TextView titleView;
    private TextView valueView;
    private View root;


    public ExtRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root the layout is attached here, and inflate returns the root, so
        // root is this view and backgrounds set on it cover the whole button.
        root = inflater.inflate(R.layout.ext_radio_button, this);
        titleView = (TextView) root.findViewById(R.id.ext_radio_count);
        valueView = (TextView) root.findViewById(R.id.ext_radio_text);

        // The count defaults to 0 when the attribute is absent; the array is recycled once both
        // values have been read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExtRadioButton);
        int value = array.getInteger(R.styleable.ExtRadioButton_count, 0);
        setValue(value);
        String text = array.getString(R.styleable.ExtRadioButton_text);
        valueView.setText(text);
        setNormalBackground();
        array.recycle();
    }

    public final void setSelectedBackground() {
        root.setBackgroundResource(R.drawable.local_menu_radiobutton_p);
    }

    public final void setNormalBackground() {
        root.setBackgroundResource(R.color.ext_radio_normal_bg);
    }

    public final void setValue(int v) {
        // Converted to a string because setText with a bare int would look it up as a resource id.
        titleView.setText("" + v);
        titleView.requestLayout();
    }


    /**
     * 显示悬浮框图标
     */
    public final void showPopupIcon() {
        Drawable img = getResources().getDrawable(R.drawable.local_video_show_popup_window);
        valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        // Replaces any padding from the layout: left, top and bottom become 0, right becomes 2.
        valueView.setPadding(0, 0, 2, 0);
    }

    /**
     * 隐藏图标
     */
    public final void hidePopupIcon() {
        Drawable img = getResources().getDrawable(R.drawable.local_video_hide_popup_window);
        valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        valueView.setPadding(0, 0, 2, 0);
    }

}
