/*
 * Mutable, Parcelable description of one caption or sticker: text, font, colours, size, position,
 * scale, rotation, timing, blend mode, style and a list of subtitle effects. Most appearance
 * setters raise a dirty flag that stays set until clearDirty. The copy constructor carries every
 * field. The parcel form carries only the scalar fields and the center, so effects, imagePath and
 * the dirty flag do not cross a parcel.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.manager.AppState;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 标题描述类
 */
public class WordInfo implements Parcelable {
    private final String tag = "wordInfo";
    private int viewWidth = 100;
    private int viewHeight = 100;
    private double posX = 0.5;// 中心点的百分比位置
    private double posY = 0.5;// 中心点的百分比位置
    /**
     * Boxed: getScaleX and getScaleY unbox, and so does writeToParcel, so a null set through
     * setScaleX or setScaleY fails there.
     */
    private Double scaleX = 0.2;
    private Double scaleY = 0.5;
    private int playCount = 1;

    private int duration = 60;// 显示时间

    private float rotation;
    private int layerIndex = -1;
    private String fontPath = null;
    private float alpha = 1.0f;
    private String text = "";
    private int textColor = Color.WHITE;
    private int id;
    private long clipStart;
    private long clipEnd;
    private int filterType = 0;
    /**
     * Also boxed; writeToParcel unboxes both times, so neither may be null when parcelling.
     */
    private Double startTime = 0.0;
    private Double endTime = 0.0;
    /**
     * Read from AppState when the object is created, so later changes to that default do not reach
     * existing words.
     */
    private int blendMode = AppState.defaultBlendMode;
    /**
     * The left and top of the word's view, as fractions of the width and height of the overlay
     * that it is edited on.
     */
    private double left, top;
    private int textSize = 28;
    /**
     * The sticker's scale: 1 until the style's display factor or the user's resizing sets it.
     */
    private float scale = 1.0f;
    /**
     * The user's outline colour of the text, 0 for none (the style's own outline then).
     */
    private int strokeColor = 0;
    /**
     * The pid of the word's style, the hash of the style's code.
     */
    private int styleId = -1;
    /**
     * Set by the setters for filter, center, clip range, end time, blend mode, text, duration,
     * rotation, layer, font, alpha, text size, scale, stroke colour and style. setId, setScaleX/Y,
     * setLeft/Top, setStartTime, setPosX/Y, setViewWidth/Height, setTextColor and the effect
     * methods leave it unchanged.
     */
    private boolean dirty = false;
    /**
     * Two-element array of fractions; the parcel constructor reads into this array in place, so a
     * parcelled center must have exactly two elements.
     */
    private float[] center = {0.5f, 0.5f};
    /**
     * Never null: created here and afterwards only cleared or added to.
     */
    private ArrayList<SubtitleEffectsObject> subtitleEffects = new ArrayList<>();
    /**
     * The picture the word was last drawn into.
     */
    private String imagePath;

    public WordInfo() {

    }
    /**
     * 复制对象
     */
    public WordInfo(WordInfo copy) {
        viewWidth = copy.viewWidth;
        viewHeight = copy.viewHeight;
        posX = copy.posX;
        posY = copy.posY;
        scaleX = copy.scaleX;
        scaleY = copy.scaleY;
        playCount = copy.playCount;
        duration = copy.duration;
        rotation = copy.rotation;
        layerIndex = copy.layerIndex;
        fontPath = copy.fontPath;
        alpha = copy.alpha;
        clipStart = copy.clipStart;
        clipEnd = copy.clipEnd;
        id = copy.id;
        text = copy.text;
        textColor = copy.textColor;
        // The array is shared, not copied, so changing an element through getCenter on either word
        // changes both.
        center = copy.center;
        startTime = copy.startTime;
        endTime = copy.endTime;
        filterType = copy.filterType;
        blendMode = copy.blendMode;
        left = copy.left;
        top = copy.top;
        textSize = copy.textSize;
        scale = copy.scale;
        strokeColor = copy.strokeColor;
        styleId = copy.styleId;
        imagePath = copy.imagePath;
        // Each effect goes through the SubtitleEffectsObject copy constructor into this word's own
        // list, so adding to or clearing either list leaves the other alone.
        ArrayList<SubtitleEffectsObject> subtitleEffects = copy.subtitleEffects;
        int size = subtitleEffects.size();
        for (int i = 0; i < size; i++) {
            this.subtitleEffects.add(new SubtitleEffectsObject(subtitleEffects.get(i)));
        }
        // The copy starts dirty or clean, as the original was.
        this.dirty = copy.dirty;
    }

    public final int getFilterType() {
        return filterType;
    }

    public final void setFilterType(int filterType) {
        this.filterType = filterType;
        dirty = true;
    }

    public final float[] getCenter() {
        return center;
    }

    /**
     * Stores the caller's array itself, so later writes to that array change this word without
     * raising dirty.
     */
    public final void setCenter(float[] center) {
        this.center = center;
        dirty = true;
    }

    public final long getClipStart() {
        return clipStart;
    }

    public final void setClipStart(long clipStart) {
        this.clipStart = clipStart;
        dirty = true;
    }

    public final long getClipEnd() {
        return clipEnd;
    }

    public final void setClipEnd(long clipEnd) {
        this.clipEnd = clipEnd;
        dirty = true;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final double getScaleX() {
        return scaleX;
    }

    public final void setScaleX(Double scaleX) {
        this.scaleX = scaleX;
    }

    public final double getScaleY() {
        return scaleY;
    }

    public final void setScaleY(Double scaleY) {
        this.scaleY = scaleY;
    }

    public final Double getStartTime() {
        return startTime;
    }

    /**
     * Leaves dirty unchanged, unlike setEndTime.
     */
    public final void setStartTime(Double startTime) {
        this.startTime = startTime;
    }

    public final Double getEndTime() {
        return endTime;
    }

    public final void setEndTime(Double endTime) {
        this.endTime = endTime;
        dirty = true;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final double getPosX() {
        return posX;
    }

    public final void setPosX(double posX) {
        this.posX = posX;
    }

    public final double getPosY() {
        return posY;
    }

    public final void setPosY(double posY) {
        this.posY = posY;
    }

    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    /**
     * 设置混合属性
     */
    public final void setBlendMode(int blend) {
        this.blendMode = blend;
        dirty = true;
    }

    /**
     * 获取混合属性
     */
    public final int getBlendMode() {
        return blendMode;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        // Raises dirty even when the text is the same; no setter compares old and new values.
        dirty = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
        dirty = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor read for read, so a new field
        // must be written and read at the same position in both; subtitleEffects, imagePath and
        // dirty are not written.
        dest.writeString(text);
        dest.writeInt(id);
        dest.writeLong(clipStart);
        dest.writeLong(clipEnd);
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeDouble(scaleX);
        dest.writeDouble(scaleY);
        dest.writeDouble(startTime);
        dest.writeDouble(endTime);
        dest.writeInt(textColor);
        dest.writeInt(playCount);
        dest.writeInt(duration);
        dest.writeDouble(posX);
        dest.writeDouble(posY);
        dest.writeFloat(rotation);
        dest.writeInt(layerIndex);
        dest.writeString(fontPath);
        dest.writeFloat(alpha);
        dest.writeFloatArray(center);
        dest.writeInt(filterType);
        dest.writeInt(blendMode);
        dest.writeDouble(left);
        dest.writeDouble(top);
        dest.writeInt(textSize);
        dest.writeFloat(scale);
        dest.writeInt(strokeColor);
        dest.writeInt(styleId);
    }

    /**
     * Rebuilds words through the private parcel constructor.
     */
    public static final Parcelable.Creator<WordInfo> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return new WordInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return new WordInfo(source);
        }
    };

    /**
     * Field initializers run first, so fields that are not read keep their defaults: an empty
     * effects list, a null imagePath, dirty false and a fresh two-element center.
     */
    private WordInfo(Parcel in) {
        text = in.readString();
        id = in.readInt();
        clipStart = in.readLong();
        clipEnd = in.readLong();
        viewWidth = in.readInt();
        viewHeight = in.readInt();
        scaleX = in.readDouble();
        scaleY = in.readDouble();
        startTime = in.readDouble();
        endTime = in.readDouble();
        textColor = in.readInt();
        playCount = in.readInt();
        duration = in.readInt();
        posX = in.readDouble();
        posY = in.readDouble();
        rotation = in.readFloat();
        layerIndex = in.readInt();
        fontPath = in.readString();
        alpha = in.readFloat();
        // Fills the existing array rather than replacing it; a written length other than two
        // throws.
        in.readFloatArray(center);
        filterType = in.readInt();
        blendMode = in.readInt();
        left = in.readDouble();
        top = in.readDouble();
        textSize = in.readInt();
        scale = in.readFloat();
        strokeColor = in.readInt();
        styleId = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares text, clip range, color, font, duration, rotation, layer, alpha, center, filter,
        // blend mode, text size, scale, stroke colour and style. Position, scaleX/Y, view size,
        // start and end time, id and effects play no part.
        if (obj == null || !(obj instanceof WordInfo)) {
            return false;
        }
        WordInfo info = (WordInfo) obj;
        // center compares by contents through Arrays.equals, so two words with separate but equal
        // arrays still match.
        if (TextUtils.equals(text, info.text) && clipStart == info.clipStart
                && clipEnd == info.clipEnd
                && textColor == info.textColor
                && TextUtils.equals(fontPath, info.fontPath) && duration == info.duration
                && rotation == info.rotation && layerIndex == info.layerIndex
                && alpha == info.alpha
                && Arrays.equals(center, info.center) && filterType == info.filterType && blendMode == info.blendMode
                && textSize == info.textSize && scale == info.scale && strokeColor == info.strokeColor
                && styleId == info.styleId) {
            return true;
        }
        return false;
    }

    public final float getRotation() {
        return rotation;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
        dirty = true;
    }

    public final int getLayerIndex() {
        return layerIndex;
    }

    public final void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
        dirty = true;
    }

    public final String getFontPath() {
        return fontPath;
    }

    public final void setFontPath(String fontPath) {
        this.fontPath = fontPath;
        dirty = true;
    }

    public final float getAlpha() {
        return alpha;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
        dirty = true;
    }

    /**
     * Returns the live list; changes made through it apply to this word directly.
     */
    public final ArrayList<SubtitleEffectsObject> getSubtitleEffects() {
        return subtitleEffects;
    }

    public final void clearSubtitleEffects() {
        subtitleEffects.clear();
    }

    public final void addSubtitleEffect(SubtitleEffectsObject object) {
        subtitleEffects.add(object);
    }

    /**
     * True from the first marking setter call until clearDirty, the only method that resets it.
     */
    public final boolean isDirty() {
        return dirty;
    }

    public final void clearDirty() {
        dirty = false;
    }

    public final double getLeft() {
        return left;
    }

    public final void setLeft(double left) {
        this.left = left;
    }

    public final double getTop() {
        return top;
    }

    public final void setTop(double top) {
        this.top = top;
    }

    public final int getTextSize() {
        return textSize;
    }

    public final void setTextSize(int textSize) {
        this.textSize = textSize;
        dirty = true;
    }

    public final float getScale() {
        return scale;
    }

    public final void setScale(float scale) {
        this.scale = scale;
        dirty = true;
    }

    public final int getStrokeColor() {
        return strokeColor;
    }

    public final void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        dirty = true;
    }

    public final int getStyleId() {
        return styleId;
    }

    public final void setStyleId(int styleId) {
        this.styleId = styleId;
        dirty = true;
    }

    /**
     * The style's code as the style lists find it: its pid.
     */
    public final int getStyleCode() {
        return styleId;
    }

    public final String getImagePath() {
        return imagePath;
    }

    /**
     * Not marked dirty and not parcelled; only the copy constructor carries it over.
     */
    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
