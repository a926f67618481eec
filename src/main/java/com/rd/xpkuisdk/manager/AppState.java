package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.model.StyleInfo;

import java.util.ArrayList;

/**
 * The caption styles of the editing session. The server answers
 * {"code":0,"data":[{"code","zimu","icon","timeunix"},...]}.
 */
public final class AppState {

    /** The blend mode of a new caption: plain drawing over the video. */
    public static final int defaultBlendMode = 0;

    static final String STYLE_LIST_URL = "http://api.example/app/openapi/sdk/zimulist";

    private static AppState instance;
    private static final StyleList styles = new StyleList(SessionRegistry.getInstance(), STYLE_LIST_URL);

    private AppState() {
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** Makes the kept styles the session's list unless it already has styles. */
    public static void initialize() {
        if (styles.isEmpty()) {
            styles.reload();
        }
    }

    /** The kept styles, downloaded ones with their configs read. */
    public static ArrayList<StyleInfo> getLocalStyles() {
        return styles.local();
    }

    /** The session's list becomes the kept styles. */
    public static void loadCache() {
        styles.reload();
    }

    /** The server's list, or null when it cannot be had. */
    public static String fetchOnlineStyles() {
        return styles.fetch();
    }

    /** Adds a style to the session's list, in place of one with the same id. */
    public static void addStyle(StyleInfo style) {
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
