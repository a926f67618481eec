/*
 * Maps file extensions to MIME types from a table built once, when the class loads; lookups ignore
 * case and return null for an unknown extension.
 */
package com.rd.xpk.editor.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types of the media files the editor opens, by file extension.
 */
public final class MimeTypes {

    private static final HashMap<String, String> types = new HashMap<String, String>();

    static {
        // Each entry that contains '/' starts a group of MIME types, and the extensions after it
        // belong to that type until the next one.
        String[] table = {
                "video/mp4", "mp4", "m4v", "f4v",
                "video/3gpp", "3gp", "3gpp",
                "video/quicktime", "mov",
                "video/x-matroska", "mkv",
                "video/webm", "webm",
                "video/x-msvideo", "avi",
                "video/x-flv", "flv",
                "video/mp2ts", "ts",
                "video/x-ms-wmv", "wmv",
                "audio/mpeg", "mp3",
                "audio/mp4", "m4a",
                "audio/aac", "aac",
                "audio/x-wav", "wav",
                "audio/amr", "amr",
                "audio/ogg", "ogg",
                "audio/flac", "flac",
                "audio/x-ms-wma", "wma",
                "image/jpeg", "jpg", "jpeg",
                "image/png", "png",
                "image/gif", "gif",
                "image/bmp", "bmp",
                "image/webp", "webp",
        };
        String type = null;
        // The table's first entry is a type, so no extension is stored with a null type.
        for (String item : table) {
            if (item.indexOf('/') > 0)
                type = item;
            else
                types.put(item, type);
        }
    }

    /**
     * Returns null for an unknown extension.
     */
    public static String getMimeType(String ext) {
        // The extension has no leading dot: ".mp4" finds nothing. Locale.US lowercases "MP4" to
        // "mp4" whatever the device's language.
        return ext == null ? null : types.get(ext.toLowerCase(Locale.US));
    }
}
