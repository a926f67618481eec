/*
 * Describes one caption overlay: its text and picture path, the time window it shows in, pixel
 * size, left/top position values, font file, text size, colour, style, rotation, scale factor,
 * anchor point and entrance animation. Several fields can be reached under two names
 * (getAnchor/getCenterXY, getAngle/getRotateAngle, getColor/getTextColor,
 * getFilterIndex/getFilterId, getFontPath/getTtfLocalPath, getScale/getDisf,
 * setImagePath/setPicPath), and either name reaches the same field. Instances come from the
 * no-argument constructor with its defaults, from the copy constructor, or from a Parcel.
 * writeToParcel and the Parcel constructor must stay in step field for field.
 */
package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

public class WordInfo implements Parcelable {
    private String text = "";
    private String picPath;
    private long start;
    private long end;
    private int width = 100;
    private int height = 100;
    /**
     * left and top are boxed Doubles that must not be set to null. getLeft, getTop, getLeftRatio,
     * getTopRatio, equals and writeToParcel all unbox them and would throw NullPointerException.
     */
    private Double left = 0.2;// x
    private Double top = 0.5;// y
    /**
     * writeToParcel also unboxes realX and realY, so they must stay non-null. equals does not
     * compare them.
     */
    private Double realX = 0.0;// x
    private Double realY = 0.0;// y
    private int id = -1;// id号
    /**
     * 1 by default, and disablePreview sets it to 0. The value is carried by the copy constructor
     * and by the Parcel but ignored by equals.
     */
    private int isPreview = 1;
    private int textSize = 60;
    private double widthX = 0.5;
    private double heightY = 0.5;
    private int filterId = -1;
    private float rotateAngle = 0.f;
    private int textColor = 0xffffffff;

    private String ttfLocalPath = null;
    private float distortion = 0.5f;
    /**
     * The array reference is shared through getCenterXY, setCenterXY, getAnchor and the copy
     * constructor. Writing into a returned array therefore changes every WordInfo that holds it.
     */
    private float[] centerXY = {0.5f, 0.5f};
    /**
     * Each new instance draws a pseudo-random value. Math.random() lies in [0, 1), so multiplying
     * by 8 and truncating gives 0 to 7; for example, 0.93 becomes 7. Because equals compares
     * animWord, two freshly built instances with identical settings are equal only if they drew
     * the same value, a 1 in 8 chance.
     */
    private int animWord = (int) (Math.random() * 8);
    /** Typeface style of the text (normal, bold, italic). */
    private int textStyle;

    public static final Parcelable.Creator<WordInfo> CREATOR = new Parcelable.Creator<WordInfo>() {
        public WordInfo createFromParcel(Parcel parcel) {
            return new WordInfo(parcel);
        }

        public WordInfo[] newArray(int size) {
            return new WordInfo[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field except textStyle.
        return "WordInfo [width=" + width + ", height=" + height
                + ", filterId=" + filterId + ", widthx=" + widthX
                + ", heighty=" + heightY + ", left=" + left + ", top=" + top
                + ", isPreview=" + isPreview + ", textSize=" + textSize
                + ", rotateAngle=" + rotateAngle + ", textColor=" + textColor
                + ", ttfLocalPath=" + ttfLocalPath
                + ", disf=" + distortion
                + ", start=" + start + ", end=" + end + ", animword=" + animWord + ", picpath=" + picPath + ", text=" + text + ", id=" + id + ", centerxy=" + Arrays.toString(centerXY) + ", realx=" + realX + ", realy=" + realY + "]";
    }

    public final float[] getCenterXY() {
        return centerXY;
    }

    public final void setCenterXY(float[] v) {
        centerXY = v;
    }

    public final int getAnimWord() {
        return animWord;
    }

    public final long getStart() {
        return this.start;
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public final long getEnd() {
        return this.end;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final String getPicPath() {
        return picPath;
    }

    public final void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public final double getLeft() {
        return this.left;
    }

    public final void setLeft(Double left) {
        this.left = left;
    }

    public final double getTop() {
        return this.top;
    }

    public final void setTop(Double top) {
        this.top = top;
    }

    public final Double getRealX() {
        return this.realX;
    }

    public final void setRealX(Double x) {
        this.realX = x;
    }

    public final Double getRealY() {
        return this.realY;
    }

    public final void setRealY(Double y) {
        this.realY = y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final double getWidthX() {
        return this.widthX;
    }

    public final void setWidthX(double widthx) {
        this.widthX = widthx;
    }

    public final double getHeightY() {
        return this.heightY;
    }

    public final void setHeightY(double heighty) {
        this.heightY = heighty;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getFilterId() {
        return this.filterId;
    }

    public final void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getIsPreview() {
        return this.isPreview;
    }

    public final void disablePreview() {
        this.isPreview = 0;
    }

    public WordInfo() {
        super();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the 23 values in exactly the order writeToParcel writes them. The field initializers
     * run first, so the random animWord drawn at construction is replaced by the parcelled value.
     */
    private WordInfo(Parcel in) {
        this.text = in.readString();
        this.picPath = in.readString();
        this.start = in.readLong();
        this.end = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.left = in.readDouble();
        this.top = in.readDouble();
        this.realX = in.readDouble();
        this.realY = in.readDouble();
        this.id = in.readInt();
        this.isPreview = in.readInt();
        this.textSize = in.readInt();
        this.widthX = in.readDouble();
        this.heightY = in.readDouble();
        this.filterId = in.readInt();
        this.rotateAngle = in.readFloat();
        this.textColor = in.readInt();
        this.ttfLocalPath = in.readString();
        this.distortion = in.readFloat();
        // Fills the default {0.5, 0.5} array in place instead of replacing it.
        // Parcel.readFloatArray throws when the written length differs from the destination's, so
        // the array written must have exactly 2 entries.
        in.readFloatArray(centerXY);
        this.animWord = in.readInt();
        this.textStyle = in.readInt();
    }

    /**
     * info must be non-null. Every field is copied, including animWord, so a fresh copy equals its
     * source. centerXY is the same array object, so later in-place edits through one instance show
     * in the other.
     */
    public WordInfo(WordInfo info) {
        width = info.width;
        height = info.height;
        filterId = info.filterId;
        widthX = info.widthX;
        heightY = info.heightY;
        left = info.left;
        top = info.top;
        isPreview = info.isPreview;
        textSize = info.textSize;
        rotateAngle = info.rotateAngle;
        textColor = info.textColor;
        ttfLocalPath = info.ttfLocalPath;
        distortion = info.distortion;
        start = info.start;
        end = info.end;
        picPath = info.picPath;
        text = info.text;
        id = info.id;
        centerXY = info.centerXY;
        realX = info.realX;
        realY = info.realY;
        animWord = info.animWord;
        textStyle = info.textStyle;
    }

    /**
     * The order must mirror the Parcel constructor one for one. writeFloatArray also records the
     * array length that readFloatArray checks on the way back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeString(picPath);
        out.writeLong(start);
        out.writeLong(end);
        out.writeInt(width);
        out.writeInt(height);
        out.writeDouble(left);
        out.writeDouble(top);
        out.writeDouble(realX);
        out.writeDouble(realY);
        out.writeInt(id);
        out.writeInt(isPreview);
        out.writeInt(textSize);
        out.writeDouble(widthX);
        out.writeDouble(heightY);
        out.writeInt(filterId);
        out.writeFloat(rotateAngle);
        out.writeInt(textColor);
        out.writeString(ttfLocalPath);
        out.writeFloat(distortion);
        out.writeFloatArray(centerXY);
        out.writeInt(animWord);
        out.writeInt(textStyle);
    }

    /**
     * Checks text and picture first, then times, then size and position, then the remaining
     * settings; each stage short-circuits on the first mismatch. realX, realY, isPreview and
     * textStyle are not compared, so two captions that differ only there are equal. centerXY is
     * compared by content with Arrays.equals.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o instanceof WordInfo) {
            WordInfo info = (WordInfo) o;
            boolean txt = TextUtils.equals(text, info.text) && TextUtils.equals(picPath, info.picPath);
            boolean time = txt && (start == info.start) && (end == info.end);
            // The boxed left and top are unboxed before ==, so their values are compared, not
            // object identity.
            boolean rect = time && (width == info.width)
                    && (height == info.height) && (left.doubleValue() == info.left.doubleValue()) && (top.doubleValue() == info.top.doubleValue());
            boolean param = rect && (id == info.id) && (textSize == info.textSize) && (widthX == info.widthX) && (heightY == info.heightY)
                    && (filterId == info.filterId) && (rotateAngle == info.rotateAngle)
                    && (textColor == info.textColor) && TextUtils.equals(ttfLocalPath, info.ttfLocalPath)
                    && (distortion == info.distortion)
                    && Arrays.equals(centerXY, info.centerXY)
                    && (animWord == info.animWord);

            eq = param;
        }
        return eq;
    }

    public final float getRotateAngle() {
        return rotateAngle;
    }

    public final void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final String getTtfLocalPath() {
        return ttfLocalPath;
    }

    public final void setTtfLocalPath(String ttfLocalPath) {
        this.ttfLocalPath = ttfLocalPath;
    }

    public final float getDisf() {
        return distortion;
    }

    public final void setDisf(float disf) {
        this.distortion = disf;
    }

    public final int getTextSize() {
        return textSize;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** The centre, as fractions of the picture's width and height (the centre x/y). */
    public final float[] getAnchor() {
        return centerXY;
    }

    public final float getAngle() {
        return rotateAngle;
    }

    /** The entrance animation (0 to 7). */
    public final int getAnimationType() {
        return animWord;
    }

    public final int getColor() {
        return textColor;
    }

    /** The caption style (word filter), -1 for the plain one. */
    public final int getFilterIndex() {
        return filterId;
    }

    public final void setFilterIndex(int index) {
        this.filterId = index;
    }

    public final String getFontPath() {
        return ttfLocalPath;
    }

    public final double getLeftRatio() {
        return left;
    }

    public final double getTopRatio() {
        return top;
    }

    public final float getScale() {
        return distortion;
    }

    /** The text's Typeface style. */
    public final int getStyle() {
        return textStyle;
    }

    /**
     * textStyle starts at 0. It is copied and parcelled, but left out of equals and toString.
     */
    public final void setStyle(int style) {
        this.textStyle = style;
    }

    /** The picture the caption was drawn into. */
    public final void setImagePath(String path) {
        this.picPath = path;
    }

}
