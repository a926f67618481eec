/*
 * Describes one audio source for mixing: a track id, a file path, its place on the timeline
 * (startTime to endTime), the trimmed range inside the file (inPoint to outPoint) and a volume. An
 * instance comes from one of three places: from track, path and volume with all four times zeroed,
 * as a field-by-field copy of another instance, or from a Parcel through CREATOR. writeToParcel
 * and the private Parcel constructor must keep the same field order. equals and hashCode cover the
 * same seven fields, so an instance used as a hash key must not have its times changed while it is
 * stored.
 */
package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;

import android.text.TextUtils;

public class MixAudioInfo implements Parcelable {
    private int       trackId;    //音轨ID
    private String    path;    //(音/视频)文件路径
    private int       startTime;    //该文件时间轴上的起点
    private int       endTime;    //该文件时间轴上的终点
    private int       inPoint;    //该文件的裁减起始点
    private int       outPoint;    //该文件的裁减结束点
    private float     volume;            //音量


    /**
     * Rebuilds instances on the receiving side of a Parcel by handing it to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MixAudioInfo> CREATOR = new Parcelable.Creator<MixAudioInfo>() {
        public MixAudioInfo createFromParcel(Parcel parcel) {
            return new MixAudioInfo(parcel);
        }

        public MixAudioInfo[] newArray(int size) {
            return new MixAudioInfo[size];
        }
    };

    public final int getTrackId() {
        return trackId;
    }

    public final void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public final int getStartTime() {
        return startTime;
    }

    public final void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public final int getEndTime() {
        return endTime;
    }

    public final void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public final int getInPoint() {
        return inPoint;
    }

    public final void setInPoint(int inPoint) {
        this.inPoint = inPoint;
    }


    public final int getOutPoint() {
        return outPoint;
    }

    /**
     * Unlike the other setters, this returns the value just stored, so a call can sit inside an
     * expression.
     */
    public final int setOutPoint(int outPoint) {
        return this.outPoint = outPoint;
    }

    public final String getPath() {
        return path;
    }

    public final float getVolume() {
        return volume;
    }

    /**
     * Only the track, path and volume come from the caller; startTime, endTime, inPoint and
     * outPoint start at 0 until the setters change them.
     */
    public MixAudioInfo(int trackID, String path, float volume) {
        super();
        this.trackId = trackID;
        this.startTime = 0;
        this.endTime = 0;
        this.inPoint = 0;
        this.outPoint = 0;
        this.volume = volume;
        this.path = path;
    }

    /**
     * configParameter must be non-null. The path String is shared rather than copied, and Strings
     * cannot be changed.
     */
    public MixAudioInfo(MixAudioInfo configParameter) {
        super();
        this.trackId = configParameter.trackId;
        this.startTime = configParameter.startTime;
        this.endTime = configParameter.endTime;
        this.inPoint = configParameter.inPoint;
        this.outPoint = configParameter.outPoint;
        this.volume = configParameter.volume;
        this.path = configParameter.path;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o instanceof MixAudioInfo) {
            MixAudioInfo info = (MixAudioInfo) o;
            // All seven fields must match. Volume is compared with ==, and path goes through
            // TextUtils.equals.
            if ((trackId == info.trackId) && (startTime == info.startTime) && (endTime == info.endTime) && (inPoint == info.inPoint) && (outPoint == info.outPoint) && (volume == info.volume) && TextUtils.equals(path, info.path)) {
                eq = true;
            }
        }
        return eq;
    }

    @Override
    public int hashCode() {
        // Uses a 31-based polynomial over the same fields that equals checks. For example, trackId
        // 1 with every other field 0 and a null path gives 31^6 = 887503681; larger values simply
        // wrap around in int arithmetic.
        int h = trackId;
        h = 31 * h + startTime;
        h = 31 * h + endTime;
        h = 31 * h + inPoint;
        h = 31 * h + outPoint;
        // 0f and -0f are equal under == in equals but have different floatToIntBits. Mapping both
        // to 0 here keeps hashCode consistent with equals.
        h = 31 * h + (volume == 0f ? 0 : Float.floatToIntBits(volume));
        h = 31 * h + (path == null ? 0 : path.hashCode());
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (five ints, a float, then the String) must match the reads in the
        // private Parcel constructor exactly, because a Parcel carries no field names.
        out.writeInt(trackId);
        out.writeInt(startTime);
        out.writeInt(endTime);
        out.writeInt(inPoint);
        out.writeInt(outPoint);
        out.writeFloat(volume);
        out.writeString(path);
    }

    private MixAudioInfo(Parcel in) {
        trackId = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        inPoint = in.readInt();
        outPoint = in.readInt();
        volume = in.readFloat();
        path = in.readString();
    }

}
