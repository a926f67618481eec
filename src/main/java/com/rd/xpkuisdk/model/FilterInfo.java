/*
 * Serializable description of one filter: a hint, a text colour, a filter type number and start
 * and end value arrays. The single constructor fixes all of them, and getters read them back.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Arrays;

public final class FilterInfo implements Serializable {

    private int textDefaultColor = Color.WHITE;
    private String hint;
    /**
     * 滤镜类型
     */
    private int filterIndex;

    public final String getHint() {
        return hint;
    }

    public final int getTextDefaultColor() {
        return textDefaultColor;
    }

    /**
     * These two-element defaults are always replaced by the constructor, which assigns whatever
     * arrays the caller passes, null included.
     */
    private float[] startValues = new float[]{0.3f, 0.3f};
    private float[] endValues = new float[]{0.6f, 0.6f};


    /**
     * 初始化滤镜信息
     *
     * @param hint             描述
     * @param textDefaultColor 文字颜色
     * @param startValues      初始值
     * @param endValues        结束值
     * @param filterIndex      滤镜类型
     */
    public FilterInfo(String hint, int textDefaultColor, float[] startValues, float[] endValues, int filterIndex) {
        this.hint = hint;
        this.filterIndex = filterIndex;
        // Arrays are kept by reference and the getters return the same arrays, so edits made by
        // the caller show up in this object.
        this.endValues=endValues;
        this.startValues =startValues;
        this.textDefaultColor = textDefaultColor;
    }

    @Override
    public final String toString() {
        return "FilterInfo2 [hint=" + hint + ", textDefaultColor=" + textDefaultColor
                + ", filterIndex="
                + filterIndex + ", start="
                + Arrays.toString(startValues)
                + ", end="
                + Arrays.toString(endValues)
                + "]";
    }

    public final float[] getStartValues() {
        return startValues;
    }

    public final float[] getEndValues() {
        return endValues;
    }
}
