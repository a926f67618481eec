/*
 * Lets the user pick a local music file, audition a start-to-end range of it with a MediaPlayer,
 * and return the path, range and name to the caller. A background scan fills the shared MusicList,
 * and the UI thread then hands a copy of it to the list adapter. Tapping a row goes through
 * selectItem, which rebuilds the range bar via setupRangeBar and then starts or stops playback in
 * togglePlayback. PauseHandler pauses the player once the chosen range has elapsed, and the range
 * bar's callbacks keep startTime and endTime in step with the player. The player is created in
 * onStart and released in onStop, so playback only works between those two callbacks.
 */
package com.rd.kx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.Con.ScanDialog;
import com.rd.lib.storage.SdCardUtils;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.modal.MusicItem;
import com.rd.kx.modal.MusicList;
import com.rd.ui.BounceListView;
import com.rd.lib.ui.ExtButton;
import com.rd.ui.LetterlistView;
import com.rd.ui.RangeSeekBar;
import com.rd.kx.ui.RotateRelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectMusicActivity extends BaseActivity {
	/**
	 * Created fresh in each onStart and released in onStop; onDestroy nulls it, and the null
	 * checks in togglePlayback, PauseHandler and resetSelection depend on that.
	 */
	MediaPlayer player;
	private ExtButton prevButton, nextButton;
	private TextView titleView;
	/**
	 * Handles what=0 messages whose obj carries the milliseconds to wait before pausing.
	 */
	PauseHandler handler;
	ImageView stateIcon;
	TextView overlayView;
	private TextView startTimeView;
	private TextView endTimeView;
	/**
	 * Maps a first letter to the list row where that letter's entries begin; it is filled by the
	 * background scan and stays null until the first scan finishes.
	 */
	HashMap<Character, Integer> letterPositions;
	/**
	 * Rebuilt for each selection and set to null when the selection is cleared, which is why every
	 * use checks it for null.
	 */
	RangeSeekBar<Long> rangeSeekBar;
	BounceListView musicList;
	/**
	 * Shared between the scan thread, which loads and prunes it, and the UI thread, which searches
	 * it for names and durations.
	 */
	MusicList musicItems;
	/**
	 * Selected playback range in milliseconds; setupRangeBar resets it to 0..duration, range bar
	 * drags update it, and confirmSelection returns it.
	 */
	int startTime, endTime;
	/**
	 * 已选中的音乐文件路径
	 */
	private String selectedPath, previousPath;
	/**
	 * 音乐列表适配器
	 */
	private MusicListAdapter adapter;
	private Animation bottomAnimation;
	/**
	 * 底部 本地扫描 和自定义扫描 布局
	 */
	private LinearLayout bottomLayout;
	private LinearLayout controlLayout;
	private ViewGroup titleContainer;
	private LetterlistView letterList;
	private TextView selectedNameView;
	/**
	 * bottomShown tells the adapter whether to pad the last row so the bottom scan bar does not
	 * cover it; animateTitle gates the title slide-out after a scan.
	 */
	private boolean bottomShown, animateTitle = true;
	/**
	 * Path passed in as "oldMusic"; back returns it unchanged, and each scan pre-selects the row
	 * with this path.
	 */
	String oldMusicPath;

	private LinearLayout loadingLayout;

	final int requestCode = 1000;
	private int pendingIndex;

	/**
	 * Wires the title bar, play/pause icon, letter index, scan bar and list, registers for rescan
	 * broadcasts, then starts the first scan with mode 1.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_select_music);
		titleView = (TextView) findViewById(R.id.tv_Title);
		titleView.setText(R.string.activity_label_select_music);
		prevButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("musicPath", oldMusicPath);
				// Back returns result code 30 with the path that came in, not the current
				// selection, so the caller gets its previous choice back.
				SelectMusicActivity.this.setResult(30, intent);
				finish();
			}
		});
		nextButton = (ExtButton) findViewById(R.id.btnNavigationNext);
		nextButton.setBackgroundResource(0);
		nextButton.setText("完成  ");
		nextButton.setTextColor(Color.WHITE);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				confirmSelection();
			}
		});
		titleContainer = (ViewGroup) findViewById(R.id.llSelectMusicTitle);
		selectedNameView = (TextView) findViewById(R.id.tvSelectedMusicName);
		startTimeView = (TextView) findViewById(R.id.tvStartTime);
		endTimeView = (TextView) findViewById(R.id.tvEndTime);
		controlLayout = (LinearLayout) findViewById(R.id.rr_music_control);
		stateIcon = (ImageView) findViewById(R.id.iv_select_music_state);
		stateIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// The range bar's progress is paused and started together with the player so the
				// two stay aligned.
				if (player.isPlaying()) {
					player.pause();
					if (rangeSeekBar != null) {
						rangeSeekBar.pauseProgress();
					}
					stateIcon.setImageResource(R.drawable.local_music_state_pause);
				} else {
					player.start();
					if (rangeSeekBar != null) {
						rangeSeekBar.startProgress();
					}
					stateIcon.setImageResource(R.drawable.local_music_state_play);
					// Drops queued pause requests before queuing one for the time left; with
					// endTime 45000 and position 20000 the pause comes 25000 ms later.
					handler.removeMessages(0);
					// The pause delay is the time left in the range, so resuming mid-range still
					// pauses at the range end.
					handler.sendMessage(handler.obtainMessage(0, endTime - player.getCurrentPosition()));
				}
			}
		});
		musicList = (BounceListView) findViewById(R.id.lvKXOrLocalMusicList);
		musicList.setFastScrollEnabled(false);

		adapter = new MusicListAdapter(this);
		overlayView = (TextView) findViewById(R.id.tvOverlay);
		overlayView.setVisibility(View.INVISIBLE);
		letterList = (LetterlistView) findViewById(R.id.LetterlistView);
		letterList.setOnLetterChangeListener(new LetterlistView.OnLetterChangeListener() {
			@Override
			public void onLetterChanged(final String letter) {
				// Only the first character is the key; a letter with no entries leaves the list in
				// place but still shows the overlay.
				final char first = letter.charAt(0);
				if ((letterPositions != null) && (letterPositions.get(first) != null)) {
					musicList.setSelection(letterPositions.get(first));
				}
				overlayView.setText(letter);
				overlayView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLetterReleased() {
				overlayView.setVisibility(View.INVISIBLE);
			}
		});

		musicItems = new MusicList(this);

		bottomLayout = (LinearLayout) findViewById(R.id.select_music_bottom);
		bottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning needs writable storage; otherwise a message is shown and no scan
				// starts.
				if (!SdCardUtils.canWrite(false)) {
					DialogUtils.showMessage(SelectMusicActivity.this, "", "存储卡已卸载！", 1);
					return;
				}
				DialogUtils.showListDialog(SelectMusicActivity.this, "", new String[] { "快速扫描", "自定义扫描" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Option 0 scans in place with mode 2 behind a ScanDialog whose cancel
						// flags the list and whose finish calls resetSelection; option 1 opens
						// another activity instead.
						if (which == 0) {
							ScanDialog scanDialog = new ScanDialog(SelectMusicActivity.this);
							scanDialog.setOnScanListener(new ScanDialog.OnScanListener() {
								@Override
								public void cancel() {
									musicItems.setCancelled(true);
								}

								@Override
								public void onScanFinished() {
									resetSelection();
								}
							});
							// The dialog is attached to the list before scanLocalMusic starts, so
							// the list already holds it when loading begins.
							musicItems.setScanDialog(scanDialog);
							scanDialog.show();
							scanLocalMusic(2);
						} else {
							startActivity(new Intent(SelectMusicActivity.this, SightseeingMusicActivity.class));
						}
					}
				});
			}
		});
		loadingLayout = (LinearLayout) findViewById(R.id.llLoadingScan);

		// May be null when the caller passes no previous music.
		this.oldMusicPath = this.getIntent().getStringExtra("oldMusic");

		TextUtils.isEmpty(oldMusicPath);

		// Must exist before any click handler or range bar callback posts a pause message.
		handler = new PauseHandler();
		musicList.setAdapter(adapter);
		musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.log("--点击链表--->", view.toString() + "  " + position);
				selectItem(position, false);
			}
		});
		// The adapter has no items yet, so getCount is 0 until the scan delivers them.
		adapter.notifyDataSetChanged();

		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(this.updateReceiver, new IntentFilter("intent_update"));

		// Mode 1 is also used by resetSelection, the quick scan uses 2, and the update broadcast
		// uses 0.
		scanLocalMusic(1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		player.stop();
		handler.removeMessages(0);
		handler.removeCallbacksAndMessages(null);
		if (rangeSeekBar != null) {
			rangeSeekBar.stopProgress(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new player each start, because onStop releases the previous one and a released
		// MediaPlayer cannot be reused.
		player = new MediaPlayer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		player.release();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.updateReceiver);
		// Nulling the field here makes the null checks elsewhere skip playback after destruction.
		this.player = null;
		super.onDestroy();
	}

	/**
	 * Returns the path, range and display name with RESULT_OK; with no selection it shows a dialog
	 * and the activity stays open.
	 */
	protected final void confirmSelection() {
		if (TextUtils.isEmpty(this.selectedPath)) {
			DialogUtils.showDialog(SelectMusicActivity.this, "选择音乐", "请选择一首音乐！", "", null, "", null);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("musicPath", this.selectedPath);
		intent.putExtra("startTime", this.startTime);
		intent.putExtra("endTime", this.endTime);
		// The name is looked up in the scanned list; a path not found there gives null.
		intent.putExtra("musicName", findNameByPath(selectedPath));
		SelectMusicActivity.this.setResult(RESULT_OK, intent);
		finish();
	}

	private String findNameByPath(String path) {
		// The whole list is searched and the last match wins, so with duplicate paths the last
		// item's name is returned; no match leaves null.
		String re = null;
		if (!TextUtils.isEmpty(path))
			for (MusicItem music : musicItems) {
				re = music.getPath().equals(path) ? music.getName() : re;
			}
		return re;
	}

	/**
	 * Resets the range to the whole track, replaces the range bar with a new one, and connects its
	 * callbacks to the player and handler; a duration of 180000 ms gives a range of 0..180000.
	 */
	private void setupRangeBar(final long duration) {
		startTime = 0;
		endTime = (int) duration;
		ViewGroup rangeContainer = (ViewGroup) findViewById(R.id.llRangeSeekBar);
		// Stops the old bar's progress before the field points at the new bar.
		if (rangeSeekBar != null) {
			rangeSeekBar.stopProgress(true);
		}
		rangeSeekBar = new RangeSeekBar<>(0L, duration, this, Color.parseColor("#1469ac"));
		rangeSeekBar.setVisibility(View.VISIBLE);
		stateIcon.setVisibility(View.VISIBLE);
		startTimeView.setText(TimeFormat.format(startTime));
		// A zero duration falls back to the duration looked up by selectedPath.
		endTimeView.setText(TimeFormat.format(endTime == 0 ? getMusicDuration() : endTime));
		stateIcon.setImageResource(R.drawable.local_music_state_play);

		rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {

			@Override
			public void onPlayPaused() {
				// When the bar reports a pause, the scan bar fades back in and the icon switches
				// to the paused image.
				if (player != null) {
					bottomAnimation = AnimationUtils.loadAnimation(SelectMusicActivity.this, R.anim.alpha_in);
					bottomLayout.setAnimation(bottomAnimation);
					bottomLayout.setVisibility(View.VISIBLE);
					bottomShown = true;
					stateIcon.setImageResource(R.drawable.local_music_state_pause);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onRangeChanged(Object minValue, Object maxValue) {
				// The bar was built with Long bounds, so these casts hold; narrowing to int keeps
				// milliseconds exact for any realistic track length.
				Long min = (Long) minValue;
				Long max = (Long) maxValue;
				startTime = min.intValue();
				endTime = max.intValue();
				// Pausing and then seeking means the next play starts from the new range start,
				// not from where playback stopped.
				if (player.isPlaying()) {
					player.pause();
				}
				player.seekTo(startTime);
				startTimeView.setText(TimeFormat.format(min.longValue()));
				endTimeView.setText(TimeFormat.format(max.longValue()));
				// Hides the scan bar and list padding while the range is being edited.
				if (bottomLayout.getVisibility() == View.VISIBLE) {
					bottomAnimation = AnimationUtils.loadAnimation(SelectMusicActivity.this, R.anim.alpha_out);
					bottomLayout.setAnimation(bottomAnimation);
					bottomLayout.setVisibility(View.GONE);
					musicList.setPadding(0, 0, 0, 0);
					bottomShown = false;
				}
			}

			@Override
			public void onPlayStarted() {
				// Each play restarts at startTime and schedules a pause after endTime - startTime
				// ms; a range of 10000..40000 pauses 30000 ms after starting.
				player.seekTo(startTime);
				if (!player.isPlaying()) {
					player.start();
				}
				handler.removeMessages(0);
				handler.sendMessage(handler.obtainMessage(0, endTime - startTime));
			}
		});

		rangeContainer.addView(rangeSeekBar);
		stateIcon.setVisibility(View.VISIBLE);
		rangeSeekBar.setVisibility(View.VISIBLE);
		startTimeView.setVisibility(View.VISIBLE);
		endTimeView.setVisibility(View.VISIBLE);
		// Deferred to the view's queue; the step is one second as a fraction of the track, so
		// 200000 ms gives 0.005, and the positive check avoids dividing by zero.
		rangeSeekBar.post(new Runnable() {

			@Override
			public void run() {
				if (getMusicDuration() > 0) {
					rangeSeekBar.setProgressStep(1000d / ((double) getMusicDuration()));
				}
			}
		});
	}

	/**
	 * Finds the selected item's duration by path, last match winning; no selection or no match
	 * gives 0.
	 */
	private long getMusicDuration() {
		if (selectedPath == null) {
			return 0L;
		}
		MusicItem curMusicItem = null;
		for (MusicItem musicItem : musicItems) {
			curMusicItem = selectedPath.equals(musicItem.getPath()) ? musicItem : curMusicItem;
		}

		return curMusicItem == null ? 0L : curMusicItem.getDuration();
	}

	/**
	 * Removes the old range bar, clears the range, slides the title in if it was hidden, marks
	 * this item selected and all others unselected, rebuilds the range bar, then starts or stops
	 * playback; skipAnimation only suppresses the title slide-in.
	 */
	protected final void selectItem(int index, boolean skipAnimation) {
		if (rangeSeekBar != null) {
			rangeSeekBar.setVisibility(View.GONE);
			if (rangeSeekBar != null) {
				rangeSeekBar.stopProgress(true);
			}
			rangeSeekBar = null;
			stateIcon.setVisibility(View.VISIBLE);
		}
		// Kept so togglePlayback can tell a second tap on the same track from a new choice.
		previousPath = selectedPath;
		startTime = 0;
		endTime = 0;
		if (!skipAnimation) {
			if ((adapter.getItemAt(index) != null) && titleContainer.getVisibility() == View.GONE) {
				titleContainer.setVisibility(View.VISIBLE);
				TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -titleContainer.getHeight(), 0f);
				translateAnimation.setFillAfter(true);
				translateAnimation.setDuration(400);
				titleContainer.startAnimation(translateAnimation);
			}
		}

		// The adapter must hold items and index must be within them.
		MusicItem item = adapter.getItemAt(index);
		selectedNameView.setText(item.getName());
		selectedPath = item.getPath();
		item.setSelected(true);
		for (MusicItem musicItem : musicItems) {
			if (musicItem.getId() != item.getId()) {
				musicItem.setSelected(false);
			}
		}
		setupRangeBar(item.getDuration());
		TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -selectedNameView.getHeight(), 0f);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(400);
		selectedNameView.startAnimation(translateAnimation);

		// Runs after setupRangeBar so the new range is in place when playback starts.
		this.togglePlayback(index);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A tap on the item already playing, when it was also the previous selection, stops playback
	 * and clears the selection, range bar and times; any other tap resets the player and plays
	 * selectedPath from the start.
	 */
	private void togglePlayback(int index) {
		if (player != null) {
			if (player.isPlaying()) {
				int pending = pendingIndex;
				MusicItem musciItem = adapter.getItemAt(index);

				// This is the item's own playing flag, set further down, not the player state.
				if (musciItem.isPlaying() == true) {
					player.stop();
					// tapping the item that is already playing deselects it
					if (previousPath.equals(selectedPath)) {
						musciItem.setSelected(false);
						musciItem.setPlaying(false);
						bottomAnimation = AnimationUtils.loadAnimation(SelectMusicActivity.this, R.anim.alpha_in);
						bottomLayout.setAnimation(bottomAnimation);
						bottomLayout.setVisibility(View.VISIBLE);
						bottomShown = true;
						startTimeView.setVisibility(View.GONE);
						endTimeView.setVisibility(View.GONE);
						selectedNameView.setText("点击选项选择音乐");
						TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -selectedNameView.getHeight(), 0f);
						translateAnimation.setFillAfter(true);
						translateAnimation.setDuration(400);
						selectedNameView.startAnimation(translateAnimation);
						selectedPath = null;
						if (rangeSeekBar != null) {
							rangeSeekBar.setVisibility(View.GONE);
							rangeSeekBar.stopProgress(true);
							rangeSeekBar = null;
							stateIcon.setVisibility(View.VISIBLE);
						}
						return;
					}
				}
			}

			try {
				// reset returns the player to idle, which setDataSource requires after an earlier
				// track.
				player.reset();
				Logger.log("play...path.......", selectedPath);
				player.setDataSource(selectedPath);
				// prepare is synchronous, so the UI thread waits here until the file is ready.
				player.prepare();
				player.start();
				bottomLayout.clearAnimation();
				bottomLayout.setVisibility(View.GONE);
				musicList.setPadding(0, 0, 0, 0);
				bottomShown = false;
				MusicItem musciItem = adapter.getItemAt(index);
				musciItem.setPlaying(true);
				// Only items with this path keep the playing flag; all others are cleared.
				for (MusicItem musicItem : musicItems) {
					if (!musicItem.getPath().equals(musciItem.getPath())) {
						musicItem.setPlaying(false);
					}
				}
				adapter.notifyDataSetChanged();
			} catch (IOException ex) {
				Logger.log("SelectMusicActivity", "当前路径文件不可用");
				adapter.getItemAt(index).setSelected(false);
				selectedPath = null;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads the list on a background thread, removes entries whose file is missing, marks the row
	 * matching oldMusicPath, then on the UI thread switches between empty and non-empty views and
	 * gives the adapter a copy.
	 */
	private void scanLocalMusic(final int i) {
		Logger.log("scanLoadMusic.....", i + "...........true");
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				letterPositions = musicItems.loadMusic(i, prevButton);
				// The loop variable shadows the mode parameter; i-- after a removal revisits the
				// slot the next item moved into, so removing item 3 of 5 checks old item 4 next as
				// item 3.
				for (int i = 0; i < musicItems.size(); i++) {
					MusicItem menuItem = musicItems.get(i);
					File file = new File(menuItem.getPath());
					if (!file.exists()) {
						file.delete();
						musicItems.removeItem(i);
						i--;
					} else {
						if (menuItem.getPath().equals(oldMusicPath)) {
							menuItem.setSelected(true);
						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
						View noMusicView = findViewById(R.id.tvNoLocalMusic);
						// With no items the letter index hides and the empty message shows;
						// otherwise bottomShown lets the adapter pad the last row.
						if (musicItems == null || musicItems.size() == 0) {
							letterList.setVisibility(View.GONE);
							noMusicView.setVisibility(View.VISIBLE);

							musicList.setPadding(0, 0, 0, 0);
							bottomShown = false;
						} else {
							noMusicView.setVisibility(View.GONE);
							letterList.setVisibility(View.VISIBLE);
							bottomShown = true;
						}
						adapter.setItems(musicItems);

						// Slides the list up while hiding the title once the scan has delivered
						// its items.
						if (animateTitle && titleContainer.getVisibility() == View.VISIBLE) {
							TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, titleContainer.getHeight(), 0);
							translateAnimation.setFillAfter(true);
							translateAnimation.setDuration(300);
							musicList.startAnimation(translateAnimation);
							titleContainer.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}

	/**
	 * Pauses playback after the delay carried in the message.
	 */
	final class PauseHandler extends Handler {
		/**
		 * Built on the UI thread in onCreate, so its messages and posted runnables run on the main
		 * looper.
		 */
		private PauseHandler() {
		}

		@Override
		public final void handleMessage(Message paramMessage) {
			super.handleMessage(paramMessage);
			// Drops any other queued message with the same what so only this delay is scheduled
			// from it.
			removeMessages(paramMessage.what);
			if (player != null) {
				final Message msg = paramMessage;
				// msg.obj carries the time left in the range in milliseconds, so playback pauses
				// that long after this point. Started at 15000 in a range of 15000 to 45000, the
				// pause comes 30000 ms later.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (player != null) {
							player.pause();
						}
					}
				}, Long.parseLong(String.valueOf(msg.obj)));
			}
		}
	}

	/**
	 * An "intent_update" broadcast carrying the flag set to true rescans with mode 0.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("siahtseeingUpdate", false)) {
				scanLocalMusic(0);
			}
		}
	};

	/**
	 * 音乐列表适配器 ...
	 *
	 */
	private final class MusicListAdapter extends BaseAdapter {
		private List<MusicItem> items;
		private Context context;
		private LayoutInflater inflater;

		public MusicListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		/**
		 * 查看指定 索引处的 PO. 可直接用getItem
		 */
		public final MusicItem getItemAt(int position) {
			// Null when no list has been set; otherwise List.get, which requires a valid position.
			return items != null ? items.get(position) : null;
		}

		@Override
		public final Object getItem(int position) {
			return this.getItemAt(position);
		}

		public final void setItems(List<MusicItem> items) {
			// A copy: a rescan refills the given list on a worker thread while this one is shown.
			this.items = new ArrayList<MusicItem>(items);
			this.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public final long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			View view = convertView;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// from their tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.select_music_list_item, null);
				holder = new ViewHolder();

				holder.leftIcon = (ImageView) view.findViewById(R.id.selectmusiclistleftbtn);
				holder.titleText = (CheckedTextView) view.findViewById(R.id.musictitle);
				holder.selectedIcon = (ImageView) view.findViewById(R.id.musicselectedicon);
				holder.itemLayout = (RotateRelativeLayout) view;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			MusicItem item = getItemAt(position);
			holder.titleText.setText(item.getName());

			// Only the last row gets bottom padding of the bar's height plus 10 px while the bar
			// is shown, so a 120 px bar gives 130 px; recycled rows are reset to 0.
			if ((position == getCount() - 1) && bottomShown && bottomLayout.getVisibility() == View.VISIBLE) {
				view.setPadding(0, 0, 0, bottomLayout.getHeight() + 10);
			} else {
				view.setPadding(0, 0, 0, 0);
			}

			// 更新界面
			if ((holder != null) && (holder.itemLayout instanceof RotateRelativeLayout)) {
				// Selected state drives the icon, the check mark and the layout together so they
				// never disagree.
				holder.selectedIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
				holder.titleText.setChecked(item.isSelected());
				holder.itemLayout.setSelectedSuper(item.isSelected());

				holder.leftIcon.setBackgroundResource(R.drawable.select_music_list_left_icon);
			}

			return view;
		}

		private final class ViewHolder {
			ImageView leftIcon;
			CheckedTextView titleText;
			ImageView selectedIcon;
			/**
			 * 可旋转的相对布局
			 */
			RotateRelativeLayout itemLayout;
		}
	}

	/**
	 * 重置音乐选择
	 */
	public final void resetSelection() {
		loadingLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		letterList.setVisibility(View.VISIBLE);
		controlLayout.setVisibility(View.VISIBLE);
		scanLocalMusic(1);

		if (titleContainer.getVisibility() == View.VISIBLE) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, titleContainer.getHeight(), 0);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(300);
			musicList.startAnimation(translateAnimation);
			titleContainer.setVisibility(View.GONE);
		}
		int count = adapter.getCount();
		if (count != 0) {
			this.selectItem(0, true);
		}
		if (this.player != null) {
			player.stop();
			for (MusicItem musicItem : musicItems) {
				musicItem.setPlaying(false);
				musicItem.setSelected(false);
			}
			adapter.notifyDataSetChanged();
		}
		// Clearing oldMusicPath means later scans no longer pre-select the path that came in.
		selectedPath = null;
		oldMusicPath = null;
	}
}
