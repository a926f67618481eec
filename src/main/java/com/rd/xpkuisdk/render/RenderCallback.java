package com.rd.xpkuisdk.render;

import com.rd.xpkuisdk.model.TrackModel;

import java.util.ArrayList;

/**
 * Told when the animated stickers have been drawn into tracks of timed pictures, one track a
 * sticker, on the thread that drew the last.
 */
public interface RenderCallback {
    void onTracksReady(ArrayList<TrackModel> tracks);
}
