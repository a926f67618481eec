package com.rd.xpkuisdk.manager;

import android.content.Context;

import com.rd.xpkuisdk.model.MaterialItem;
import com.rd.xpkuisdk.util.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The font materials: the list last read from the server, kept for when there is no network, and
 * the folder that the fonts are downloaded into.
 */
public final class ClipRegistry {

    private static final String STORE = "fonts";
    private static ClipRegistry instance;

    private ArrayList<MaterialItem> materials;

    private ClipRegistry() {
    }

    public static synchronized ClipRegistry getInstance() {
        if (instance == null) {
            instance = new ClipRegistry();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (materials == null) {
            materials = read();
        }
    }

    /** Forgets the list held in memory; it is read again when next needed. */
    public synchronized void release() {
        materials = null;
    }

    /** The saved list (a copy). */
    public synchronized ArrayList<MaterialItem> loadMaterials() {
        if (materials == null) {
            materials = read();
        }
        return new ArrayList<MaterialItem>(materials);
    }

    public synchronized void saveMaterials(ArrayList<MaterialItem> list) {
        materials = new ArrayList<MaterialItem>(list);
        JSONArray array = new JSONArray();
        for (MaterialItem item : list) {
            try {
                array.put(new JSONObject().put("name", item.name).put("icon", item.icon).put("url", item.url)
                        .put("fileName", item.fileName));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonStore.write(STORE, array);
    }

    private static ArrayList<MaterialItem> read() {
        JSONArray array = JsonStore.read(STORE);
        ArrayList<MaterialItem> list = new ArrayList<MaterialItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(parse(json));
            }
        }
        return list;
    }

    /** A material from its JSON: name, icon, url, fileName. */
    static MaterialItem parse(JSONObject json) {
        MaterialItem item = new MaterialItem();
        item.name = json.optString("name");
        item.icon = json.optString("icon");
        item.url = json.optString("url");
        item.fileName = json.optString("fileName");
        return item;
    }

    /** Where the font of that file name is (once downloaded). */
    public String getFontPath(String fileName) {
        File dir = new File(StoragePaths.getBasePath(), "font");
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }
}
