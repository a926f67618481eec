/*
 * Receives callbacks for one theme archive download and forwards them to WebThemeActivity's
 * handler as message codes: 2 for progress, 3 for success and 4 for failure. On completion it
 * unzips the archive into the theme folder, reads its JSON config and registers the theme with
 * ThemeManager. Every finished or failed download is removed from the activity's shared task map,
 * under the same lock the activity uses.
 */
package com.rd.xpkuisdk;

import android.text.TextUtils;
import android.util.Log;

import com.rd.download.core.DownloadListener;
import com.rd.xpkuisdk.auX.theme.ThemeInfo;
import com.rd.xpkuisdk.manager.ThemeManager;
import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ThemeDownloadListener implements DownloadListener {
    final WebThemeActivity activity;

    ThemeDownloadListener(WebThemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(long id, int progress) {
        // The download id travels as arg1 after a cast to int, and the progress value travels as
        // arg2.
        activity.handler.sendMessage(activity.
                handler.obtainMessage(2, (int) id, progress));
    }

    @Override
    public void onFailed(long id) {
        Log.e("Canceled", id + "/.....");
        synchronized (activity.downloadTasks) {
            activity.downloadTasks.remove(id);
        }
        activity.handler.sendMessage(activity.handler.obtainMessage(4, String.valueOf(id)));
    }

    @Override
    public void onCompleted(long id, String path) {
        Log.d("WebThemeActivity", "finisihed," + path);
        File archiveFile = new File(path);
        if (archiveFile.exists()) {
            try {
                // Unzips into the shared theme directory. The returned folder becomes the base
                // path for reading the config file.
                String folder = DownloadChecker.unzip(archiveFile.getAbsolutePath(), StoragePaths.getThemePath());
                ThemeInfo themeInfo = new ThemeInfo();
                themeInfo.setSortOrder((int) id);
                themeInfo.setFolder(folder);
                String configStr = DownloadChecker.readFile(themeInfo.getFolder() + themeInfo.getNameWithSuffix(".json"));
                // An empty or missing config still reports success, without registering a theme.
                // Only a JSON parse error, or a missing "theme" key, turns the result into a
                // failure.
                boolean registered = true;
                if (!TextUtils.isEmpty(configStr)) {
                    try {
                        JSONObject resultObj = new JSONObject(configStr);
                        themeInfo.setName(resultObj.getString("theme"));
                        // The download id doubles as the theme's sort order when it is registered.
                        ThemeManager.getInstance().addTheme(themeInfo.getSortOrder(), themeInfo.getName(), themeInfo.getFolder());
                    } catch (JSONException e) {
                        registered = false;
                    }
                }
                // The archive is deleted whether or not the config parsed.
                archiveFile.delete();
                activity.handler.sendMessage(activity.handler.obtainMessage(registered ? 3 : 4, String.valueOf(id)));
            } catch (IOException e) {
                e.printStackTrace();
                activity.handler.sendMessage(activity.handler.obtainMessage(4, String.valueOf(id)));
            }
        }
        // This removal runs even when the archive file is absent. In that case no handler message
        // is sent.
        synchronized (activity.downloadTasks) {
            activity.downloadTasks.remove(id);
        }
    }
}
