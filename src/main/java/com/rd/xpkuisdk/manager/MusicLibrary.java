/*
 * Keeps the pieces picked from the device as a JSON list in the "music_history" store, read into
 * memory on first use and written back whole on each insert. An insert puts the piece first and
 * drops any earlier entry with the same path, so a list built through insert holds each file once,
 * latest first. release drops the memory copy, so the next call reads the file again. Every public
 * method is synchronized on the single instance.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;

import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.model.MusicHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The music the user has picked from the device, latest first.
 */
public final class MusicLibrary {

    private static final String STORE = "music_history";
    private static MusicLibrary instance;

    /**
     * Null until first needed, and again after release; list() fills it from the store.
     */
    private ArrayList<MusicHistory> list;

    private MusicLibrary() {
    }

    public static synchronized MusicLibrary getInstance() {
        if (instance == null) {
            instance = new MusicLibrary();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        list();
    }

    /**
     * Reads the store only once per load; elements that are not objects are skipped, and missing
     * fields become 0 or empty strings.
     */
    private ArrayList<MusicHistory> list() {
        if (list == null) {
            list = new ArrayList<MusicHistory>();
            JSONArray array = JsonStore.read(STORE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(history(json.optLong("id"), json.optString("path"), json.optString("name"),
                            json.optInt("duration")));
                }
            }
        }
        return list;
    }

    private static MusicHistory history(long id, String path, String name, int duration) {
        MusicHistory item = new MusicHistory();
        item.setId(id);
        item.setPath(path);
        item.setName(name);
        item.setDuration(duration);
        return item;
    }

    /**
     * Puts a piece at the top of the list; an entry of the same file is replaced.
     * 
     * @param duration in milliseconds
     */
    public synchronized void insert(String path, String name, long duration) {
        ArrayList<MusicHistory> all = list();
        // The new id is one more than the largest kept id, starting at 1: with ids 3, 7 and 5 the
        // new piece gets 8. Entries removed below still count toward that maximum.
        long id = 1;
        // Walking backward keeps the indices still to be visited valid as entries are removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            id = Math.max(id, all.get(i).getId() + 1);
            if (all.get(i).getPath().equals(path)) {
                all.remove(i);
            }
        }
        // The entry holds its duration as an int, so the long given is narrowed here.
        all.add(0, history(id, path, name, (int) duration));
        // The whole list is written, not just the new entry, so after a successful write the file
        // matches memory.
        JSONArray array = new JSONArray();
        for (MusicHistory item : all) {
            try {
                array.put(new JSONObject().put("id", item.getId()).put("path", item.getPath())
                        .put("name", item.getName()).put("duration", item.getDuration()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonStore.write(STORE, array);
    }

    /** The picked pieces, latest first. */
    public synchronized List<MediaItem> queryAll() {
        // A new list over the same entry objects: reordering it leaves the kept list alone, but
        // changing an entry changes the kept one.
        return new ArrayList<MediaItem>(list());
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public synchronized void release() {
        list = null;
    }
}
