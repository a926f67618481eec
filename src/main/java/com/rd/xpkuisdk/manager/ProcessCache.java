package com.rd.xpkuisdk.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.rd.xpkuisdk.model.MaterialItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the editor keeps for the life of the process: the typefaces made from font files, and the
 * list of font materials read from the server.
 */
public final class ProcessCache {

    /** The font list: {"code":0,"data":[{"name","icon","url","fileName"},...]}. */
    static final String FONT_LIST_URL = "http://api.example/app/openapi/sdk/fontlist";

    private static Context appContext;
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private static ArrayList<MaterialItem> materials;

    private ProcessCache() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The typeface of a font file, or of a font among the app's assets; null for no path.
     * 
     * @throws RuntimeException when there is no such font
     */
    public static synchronized Typeface getTypeface(String fontPath) {
        if (fontPath == null || fontPath.length() == 0) {
            return null;
        }
        Typeface typeface = typefaces.get(fontPath);
        if (typeface == null) {
            typeface = new File(fontPath).isFile() || appContext == null ? Typeface.createFromFile(fontPath)
                    : Typeface.createFromAsset(appContext.getAssets(), fontPath);
            typefaces.put(fontPath, typeface);
        }
        return typeface;
    }

    /**
     * The font materials from the server (read once per process), or null when they cannot be
     * had.
     */
    public static ArrayList<MaterialItem> fetchMaterials() {
        synchronized (ProcessCache.class) {
            if (materials != null) {
                return new ArrayList<MaterialItem>(materials);
            }
        }
        String reply = HttpPoster.post(FONT_LIST_URL);
        if (reply == null || reply.length() == 0) {
            return null;
        }
        try {
            JsonResponse response = new JsonResponse(reply);
            if (response.getInt("code") != 0) {
                return null;
            }
            JSONArray data = response.getJSONArray("data");
            ArrayList<MaterialItem> list = new ArrayList<MaterialItem>();
            for (int i = 0; i < data.length(); i++) {
                list.add(ClipRegistry.parse(data.getJSONObject(i)));
            }
            synchronized (ProcessCache.class) {
                materials = list;
            }
            return new ArrayList<MaterialItem>(list);
        } catch (JSONException e) {
            return null;
        }
    }

    public static synchronized void clear() {
        typefaces.clear();
        materials = null;
    }
}
