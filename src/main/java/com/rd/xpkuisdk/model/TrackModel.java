package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The timed pictures that one animated sticker or caption becomes, over its time on the timeline.
 */
public final class TrackModel {

    private final int start;
    private final int end;
    private final ArrayList<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();

    public TrackModel(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final void addEffect(SubtitleEffectsObject effect) {
        effects.add(effect);
    }

    public final void addEffects(List<SubtitleEffectsObject> list) {
        effects.addAll(list);
    }

    public final ArrayList<SubtitleEffectsObject> getEffects() {
        return effects;
    }

    /** Where the track starts on the timeline. */
    public final int getPosition() {
        return start;
    }

    /** Frees the pictures' engine objects and forgets them. */
    public final void recycle() {
        for (SubtitleEffectsObject effect : effects) {
            effect.release();
        }
        effects.clear();
    }
}
