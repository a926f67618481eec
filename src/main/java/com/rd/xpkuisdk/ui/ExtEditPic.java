package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.List;

/**
 * 文字卡片编辑框: the text card being typed, on its own background colour, with the font file it
 * is shown in. Its drawing is saved as the card's picture.
 */
public class ExtEditPic extends EditText {
    private int bgColor;
    private String ttfPath = "";

    public ExtEditPic(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBgColor(0xff000000);
    }

    public final void setBgColor(int color) {
        bgColor = color;
        setBackgroundColor(color);
    }

    public final int getBgColor() {
        return bgColor;
    }

    public final void setTtfPath(String path) {
        ttfPath = path;
    }

    /**
     * @return the font file of the text, or "" for the default font
     */
    public final String getTtfPath() {
        return ttfPath;
    }

    public final int getTextColorValue() {
        return getCurrentTextColor();
    }

    /**
     * @param lines the finished lines before the one being typed; the card keeps room for them all
     */
    public final void setTextLines(List<String> lines) {
        setMinLines(lines.size() + 1);
    }
}
