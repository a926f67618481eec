/*
 * Keeps the transitions downloaded from the store as a JSON list in the "transitions" store, read
 * into memory on first use. save drops any entry with the same id, appends the given object and
 * rewrites the whole file, so a transition saved again moves to the end. findById and
 * getTransitIdStr read the same memory list; release forgets it so the next call reads the file
 * again. Every public method is synchronized on the single instance.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;

import com.rd.xpkuisdk.model.TransitionDownloadInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The transitions downloaded from the transition store.
 */
public final class TransitionManager {

    private static final String STORE = "transitions";
    private static TransitionManager instance;

    /**
     * Null until first needed, and again after release.
     */
    private ArrayList<TransitionDownloadInfo> list;

    private TransitionManager() {
    }

    public static synchronized TransitionManager getInstance() {
        if (instance == null) {
            instance = new TransitionManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        list();
    }

    /**
     * Loaded lazily; non-object elements are skipped, and missing fields become 0 or empty
     * strings.
     */
    private ArrayList<TransitionDownloadInfo> list() {
        if (list == null) {
            list = new ArrayList<TransitionDownloadInfo>();
            JSONArray array = JsonStore.read(STORE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    TransitionDownloadInfo info = new TransitionDownloadInfo();
                    info.setId(json.optLong("id"));
                    info.setName(json.optString("name"));
                    info.setUrl(json.optString("url"));
                    info.setDescription(json.optString("description"));
                    info.setPath(json.optString("path"));
                    info.setIcon(json.optString("icon"));
                    info.setDirectory(json.optString("directory"));
                    list.add(info);
                }
            }
        }
        return list;
    }

    /** The downloaded transitions, oldest first (a copy). */
    public synchronized ArrayList<TransitionDownloadInfo> getDownloadList() {
        // A new list over the same objects: editing an entry changes the kept one, though the file
        // only sees it at the next save.
        return new ArrayList<TransitionDownloadInfo>(list());
    }

    /** Keeps a downloaded transition, in place of one with the same id. */
    public synchronized void save(TransitionDownloadInfo info) {
        ArrayList<TransitionDownloadInfo> all = list();
        // Walking backward keeps the indices valid while every entry with that id is removed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getId() == info.getId()) {
                all.remove(i);
            }
        }
        // The caller's object itself is kept, not a copy, so later changes to it show in memory.
        all.add(info);
        JSONArray array = new JSONArray();
        for (TransitionDownloadInfo item : all) {
            try {
                array.put(new JSONObject().put("id", item.getId()).put("name", item.getName())
                        .put("url", item.getUrl()).put("description", item.getDescription())
                        .put("path", item.getPath()).put("icon", item.getIcon())
                        .put("directory", item.getDirectory()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // If writing fails, JsonStore only logs it, and memory keeps the change until a later save
        // succeeds.
        JsonStore.write(STORE, array);
    }

    /** The downloaded transition of that id, or null. */
    public synchronized TransitionDownloadInfo findById(String id) {
        for (TransitionDownloadInfo info : list()) {
            // Ids are compared as text, so "7" finds id 7 but "07" does not; a null id finds
            // nothing.
            if (String.valueOf(info.getId()).equals(id)) {
                return info;
            }
        }
        return null;
    }

    /** The ids of the downloaded transitions, separated by commas, for the store's pages. */
    public synchronized String getTransitIdStr() {
        // Empty when nothing is downloaded; ids 3 and 8 saved in that order give "3,8".
        StringBuilder ids = new StringBuilder();
        for (TransitionDownloadInfo info : list()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(info.getId());
        }
        return ids.toString();
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public synchronized void release() {
        list = null;
    }
}
