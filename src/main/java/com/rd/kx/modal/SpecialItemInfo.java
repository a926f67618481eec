/*
 * Pairs a MixItem with a start and end position (longs) and a mix factor that defaults to 0.5. An
 * instance can travel either as a Parcelable, where the MixItem itself is written with Java
 * serialization inside the Parcel, or as a Serializable. Equality and hashing both derive from
 * toString, so they agree with each other and depend on the MixItem's own toString.
 */
package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SpecialItemInfo implements Parcelable,Serializable
{
    private MixItem mitem;
    private long mstart;
    private long mend;
    /**
     * The no-argument constructor keeps 0.5. Only setMixFactor or the Parcel constructor changes
     * it.
     */
    private float specialTrackMixFactor = 0.5f;

    public static final Parcelable.Creator<SpecialItemInfo> CREATOR = new Parcelable.Creator<SpecialItemInfo>() {
        public SpecialItemInfo createFromParcel(Parcel parcel) {
            return new SpecialItemInfo(parcel);
        }

        public SpecialItemInfo[] newArray(int size) {
            return new SpecialItemInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SpecialItemInfo [mitem=" + mitem + ", start=" + mstart + ", mend=" + mend + ", specialTrackMixFactor=" + specialTrackMixFactor + "]";
    }

    public final MixItem getItem() {
        return mitem;
    }

    public final void setItem(MixItem item) {
        this.mitem = item;
    }

    public final long getStart() {
        return mstart;
    }

    public final void setStart(long start) {
        this.mstart = start;
    }

    public final long getEnd() {
        return mend;
    }

    public final void setEnd(long mend) {
        this.mend = mend;
    }

    public SpecialItemInfo() {
        super();

    }

    private SpecialItemInfo(Parcel in) {
        this.mstart = in.readLong();
        // The cast relies on the Serializable written in writeToParcel being a MixItem. A null
        // mitem is written and read back as null.
        this.mitem = (MixItem) in.readSerializable();
        this.mend = in.readLong();
        this.specialTrackMixFactor = in.readFloat();
    }

    public final float getMixFactor() {
        return specialTrackMixFactor;
    }

    public final void setMixFactor(float mixFactor) {
        this.specialTrackMixFactor = mixFactor;
    }

    @Override
    public boolean equals(Object o){
        boolean eq=false;
        if (o instanceof SpecialItemInfo){
            SpecialItemInfo info=(SpecialItemInfo) o;
            // Compares the full text form. Two infos with the same start, end and factor are equal
            // only if their MixItems print the same text, and a null mitem prints as "null".
            eq = toString().equals(info.toString());
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order long, Serializable, long, float must match the reads in the private Parcel
        // constructor.
        out.writeLong(mstart);
        out.writeSerializable(mitem);
        out.writeLong(mend);
        out.writeFloat(specialTrackMixFactor);
    }
}
