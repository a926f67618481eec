/*
 * Holds a trim-or-loop description of a clip of totalLength and turns it into time segments. The
 * fields are set by the public constructor or from a Parcel. getSegments then derives one of two
 * results: the single loop window that starts at inPoint, or, when not looping, the two stretches
 * that lie outside the kept range from inPoint to outPoint.
 */
package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimelineAdjustmentForTimmer implements Parcelable {

    private int totalLength;
    private int inPoint;
    private int outPoint;
    private int loopLength;
    private boolean looping;

    public static final Parcelable.Creator<TimelineAdjustmentForTimmer> CREATOR = new Parcelable.Creator<TimelineAdjustmentForTimmer>() {
        public TimelineAdjustmentForTimmer createFromParcel(Parcel parcel) {
            return new TimelineAdjustmentForTimmer(parcel);
        }

        public TimelineAdjustmentForTimmer[] newArray(int size) {
            return new TimelineAdjustmentForTimmer[size];
        }
    };

    public TimelineAdjustmentForTimmer(int total, int inPoint, int outPoint,
                                       int loopLength, boolean loop) {
        this.totalLength = total;
        this.inPoint = inPoint;
        this.outPoint = outPoint;
        this.loopLength = loopLength;
        this.looping = loop;
    }

    /**
     * This is an inner (non-static) class, so each item is created through and tied to an outer
     * instance. It carries just a start and an end.
     */
    public final class TimelineItem {
        public int start;
        public int end;

        public final String toString() {
            return "TimelineItem start:" + start + ",end:" + end;
        }
    }

    public final List<TimelineItem> getSegments() {
        List<TimelineItem> array = new ArrayList<TimelineItem>();

        // Looping example: inPoint 200 and loopLength 300 give one segment, 200 to 500. outPoint
        // and totalLength are not used in this branch.
        if (looping) {
            TimelineItem item = new TimelineItem();
            item.start = inPoint;
            item.end = inPoint + loopLength;
            array.add(item);
        } else {
            // Non-looping example: totalLength 1000, inPoint 200 and outPoint 700 give 0 to 200
            // and 700 to 1000, the parts around the kept 500. No bounds are checked, so inPoint 0
            // yields an empty 0 to 0 segment.
            TimelineItem item = new TimelineItem();
            item.start = 0;
            item.end = inPoint;
            array.add(item);
            TimelineItem item1 = new TimelineItem();
            item1.start = outPoint;
            item1.end = totalLength;
            array.add(item1);
        }
        return array;
    }

    public final int getKeptLength() {
        // A plain difference with no looping check, for example 700 - 200 = 500.
        return outPoint - inPoint;
    }

    public final int getLoopLength() {
        return loopLength;
    }

    public final int getTotalLength() {
        return totalLength;
    }

    public final boolean isLooping() {
        return looping;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(totalLength);
        out.writeInt(inPoint);
        out.writeInt(outPoint);
        out.writeInt(loopLength);
        // The boolean goes out as byte 1 or 0 and is read back by testing for 1, so any other byte
        // reads as false.
        out.writeByte((byte) (looping ? 1 : 0));
    }

    private TimelineAdjustmentForTimmer(Parcel in) {
        this.totalLength = in.readInt();
        this.inPoint = in.readInt();
        this.outPoint = in.readInt();
        this.loopLength = in.readInt();
        this.looping = in.readByte() == 1;
    }
}
