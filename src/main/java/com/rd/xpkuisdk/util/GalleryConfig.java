package com.rd.xpkuisdk.util;

import com.rd.gallery.ImageManager;

/**
 * Where the media pickers look for pictures and videos.
 */
public final class GalleryConfig {

    private GalleryConfig() {
    }

    /** The external storage while it is there, else the device's own storage. */
    public static ImageManager.DataLocation getLocation() {
        return ImageManager.hasStorage() ? ImageManager.DataLocation.EXTERNAL
                : ImageManager.DataLocation.INTERNAL;
    }
}
