/*
 * Holds one timeline entry's title, path, original duration, volume, trim start, trim end and lock
 * flag, each through a plain getter and setter. Volume starts at 50, both trims at 0 and the lock
 * off. No setter checks its value, so a trimEnd below trimStart or any volume is kept as given.
 */
package com.rd.xpkuisdk.model;

/**
 * 用于封装设置音量的类
 */
public final class TimelineSettings {
    private String title;
    private String path;

    private long duration; // 原始时长
    private int volume = 50; // 音量

    private long trimStart = 0, trimEnd = 0; // 裁剪参数

    private boolean locked = false; // 是否锁定

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getTitle() {
        return title;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final long getDuration() {
        return duration;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final int getVolume() {
        return volume;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final long getTrimStart() {
        return trimStart;
    }

    public final void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    public final long getTrimEnd() {
        return trimEnd;
    }

    public final void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

}
