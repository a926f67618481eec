/*
 * Base of the kept style lists: each subclass names a JSON store and the style type to give its
 * entries. The list is read from the store on first need, held in memory, and handed out only as
 * field-by-field copies. setStyles replaces it and rewrites the file, so memory and disk agree
 * after a successful write. Entries carry only the kept fields, so configs must be loaded into the
 * copies afterwards. Every method that touches the list synchronizes on the registry.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;

import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.util.PreviewSizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A kept list of styles of one kind: what the server offered last time, and which of them are
 * downloaded where.
 */
abstract class StyleRegistry {

    private final String store;
    private final PreviewSizer.StyleType type;
    /**
     * Null until first read and after release; init or getStyles fills it from the store.
     */
    private ArrayList<StyleInfo> styles;

    StyleRegistry(String store, PreviewSizer.StyleType type) {
        this.store = store;
        this.type = type;
    }

    /**
     * Reads the store only when nothing is held; the context is not used.
     */
    public final synchronized void init(Context context) {
        if (styles == null) {
            styles = read();
        }
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public final synchronized void release() {
        styles = null;
    }

    /** The kept styles (new objects on each call, without their configs). */
    public final synchronized ArrayList<StyleInfo> getStyles() {
        if (styles == null) {
            styles = read();
        }
        // Each entry is copied, so changes the caller makes, such as reading configs into it, do
        // not reach the kept list.
        ArrayList<StyleInfo> copy = new ArrayList<StyleInfo>();
        for (StyleInfo style : styles) {
            copy.add(copyOf(style));
        }
        return copy;
    }

    public final synchronized void setStyles(ArrayList<StyleInfo> list) {
        // Copies of the given styles are kept, so later changes to the caller's objects leave
        // memory alone.
        styles = new ArrayList<StyleInfo>();
        JSONArray array = new JSONArray();
        for (StyleInfo style : list) {
            styles.add(copyOf(style));
            try {
                // A null value, such as a style with no localPath, leaves its key out of the
                // object, since org.json's put with null removes the mapping; read() then turns a
                // missing localPath back into null and other missing strings into empty ones.
                array.put(new JSONObject().put("code", style.code).put("caption", style.caption)
                        .put("icon", style.icon).put("localPath", style.localPath).put("time", style.time)
                        .put("isDownloaded", style.isDownloaded).put("pid", style.pid).put("index", style.index));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonStore.write(store, array);
    }

    /** Whether the style offered now is newer than the one kept. */
    public final boolean hasUpdate(StyleInfo offered, StyleInfo kept) {
        // Strictly newer only: times 1501 against 1500 give true, 1500 against 1500 false.
        return offered.time > kept.time;
    }

    private ArrayList<StyleInfo> read() {
        JSONArray array = JsonStore.read(store);
        ArrayList<StyleInfo> list = new ArrayList<StyleInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            StyleInfo style = new StyleInfo();
            style.code = json.optString("code");
            style.caption = json.optString("caption");
            style.icon = json.optString("icon");
            // The null fallback keeps a style without a path at null, which StyleList checks
            // before loading a config.
            style.localPath = json.optString("localPath", null);
            style.time = json.optLong("time");
            style.isDownloaded = json.optBoolean("isDownloaded");
            style.pid = json.optInt("pid");
            style.index = json.optInt("index");
            // The type is not stored in the file; each registry gives its own.
            style.style = type;
            list.add(style);
        }
        return list;
    }

    private StyleInfo copyOf(StyleInfo style) {
        StyleInfo copy = new StyleInfo();
        copy.code = style.code;
        copy.caption = style.caption;
        copy.icon = style.icon;
        copy.localPath = style.localPath;
        copy.time = style.time;
        copy.isDownloaded = style.isDownloaded;
        copy.pid = style.pid;
        copy.index = style.index;
        // The copy's type also comes from this registry, not from the source style.
        copy.style = type;
        return copy;
    }
}
