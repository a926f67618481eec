package com.rd.xpkuisdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editor's one-time tips and guides: each is pending until the user has seen it, and that is
 * kept across runs.
 */
public final class EditorState {

    private static SharedPreferences prefs;

    private EditorState() {
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("xpk_editor_state",
                Context.MODE_PRIVATE);
    }

    private static boolean isSet(String key) {
        return prefs.getBoolean(key, false);
    }

    private static void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Subtitles: dragging a segment. */
    public static boolean isSegmentHintPending() {
        return !isSet("segment_hint");
    }

    public static void markSegmentHintShown() {
        set("segment_hint", true);
    }

    /** Subtitles: the timeline. */
    public static boolean isTimelineHintPending() {
        return !isSet("timeline_hint");
    }

    public static void markTimelineHintShown() {
        set("timeline_hint", true);
    }

    /** Crop. */
    public static boolean isTipPending() {
        return !isSet("crop_tip");
    }

    public static void clearTipPending() {
        set("crop_tip", true);
    }

    /** Storyboard: inserting media. */
    public static boolean isInsertTipPending() {
        return !isSet("insert_tip");
    }

    public static void markInsertTipShown() {
        set("insert_tip", true);
    }

    /** Storyboard: editing a clip. */
    public static boolean isClipTipPending() {
        return !isSet("clip_tip");
    }

    public static void markClipTipShown() {
        set("clip_tip", true);
    }

    /** Storyboard: splitting a clip. */
    public static boolean isSplitTipPending() {
        return !isSet("split_tip");
    }

    public static void markSplitTipShown() {
        set("split_tip", true);
    }

    /**
     * The split guide: a dialog, then a popup. It stays pending until both have been seen.
     */
    public static boolean isGuidePending() {
        return !(isSet("split_guide_shown") && isSet("split_guide_dismissed"));
    }

    public static void setGuideShown() {
        set("split_guide_shown", true);
    }

    public static void setGuideDismissed() {
        set("split_guide_dismissed", true);
    }

    /** Recording: the tip under the preview, until the user turns it off. */
    public static boolean isTipEnabled() {
        return !isSet("record_tip_off");
    }

    public static void setTipEnabled(boolean enabled) {
        set("record_tip_off", !enabled);
    }

    /** Stickers: the time slider. */
    public static boolean isHintShown() {
        return !isSet("special_slider_hint");
    }

    public static void dismissHint() {
        set("special_slider_hint", true);
    }

    /** Stickers: editing a segment. */
    public static boolean isTipShowing() {
        return !isSet("special_edit_tip");
    }

    public static void dismissTip() {
        set("special_edit_tip", true);
    }

    /** Transitions: the guide on the first run. */
    public static boolean isFirstRun() {
        return !isSet("transition_guide");
    }

    public static void markGuideShown() {
        set("transition_guide", true);
    }
}
