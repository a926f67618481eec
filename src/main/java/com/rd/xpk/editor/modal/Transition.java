/*
 * Abstract base for a transition between two ImageObjects. It keeps optional live sources plus
 * owned working copies clipA and clipB, which copyClips makes and trimClips cuts to the transition
 * length. setViewSize runs the subclass's prepare once under a lock, then binds the two copies'
 * native handles to slots 0 and 1 of native array 2. duration is both the transition length and
 * what getDuration and getRemainingDuration return. Parcelling stores the prepared flag, the
 * duration and each copy behind a presence byte.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;

public abstract class Transition extends MediaObject {

    /**
     * Transition length in ms; trimClips keeps only this much of each clip.
     */
    protected int duration = 0;

    /**
     * Live sources, used only when a caller asks selectClip or selectTarget for the realtime view.
     */
    private ImageObject sourceA;
    private ImageObject sourceB;

    /**
     * Owned working copies that release and finalize free and set to null.
     */
    private ImageObject clipA;
    private ImageObject clipB;
    private boolean prepared;

    protected Transition() {
        super();
    }

    protected Transition(ImageObject source1, ImageObject source2) {
        super();
        sourceA = source1;
        sourceB = source2;
    }

    /**
     * Returns sourceA only when realtime1 is true and sourceA is set, otherwise clipA. getClipA
     * passes false, so it always gets clipA.
     */
    protected final ImageObject selectClip(boolean realtime1) {

        return (sourceA != null && realtime1) ? sourceA : clipA;
    }


    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        prepared = (source.readByte() == 1);
        duration = source.readInt();

        if (source.readByte() == 1) {
            clipA = source.readParcelable(ImageObject.class.getClassLoader());
        }

        if (source.readByte() == 1) {
            clipB = source.readParcelable(ImageObject.class.getClassLoader());
        }
    }

    @Override
    protected final int getMediaType() {

        setId(hashCode());
        return 2;
    }

    public abstract boolean prepare();


    /**
     * Registers this transition as the outgoing one of clip1 and the incoming one of clip2.
     */
    protected final void attachClips(ImageObject clip1, ImageObject clip2) {
        clip1.setTransitionOut(this);
        clip2.setTransitionIn(this);
    }


    /**
     * When forseImage is true, even video clips are copied as plain ImageObjects. Each copy is
     * given its original's id, until syncClipHandles replaces the ids.
     */
    protected final void copyClips(ImageObject mo1, ImageObject mo2, boolean forseImage) {
        if (mo1 instanceof VideoObject && !forseImage) {
            clipA = new VideoObject((VideoObject) mo1);
        } else {
            clipA = new ImageObject(mo1);
        }
        clipA.setId(mo1.getId());
        if (mo2 instanceof VideoObject && !forseImage) {
            clipB = new VideoObject((VideoObject) mo2);
        } else {
            clipB = new ImageObject(mo2);
        }
        clipB.setId(mo2.getId());

    }

    protected final ImageObject getClipA() {
        return selectClip(false);
    }

    protected final ImageObject selectTarget(boolean real) {

        return (sourceB != null && real) ? sourceB : clipB;
    }

    /**
     * clipA and clipB must be set by the time this runs, by prepare or by readFromParcel, because
     * their handles are read directly.
     */
    @Override
    public final void setViewSize(int width, int height) {
        synchronized (this) {

            setWidth(width);
            setHeight(height);

            // prepared becomes true only when prepare succeeds, so a failed prepare is retried on
            // the next call.
            if (!prepared) {
                prepared = prepare();
            }

            native_setArrayData(2, 0, clipA.m_lNativeHandle);
            native_setArrayData(2, 1, clipB.m_lNativeHandle);
        }
    }

    protected final void setClips(ImageObject clipA, ImageObject clipB) {
        copyClips(clipA, clipB, false);
    }

    public abstract Transition createTransition(ImageObject left, ImageObject right);

    @Override
    public final MediaObject copy() {
        throw new RuntimeException("Not support!");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    protected final ImageObject getClipB() {
        return selectTarget(false);
    }

    /**
     * Replaces the ids copied from the originals with each copy's own hash code.
     */
    protected final void syncClipHandles() {
        clipA.setId(clipA.hashCode());
        clipB.setId(clipB.hashCode());
    }

    /**
     * Keeps the last duration ms of clipA and the first duration ms of clipB. Example with
     * duration 1000: clipA 0 to 5000 becomes 4000 to 5000, and clipB 2000 to 9000 becomes 2000 to
     * 3000.
     */
    protected final void trimClips() {
        if (clipA != null) {
            // Math.max stops the start from going negative, so with a 1000 ms duration a 0 to 600
            // clip stays 0 to 600.
            int startA = Math.max(0, clipA.getClipEnd() - duration);
            int endA = clipA.getClipEnd();
            clipA.setClipRange(startA, endA);
        }
        if (clipB != null) {
            int startB = clipB.getClipStart();
            int endB = Math.min(clipB.getClipEnd(), clipB.getClipStart() + duration);
            clipB.setClipRange(startB, endB);
        }

        if (clipA != null && clipB != null && clipA.getRemainingDuration() != clipB.getRemainingDuration()) {

            // Shorten the longer video clip so both parts of the transition last equally long
            int dur = Math.min(clipA.getRemainingDuration(), clipB.getRemainingDuration());
            // Example: clipA is a video at speed 1 spanning 4000 to 5000, so 1000 ms remain. clipB
            // is a video at speed 2 spanning 2000 to 3000, so 500 ms remain. dur is 500, and clipA
            // becomes 4500 to 5000. Non-video clips are never adjusted here.
            if (clipA instanceof VideoObject && clipA.getRemainingDuration() != dur) {
                clipA.setClipRange(clipA.getClipEnd() - (int) (dur * ((VideoObject) clipA).getSpeed()), clipA.getClipEnd());
            }
            if (clipB instanceof VideoObject && clipB.getRemainingDuration() != dur) {
                clipB.setClipRange(clipB.getClipStart(), clipB.getClipStart() + (int) (dur * ((VideoObject) clipB).getSpeed()));
            }
        }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (clipA != null) {
            clipA.finalize();
            clipA = null;
        }

        if (clipB != null) {
            clipB.finalize();
            clipB = null;
        }
    }

    /**
     * Both duration getters report the transition length, not anything derived from the clips.
     */
    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final int getRemainingDuration() {
        return duration;
    }

    /**
     * The field order here must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (prepared ? 1 : 0));
        dest.writeInt(duration);

        if (clipA != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(clipA, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        if (clipB != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(clipB, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Releases the owned copies and sets them to null, so a repeated call or finalize skips them.
     */
    @Override
    public final void release() {
        super.release();
        if (clipA != null) {
            clipA.release();
            clipA = null;
        }
        if (clipB != null) {
            clipB.release();
            clipB = null;
        }
    }
}
