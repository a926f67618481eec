/*
 * Describes one slot on a timeline: drawing offsets, a label and the start and end positions of
 * its bound media. A static counter shared by every instance spaces the default positions, so each
 * new Slot gets its own 1000-wide range at 2000 steps until a setter overrides it.
 */
package com.rd.xpkuisdk.model;

/**
 * 卡槽类
 */
public final class Slot
{
    /**
     * Starts at -1 so that the first Slot built gets number 0; nothing in this class resets it.
     */
    private static int instanceCount = -1;

    public Slot()
    {
        instanceCount++;
        // Field initializers such as startPos = 0 run before this body even though they appear
        // below it, so these values stick; the third Slot, for example, gets startPos 4000 and
        // endPos 5000.
        startPos = instanceCount * 2000;
        endPos = startPos + 1000;
    }

    /** 卡槽绘制的x坐标 */
    private int left = 0;

    /** 卡槽绘制的y坐标 */
    private int top = 0;

    /** 卡槽的偏移X像素 */
    private int offsetX = 0;

    /** 卡槽的偏移Y像素 */
    private int offsetY = 0;

    /** 绑定媒体文件在时间线上的起始位置 */
    private int startPos = 0;

    /** 绑定媒体文件在时间线上的结束位置 */
    private int endPos = 0;

    /** 卡槽的标签 */
    private String label = null;

    /**
     * 获取 卡槽的偏移X像素
     */
    public final int getOffsetX()
    {
        return offsetX;
    }

    /**
     * 设置 卡槽的偏移X像素
     * 
     * @param offsetX
     *            卡槽的偏移X像素
     */
    public final void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }

    /**
     * 获取 卡槽的偏移Y像素
     */
    public final int getOffsetY()
    {
        return offsetY;
    }

    /**
     * 设置 卡槽的偏移Y像素
     * 
     * @param offsetY
     *            卡槽的偏移Y像素
     */
    public final void setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
    }

    /**
     * 获取 卡槽的标签
     */
    public final String getLabel()
    {
        return label;
    }

    /**
     * 设置 卡槽的标签
     * 
     * @param label
     *            卡槽的标签
     */
    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final int getStartPos()
    {
        return startPos;
    }

    public final void setStartPos(int startPos)
    {
        this.startPos = startPos;
    }

    public final int getEndPos()
    {
        return endPos;
    }

    public final void setEndPos(int endPos)
    {
        this.endPos = endPos;
    }

    /**
     * Returns the number of the most recently created Slot, or -1 if none exists yet; the count of
     * Slots built is this value plus one.
     */
    public static int getInstanceCount()
    {
        return instanceCount;
    }

}
