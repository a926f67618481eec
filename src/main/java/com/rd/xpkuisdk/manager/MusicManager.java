/*
 * Keeps the pieces downloaded from the music store as a JSON list in the "music" store, read into
 * memory on first use. save drops any entry with the same id, appends the new one at the end and
 * rewrites the whole file. findById compares ids as text, and getMidStr joins them with commas in
 * list order. release forgets the memory copy so the next call reads the file again; all public
 * methods synchronize on the single instance.
 */
package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.model.AudioMusicSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The music downloaded from the music store.
 */
public final class MusicManager {

    private static final String STORE = "music";
    private static MusicManager instance;

    /**
     * Null until first needed, and again after release.
     */
    private ArrayList<AudioMusicSource> list;

    private MusicManager() {
    }

    public static synchronized MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Loaded lazily; non-object elements are skipped and missing fields come back as 0 or empty
     * strings.
     */
    private ArrayList<AudioMusicSource> list() {
        if (list == null) {
            list = new ArrayList<AudioMusicSource>();
            JSONArray array = JsonStore.read(STORE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    AudioMusicSource source = new AudioMusicSource();
                    source.setId(json.optLong("id"));
                    source.setUrl(json.optString("url"));
                    source.setPath(json.optString("path"));
                    source.setSinger(json.optString("singer"));
                    source.setName(json.optString("name"));
                    source.setDuration(json.optLong("duration"));
                    list.add(source);
                }
            }
        }
        return list;
    }

    /** Keeps a downloaded piece, in place of one with the same id. */
    public synchronized void save(long id, String url, String path, String singer, String name, long duration) {
        AudioMusicSource source = new AudioMusicSource();
        source.setId(id);
        source.setUrl(url);
        source.setPath(path);
        source.setSinger(singer);
        source.setName(name);
        source.setDuration(duration);
        ArrayList<AudioMusicSource> all = list();
        // Removing from the end keeps the remaining indices valid, and every entry with that id
        // goes, not just the first.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getId() == id) {
                all.remove(i);
            }
        }
        // The new piece goes last, so a piece saved again moves to the end: with ids 4, 9 and 2,
        // saving 9 gives 4, 2, 9.
        all.add(source);
        JSONArray array = new JSONArray();
        for (AudioMusicSource item : all) {
            try {
                array.put(new JSONObject().put("id", item.getId()).put("url", item.getUrl())
                        .put("path", item.getPath()).put("singer", item.getSinger()).put("name", item.getName())
                        .put("duration", item.getDuration()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // If writing fails, JsonStore only logs it, and memory keeps the change until the next
        // successful save writes it.
        JsonStore.write(STORE, array);
    }

    /** The downloaded piece of that id, or null. */
    public synchronized AudioMusicSource findById(String id) {
        for (AudioMusicSource source : list()) {
            // The id arrives as text, so "12" finds id 12 but "012" or " 12" do not; a null id
            // finds nothing.
            if (String.valueOf(source.getId()).equals(id)) {
                return source;
            }
        }
        return null;
    }

    /** The ids of the downloaded pieces, separated by commas, for the store's pages. */
    public synchronized String getMidStr() {
        // Empty when nothing is downloaded; ids 4, 9 and 2 give "4,9,2".
        StringBuilder ids = new StringBuilder();
        for (AudioMusicSource source : list()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(source.getId());
        }
        return ids.toString();
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public synchronized void release() {
        list = null;
    }
}
