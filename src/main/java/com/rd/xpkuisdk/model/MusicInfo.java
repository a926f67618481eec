/*
 * Mutable record of one music track: title, sort key, path, artist, album, track id and size. It
 * adds helpers that test a file name for an audio extension and pick an index letter from the
 * title key.
 */
package com.rd.xpkuisdk.model;

import android.text.TextUtils;

public final class MusicInfo {

    public static final String[] AUDIO_EXTENSIONS = {"aac", "mp3", "mp2", "amr", "ogg", "ac3",
            "wmv", "wma", "wav"};

    private String title;
    private String titleKey;
    private String path;
    private String artist;
    private int trackId;
    private long size;
    private boolean checked;

    private String album;

    public final String getAlbum() {
        return album;
    }

    public final void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Case-sensitive suffix test that needs no dot: song.mp3 and bmp3 both match, while song.MP3
     * does not; null or empty gives false.
     */
    public static boolean isAudioFile(String file) {
        if (!TextUtils.isEmpty(file)) {
            int length = AUDIO_EXTENSIONS.length;
            for (int i = 0; i < length; i++) {
                if (file.endsWith(AUDIO_EXTENSIONS[i])) {
                    return true;
                }
            }
        }

        return false;
    }


    public final void markChecked() {
        this.checked = true;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }


    public final String getArtist() {
        return artist;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    public final int getTrackId() {
        return trackId;
    }

    public final void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * Never null: an empty or null title gives the empty string.
     */
    public final String getDisplayTitle() {

        return !TextUtils.isEmpty(title) ? title : "";
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitleKey() {
        return titleKey;
    }

    public final void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Takes the index letter from the first character of titleKey. Letters A to Z give their upper
     * case; characters below A give *, characters above Z whose lower case is below a give *, and
     * the rest give #. Examples: b gives B, 3 gives *, [ gives *, é gives #; a null or empty key
     * gives *.
     */
    public final char getSectionLetter() {
        char c = '*';
        if (!TextUtils.isEmpty(titleKey)) {
            c = Character.toUpperCase(titleKey.charAt(0));
            char lower = Character.toLowerCase(titleKey.charAt(0));
            if (c < 'A' || (c > 'Z' && lower < 'a')) {
                c = '*';
            } else if (c > 'Z') {
                c = '#';
            }

        }
        return c;
    }

    @Override
    public final String toString() {
        return String.format("Title:%s,title key:%s,path:%s", new Object[]{title, titleKey, path});

    }

}
