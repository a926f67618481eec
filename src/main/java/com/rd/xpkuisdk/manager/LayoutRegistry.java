package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.model.StyleInfo;

import java.util.ArrayList;

/**
 * The sticker (special effect) styles of the editing session. The server answers
 * {"code":0,"data":[{"code","caption","icon","timeunix"},...]}.
 */
public final class LayoutRegistry {

    static final String STYLE_LIST_URL = "http://api.example/app/openapi/sdk/speciallist";

    private static LayoutRegistry instance;
    private static final StyleList styles = new StyleList(DataRegistry.getInstance(), STYLE_LIST_URL);

    private LayoutRegistry() {
    }

    public static synchronized LayoutRegistry getInstance() {
        if (instance == null) {
            instance = new LayoutRegistry();
        }
        return instance;
    }

    /** The kept styles (downloaded ones with their configs read), which become the session's list. */
    public static ArrayList<StyleInfo> readStyles() {
        styles.reload();
        return styles.all();
    }

    /** The session's list becomes the kept styles. */
    public static void reload() {
        styles.reload();
    }

    /** The server's list, or null when it cannot be had. */
    public static String readCache() {
        return styles.fetch();
    }

    /** Adds a style to the session's list, in place of one with the same id. */
    public static void saveStyle(StyleInfo style) {
        styles.add(style);
    }

    public static ArrayList<StyleInfo> getStyles() {
        return styles.all();
    }

    /** The style of that id, or null. */
    public static StyleInfo getStyle(int id) {
        return styles.get(id);
    }

    public static void clear() {
        styles.clear();
    }

    /** Ends the session: its list is emptied. */
    public static synchronized void release() {
        styles.clear();
        instance = null;
    }
}
