/*
 * Holds one audio clip's source path, id, timeline start and end, and volume, and builds the
 * editor's AudioObject from them only when it is first needed. getAudioObject creates the object
 * on its first call and keeps it until release drops it. Changes to start or end made after that
 * reach the editor only once release runs and the next call rebuilds the object. Volume is
 * reapplied on every call.
 */
package com.rd.xpkuisdk.fragment;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

/**
 * 声音信息
 */
public final class AudioInfo2 {
    private final String tag = "AudioAudioInfo";
    private int audioInfoId = 0;//音乐id
    private int startRecordTime;//开始时间
    private int endRecordTime;//结束时间
    private int volume = 50;//音量
    private String path;
    private AudioObject audioObject;

    public AudioInfo2(int audioInfoId, String path) {
        this.audioInfoId = audioInfoId;
        this.path = path;
    }

    /**
     * Copies the id, times, volume and path but not the built AudioObject, so the copy creates its
     * own on its first getAudioObject call.
     */
    public AudioInfo2(AudioInfo2 audioInfo) {
        this.audioInfoId = audioInfo.audioInfoId;
        this.startRecordTime = audioInfo.startRecordTime;
        this.endRecordTime = audioInfo.endRecordTime;
        this.volume = audioInfo.volume;
        this.path = audioInfo.path;
    }

    public int getStartRecordTime() {
        return startRecordTime;
    }

    public void setStartRecordTime(int startRecordTime) {
        this.startRecordTime = startRecordTime;
    }

    public int getEndRecordTime() {
        return endRecordTime;
    }

    public void setEndRecordTime(int endRecordTime) {
        this.endRecordTime = endRecordTime;
    }

    public int getAudioInfoId() {
        return audioInfoId;
    }


    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "AudioInfo [audioInfoId=" + audioInfoId + ", startRecordTime="
                + startRecordTime + ", endRecordTime=" + endRecordTime + "]";
    }

    /**
     * The clip length is the smaller of the media's remaining duration and endRecordTime minus
     * startRecordTime. With start 1000, end 6000 and 3000 remaining, the clip range is 0 to 3000
     * while the timeline still spans 1000 to 6000.
     */
    public AudioObject getAudioObject() {
        if (audioObject == null) {
            audioObject = (AudioObject) EnhanceVideoEditor
                    .createMediaObject(path);
            int timeLength = endRecordTime - startRecordTime;
            int duration = (audioObject.getRemainingDuration() < timeLength) ? audioObject
                    .getRemainingDuration() : timeLength;
            audioObject.setClipRange(0, duration);
            audioObject.setTimeline(startRecordTime, endRecordTime);
            audioObject.setVolume(volume);
        }
        // Reapplied on every call so that a setVolume made after the object was built still takes
        // effect.
        audioObject.setVolume(volume);
        return audioObject;
    }

    public void release() {
        if (audioObject != null) {
            audioObject.release();
            // Clearing the field makes the next getAudioObject build a fresh object from the
            // current field values.
            audioObject = null;
        }
    }

    /**
     * Two entries are equal when path, start, end and volume match; the id is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AudioInfo2) {
            AudioInfo2 other = (AudioInfo2) o;
            if (other.path.equals(this.path) && other.startRecordTime == this.startRecordTime && other.endRecordTime == this.endRecordTime && this.volume == other.volume) {
                return true;
            }
        }
        return false;
    }
}
