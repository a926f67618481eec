package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a join moved the source clip on the timeline: the clip's duration and the length of the
 * clips joined before it, by which captions and sounds shift.
 */
public class TimelineAdjustmentForJoiner implements Parcelable {

    private final int sourceDuration;
    private final int offset;

    public static final Parcelable.Creator<TimelineAdjustmentForJoiner> CREATOR = new Parcelable.Creator<TimelineAdjustmentForJoiner>() {
        public TimelineAdjustmentForJoiner createFromParcel(Parcel parcel) {
            return new TimelineAdjustmentForJoiner(parcel.readInt(), parcel.readInt());
        }

        public TimelineAdjustmentForJoiner[] newArray(int size) {
            return new TimelineAdjustmentForJoiner[size];
        }
    };

    /**
     * @param sourceDuration the source clip's duration, ms
     * @param offset the summed duration of the clips joined ahead of it, ms
     */
    public TimelineAdjustmentForJoiner(int sourceDuration, int offset) {
        this.sourceDuration = sourceDuration;
        this.offset = offset;
    }

    /** Where the source clip now starts, ms: what the joined clips before it add. */
    public final int getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sourceDuration);
        out.writeInt(offset);
    }
}
