package com.rd.xpkuisdk.manager;

import com.rd.net.HttpPoster;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.util.PreviewSizer;

import java.io.File;
import java.util.ArrayList;

/**
 * The styles of one kind that an editing session works with: the kept ones (with the configs of
 * those downloaded) and those the server offers.
 */
final class StyleList {

    private final StyleRegistry registry;
    private final String url;
    private final ArrayList<StyleInfo> styles = new ArrayList<StyleInfo>();

    StyleList(StyleRegistry registry, String url) {
        this.registry = registry;
        this.url = url;
    }

    /** The kept styles, downloaded ones with their configs read. */
    ArrayList<StyleInfo> local() {
        ArrayList<StyleInfo> list = registry.getStyles();
        for (StyleInfo style : list) {
            if (style.isDownloaded && style.localPath != null) {
                PreviewSizer.loadConfig(new File(style.localPath), style);
            }
        }
        return list;
    }

    /** The session's list becomes the kept styles. */
    void reload() {
        ArrayList<StyleInfo> list = local();
        synchronized (this) {
            styles.clear();
            styles.addAll(list);
        }
    }

    /** The server's list of styles, or null when it cannot be had. */
    String fetch() {
        return HttpPoster.post(url);
    }

    /** Adds a style, in place of one with the same id. */
    synchronized void add(StyleInfo style) {
        for (int i = 0; i < styles.size(); i++) {
            if (styles.get(i).pid == style.pid) {
                styles.set(i, style);
                return;
            }
        }
        styles.add(style);
    }

    synchronized ArrayList<StyleInfo> all() {
        return new ArrayList<StyleInfo>(styles);
    }

    /** The style of that id, or null. */
    synchronized StyleInfo get(int pid) {
        for (StyleInfo style : styles) {
            if (style.pid == pid) {
                return style;
            }
        }
        return null;
    }

    synchronized boolean isEmpty() {
        return styles.isEmpty();
    }

    synchronized void clear() {
        styles.clear();
    }
}
