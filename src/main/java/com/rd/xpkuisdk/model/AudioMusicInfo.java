/*
 * Value object for one chosen piece of music: its file path, display name and kept range in
 * milliseconds. It can be overwritten in place, compared, hashed and passed through an Android
 * Parcel. Equality and hash use the path and range only.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A piece of music as the music pickers hand it back: its file, its name and the part of it
 * chosen (milliseconds into the file).
 */
public final class AudioMusicInfo implements Parcelable {

    private String path;
    private String name;
    private int trimStart;
    private int trimEnd;

    public AudioMusicInfo(String path, String name, int start, int end) {
        this.path = path;
        this.name = name;
        this.trimStart = start;
        this.trimEnd = end;
    }

    public final String getPath() {
        return path;
    }

    public final String getName() {
        return name;
    }

    public final int getTrimStart() {
        return trimStart;
    }

    public final int getTrimEnd() {
        return trimEnd;
    }

    /** Takes the other's file, name and part. */
    public final void copyFrom(AudioMusicInfo other) {
        path = other.path;
        name = other.name;
        trimStart = other.trimStart;
        trimEnd = other.trimEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioMusicInfo)) {
            return false;
        }
        AudioMusicInfo other = (AudioMusicInfo) o;
        // The name is left out, so the same file and range under two names compare equal.
        // TextUtils.equals counts two null paths as equal.
        return TextUtils.equals(path, other.path) && trimStart == other.trimStart && trimEnd == other.trimEnd;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike. A null path counts as 0:
        // range 1000..5000 gives 7000 + 5000 = 12000.
        return (path == null ? 0 : path.hashCode()) * 31 + trimStart * 7 + trimEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them back; changing one order
        // without the other swaps fields.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(trimStart);
        dest.writeInt(trimEnd);
    }

    public static final Creator<AudioMusicInfo> CREATOR = new Creator<AudioMusicInfo>() {
        @Override
        public AudioMusicInfo createFromParcel(Parcel source) {
            return new AudioMusicInfo(source.readString(), source.readString(), source.readInt(), source.readInt());
        }

        @Override
        public AudioMusicInfo[] newArray(int size) {
            return new AudioMusicInfo[size];
        }
    };
}
