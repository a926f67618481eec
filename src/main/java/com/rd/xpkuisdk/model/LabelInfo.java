/*
 * Label settings for a list item: kind, order, hint, and text that comes either from a literal
 * string or from a string resource resolved through resolveText.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;

/**
 * 标签配置类
 */
public final class LabelInfo {

    private int kind;
    private String text;
    private int textResId;// 文字资源id 如果id =0 则直接显示text文字
    private int order = -1;
    private String hint;

    public LabelInfo(int kind, int resId, int order, String text, String hint) {
        this.kind = kind;
        this.textResId = resId;
        this.order = order;
        this.text = text;
        this.hint = hint;
    }

    /**
     * Leaves the resource id at 0 and the hint null, so the literal text is the only text.
     */
    public LabelInfo(int kind, String text, int order) {
        this.kind = kind;
        this.text = text;
        this.order = order;
    }

    public final int getKind() {
        return kind;
    }

    public final String getText() {
        return resolveText(null);
    }

    /**
     * With a context and a nonzero resource id, this replaces text with the resource string, so
     * later getText calls return that string. getText passes null and returns the stored text as
     * it is.
     */
    public final String resolveText(Context context) {
        if (context != null && textResId != 0) {
            text = context.getResources().getString(textResId);
        }
        return text;
    }

    public final int getTextResId() {
        return textResId;
    }

    public final int getOrder() {
        return order;
    }

    public final String getHint() {
        return hint;
    }

}
