package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a text card was made of, so that it can be opened again for editing: its text, the text
 * and background colours and the font file.
 */
public final class ExtPicInfo implements Parcelable {

    private int textColor;
    private int bgColor;
    private String text;
    private String ttfPath;

    public ExtPicInfo(int textColor, int bgColor, String text, String ttfPath) {
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.text = text;
        this.ttfPath = ttfPath;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final int getBgColor() {
        return bgColor;
    }

    public final void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /** The font file, or empty for the default font. */
    public final String getTtfPath() {
        return ttfPath;
    }

    public final void setTtfPath(String ttfPath) {
        this.ttfPath = ttfPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textColor);
        dest.writeInt(bgColor);
        dest.writeString(text);
        dest.writeString(ttfPath);
    }

    public static final Creator<ExtPicInfo> CREATOR = new Creator<ExtPicInfo>() {
        @Override
        public ExtPicInfo createFromParcel(Parcel source) {
            return new ExtPicInfo(source.readInt(), source.readInt(), source.readString(), source.readString());
        }

        @Override
        public ExtPicInfo[] newArray(int size) {
            return new ExtPicInfo[size];
        }
    };
}
