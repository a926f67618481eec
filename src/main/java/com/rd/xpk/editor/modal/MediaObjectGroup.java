/*
 * Merges several MediaObjects into one object whose children are kept both in insertion order and
 * by id, so a child whose id is already present is not added again. Once the final child of a
 * batch arrives, it rebuilds native array 5 from every child's handle in order. It also places
 * children without a timeline end to end and sets the group duration to the furthest end reached.
 * Parcelling writes the child count and then each child, and reading replays the same adds with
 * the final child marked last. setPath and setClipRange are rejected with IllegalAccessError.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MediaObjectGroup extends MediaObject {

    public final static Parcelable.Creator<MediaObjectGroup> CREATOR = new Parcelable.Creator<MediaObjectGroup>() {

        @Override
        public MediaObjectGroup createFromParcel(Parcel source) {
            MediaObjectGroup mo = new MediaObjectGroup();
            mo.readFromParcel(source);
            return mo;
        }

        @Override
        public MediaObjectGroup[] newArray(int size) {
            return new MediaObjectGroup[size];
        }
    };

    private ArrayList<MediaObject> children = new ArrayList<>();
    private SparseArray<MediaObject> childrenById = new SparseArray<>();

    private MediaObjectGroup() {
        super();
    }

    /**
     * The new group holds the same child instances as the source. Only the final one is flagged
     * last, so the native rebuild and layout run once.
     */
    private MediaObjectGroup(MediaObjectGroup EffectArrayObject) {
        super(EffectArrayObject);
        for (int i = 0; i < EffectArrayObject.children.size(); i++) {
            addChild(EffectArrayObject.children.get(i), i == EffectArrayObject.children.size() - 1);
        }
    }

    /**
     * A null or empty list adds nothing, so the native array is never rebuilt and setDuration is
     * never called.
     */
    public MediaObjectGroup(List<MediaObject> children) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                addChild(children.get(i), i == children.size() - 1);
            }
        }
    }

    /**
     * Returns true only when the id was new. A duplicate that is not last is dropped at once. A
     * duplicate that is last is not stored but still triggers the rebuild. Example layout: A has
     * 3000 ms remaining and no timeline, B spans 1000 to 8000, and C has 2000 ms remaining and no
     * timeline. A becomes 0 to 3000 and the total is 3000. B raises the total to 8000. C becomes
     * 8000 to 10000, so the group duration is 10000.
     */
    private boolean addChild(MediaObject mo, boolean isLast) {
        boolean isNew = childrenById.get(mo.getId()) == null;
        if (!isNew && !isLast) {
            return false;
        }
        if (isNew) {
            childrenById.put(mo.getId(), mo);
            children.add(mo);
        }

        if (isLast) {
            // Rebuild the native clip array and lay out children without a timeline one after another
            native_removeArrayData(5);
            int totalDuration = 0;
            for (MediaObject curMo : children) {
                // A child counts as unplaced only when both its start and end are zero or
                // negative; any other child keeps its own timeline and can only push the running
                // total forward.
                if (curMo.getTimelineStart() <= 0 && curMo.getTimelineEnd() <= 0) {
                    curMo.setTimeline(totalDuration, totalDuration + curMo.getRemainingDuration());
                    totalDuration += curMo.getRemainingDuration();
                } else {
                    totalDuration = Math.max(totalDuration, curMo.getTimelineEnd());
                }
                native_setArrayData(5, -1, curMo.m_lNativeHandle);
            }
            setDuration(totalDuration);
        }
        return isNew;
    }

    @Override
    protected final int getMediaType() {

        // Each call also overwrites the id with this object's hash code before returning the type
        // code 4.
        setId(hashCode());
        return 4;
    }

    @Override
    protected final void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // The count read here must match the one writeToParcel wrote, or the following child reads
        // fall out of step.
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            addChild((MediaObject) source.readParcelable(MediaObject.class.getClassLoader()), i == count - 1);
        }
    }

    @Override
    public final boolean setTimeline(int start, int end) {
        return super.setTimeline(start, end);
    }

    @Override
    public final void setPath(String path) {
        throw new IllegalAccessError("Unsupport method");
    }

    @Override
    public final MediaObject copy() {

        return new MediaObjectGroup(this);
    }

    @Override
    public final boolean setClipRange(int start, int end) {
        throw new IllegalAccessError("Unsupport method");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public String toString() {
        return String.format("%s,childCount(%d)", super.toString(), children.size());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(children.size());
        for (MediaObject mo : children) {
            dest.writeParcelable(mo, flags);
        }
    }
}
