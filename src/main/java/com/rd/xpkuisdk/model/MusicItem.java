package com.rd.xpkuisdk.model;

/**
 * A row of the music list, for one piece of music.
 */
public final class MusicItem {

    private final AudioMusicSource source;

    public MusicItem(AudioMusicSource source) {
        this.source = source;
    }

    public final AudioMusicSource getSource() {
        return source;
    }
}
