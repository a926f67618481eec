package com.rd.xpkuisdk.util;

import com.rd.xpkuisdk.manager.ClipRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of downloaded materials: whether one is there, unpacking an archive, reading a text file.
 */
public final class DownloadChecker {

    private DownloadChecker() {
    }

    /** Whether the font material of that file name has been downloaded. */
    public static boolean isDownloaded(String fileName) {
        return fileName != null && fileName.length() > 0
                && new File(ClipRegistry.getInstance().getFontPath(fileName)).isFile();
    }

    /**
     * Unpacks an archive into a folder.
     * 
     * @return the folder that holds the content, ending in "/": the archive's own top folder
     *         when all of it lies in one, else the given folder
     */
    public static String unzip(String zipPath, String parentDir) throws IOException {
        String top = unpack(zipPath, new File(parentDir));
        File folder = top == null ? new File(parentDir) : new File(parentDir, top);
        return folder.getAbsolutePath() + "/";
    }

    /**
     * Unpacks an archive into the given folder and returns that folder.
     */
    public static String extract(String zipPath, String dir) throws IOException {
        unpack(zipPath, new File(dir));
        return dir;
    }

    /** @return the single top folder of all entries, or null */
    private static String unpack(String zipPath, File dir) throws IOException {
        dir.mkdirs();
        String root = dir.getCanonicalPath() + File.separator;
        String top = null;
        boolean oneTop = true;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // An entry may not leave the folder ("../x").
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad entry: " + entry.getName());
                }
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                String first = slash < 0 ? null : name.substring(0, slash);
                if (first == null || (top != null && !top.equals(first))) {
                    oneTop = false;
                }
                top = first;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
        return oneTop ? top : null;
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Makes the folder if it is not there.
     * 
     * @param noMedia also put a .nomedia file in it, so that the media scanner leaves it out
     */
    public static File ensureDirectory(String path, boolean noMedia) {
        File dir = new File(path);
        dir.mkdirs();
        if (noMedia) {
            try {
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
        return dir;
    }
}
