package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.MediaObject;

/**
 * One clip of the storyboard: its media and the parts of it that are kept. The timeline bounds
 * and the trim are in source time, the range in played time, so the trim is the range times the
 * time scale (the speed): a range starting at 1000 played at speed 2 keeps the source from 2000
 * on, counted from timelineStart.
 */
public final class VideoOb implements Parcelable {

    /** The clip's bounds in its source. */
    public int timelineStart, timelineEnd;
    /** The kept part in source time, from timelineStart. */
    public int trimStart, trimEnd;
    /** The kept part in played time, as the trim bar shows it. */
    public int rangeStart, rangeEnd;
    public MediaObject media;
    public float volume;
    /** 1 marks a text card (extended picture), which carries its ExtPicInfo. */
    public int trackIndex;
    private ExtPicInfo extPicInfo;
    private float speed = 1f;

    public VideoOb(int timelineStart, int timelineEnd, int trimStart, int trimEnd, int rangeStart,
                   int rangeEnd, MediaObject media, float volume, int trackIndex, ExtPicInfo extPicInfo) {
        this.timelineStart = timelineStart;
        this.timelineEnd = timelineEnd;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.media = media;
        this.volume = volume;
        this.trackIndex = trackIndex;
        this.extPicInfo = extPicInfo;
    }

    /**
     * A copy holding the same media object and text card info.
     */
    public VideoOb(VideoOb other) {
        this(other.timelineStart, other.timelineEnd, other.trimStart, other.trimEnd, other.rangeStart,
                other.rangeEnd, other.media, other.volume, other.trackIndex, other.extPicInfo);
        speed = other.speed;
    }

    public final float getSpeed() {
        return speed;
    }

    /**
     * Only the speed is kept; the caller rescales the range and sets the media's own speed.
     */
    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Source time per played time: the speed. */
    public final float getTimeScale() {
        return speed;
    }

    public final ExtPicInfo getExtPicInfo() {
        return extPicInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{timelineStart, timelineEnd, trimStart, trimEnd, rangeStart, rangeEnd, trackIndex});
        dest.writeFloat(volume);
        dest.writeFloat(speed);
        dest.writeParcelable(media, flags);
        dest.writeParcelable(extPicInfo, flags);
    }

    private VideoOb(Parcel in) {
        int[] values = in.createIntArray();
        timelineStart = values[0];
        timelineEnd = values[1];
        trimStart = values[2];
        trimEnd = values[3];
        rangeStart = values[4];
        rangeEnd = values[5];
        trackIndex = values[6];
        volume = in.readFloat();
        speed = in.readFloat();
        media = in.readParcelable(MediaObject.class.getClassLoader());
        extPicInfo = in.readParcelable(ExtPicInfo.class.getClassLoader());
    }

    public static final Creator<VideoOb> CREATOR = new Creator<VideoOb>() {
        @Override
        public VideoOb createFromParcel(Parcel source) {
            return new VideoOb(source);
        }

        @Override
        public VideoOb[] newArray(int size) {
            return new VideoOb[size];
        }
    };
}
