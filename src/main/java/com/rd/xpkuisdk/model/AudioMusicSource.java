/*
 * Mutable holder for one music store track, filled through its setters: id, download address,
 * local file, singer, title and length. Nothing here checks or links the fields, and each stays 0
 * or null until it is set.
 */
package com.rd.xpkuisdk.model;

/**
 * A piece of music downloaded from the music store.
 */
public final class AudioMusicSource {
    private long id;
    private String url;
    /**
     * Stays null until setPath records the downloaded file.
     */
    private String path;
    private String singer;
    private String name;
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The downloaded file. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
