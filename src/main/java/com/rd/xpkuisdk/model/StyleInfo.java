/*
 * Holds the settings of one sticker or caption style as mutable public fields: download state and
 * local path, placement and size, text box, frame geometry, stroke, per-frame pictures and time
 * ranges, plus an optional FilterInfo. Callers read and write the fields directly; only filterInfo
 * goes through accessors, and toString dumps everything in one line.
 */
package com.rd.xpkuisdk.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 贴纸、字幕
 * 字幕信息
 */
public final class StyleInfo
{

    public String code;
    public String caption;
    public String icon;
    public String localPath;
    public long time = 0;
    public boolean isDownloaded = false;
    public int pid, type;
    public int originX, originY, extendPoint, extendSection, width, height;
    public float displayFactor = 1.0f;
    public float rotateAngle = 0;
    public int fid, duration;
    public int textLeft, textTop;
    public int textWidth, textHeight;
    public double frameX, frameY, frameWidth, frameHeight, alpha, centerScale;
    public String label, textFont;
    public int index = 0;
    /**
     * Pictures are keyed by an int in a SparseArray, so lookups go by key rather than list
     * position; it starts empty.
     */
    public SparseArray<TimedPicture> frames = new SparseArray<>();
    /**
     * Time ranges, empty by default.
     */
    public ArrayList<IntRange> timeList = new ArrayList<>();
    private FilterInfo filterInfo = null;

    public final FilterInfo getFilterInfo()
    {
        return filterInfo;
    }

    public final void setFilterInfo(FilterInfo filterInfo)
    {
        this.filterInfo = filterInfo;
    }

    public int strokeColor = 0;
    public int strokeWidth = 0;
    /**
     * Two floats, both 0.5 by default.
     */
    public float[] center = new float[] {0.5f, 0.5f};
    public com.rd.xpkuisdk.util.PreviewSizer.StyleType style = com.rd.xpkuisdk.util.PreviewSizer.StyleType.sub;

    @Override
    public String toString()
    {
        // Output labels do not always match field names: label prints as n=, displayFactor as
        // disf=, centerScale as c= and style as st=. center goes through Arrays.toString because
        // an array's own toString prints only its type and hash.
        return "StyleInfo [code=" + code + ", caption=" + caption + ", icon=" + icon + ", mlocalpath=" + localPath
                + ", nTime=" + time + ", isdownloaded=" + isDownloaded + ", pid=" + pid + ", type=" + type + ", x="
                + originX + ", y=" + originY + ", pExtend=" + extendPoint + ", extendSection=" + extendSection
                + ", disf=" + displayFactor + ", w=" + width + ", h=" + height + ", rotateAngle=" + rotateAngle
                + ", fid=" + fid + ", du=" + duration + ", tLeft=" + textLeft + ", tTop=" + textTop + ", tWidth="
                + textWidth + ", tHeight=" + textHeight + ", tFont=" + textFont + ", a=" + alpha + ", fx=" + frameX
                + ", fy=" + frameY + ", fw=" + frameWidth + ", fh=" + frameHeight + ", c=" + centerScale + ", n="
                + label + ", frameArry=" + frames + ", timeArrays=" + timeList + ", filterinfo2=" + filterInfo
                + ", strokeColor=" + strokeColor + ", strokeWidth=" + strokeWidth + ", centerxy=" + Arrays.toString(center)
                + ", st=" + style + "]";
    }

}
