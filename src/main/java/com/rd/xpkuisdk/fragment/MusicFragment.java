package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.MoreMusicActivity;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.TimelineStore;
import com.rd.xpkuisdk.adapter.VideoListAdapter;
import com.rd.xpkuisdk.manager.MusicLibrary;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.model.TimelineSettings;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.ExpTwoWayView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加音乐
 */
public class MusicFragment extends
        BaseFragment implements VideoListAdapter.OnThumbClickListener {

    /**
     * The attaching activity, cast in onAttach; an activity that does not implement
     * EditorController makes that cast throw ClassCastException.
     */
    private EditorController host;
    private View panelView;
    private Context context;
    HorizontalScrollView scrollView;
    ExpTwoWayView musicListView;
    /**
     * The same list instance is given to the adapter, so it is changed in place (clear and addAll)
     * and never reassigned.
     */
    List<TimelineSettings> musicList = new ArrayList<TimelineSettings>();
    VideoListAdapter listAdapter;
    View listToggle;
    ImageView toggleArrow;

    /**
     * Index in musicList of the locked, chosen entry, or -1 when "none" is chosen. At most one
     * entry is locked, because each selection path unlocks the old index before locking the new
     * one.
     */
    int selectedIndex = -1;
    ExtListItemView noneItem;

    /**
     * Preview player for the panel, separate from the host editor's playback; playItem discards it
     * and creates a new one for each track.
     */
    MediaPlayer player;
    /**
     * Trim range in milliseconds: onPrepared sets its bounds from MediaPlayer.getDuration(), which
     * is in milliseconds.
     */
    ExpRangeSeekBarBaidu rangeBar;
    private SeekBar volumeBar;

    TextView nameView;
    TextView durationView;
    ImageView playButton;
    private View backView;
    private ImageView prevButton;
    private ImageView nextButton;
    /**
     * Duration of the last audio prepared by prepareAudio; closePanel(false) uses it as the right
     * thumb when the entry has no trim end.
     */
    private long maxDuration = 0;
    /**
     * Holds currentAudio alone after a successful prepareAudio and is emptied when "none" is
     * chosen.
     */
    private ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();

    /**
     * Sent as the "type" extra by the more-music button; the library button inside the panel sends
     * 1 instead.
     */
    private final int listType = 2;

    /**
     * Refreshes the list once the music loader has finished and restores the
     * matched selection, or clears the selection when nothing matched.
     */
    private Handler handler = new Handler() {
        // Runs on the thread that created this fragment, so the list MusicLoader builds on its
        // worker thread (obj) is copied into musicList only through this message. arg1 carries the
        // loader's matchIndex, and -1 means no entry matched.
        public final void handleMessage(Message msg) {
            // 2 is the only message code MusicLoader posts.
            if (msg.what == 2) {
                final int position = msg.arg1;
                musicList.clear();
                musicList.addAll((List<TimelineSettings>) msg.obj);
                listAdapter.notifyDataSetChanged();
                // The selection work runs 200 ms later, after the adapter has been told to
                // refresh, and starts by scrolling the list back to its start.
                toggleArrow.postDelayed(new Runnable() {
                    public final void run() {
                        scrollView.scrollTo(0, 0);
                        if (position != -1) {
                            TimelineSettings item = null;
                            // Guards against a matchIndex past the end of the newly loaded list.
                            if (musicList != null && position < musicList.size()) {
                                item = musicList.get(position);
                            }
                            if (item == null) {
                                DialogUtil.showToast(getActivity(), null,
                                        "该配乐不存在或不支持,请重新选择！", 0);
                            } else {
                                // If the stored audio's getPath() matches this path, its
                                // getVolume() overrides the item's volume, so a track chosen again
                                // keeps the level it was saved with.
                                int initVolume = item.getVolume();
                                AudioObject audio = TimelineStore.getInstance().getAudioObject();
                                if (audio != null && item.getPath().equals(audio.getPath())) {
                                    initVolume = audio.getVolume();
                                }

                                boolean success = prepareAudio(item.getPath(), (int) item.getTrimStart(), (int) item.getTrimEnd(), initVolume);
                                if (!success) {
                                    DialogUtil.showToast(getActivity(), null,
                                            "该配乐不存在或不支持！", 0);
                                } else {
                                    TimelineStore.getInstance().setAudioObject(currentAudio);
                                    // Unlocks the old entry before locking the new one, keeping a
                                    // single locked entry.
                                    if (selectedIndex != -1) {
                                        musicList.get(selectedIndex).setLocked(
                                                false);
                                    }
                                    musicList.get(position).setLocked(true);
                                    listAdapter.setItems(musicList);
                                    listAdapter.notifyDataSetChanged();
                                    selectedIndex = position;
                                    listAdapter.setSelectedPosition(selectedIndex);
                                    // Fills the panel for the matched entry without starting
                                    // playback.
                                    playItem(position);
                                }
                            }
                        } else {
                            // No match: the same reset as clicking the "none" item in
                            // mClickListener, so the timeline ends up with no audio.
                            if (currentAudio != null) {
                                currentAudio.release();
                                currentAudio = null;
                            }
                            if (selectedIndex != -1) {
                                TimelineSettings item = musicList
                                        .get(selectedIndex);
                                item.setLocked(false);
                                // 50 is the same value as defaultVolume.
                                item.setVolume(50);
                                item.setTrimStart(0);
                                item.setTrimEnd(item.getDuration());
                                selectedIndex = -1;
                                listAdapter.setSelectedPosition(selectedIndex);
                            }
                            TimelineStore.getInstance().releaseAudioObject();
                            if (host != null) {
                                mediaList.clear();
                                host.setPlaybackEnabled(true);
                                host.setVolume(0);
                                host.stop();
                            }
                            noneItem.setSelected(true);
                        }
                        // The list toggle is hidden while the loaded list is empty.
                        listToggle
                                .setVisibility(musicList.size() <= 0 ? View.GONE
                                        : View.VISIBLE);
                    }
                }, 200);
            }
        }
    };

    private int currentIndex = -1;
    private long startTime;
    private long endTime;
    private AudioObject currentAudio;

    /**
     * Volume on the 0 to 100 scale of volumeBar, given to an entry when it stops being current in
     * playItem and to a target match in MusicLoader.
     */
    private final int defaultVolume = 50;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.host = (EditorController) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library is initialised before any MusicLoader queries it; the loader's constructor
        // initialises it again.
        MusicLibrary.getInstance().init(getActivity());
        pageTitle = getString(ResourceIds.StringIds.music_page_title);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout root's own layout params are not applied; this
        // is what the InflateParams suppression covers.
        View view = inflater.inflate(
                ResourceIds.LayoutIds.fragment_music, null);
        scrollView = (HorizontalScrollView) view.findViewById(ResourceIds.Ids.music_scroll);
        musicListView = (ExpTwoWayView) view.findViewById(ResourceIds.Ids.music_list);
        listToggle = view.findViewById(ResourceIds.Ids.music_list_toggle);
        toggleArrow = (ImageView) view.findViewById(ResourceIds.Ids.music_list_arrow);
        listToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Toggles the list between shown and gone and swaps the arrow icon to match.
                if (musicListView.getVisibility() != View.VISIBLE) {
                    musicListView.setVisibility(View.VISIBLE);
                    toggleArrow.setImageResource(ResourceIds.DrawableIds.ic_list_opened);
                } else {
                    musicListView.setVisibility(View.GONE);
                    toggleArrow.setImageResource(ResourceIds.DrawableIds.ic_list_closed);
                }
                // The scroll is posted so it runs after the visibility change has been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });
            }
        });

        noneItem = (ExtListItemView) view.findViewById(ResourceIds.Ids.none_music);
        noneItem.setOnClickListener(mClickListener);
        AudioObject audio = TimelineStore.getInstance().getAudioObject();
        // "None" starts selected when there is no stored audio or its file is missing on disk.
        if (audio == null || TextUtils.isEmpty(audio.getPath())
                || !new File(audio.getPath()).exists()) {
            noneItem.setSelected(true);
        }

        view.findViewById(ResourceIds.Ids.more_music).setOnClickListener(
                mClickListener);
        view.findViewById(ResourceIds.Ids.refresh_music).setOnClickListener(
                mClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load passes a null target, so MusicLoader matches entries against the audio
        // already held by TimelineStore.
        listAdapter = new VideoListAdapter(context, musicList);
        new Thread(new MusicLoader(null, 0, 0)).start();

        listAdapter.setClickListener(this);
        musicListView.setAdapter(listAdapter);

        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view,
                                          int position, long id) {
                noneItem.setSelected(false);
                // A click on the entry that is already selected does nothing beyond clearing the
                // "none" highlight.
                if (position != selectedIndex) {
                    TimelineSettings item = null;
                    if (musicList != null && position < musicList.size()) {
                        item = musicList.get(position);
                    }
                    if (item == null) {
                        DialogUtil.showToast(getActivity(), null,
                                "该配乐不存在或不支持,请重新选择！", 0);
                    } else {
                        int initVolume = item.getVolume();
                        AudioObject audio = TimelineStore.getInstance().getAudioObject();
                        if (audio != null && item.getPath().equals(audio.getPath())) {
                            initVolume = audio.getVolume();
                        }

                        // Trim values are narrowed to int here; prepareAudio applies them only
                        // when the end is non-zero.
                        boolean success = prepareAudio(item.getPath(), (int) item.getTrimStart(), (int) item.getTrimEnd(), initVolume);
                        if (!success) {
                            DialogUtil.showToast(getActivity(), null,
                                    "该配乐不存在或不支持！", 0);
                            // On failure the previous selectedIndex and panel stay as they were.
                            return;
                        }

                        TimelineStore.getInstance().setAudioObject(currentAudio);
                        if (selectedIndex != -1) {
                            musicList.get(selectedIndex).setLocked(
                                    false);
                        }
                        musicList.get(position).setLocked(true);
                        listAdapter.setItems(musicList);
                        listAdapter.notifyDataSetChanged();
                        selectedIndex = position;
                        listAdapter.setSelectedPosition(selectedIndex);
                        playItem(position);
                    }
                }
            }
        });
    }

    /**
     * Makes musicList[position] the current entry, points a new MediaPlayer at its file and wires
     * the panel's play, prev, next and library buttons; it does not start playback. Example: an
     * entry with trimStart 0, trimEnd 0 and duration 180000 gets startTime 0 and endTime 180000.
     */
    private void playItem(int position) {
        // Leaving a different entry resets that entry to its full range and defaultVolume; for
        // example, a track trimmed to 10000 to 40000 goes back to 0 to its duration.
        if (position != currentIndex) {
            if (currentIndex != -1) {
                TimelineSettings item = musicList.get(currentIndex);
                item.setTrimStart(0);
                item.setTrimEnd(item.getDuration());
                item.setVolume(defaultVolume);
            }
        }
        currentIndex = position;
        TimelineSettings item = musicList.get(position);
        AudioObject audio = TimelineStore.getInstance().getAudioObject();
        // When the stored audio is this same file, its volume replaces the entry's, so the panel
        // shows the level that was last saved.
        if (audio != null && audio.getPath().equals(item.getPath())) {
            item.setVolume(audio.getVolume());
        }

        long startTime = item.getTrimStart();
        long endTime = 0;
        if (item.getTrimEnd() != 0) {
            endTime = item.getTrimEnd();
        }
        // A zero trim end means the whole file, so the duration is used instead.
        if (endTime == 0) {
            endTime = item.getDuration();
        }
        int currentVolume = item.getVolume();
        String filePath = item.getPath();
        String title = item.getTitle();

        // releasePlayer always leaves player null, so a fresh MediaPlayer is created on every
        // call.
        releasePlayer();
        if (player == null) {
            player = new MediaPlayer();
        }

        // Copied into fields because onPrepared, resetPlayback and rangeListener read them later.
        this.startTime = startTime;
        this.endTime = endTime;
        // A failed setDataSource or prepare is logged and drops the player, and the panel is still
        // filled in below.
        try {
            player.setDataSource(filePath);
            // Once prepared, the player seeks to the trim start and the range bar is resized to
            // the file's real length with its thumbs on the trim.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public final void onPrepared(MediaPlayer mp) {
                    player.seekTo((int) MusicFragment.this.startTime);

                    rangeBar.setRangeValues(0l, (long) mp.getDuration());
                    rangeBar.setSelectedMinValue(MusicFragment.this.startTime);
                    if (MusicFragment.this.endTime != 0) {
                        rangeBar.setSelectedMaxValue(MusicFragment.this.endTime);
                    } else {
                        rangeBar.setSelectedMaxValue((long) mp.getDuration());
                    }
                    durationView.setText(TimeFormat.format(mp.getDuration()));
                }
            });
            // When the track ends, the play icon and the range bar progress are reset.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer mp) {
                    playing = false;
                    playButton.setImageResource(ResourceIds.DrawableIds.ic_music_play);
                    rangeBar.stopProgress();
                }
            });
            // Synchronous prepare on the calling thread, which here is the main thread.
            player.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            player.release();
            player = null;
        } catch (SecurityException e) {
            e.printStackTrace();
            player.release();
            player = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            player.release();
            player = null;
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }

        // A programmatic change: the volume listener acts only when fromUser is true, so
        // currentAudio keeps its volume here.
        volumeBar.setProgress(currentVolume);

        // The panel views are looked up again on each call.
        playButton = (ImageView) panelView
                .findViewById(com.rd.xpkuisdk.ResourceIds.Ids.music_play);
        nameView = (TextView) panelView.findViewById(com.rd.xpkuisdk.ResourceIds.Ids.music_name);
        durationView = (TextView) panelView
                .findViewById(com.rd.xpkuisdk.ResourceIds.Ids.music_duration);
        playButton.setImageResource(com.rd.xpkuisdk.ResourceIds.DrawableIds.ic_music_play);
        // The new player has not started, so the button shows "play".
        playing = false;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (playing) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        prevButton = (ImageView) panelView.findViewById(ResourceIds.Ids.music_prev);
        nextButton = (ImageView) panelView.findViewById(ResourceIds.Ids.music_next);
        // Steps back with wraparound: with 5 entries and selectedIndex 0 the index becomes -1 and
        // then 4; with nothing selected it starts at 0.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int size = musicList.size();
                if (size > 0) {
                    int index = 0;
                    if (selectedIndex != -1) {
                        musicList.get(selectedIndex).setLocked(false);
                        index = selectedIndex - 1;
                    }
                    if (index < 0) {
                        index = size - 1;
                    }
                    TimelineSettings target = musicList.get(index);
                    if (!prepareAudio(target.getPath(), (int) target.getTrimStart(), (int) target.getTrimEnd(), target.getVolume())) {
                        DialogUtil.showToast(getActivity(), null,
                                "该配乐不存在或不支持！", 0);
                        return;
                    }
                    musicList.get(index).setLocked(true);
                    selectedIndex = index;
                    playItem(index);
                    // Unlike a list click, prev and next start the preview right away.
                    startPlayback();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int size = musicList.size();
                if (size > 0) {
                    int index = 0;
                    if (selectedIndex != -1) {
                        musicList.get(selectedIndex).setLocked(false);
                        index = selectedIndex + 1;
                    }
                    // Wraps forward: with 5 entries and selectedIndex 4 the index becomes 5 and
                    // then 0.
                    if (index > size - 1) {
                        index = 0;
                    }
                    TimelineSettings target = musicList.get(index);
                    if (!prepareAudio(target.getPath(), (int) target.getTrimStart(), (int) target.getTrimEnd(), target.getVolume())) {
                        DialogUtil.showToast(getActivity(), null,
                                "该配乐不存在或不支持！", 0);
                        return;
                    }
                    musicList.get(index).setLocked(true);
                    selectedIndex = index;
                    playItem(index);
                    startPlayback();
                }
            }
        });

        backView = panelView.findViewById(ResourceIds.Ids.music_library);
        // Opens MoreMusicActivity with type 1 and request code 226; the pick is handled in
        // onActivityResult.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                noneItem.setSelected(false);
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        MoreMusicActivity.class);
                intent.putExtra("type", 1);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult; this fragment's handler runs only if the activity passes the
                // result on.
                getActivity().startActivityForResult(intent, 226);
                getActivity().overridePendingTransition(ResourceIds.AnimIds.activity_enter,
                        ResourceIds.AnimIds.activity_exit);
            }
        });

        nameView.setText(title);
    }

    /**
     * Releases the previous audio with release() before making a new one. Returns false when
     * createMediaObject() yields null or anything throws. On success, mediaList holds exactly one object, the stored audio is
     * replaced and the host is silenced and stopped. The trim is applied only when end is
     * non-zero.
     */
    final boolean prepareAudio(String path, long start, long end, int volume) {
        try {
            if (currentAudio != null) {
                currentAudio.release();
                currentAudio = null;
            }
            // A non-audio MediaObject makes this cast throw ClassCastException, which the catch
            // below turns into false.
            currentAudio = (AudioObject) EnhanceVideoEditor
                    .createMediaObject(path);
            if (currentAudio != null) {
                mediaList.clear();
                currentAudio.setVolume(volume);
                if (end != 0) {
                    currentAudio.setClipRange((int) start, (int) end);
                }
                mediaList.add(currentAudio);
                TimelineStore.getInstance().setAudioObject(currentAudio);
                maxDuration = currentAudio.getDuration();
                // The host editor is stopped and muted so that only the panel preview is heard.
                host.setPlaybackEnabled(true);
                host.setVolume(0);
                host.stop();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * State of the preview as the play button shows it; startPlayback sets it even when no player
     * exists.
     */
    boolean playing = false;

    public final boolean isPlaying() {
        return playing;
    }

    /**
     * If the host editor is playing, host.prepare() is called first; then the preview player and
     * the range bar progress start.
     */
    public final void startPlayback() {
        if (host.isPlaying()) {
            host.prepare();
        }
        if (player != null) {
            player.start();
            rangeBar.startProgress();
        }
        playing = true;
        playButton.setImageResource(ResourceIds.DrawableIds.ic_music_pause);
    }

    /**
     * Only a player that is actually playing is paused; the flag and icon are reset either way.
     */
    public final void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
            rangeBar.pauseProgress();
        }
        playing = false;
        playButton.setImageResource(ResourceIds.DrawableIds.ic_music_play);
    }

    /**
     * A playing player is rewound to startTime and paused; a paused player keeps its position. The
     * range bar progress always stops.
     */
    public final void resetPlayback() {
        if (player != null && player.isPlaying()) {
            player.seekTo((int) startTime);
            player.pause();
        }
        rangeBar.stopProgress();
        playing = false;
        playButton.setImageResource(ResourceIds.DrawableIds.ic_music_play);
    }

    /**
     * Stops the player if it is playing, releases it and clears the field; when player is already
     * null it only clears the field.
     */
    private void releasePlayer() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        player = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses the preview so it does not keep playing in the background.
        super.onPause();
        if (playing) {
            pausePlayback();
        }
    }

    @Override
    public void onDestroy() {
        // Empties the shared list and frees the preview player.
        super.onDestroy();
        if (musicList != null) {
            musicList.clear();
        }
        releasePlayer();
    }

    /**
     * Built on the main thread and run on a worker thread. A non-null targetPath gives that path
     * the caller's trim; a null one matches against TimelineStore's audio. matchIndex stays -1
     * when nothing matches.
     */
    private final class MusicLoader implements Runnable {

        private String targetPath;
        private long startTime;
        private long endTime;
        private int matchIndex = -1;

        MusicLoader(String targetPath, long startTime, long endTime) {
            this.targetPath = targetPath;
            this.startTime = startTime;
            this.endTime = endTime;
            // Runs on the constructing thread, before the worker thread starts.
            MusicLibrary.getInstance().init(getActivity());
        }

        public final void run() {
            List<MediaItem> localMusic = MusicLibrary.getInstance()
                    .queryAll();

            // The list is built off the main thread and handed to the handler, which refills the
            // shared list. When queryAll returns null, no message is posted and the list is left as is.
            List<TimelineSettings> loaded = new ArrayList<TimelineSettings>();
            if (localMusic != null) {
                int size = localMusic.size();
                AudioObject audio = TimelineStore.getInstance()
                        .getAudioObject();
                // With a targetPath, the entry with that path takes the given trim and the default
                // volume. Otherwise the entry whose path equals the stored audio's getPath() takes
                // getClipStart() and getClipEnd() as its trim. If several entries share the path, the
                // last one wins matchIndex.
                boolean needToCompare = targetPath != null;
                boolean audioMode = audio != null;
                for (int i = 0; i < size; i++) {
                    MediaItem item = localMusic.get(i);
                    TimelineSettings tmp = new TimelineSettings();
                    tmp.setTitle(item.getName());
                    tmp.setPath(item.getPath());
                    tmp.setDuration(item.getDuration());
                    // Every entry starts with the full range, 0 to its duration, unless a match
                    // below overrides it.
                    tmp.setTrimStart(0);
                    tmp.setTrimEnd(tmp.getDuration());
                    if (needToCompare) {
                        if (tmp.getPath().equals(targetPath)) {
                            tmp.setTrimStart(startTime);
                            tmp.setTrimEnd(endTime);
                            // Only the target entry is given defaultVolume; other entries keep the
                            // volume TimelineSettings starts with.
                            tmp.setVolume(defaultVolume);
                            matchIndex = i;
                        }
                    } else {
                        if (audioMode) {
                            if (item.getPath().equals(audio.getPath())) {
                                tmp.setTrimStart(audio.getClipStart());
                                tmp.setTrimEnd(audio.getClipEnd());
                                matchIndex = i;
                            }
                        }
                    }
                    loaded.add(tmp);
                }
                // Message 2 with arg1 set to matchIndex, arg2 unused at -1, and the new list as
                // obj.
                handler.obtainMessage(2, matchIndex, -1, loaded)
                        .sendToTarget();
            }
        }
    }

    /**
     * Handles the "none", more-music and refresh items. "none" clears the selection, the stored
     * audio and the host audio; the other two clear the "none" highlight first.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            int id = view.getId();
            if (id == ResourceIds.Ids.none_music) {
                if (currentAudio != null) {
                    currentAudio.release();
                    currentAudio = null;
                }
                if (selectedIndex != -1) {
                    TimelineSettings item = musicList.get(selectedIndex);
                    item.setLocked(false);
                    // The deselected entry goes back to volume 50 and its full range.
                    item.setVolume(50);
                    item.setTrimStart(0);
                    item.setTrimEnd(item.getDuration());
                    selectedIndex = -1;
                    listAdapter.setSelectedPosition(selectedIndex);
                }
                TimelineStore.getInstance().releaseAudioObject();
                if (host != null) {
                    mediaList.clear();
                    host.setPlaybackEnabled(true);
                    host.setVolume(0);
                    host.stop();
                }
                noneItem.setSelected(true);
            } else if (id == ResourceIds.Ids.more_music) {
                noneItem.setSelected(false);
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        MoreMusicActivity.class);
                // listType (2) is sent here, unlike the 1 sent by the panel's library button.
                intent.putExtra("type", listType);
                getActivity().startActivityForResult(intent, 226);
                getActivity().overridePendingTransition(ResourceIds.AnimIds.activity_enter,
                        ResourceIds.AnimIds.activity_exit);
            } else if (id == ResourceIds.Ids.refresh_music) {
                noneItem.setSelected(false);
                // Delegates the refresh to the host activity.
                host.refresh();
            } else {
                // Any other id is only logged.
                Log.e("MusicFragment", id + "id...");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 226 with RESULT_OK is handled; this is the code both library buttons use.
        if (requestCode == 226 && resultCode == Activity.RESULT_OK) {
            AudioMusicInfo item = data
                    .getParcelableExtra("musicinfo.....");
            final String keyName = item.getPath();
            // The picked track is added to the library with a duration of 0 before the reload.
            MusicLibrary.getInstance().insert(keyName, item.getName(), 0L);

            // Reloads with the picked path as target, so handler selects the new entry with the
            // picked trim.
            new Thread(new MusicLoader(keyName, item.getTrimStart(), item.getTrimEnd())).start();
        }
    }

    /**
     * The first click while the panel is hidden shows it, calls host.release() and broadcasts that
     * save and cancel should be shown; every click stops the host.
     */
    @Override
    public final void onThumbClick() {
        if (panelView.getVisibility() != View.VISIBLE) {
            panelView.setVisibility(View.VISIBLE);
            host.release();
            broadcastSaveCancelVisible(true);
        }
        host.stop();
    }

    private void broadcastSaveCancelVisible(boolean visible) {
        // The action string and extra key are used exactly as written; receivers must match them
        // character for character.
        Intent intent = new Intent("是否显示标题栏的返回导出按钮");
        intent.putExtra("显示保存取消", visible);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Returns false and does nothing when the panel is not shown. With save true it needs a valid
     * selectedIndex and a non-null currentAudio. Example: thumbs at 15000 and 45000 and volume 70
     * give the entry and currentAudio a 15000 to 45000 clip at volume 70.
     */
    public final boolean closePanel(boolean save) {
        if (panelView != null && panelView.getVisibility() == View.VISIBLE) {
            int intProgress;
            long startTime;
            long endTime;
            if (save) {
                broadcastSaveCancelVisible(false);
                panelView.setVisibility(View.GONE);
                startTime = rangeBar.getSelectedMinValue();
                endTime = rangeBar.getSelectedMaxValue();
                intProgress = volumeBar.getProgress();
                // Reset before the write-back; startTime, endTime and intProgress were already
                // read from the bar.
                resetPlayback();
                TimelineSettings item = musicList.get(selectedIndex);
                item.setVolume(intProgress);
                item.setTrimStart(startTime);
                item.setTrimEnd(endTime);
                currentAudio.setClipRange((int) startTime, (int) endTime);
                currentAudio.setVolume(intProgress);
                TimelineStore.getInstance().setAudioObject(currentAudio);

                // Adds the saved track to the library, this time with its known duration.
                MusicLibrary.getInstance().insert(item.getPath(), item
                        .getTitle(), item.getDuration());
                // Reloads with the saved trim, so handler selects this path and sets up its audio
                // again.
                new Thread(new MusicLoader(item.getPath(), item
                        .getTrimStart(), item.getTrimEnd())).start();
            } else {
                broadcastSaveCancelVisible(false);
                panelView.setVisibility(View.GONE);
                // Cancel puts back the entry's saved volume and trim; with a zero trim end the
                // range falls back to 0 to maxDuration.
                if (selectedIndex < musicList.size() && selectedIndex >= 0) {
                    TimelineSettings item = musicList.get(selectedIndex);
                    intProgress = item.getVolume();
                    volumeBar.setProgress(intProgress);

                    if (currentAudio != null) {
                        currentAudio.setVolume(intProgress);
                    }

                    if (item.getTrimEnd() != 0) {
                        rangeBar.setSelectedMinValue(item.getTrimStart());
                        rangeBar.setSelectedMaxValue(item.getTrimEnd());
                    } else {
                        rangeBar.setSelectedMinValue(0L);
                        rangeBar.setSelectedMaxValue(maxDuration);
                    }
                }
                rangeBar.stopProgress();
                resetPlayback();
            }
            // Both branches end with the host editor enabled, muted and stopped.
            if (host != null) {
                host.setPlaybackEnabled(true);
                host.setVolume(0);
                host.stop();
            }
            return true;
        }
        return false;
    }

    /**
     * Receives the panel view and wires its range bar and volume bar. It must run before playItem,
     * startPlayback, pausePlayback or closePanel use those widgets.
     */
    public final void bindView(View panelView) {
        this.panelView = panelView;
        // Consume clicks so they do not reach the views below the panel.
        this.panelView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
            }
        });

        rangeBar = (ExpRangeSeekBarBaidu) this.panelView
                .findViewById(com.rd.xpkuisdk.ResourceIds.Ids.music_range_bar);
        // A temporary 0 to 10000 range, replaced by the file's length when a player is prepared.
        rangeBar.setRangeValues(0l, 10000l);
        rangeBar.initRangeStyle();
        rangeBar.stopProgress();
        rangeBar.initThumbImages();
        rangeBar.initTouchHandling();

        rangeBar
                .setOnRangeChangeListener(rangeListener);
        rangeBar
                .setOnRangeStopListener(new RangeSeekBarBaidu.RangeStopListener() {
                    // Letting go of a thumb resets the preview, rewinding a playing player to
                    // startTime.
                    @Override
                    public final void onRangeStop() {
                        resetPlayback();
                    }
                });

        volumeBar = (SeekBar) this.panelView
                .findViewById(com.rd.xpkuisdk.ResourceIds.Ids.music_volume);
        // Scale of 0 to 100, the same scale as entry volumes and defaultVolume.
        volumeBar.setMax(100);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onProgressChanged(SeekBar seekBar,
                                                int progress, boolean fromUser) {
                // A drag changes only currentAudio; the entry's volume is updated only when the
                // panel is saved.
                if (currentAudio != null && fromUser) {
                    currentAudio.setVolume(progress);
                }
            }
        });
    }

    /**
     * Keeps startTime and endTime in step with the thumbs so resetPlayback rewinds to the current
     * left thumb.
     */
    private RangeSeekBarBaidu.RangeChangeListener<Long> rangeListener = new RangeSeekBarBaidu.RangeChangeListener<Long>() {

        @Override
        public final void onRangeChanged(Long leftValue, Long rightValue) {
            startTime = leftValue;
            endTime = rightValue;
            // Seeks only when a player exists. The left thumb becomes the start point for playback
            // and resets.
            if (player != null && leftValue != player.getCurrentPosition()) {
                // The Long is turned into an int through its string form; a value above
                // Integer.MAX_VALUE would make parseInt throw NumberFormatException.
                player.seekTo(Integer.parseInt(String.valueOf(leftValue)));
            }
        }

        @Override
        public final void onPlayRequested(long value) {
            // The bar's own play request goes through the same path as the play button.
            startPlayback();
        }

        @Override
        public final void onPauseRequested(long value) {
            // The bar's pause request goes through the same path as the play button.
            pausePlayback();
        }

        @Override
        public final void onStartTracking() {
        }
    };

}
