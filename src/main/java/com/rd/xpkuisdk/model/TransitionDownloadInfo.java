/*
 * Mutable holder for one store transition, filled field by field through its setters: id, name,
 * description, icon, archive address, animation file and unpack folder. No field is checked, and
 * each stays 0 or null until its setter runs.
 */
package com.rd.xpkuisdk.model;

/**
 * A transition downloaded from the transition store: the archive's address, and where its
 * unpacked files are.
 */
public final class TransitionDownloadInfo {
    private long id;
    private String name;
    private String url;
    private String description;
    /**
     * path names the animation file itself and directory the folder holding the unpacked files;
     * both stay null until set.
     */
    private String path;
    private String icon;
    private String directory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The transition's animation file. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }
}
