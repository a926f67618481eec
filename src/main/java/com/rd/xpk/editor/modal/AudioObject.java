/*
 * Audio clip node: keeps its path, duration and a volume factor (under the AUDIO key) in
 * MediaObject's native data and reports MEDIA_AUDIO as its type.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;

public class AudioObject extends MediaObject {

    public AudioObject(String strMediaPath, int duration) {
        setDuration(duration);
        setPath(strMediaPath);
    }

    /**
     * Runs inside the MediaObject constructors, so each new object also gets its own hash code as
     * id.
     */
    protected final int getMediaType() {
        final int iType = MEDIA_AUDIO;
        setId(hashCode());
        return iType;
    }

    public final void setVolume(int factor) {
        native_setData(AUDIO, factor);
    }

    public final int getVolume() {
        return native_getInteger(AUDIO);
    }

    /**
     * The copy constructor passes the source to native_setup, then takes a fresh id from the new
     * object's hash code.
     */
    public final MediaObject copy() {
        return new AudioObject(this);
    }

    public Object clone() throws CloneNotSupportedException {
        Object o = copy();

        return o;
    }

    public String toString() {
        return String.format("%s,factor(%d)", super.toString(), getVolume());
    }

    public final boolean setTimeline(int iStart, int iEnd) {
        return super.setTimeline(iStart, iEnd);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private AudioObject() {
        super();
    }

    protected final void readFromParcel(Parcel source) {
        super.readFromParcel(source);
    }

    public static final Creator<AudioObject> CREATOR = new Creator<AudioObject>() {

        public AudioObject createFromParcel(Parcel source) {
            // The private constructor sets no path or duration, since readFromParcel overwrites
            // every native key anyway.
            AudioObject audioObj = new AudioObject();
            audioObj.readFromParcel(source);

            return audioObj;
        }

        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }

    };

    public AudioObject(AudioObject obj) {
        super(obj);
    }
}
