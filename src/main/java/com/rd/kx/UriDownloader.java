/*
 * Fetches a URL into a cache directory once and returns a file Uri for it, or null when the
 * download does not succeed. The cache name is derived from the URL, and an existing file is
 * returned with no network access. New data is written to a .tmp file that is renamed into place
 * only after the whole body has been copied.
 */
package com.rd.kx;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载
 */
public final class UriDownloader {

    public static Uri downloadToCache(String url, File cacheDir) throws Exception {
        String cacheFile = url.replace("/", "rd").replace(":", "17");
        if (url.length() == 0) {
            url = "http://app.qlogo.cn/mbloghead/0a1b2c3d4e5f6071829";
            cacheFile = "17rd";
        } else if (url.contains("qlogo")) {
            // For these URLs the name is everything from index 30 on, so such a URL must be at
            // least 30 characters long or substring throws.
            cacheFile = url.substring(30);
        }

        File localFile = new File(cacheDir, cacheFile);
        Uri ret = null;

        if (localFile.exists()) {
            ret = Uri.fromFile(localFile);
        } else {
            final HttpURLConnection conn;
            if (url.contains("qlogo")) {
                URL urlaa = new URL(url + "/50");
                conn = (HttpURLConnection) urlaa.openConnection();
            } else {
                URL urlaa = new URL(url);
                conn = (HttpURLConnection) urlaa.openConnection();
            }
            conn.setConnectTimeout(5000);
            try {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Any status other than 200 leaves ret null.
                if (conn.getResponseCode() == 200) {
                    File tmpFile = new File(cacheDir, cacheFile + ".tmp");
                    InputStream inputStream = conn.getInputStream();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tmpFile);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        try {
                            inputStream.close();
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                    // If the rename fails, the .tmp file stays and null is returned; the next call
                    // downloads again because localFile is still absent.
                    if (tmpFile.renameTo(localFile)) {
                        ret = Uri.fromFile(localFile);
                    }
                }
            } finally {
                // Runs on every path, including when reading or writing throws.
                conn.disconnect();
            }

        }

        return ret;
    }
}
