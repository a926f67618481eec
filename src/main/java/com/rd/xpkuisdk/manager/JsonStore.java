package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The registries' lists, each kept as a JSON array in a file of the SDK's data folder.
 */
final class JsonStore {

    private JsonStore() {
    }

    private static File file(String name) {
        File dir = new File(StoragePaths.getBasePath(), "data");
        dir.mkdirs();
        return new File(dir, name + ".json");
    }

    /** The stored list, empty when there is none or it cannot be read. */
    static synchronized JSONArray read(String name) {
        String text = DownloadChecker.readFile(file(name).getAbsolutePath());
        if (text != null) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
            }
        }
        return new JSONArray();
    }

    static synchronized void write(String name, JSONArray list) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file(name));
            out.write(list.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            com.rd.xpkuisdk.util.ErrorLog.log("save " + name + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
