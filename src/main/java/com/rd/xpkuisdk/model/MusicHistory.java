/*
 * Plain MediaItem for a user-chosen music file. Path, name, duration and id are filled through
 * setters and read through the interface getters, with toString for logging. Until they are set,
 * the strings are null and the numbers 0.
 */
package com.rd.xpkuisdk.model;

/**
 * 自定义音乐记录类
 */
public final class MusicHistory implements MediaItem {

    private String path;
    private String name;
    private int duration;
    private long id;

    public final void setPath(String path) {
        this.path = path;
    }

    @Override
    public final String getPath() {
        return path;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    public final void setId(long id) {
        this.id = id;
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String toString() {
        return "MusicHistory [path=" + path + ", name=" + name + ", duration=" + duration
                + ", id=" + id + "]";
    }
}
