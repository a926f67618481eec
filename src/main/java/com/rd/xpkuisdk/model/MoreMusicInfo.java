package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.AudioObject;

/**
 * One piece of music of the multi-music page: its audio object on the timeline and where it lies.
 * It keeps the id of the audio object it was made with, through copies.
 */
public final class MoreMusicInfo {

    private final int id;
    private final AudioObject mediaObject;
    private AudioInfo audioInfo;

    public MoreMusicInfo(AudioObject mediaObject) {
        this.mediaObject = mediaObject;
        this.id = mediaObject.getId();
    }

    /**
     * A copy to edit apart from the original: its own audio object and place, the same id.
     */
    public MoreMusicInfo(MoreMusicInfo other) {
        this.id = other.id;
        this.mediaObject = (AudioObject) other.mediaObject.copy();
        if (other.audioInfo != null) {
            this.audioInfo = new AudioInfo(other.audioInfo);
        }
    }

    public final int getId() {
        return id;
    }

    public final AudioObject getMediaObject() {
        return mediaObject;
    }

    public final AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public final void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }
}
