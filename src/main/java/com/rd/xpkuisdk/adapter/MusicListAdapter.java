/*
 * Shows a flat list of section headers and music rows, and drives one shared MediaPlayer for
 * whichever row is selected. showPlayerAt expands a row's controls and prepares its track.
 * prepareMedia loads the track, and its prepared callback posts message 1 to the handler, which
 * sizes the row's range bar to the track duration and starts playback if the playing flag is set.
 * The seek-bar listener, PlayToggleListener and the completion callback all act on the selected
 * row, found through getCurrentItemView. createPlayer must run before a row is selected. release
 * frees the player, and createPlayer is needed again before further use.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.ResourceIds.DrawableIds;
import com.rd.xpkuisdk.ResourceIds.Ids;
import com.rd.xpkuisdk.ResourceIds.LayoutIds;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.AudioMusicSource;
import com.rd.xpkuisdk.model.MusicItem;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;

import java.io.IOException;
import java.util.ArrayList;

public final class MusicListAdapter extends BaseAdapter implements SectionIndexer,
        PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Caches a row's child views. getView stores it as the row's tag; showPlayerAt builds a fresh
     * one from the row it is given.
     */
    private final class ViewHolder {
        View sectionContainer;
        TextView sectionTitleView;
        View contentContainer;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        FrameLayout seekBarLayout;
        ExpRangeSeekBarBaidu seekBar;
        ImageView playButton;
        View clickArea;
        View moreView;

    }

    /**
     * Handles taps on the selected row's click area. It reads the start and end chosen on that
     * row's range bar and broadcasts an "item_add" intent carrying the track's path, name and
     * range. The range values are cast from Long to int and are in the same units that the
     * seek-bar listener passes to MediaPlayer.seekTo (milliseconds).
     */
    @SuppressWarnings("deprecation")
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            View findView = getCurrentItemView();
            if (findView != null) {
                ExpRangeSeekBarBaidu rangeSeekBar = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
                if (rangeSeekBar != null) {
                    TreeNode node = getItemAt(selectedPosition);

                    AudioMusicSource item = node.child.getSource();
                    Intent intent = new Intent("item_add");
                    AudioMusicInfo audioSource = new AudioMusicInfo(item.getPath(), item.getName(),
                            (int) rangeSeekBar.getSelectedMinValue().longValue(),
                            (int) rangeSeekBar.getSelectedMaxValue().longValue());
                    intent.putExtra("内容", audioSource);
                    context.sendBroadcast(intent);
                }
            }
        }
    };
    /**
     * root is assigned only in onPauseRequested; until then onRangeChanged updates no view and only moves
     * the player.
     */
    private RangeSeekBarBaidu.RangeChangeListener<Long> seekBarListener = new RangeSeekBarBaidu.RangeChangeListener<Long>() {
        View root;

        // Moves the bar's progress marker to the new start, freezes its animation, then pauses the
        // player and seeks to min. Playback does not resume until a play request arrives.
        @Override
        public void onRangeChanged(Long min, Long max) {
            View findView = root;
            if (findView != null) {
                ExpRangeSeekBarBaidu rangeSeekBar = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
                if (rangeSeekBar != null) {
                    rangeSeekBar.setProgress(min);
                }
                rangeSeekBar.pauseProgress();
            }
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.seekTo(min.intValue());
            }

        }

        // A MediaPlayer that has been stopped cannot start again until it is prepared. The player
        // is stopped here, the bar is rewound to its selected start, and prepareMedia then reloads
        // the track. Because playing is cleared first, the prepared handler will not start
        // playback on its own.
        @Override
        public void onStartTracking() {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            playing = false;
            mediaPlayer.stop();
            View findView = getCurrentItemView();
            if (findView != null) {
                ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
                if (sb != null) {
                    Long start = sb.getSelectedMinValue();
                    sb.setProgress(start);
                    sb.stopProgress();
                }
            }
            prepareMedia();

        }

        // Seeks to the requested time, starts the player, starts the bar's progress animation and
        // shows the playing icon on the selected row.
        @Override
        public void onPlayRequested(long time) {
            if (mediaPlayer != null)
                mediaPlayer.seekTo(((int) time));
            mediaPlayer.start();
            View findView = getCurrentItemView();
            if (findView != null) {
                ImageView btn = (ImageView) findView.findViewById(Ids.playButton);
                ExpRangeSeekBarBaidu seek = (ExpRangeSeekBarBaidu) findView
                        .findViewById(Ids.rangeSeekBar);
                seek.startProgress();
                btn.setImageResource(DrawableIds.playingIcon);
            }
        }

        // Remembers the selected row for later onRangeChanged calls. Shows the stopped icon and
        // parks the player at min.
        @Override
        public void onPauseRequested(long min) {
            root = getCurrentItemView();
            if (root != null) {
                ImageView btn = (ImageView) root.findViewById(Ids.playButton);
                btn.setImageResource(DrawableIds.stoppedIcon);
                ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) root.findViewById(Ids.rangeSeekBar);
                if (sb != null) {
                    sb.setProgress(min);
                    sb.invalidate();
                    sb.stopProgress();
                }
            }
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.seekTo((int) min);
            }

        }
    };
    /**
     * One entry of the flat list. Type 1 marks a pinned section header that shows text; any other
     * type is a music row whose child supplies title, singer, duration and path.
     */
    public static final class TreeNode {
        public int type = 0;
        public String text;
        public MusicItem child;
        /**
         * Index into the sections list of the section this entry belongs to; getSectionForPosition
         * returns it.
         */
        public int sectionPosition;
        /**
         * Position of this entry in the flat list; getPositionForSection returns it for section
         * nodes.
         */
        public int listPosition;

        /**
         * Chooses what a music row shows in its artist line: at level 0 or 2 the singer, at any
         * other level an empty string.
         */
        public int level = 0;

        @Override
        public final String toString() {
            return "TreeNode [type=" + type + ", text=" + text + ", childs=" + ((child != null) ? child.toString() : "null")
                    + ", sectionPosition=" + sectionPosition + ", listPosition=" + listPosition + "]";
        }
    }

    /**
     * Value of selectedPosition when no row is selected.
     */
    private final int noSelection = -1;
    private final int preparedMessage = 1;
    /**
     * One instance is attached to each inflated row's play button, but every instance acts on the
     * selected row, since only that row shows its button. Playing pauses the player and shows the
     * stopped icon. Otherwise the player starts, the playing flag is set and the playing icon is
     * shown.
     */
    private final class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View currenrl = getCurrentItemView();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (currenrl != null) {
                    ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) currenrl.findViewById(Ids.rangeSeekBar);
                    if (sb != null) {
                        sb.pauseProgress();
                    }
                    ImageView btn = (ImageView) currenrl.findViewById(Ids.playButton);
                    btn.setImageResource(DrawableIds.stoppedIcon);
                }
            } else {
                // After stopPlayback or resetPlayback, the player must be prepared again before
                // start is legal.
                if (stopped) {
                    prepareMedia();
                }
                mediaPlayer.start();
                setPlaying(true);
                if (currenrl != null) {
                    ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) currenrl.findViewById(Ids.rangeSeekBar);
                    if (sb != null) {
                        sb.startProgress();
                    }
                    ImageView btn = (ImageView) currenrl.findViewById(Ids.playButton);
                    btn.setImageResource(DrawableIds.playingIcon);
                }
            }
        }
    }



    /**
     * Headers and music rows in display order; positions in this list are the adapter positions.
     */
    private ArrayList<TreeNode> items = new ArrayList<MusicListAdapter.TreeNode>();
    /**
     * Filled only through addSection and read by the SectionIndexer methods; setItems and clear do
     * not rebuild it from items.
     */
    private ArrayList<TreeNode> sections = new ArrayList<MusicListAdapter.TreeNode>();
    /**
     * Path of the track whose row getView selects automatically while nothing is selected.
     */
    private String currentPath = "";
    public int selectedPosition = -1;
    /**
     * Length of the prepared track from MediaPlayer.getDuration, in milliseconds. getView applies
     * it to the range bar only once it is above zero.
     */
    private int duration;
    /**
     * When true, the prepared handler starts playback as soon as a track is loaded.
     */
    private boolean playing = false;
    /**
     * True after stopPlayback or resetPlayback until the next prepare.
     */
    private boolean stopped = false;
    /**
     * Null until createPlayer and again after release; most methods dereference it without a
     * check.
     */
    private MediaPlayer mediaPlayer;
    private LayoutInflater inflater;
    private Context context;

    public MusicListAdapter(Context context) {
        this.context = context;
        this.selectedPosition = noSelection;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Stops playback and empties both lists. The flat list is then empty and nothing is selected.
     */
    public void clear() {
        selectedPosition = noSelection;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        items.clear();
        sections.clear();
        this.notifyDataSetChanged();
    }

    /**
     * getViewTypeCount is 2, so a node's type must be 0 or 1 for the list to recycle rows
     * correctly.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    public void addSection(TreeNode node) {
        sections.add(node);
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();

    }

    /**
     * Clamps the index to the sections list. For example, with 5 sections, index 7 becomes 4 and
     * returns that section's listPosition. With no sections, size - 1 is -1, and the method
     * returns 0.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex >= sections.size()) {
            sectionIndex = sections.size() - 1;
        }
        if (sectionIndex < 0)
            return 0;

        return sections.get(sectionIndex).listPosition;
    }

    /**
     * Positions past the end are pulled back to the last item before the lookup.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position >= getCount())
            position = getCount() - 1;
        return getItemAt(position).sectionPosition;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Copies the given nodes into the adapter's own list, so later changes to the caller's list do
     * not affect it. It also clears the selection, so getView can auto-select the row matching
     * path.
     */
    public void setItems(ArrayList<TreeNode> items, String path) {
        this.items.clear();
        this.items.addAll(items);
        this.currentPath = path;
        selectedPosition = noSelection;
        this.notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list through it.
     */
    public ArrayList<TreeNode> getItems() {
        return new ArrayList<MusicListAdapter.TreeNode>(this.items);
    }

    private PinnedSectionListView listView;

    public void setListView(PinnedSectionListView listView) {
        this.listView = listView;
    }

    /**
     * Makes position the selected row and loads its track; if position is already selected,
     * nothing happens. The row passed in gets its controls shown and its listeners bound. The
     * previous row, if on screen, is collapsed back to its plain look.
     */
    public void showPlayerAt(View convertView, int position) {
        if (selectedPosition != position) {
            ViewHolder holder = new ViewHolder();
            holder.playButton = (ImageView) convertView.findViewById(Ids.playButton);
            holder.artistView = (TextView) convertView.findViewById(Ids.artistText);
            holder.artistView.setVisibility(View.GONE);
            holder.seekBar = (ExpRangeSeekBarBaidu) convertView.findViewById(Ids.rangeSeekBar);
            holder.seekBarLayout = (FrameLayout) convertView.findViewById(Ids.seekBarLayout);
            holder.clickArea = convertView.findViewById(Ids.clickArea);
            holder.moreView = convertView.findViewById(Ids.moreView);

            // The player is stopped and reset before the old row is touched, so no callback from
            // the old track acts on the new selection.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

            }
            mediaPlayer.reset();
            // Only when switching away from an existing selection is the playing flag set. The
            // newly prepared track then starts on its own; a first selection leaves the flag as it
            // was.
            if (selectedPosition != noSelection) {
                playing = true;
                View findView = getCurrentItemView();
                if (findView != null) {
                    ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);

                    // The collapsed row's bar loses its listener, so dragging it no longer moves
                    // the player.
                    sb.setOnRangeChangeListener((RangeSeekBarBaidu.RangeChangeListener<Long>) null);
                    sb.pauseProgress();
                    FrameLayout layout = (FrameLayout) findView.findViewById(Ids.seekBarLayout);
                    View clickView = findView.findViewById(Ids.clickArea);
                    clickView.setVisibility(View.GONE);

                    layout.setVisibility(View.GONE);
                    ImageView iv = (ImageView) findView.findViewById(Ids.playButton);
                    iv.setVisibility(View.GONE);
                    View moreView = findView.findViewById(Ids.moreView);
                    moreView.setVisibility(View.GONE);
                    View artistView = findView.findViewById(Ids.artistText);
                    artistView.setVisibility(View.VISIBLE);

                }
            }
            selectedPosition = position;

            holder.playButton.setVisibility(View.VISIBLE);
            holder.clickArea.setVisibility(View.VISIBLE);
            holder.seekBarLayout.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.VISIBLE);

            holder.clickArea.setOnClickListener(itemClickListener);
            holder.seekBar.setOnRangeChangeListener(seekBarListener);
            // Runs after selectedPosition is updated, because prepareMedia loads the track of the
            // selected row.
            prepareMedia();

            // Broadcasts a boolean that is false when the selection is one of the last two rows
            // and true otherwise. For example, with 10 items, selecting 8 or 9 sends false and
            // selecting 7 sends true.
            Intent showCamanpls = new Intent("是否显示scansd");
            if (selectedPosition == (getCount() - 1) || selectedPosition == (getCount() - 2)) {
                showCamanpls.putExtra("是否显示scansd的value", false);
                context.sendBroadcast(showCamanpls);
            } else {
                showCamanpls.putExtra("是否显示scansd的value", true);
                context.sendBroadcast(showCamanpls);
            }

        }
    }

    /**
     * Stops the player and marks it stopped, so the next play toggle re-prepares. It also stops
     * the bar animation and shows the stopped icon on the selected row.
     */
    public void stopPlayback() {
        mediaPlayer.stop();
        stopped = true;
        View findView = getCurrentItemView();
        if (findView != null) {
            ExpRangeSeekBarBaidu selft = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
            if (selft != null) {
                selft.stopProgress();
            }
            ImageView btn = (ImageView) findView.findViewById(Ids.playButton);
            btn.setImageResource(DrawableIds.stoppedIcon);
        }
    }

    /**
     * Must run before any row is selected or any row is bound while selected, since those paths
     * call the player directly.
     */
    public void createPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Same as stopPlayback but leaves the play button's icon unchanged.
     */
    public void resetPlayback() {

        mediaPlayer.stop();
        stopped = true;
        View findView = getCurrentItemView();
        if (findView != null) {
            ExpRangeSeekBarBaidu selft = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
            if (selft != null) {
                selft.stopProgress();
            }
        }

    }

    /**
     * Detaches the seek-bar listener and marks the bar released before freeing the player. The
     * field is then null, so createPlayer must run again before further use.
     */
    public void release() {
        View findView = getCurrentItemView();
        if (findView != null) {
            ExpRangeSeekBarBaidu selft = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
            if (selft != null) {
                selft.setOnRangeChangeListener((RangeSeekBarBaidu.RangeChangeListener<Long>) null);
                selft.setReleased(true);
            }
        }
        mediaPlayer.release();
        mediaPlayer = null;

    }

    /**
     * Resets the player and loads the selected row's track synchronously. getItemAt falls back to
     * the last item when the selection is out of range. If no node, no music item or no path is
     * found, the player stays reset. Each listed exception is only printed, which also leaves the
     * player unprepared.
     */
    private void prepareMedia() {
        stopped = false;
        mediaPlayer.reset();
        TreeNode item = getItemAt(selectedPosition);
        if (item != null) {
            MusicItem musicItem = item.child;
            if (musicItem != null) {
                String src = musicItem.getSource().getPath();
                if (!TextUtils.isEmpty(src)) {
                    try {
                        mediaPlayer.setDataSource(src);
                        mediaPlayer.prepare();
                        // When the prepared callback fires, it hands off to the handler with
                        // message 1, the value of preparedMessage.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                handler.sendEmptyMessage(1);
                            }
                        });
                        // When a track ends, the playing flag is cleared, the bar is rewound to
                        // its selected start and the track is prepared again. The play button can
                        // then restart it without starting on its own.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                playing = false;
                                mediaPlayer.stop();
                                View findView = getCurrentItemView();
                                if (findView != null) {
                                    ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
                                    if (sb != null) {
                                        Long start = sb.getSelectedMinValue();
                                        sb.setProgress(start);
                                        sb.stopProgress();
                                    }
                                }
                                prepareMedia();
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;
            switch (what) {
                // Sizes the bar to 0 to duration, puts its progress at the selected start and
                // shows the stopped icon. It then starts playback only if the playing flag is set.
                case 1:
                    duration = mediaPlayer.getDuration();
                    View findView = getCurrentItemView();
                    if (findView != null) {
                        ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) findView.findViewById(Ids.rangeSeekBar);
                        ImageView btn = (ImageView) findView.findViewById(Ids.playButton);
                        sb.setRangeValues(0L, (long) duration);
                        Long min = sb.getSelectedMinValue();
                        sb.setProgress(min);
                        Long max = sb.getSelectedMaxValue();
                        sb.setSelectedMaxValue(max);
                        sb.stopProgress();
                        sb.updateRange();
                        sb.resetValues();
                        btn.setImageResource(DrawableIds.stoppedIcon);
                        sb.invalidate();
                    }
                    if (playing) {
                        mediaPlayer.start();
                        View itemView1 = getCurrentItemView();
                        if (itemView1 != null) {
                            ExpRangeSeekBarBaidu sb = (ExpRangeSeekBarBaidu) itemView1.findViewById(Ids.rangeSeekBar);
                            ImageView btn = (ImageView) itemView1.findViewById(Ids.playButton);
                            sb.startProgress();
                            btn.setImageResource(DrawableIds.playingIcon);
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finds the on-screen row of the selection by subtracting the first visible position. For
     * example, selection 12 with first visible 10 gives child 2. Scrolled above the top gives a
     * negative index and null. ViewGroup.getChildAt returns null for an index past the last child.
     */
    private View getCurrentItemView() {
        if (listView != null) {
            int index = selectedPosition - listView.getFirstVisiblePosition();
            if (index >= 0) {
                try {
                    return listView.getChildAt(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Any out-of-range index, including -1, falls back to the last item. For example, with 5
     * items, index -1 returns the item at 4. Null comes back only when the list is empty.
     */
    public TreeNode getItemAt(int i) {
        TreeNode node = null;
        try {
            return items.get(i);
        } catch (Exception e) {
            e.printStackTrace();
            i = items.size() - 1;
            if (i >= 0) {
                node = items.get(i);
            }
        }
        return node;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are inflated once and reused with their cached holder, and each new row gets its own
     * play-toggle listener. Header rows show their text on the section background colour. Music
     * rows show the player controls only at the selected position. Recycled rows get their
     * listeners cleared again, so a reused view cannot drive the player for a row it no longer
     * shows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.musicItem, null);
            holder = new ViewHolder();
            holder.sectionTitleView = (TextView) convertView.findViewById(Ids.sectionTitle);
            holder.playButton = (ImageView) convertView.findViewById(Ids.playButton);
            holder.titleView = (TextView) convertView.findViewById(Ids.titleText);
            holder.artistView = (TextView) convertView.findViewById(Ids.artistText);
            holder.clickArea = convertView.findViewById(Ids.clickArea);
            holder.sectionContainer = convertView.findViewById(Ids.sectionContainer);
            holder.contentContainer = convertView.findViewById(Ids.contentContainer);
            holder.seekBar = (ExpRangeSeekBarBaidu) convertView.findViewById(Ids.rangeSeekBar);
            holder.seekBar.resetValues();
            holder.seekBarLayout = (FrameLayout) convertView.findViewById(Ids.seekBarLayout);

            holder.durationView = (TextView) convertView.findViewById(Ids.durationText);
            PlayToggleListener listener = new PlayToggleListener();
            holder.playButton.setOnClickListener(listener);
            holder.playButton.setTag(listener);

            holder.moreView = convertView.findViewById(Ids.moreView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.playButton.getTag();
        }
        TreeNode node = this.getItemAt(position);
        if (node.type == 1) {
            holder.sectionContainer.setVisibility(View.GONE);
            holder.sectionTitleView.setVisibility(View.VISIBLE);
            holder.sectionTitleView.setText(node.text);
            convertView.setBackgroundColor(parent.getResources().getColor(ResourceIds.ColorIds.sectionBackground));
            if (node.level == 2) {
                holder.sectionTitleView.setText(node.text);
            }
        } else {
            // Zero is a fully transparent colour, which undoes a header's background on a recycled
            // row.
            convertView.setBackgroundColor(0);
            holder.sectionTitleView.setVisibility(View.GONE);
            holder.sectionContainer.setVisibility(View.VISIBLE);
            MusicItem item = node.child;
            holder.titleView.setText(item.getSource().getName());
            if (node.level == 2 || node.level == 0) {
                holder.artistView.setText(item.getSource().getSinger());
            } else {
                holder.artistView.setText("");
            }

            holder.durationView.setText(TimeFormat.format(item.getSource().getDuration()));

            // The selected row is rebuilt from the player's live state: range from duration,
            // progress from the current position, and animation only while playing. This keeps it
            // right after scrolling away and back.
            if (position == selectedPosition) {
                ExpRangeSeekBarBaidu selft = (ExpRangeSeekBarBaidu) holder.seekBar;
                if(duration > 0)
                    selft.setRangeValues(0L, (long) duration);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.seekBarLayout.setVisibility(View.VISIBLE);
                selft.setProgress((long) mediaPlayer.getCurrentPosition());
                selft.setOnRangeChangeListener(seekBarListener);
                if (mediaPlayer.isPlaying()) {
                    selft.startProgress();
                }
                holder.moreView.setVisibility(View.VISIBLE);
                holder.clickArea.setVisibility(View.VISIBLE);

                holder.clickArea.setOnClickListener(itemClickListener);

                holder.artistView.setVisibility(View.GONE);
            } else {
                holder.seekBarLayout.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                holder.clickArea.setVisibility(View.GONE);
                holder.moreView.setVisibility(View.GONE);
                holder.clickArea.setOnClickListener(null);
                holder.artistView.setVisibility(View.VISIBLE);
                holder.seekBar.setOnRangeChangeListener((RangeSeekBarBaidu.RangeChangeListener<Long>) null);
                // Selects the row whose track path equals currentPath, but only while nothing is
                // selected, so the automatic selection happens once per setItems.
                if (TextUtils.equals(currentPath, item.getSource().getPath()) && selectedPosition == -1) {
                    showPlayerAt(convertView, position);
                }
            }
        }

        return convertView;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

}
