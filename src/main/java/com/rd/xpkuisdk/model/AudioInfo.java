package com.rd.xpkuisdk.model;

/**
 * Where one piece of music lies on the timeline of the multi-music page, and which music it is.
 */
public final class AudioInfo {

    private int start;
    private int end;
    private AudioMusicInfo musicInfo;

    public AudioInfo(int start) {
        this.start = start;
    }

    /** A copy with its own music info. */
    AudioInfo(AudioInfo other) {
        this(other.start);
        end = other.end;
        AudioMusicInfo music = other.musicInfo;
        if (music != null) {
            musicInfo = new AudioMusicInfo(music.getPath(), music.getName(), music.getTrimStart(), music.getTrimEnd());
        }
    }

    public final int getStart() {
        return start;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    public final int getEnd() {
        return end;
    }

    public final void setEnd(int end) {
        this.end = end;
    }

    public final AudioMusicInfo getMusicInfo() {
        return musicInfo;
    }

    public final void setMusicInfo(AudioMusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    /** The same place on the timeline and the same music. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioInfo)) {
            return false;
        }
        AudioInfo other = (AudioInfo) o;
        return start == other.start && end == other.end
                && (musicInfo == null ? other.musicInfo == null : musicInfo.equals(other.musicInfo));
    }

    @Override
    public int hashCode() {
        return start * 31 + end;
    }
}
