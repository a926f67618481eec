/*
 * Keeps downloaded themes as a JSON list in the "themes" store, each with an id, name and folder,
 * the id held as the theme's sort order. addTheme drops any theme of the same id and inserts the
 * new one before the first larger id, so a list built through addTheme stays in ascending id
 * order; the whole list is then rewritten. getThemes hands out fresh objects, and release forgets
 * the memory copy so the file is read again next time.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;

import com.rd.xpkuisdk.auX.theme.ThemeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The themes downloaded from the theme store, in the order of their ids.
 */
public final class ThemeManager {

    private static final String STORE = "themes";
    private static ThemeManager instance;

    private ArrayList<ThemeInfo> list;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        list();
    }

    /**
     * Loaded lazily, in the order stored in the file; non-object elements are skipped.
     */
    private ArrayList<ThemeInfo> list() {
        if (list == null) {
            list = new ArrayList<ThemeInfo>();
            JSONArray array = JsonStore.read(STORE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(theme(json.optInt("id"), json.optString("name"), json.optString("folder")));
                }
            }
        }
        return list;
    }

    private static ThemeInfo theme(int id, String name, String folder) {
        ThemeInfo info = new ThemeInfo();
        info.setSortOrder(id);
        info.setName(name);
        info.setFolder(folder);
        return info;
    }

    /** Keeps a downloaded theme, in place of one with the same id. */
    public synchronized void addTheme(int id, String name, String folder) {
        ArrayList<ThemeInfo> all = list();
        // The insertion point is found only after removal, so a replaced theme does not shift it.
        int at = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getSortOrder() == id) {
                all.remove(i);
            }
        }
        // Stops at the first id not smaller: with ids 2, 5 and 9 a new id 7 goes at index 2,
        // between 5 and 9; an id above all goes at the end.
        while (at < all.size() && all.get(at).getSortOrder() < id) {
            at++;
        }
        all.add(at, theme(id, name, folder));
        JSONArray array = new JSONArray();
        for (ThemeInfo info : all) {
            try {
                array.put(new JSONObject().put("id", info.getSortOrder()).put("name", info.getName())
                        .put("folder", info.getFolder()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonStore.write(STORE, array);
    }

    /** The downloaded themes (new objects on each call). */
    public synchronized ArrayList<ThemeInfo> getThemes() {
        ArrayList<ThemeInfo> copy = new ArrayList<ThemeInfo>();
        for (ThemeInfo info : list()) {
            // Fresh objects with only id, name and folder, so callers' edits do not reach the kept
            // themes.
            copy.add(theme(info.getSortOrder(), info.getName(), info.getFolder()));
        }
        return copy;
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public synchronized void release() {
        list = null;
    }
}
