/*
 * Wraps a GalleryMedia with a selection flag and the hash of its key, computed once at
 * construction.
 */
package com.rd.xpkuisdk.model;

public final class GalleryItem {
    public com.rd.gallery.GalleryMedia media;

    public int mediaHash;

    public boolean selected;

    public GalleryItem(com.rd.gallery.GalleryMedia media) {
        super();
        this.media = media;
        // media and its key must be non-null here; the hash is stored once and never recomputed.
        mediaHash = media.getKey().hashCode();
    }

}
