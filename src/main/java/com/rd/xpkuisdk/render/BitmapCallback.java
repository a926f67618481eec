package com.rd.xpkuisdk.render;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

/**
 * Told when the captions have been drawn into timed pictures, on the thread that drew the last.
 */
public interface BitmapCallback {
    void onEffectsReady(ArrayList<SubtitleEffectsObject> effects);
}
