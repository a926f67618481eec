/*
 * Holds the editing tracks of the current session in one eager singleton: caption words, extra
 * words, multi-track music, recorded audio fragments, one single-track audio, subtitle effects and
 * transitions. Each set method replaces a track's contents, and setCurrentPosition fixes the cut
 * point that every getFiltered method and getAudioObject read. The filtered word, music and
 * fragment lists keep items that start before that point and clamp copies so they end there.
 * Subtitle effects and transitions are kept only when they end, or sit, at or before it. trimTo
 * drops items beyond a new timeline length, and reset empties every track and clears related
 * managers.
 */
package com.rd.xpkuisdk;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.manager.LayoutRegistry;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.fragment.AudioInfo2;
import com.rd.xpkuisdk.model.MoreMusicInfo;
import com.rd.xpkuisdk.model.TrackModel;
import com.rd.xpkuisdk.model.WordInfo;

import java.util.ArrayList;

/**
 * 编辑轨道状态
 */
public final class TimelineStore {
    /**
     * Created on class load; reset empties the tracks but leaves currentPosition, playbackRate and
     * aspectRatio unchanged.
     */
    private static TimelineStore instance = new TimelineStore();
    public static double aspectRatio = -1;
    private int currentPosition;

    public final int getTrimStart() {
        return this.trimStart;
    }

    public final int getTrimEnd() {
        return this.trimEnd;
    }

    public static TimelineStore getInstance() {

        return instance;
    }


    /**
     * 设置标记的当前进度
     *
     * @param currentPosition the CurrentPosition to set
     */
    public final void setCurrentPosition(int currentPosition) {
        // Read at call time by every getFiltered method and by getAudioObject. It stays 0 until
        // set, which makes the word, music and fragment filters return empty lists for
        // non-negative starts.
        this.currentPosition = currentPosition;
    }

    private int trimStart = 0;
    private int trimEnd = 0;
    private ArrayList<WordInfo> words = new ArrayList<WordInfo>();
    private ArrayList<WordInfo> extraWords = new ArrayList<WordInfo>();

    private double playbackRate = -1;

    /**
     * Copies the elements into the store's own list. Passing the list from getWords empties it,
     * because it is cleared before addAll runs; a null list throws NullPointerException.
     */
    public final void setWords(ArrayList<WordInfo> list) {

        words.clear();
        words.addAll(list);

    }

    public final void setPlaybackRate(double _rate) {

        playbackRate = _rate;
    }

    /**
     * 当前进度之前开始的项,超出当前进度的部分截断到当前进度
     */
    public final ArrayList<WordInfo> getFilteredWords() {
        // With the position at 5000, a word spanning 3000-8000 yields a copy ending at 5000. A
        // word at 5000-6000 is left out because its start is not below 5000. A word at 1000-2000
        // comes back as the stored instance, so only the clamped items are detached from the
        // track.
        int filterDuration = currentPosition;
        ArrayList<WordInfo> list = new ArrayList<WordInfo>();
        for (int i = 0, size = words.size(); i < size; i++) {

            WordInfo info = words.get(i);
            if (info.getClipStart() < filterDuration) {

                if (info.getClipEnd() > filterDuration)
                {
                    info = new WordInfo(info);
                    info.setClipEnd(filterDuration);
                }
                list.add(info);
            }

        }
        return list;
    }

    /**
     * Returns the live list, so changes through it alter the track directly.
     */
    public final ArrayList<WordInfo> getWords() {
        return this.words;
    }

    public final void setExtraWords(ArrayList<WordInfo> list) {

        extraWords.clear();
        extraWords.addAll(list);
    }

    /**
     * Same start-before and clamp rule as getFilteredWords, applied to the extra words.
     */
    public final ArrayList<WordInfo> getFilteredExtraWords() {

        int filterDuration = currentPosition;
        ArrayList<WordInfo> list = new ArrayList<WordInfo>();
        for (int i = 0, size = extraWords.size(); i < size; i++) {

            WordInfo info = extraWords.get(i);
            if (info.getClipStart() < filterDuration) {

                if (info.getClipEnd() > filterDuration) {

                    info = new WordInfo(info);
                    info.setClipEnd(filterDuration);
                }
                list.add(info);
            }

        }
        return list;
    }

    public final ArrayList<WordInfo> getExtraWords() {

        return this.extraWords;
    }

    /**
     * Releases fragments and subtitle effects and recycles transitions before clearing them, while
     * words, extra words and music entries are only dropped. It also resets the selection index
     * and the shared VideoEditActivity filter to 0.
     */
    public final void reset() {
        words.clear();
        extraWords.clear();

        musicList.clear();
        AppState.clear();
        AppState.release();
        LayoutRegistry.clear();
        LayoutRegistry.release();
        ProcessCache.clear();
        if (audioObject != null) {
            audioObject.release();
            audioObject = null;
        }
        selectedIndex = -1;
        for (int i = 0, size = fragments.size(); i < size; i++) {
            fragments.get(i).release();
        }
        fragments.clear();
        for (int i = 0, size = subtitleEffects.size(); i < size; i++) {
            subtitleEffects.get(i).release();
        }
        subtitleEffects.clear();
        for (int i = 0, size = transitions.size(); i < size; i++) {
            transitions.get(i).recycle();
        }
        transitions.clear();
        VideoEditActivity.currentFilter = 0;

    }

    private final String paramsKey = "vparams";


    /**
     * 音乐轨
     */
    private ArrayList<MoreMusicInfo> musicList = new ArrayList<MoreMusicInfo>();


    public final void setMusicList(ArrayList<MoreMusicInfo> list) {
        musicList.clear();
        musicList.addAll(list);
    }


    /**
     * Compares the audio object's timeline bounds. An entry ending past the position is copied,
     * and the copy's media object is set to end there; for example, 2000-9000 at position 6000
     * becomes 2000-6000.
     */
    public final ArrayList<MoreMusicInfo> getFilteredMusicList() {
        int filterDuration = currentPosition;
        ArrayList<MoreMusicInfo> list = new ArrayList<MoreMusicInfo>();
        for (int i = 0, size = musicList.size(); i < size; i++) {

            MoreMusicInfo info = musicList.get(i);
            AudioObject audio = info.getMediaObject();
            if (audio.getTimelineStart() < filterDuration) {

                if (audio.getTimelineEnd() > filterDuration) {

                    info = new MoreMusicInfo(info);
                    info.getMediaObject().setTimeline(audio.getTimelineStart(), filterDuration);
                }

                list.add(info);
            }

        }
        return list;
    }

    /**
     * 当前选中音乐的索引
     */
    private int selectedIndex = -1;
    /**
     * 单轨音乐
     */
    private AudioObject audioObject;

    /**
     * Recorded audio fragments, timed by start and end record time rather than timeline bounds.
     */
    private ArrayList<AudioInfo2> fragments = new ArrayList<AudioInfo2>();

    public final void setFragments(ArrayList<AudioInfo2> list) {

        fragments.clear();
        fragments.addAll(list);
    }

    public final ArrayList<AudioInfo2> getFilteredFragments() {

        int filterDuration = currentPosition;
        ArrayList<AudioInfo2> list = new ArrayList<AudioInfo2>();
        for (int i = 0, size = fragments.size(); i < size; i++) {

            AudioInfo2 info = fragments.get(i);
            if (info.getStartRecordTime() < filterDuration) {
                if (info.getEndRecordTime() > filterDuration) {

                    info = new AudioInfo2(info);
                    info.setEndRecordTime(filterDuration);

                }
                list.add(info);
            }
        }
        return list;
    }

    /**
     * 移除超出时长的项,单轨音频超出部分截断
     */
    public final void trimTo(int timelineDuration) {
        // Each loop steps the index back after a removal so the element shifted into slot i is
        // still checked. Items whose end exceeds the duration are removed whole, not shortened,
        // and one ending exactly at the duration stays. Fragments and subtitle effects are
        // released and transitions recycled; words and music entries are only removed.
        for (int i = 0; i < fragments.size(); i++) {
            AudioInfo2 audio = fragments.get(i);
            if (audio.getEndRecordTime() > timelineDuration) {
                audio.release();
                fragments.remove(i);
                i--;
            }

        }
        for (int i = 0; i < words.size(); i++) {

            WordInfo info = words.get(i);
            if (info.getClipEnd() > timelineDuration) {

                words.remove(i);
                i--;
            }

        }
        for (int i = 0; i < subtitleEffects.size(); i++) {
            SubtitleEffectsObject ef = subtitleEffects.get(i);
            if (ef.getTimelineEnd() > timelineDuration) {
                ef.release();
                subtitleEffects.remove(ef);
                i--;
            }
        }
        for (int i = 0; i < extraWords.size(); i++) {

            WordInfo info = extraWords.get(i);
            if (info.getClipEnd() > timelineDuration) {

                extraWords.remove(i);
                i--;
            }

        }

        for (int i = 0; i < transitions.size(); i++) {
            TrackModel transition = transitions.get(i);
            // Transitions are judged by their single position rather than an end time.
            if (transition.getPosition() > timelineDuration) {
                transition.recycle();
                transitions.remove(i);
                i--;
            }
        }

        for (int i = 0; i < musicList.size(); i++) {
            MoreMusicInfo info = musicList.get(i);
            if (info.getMediaObject().getTimelineEnd() > timelineDuration) {
                musicList.remove(i);
                i--;
            }
        }
        // The else-if binds to the inner if, so it runs only for an audio object starting inside
        // the duration. With duration 10000, audio at 8000-12000 is cut to 8000-10000, while audio
        // starting at 11000 is released and the selection reset to -1.
        if (audioObject != null)
            if (audioObject.getTimelineStart() > timelineDuration) {
                audioObject.release();
                audioObject = null;
                selectedIndex = -1;
            } else if (audioObject.getTimelineEnd() > timelineDuration) {
                audioObject.setTimeline(audioObject.getTimelineStart(), timelineDuration);
            }
    }

    /**
     * 设置单轨音频
     */
    public final void setAudioObject(AudioObject _audioObject) {
        // Replaces the reference only; a previously set object is not released here.
        this.audioObject = _audioObject;
    }

    public final void releaseAudioObject() {
        if (audioObject != null) {
            audioObject.release();
            audioObject = null;
        }
    }

    /**
     * 单轨音频
     */
    public final AudioObject getAudioObject() {
        // Returns the stored instance, and lengthens it rather than shortening it: audio at
        // 1000-4000 with position 6000 becomes 1000-6000. Returns null when no audio is set.
        AudioObject newAudio = null;
        int filterDuration = currentPosition;

        if (audioObject != null) {

            if (audioObject.getTimelineEnd() < filterDuration) {
                audioObject.setTimeline(audioObject.getTimelineStart(), filterDuration);
            }

            newAudio=audioObject;

        }
        return newAudio;
    }

    /**
     * 字幕
     */
    private ArrayList<SubtitleEffectsObject> subtitleEffects = new ArrayList<SubtitleEffectsObject>();

    public final void setSubtitleEffects(ArrayList<SubtitleEffectsObject> list) {
        subtitleEffects.clear();
        subtitleEffects.addAll(list);
    }

    public final ArrayList<SubtitleEffectsObject> getFilteredSubtitleEffects() {
        int filterDuration = currentPosition;
        ArrayList<SubtitleEffectsObject> list = new ArrayList<SubtitleEffectsObject>();
        for (int i = 0, size = subtitleEffects.size(); i < size; i++) {

            SubtitleEffectsObject info = subtitleEffects.get(i);
            // Only effects finishing at or before the position are returned, uncopied. At position
            // 5000 an effect spanning 4000-7000 is excluded rather than cut.
            if (info.getTimelineEnd() <= filterDuration) {

                list.add(info);
            }

        }
        return list;
    }

    private ArrayList<TrackModel> transitions = new ArrayList<TrackModel>();

    public final void setTransitions(ArrayList<TrackModel> list) {
        transitions.clear();
        transitions.addAll(list);
    }

    public final ArrayList<TrackModel> getFilteredTransitions() {
        int filterDuration = currentPosition;
        ArrayList<TrackModel> list = new ArrayList<TrackModel>();
        for (int i = 0; i < transitions.size(); i++) {
            TrackModel model = transitions.get(i);
            // Keeps stored transition instances whose position is at or before the cut point,
            // including one exactly on it.
            if (model.getPosition() <= filterDuration) {
                list.add(model);
            }
        }
        return list;
    }
}
