/*
 * Lets the user pick gallery videos to join with a source video, order them, choose an output
 * aspect ratio and join them into one file returned to the caller. onStart creates the two grid
 * adapters; onResume reads the source video from the intent and calls loadVideos, which scans the
 * gallery on a background thread and fills the selector grid on the UI thread, restoring earlier
 * picks from savedIds. Selecting a cell in the upper grid appends a copy to the draggable join
 * grid, whose order becomes the join order. startJoin hands the joined items to JoinVideosTask,
 * which probes each clip, checks free space, runs VideoJoiner and waits for it; finishWithResult
 * then returns the new item and a timeline adjustment.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.ImageManager;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.kx.media.VideoJoiner;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.adapter.BaseGridAdapter;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.TimelineAdjustmentForJoiner;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.EffectSettings;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.DraggableGridView.DraggableItemListener;
import com.rd.model.IVideoItemInfo;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.ui.CancelableTask;
import com.rd.kx.ui.RotateImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/** 
 * 视频浏览合并
 */
public class VideoExplorerAndJoinerActivity extends BaseActivity {
	/**
	 * The three radio buttons act as one group by hand: each click handler unchecks the other two,
	 * and each button's view tag holds the integer filter value copied into filterType.
	 */
	RadioButton allVideosRadio;
	RadioButton localVideosRadio;
	RadioButton myVideosRadio;
	
	/**
	 * 显示帮助的布局。
	 */
	protected RelativeLayout joinHelpLayout;
	
	/**
	 * Video being edited, read from the intent bundle on every onResume; the join grid adapter's
	 * removeItem refuses its path, and tapping it in the selector does nothing.
	 */
	protected VideoItem sourceVideo;

	/**
	 * Loads grid thumbnails; it is paused during flings and while loadVideos rebuilds the lists,
	 * and its cache is closed in onDestroy.
	 */
	protected ThumbnailLoader thumbnailLoader;

	private BounceGridView videosSelectorGrid;
	DraggableGridView joinGrid;

	/**
	 * Both adapters exist only between onStart and onStop; onStop sets them to null, and the UI
	 * half of loadVideos checks for that before using them.
	 */
	private VideoGridAdapter selectorAdapter;
	/**
	 * Holds copies of the chosen items in join order; the source video is set as its owner item so
	 * removeItem refuses that path.
	 */
	private VideoGridAdapter joinedAdapter;

	private boolean loading;
	private CancelableTask pendingTask;
	/**
	 * Gallery video list, opened in onResume and closed in onStop or before reopening; loadVideos
	 * re-runs onResume when it is null.
	 */
	private GalleryImageList imageList;
	
	private Button joinButton;

	private RelativeLayout noVideosLayout;

	TextView countText;
	
	/**
	 * Join grid paths in order, saved in onPause and openPreview so the next loadVideos(true) can
	 * re-add them; while null, only the source video is restored.
	 */
	private ArrayList<String> savedIds;
	
	/**视频浏览的视频类型*/
	int filterType;
	
	/**
	 * True while the aspect-ratio chooser replaces the join grid; toggled by proportionButton and
	 * reset by hideProportionLayout.
	 */
	boolean joinerPanelShown = false;
	//选择proportionButton
	Button proportionButton;
	//增加预览按钮
	private Button previewButton;
	//选择的视频比例的外框,布局和点击布局
	ImageView selectedFrame11,selectedFrame43,selectedFrame169;
	/**
	 * The three ratio rows store join proportions 0 (1:1), 1 (4:3) and 2 (16:9), which startJoin's
	 * task later passes to VideoJoiner.join.
	 */
	private RelativeLayout proportion11Layout,proportion43Layout,proportion169Layout;
	//帮助按钮
	private ImageView helpButton;
	//比例选择布局
	LinearLayout proportionLayout;
	
	/**
	 * Sets the flag under the activity's monitor; loadVideos calls it from both its background and
	 * UI parts.
	 */
	protected final void setLoading() {
		synchronized (this) {
			loading = true;
		}
	}

	/**
	 * Filled on the background thread for filter types 0 and 2; filter 1 fills localOnlyVideos
	 * instead, and the UI part hands whichever applies to the selector adapter.
	 */
	private ArrayList<IVideoItemInfo> selectableVideos = new ArrayList<IVideoItemInfo>();
	private ArrayList<IVideoItemInfo> localOnlyVideos = new ArrayList<IVideoItemInfo>();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.video_joiner);
		
		pageName = getString(R.string.activity_page_name_video_join);
		
		findViewById(R.id.tvTitle1).setVisibility(View.GONE);
		FrameLayout flTitleOverlay1 = (FrameLayout) findViewById(R.id.flTitleOverlay1);
		getLayoutInflater().inflate(R.layout.video_joiner_title_button,flTitleOverlay1);
		//返回按钮
		 findViewById(R.id.btnNavigationPrevious1).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		helpButton = (ImageView) findViewById(R.id.iv_operation_help);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showJoinHelp();
			}
		});
		//预览按钮
		previewButton = (Button) findViewById(R.id.btn_video_join_preview);
		previewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPreview();
			}
		});
		//合并按钮
		joinButton = (Button) findViewById(R.id.btnNavigationNext1);
		joinButton.setText("合并");
		joinButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 合并会清除已添加的字幕和特效，先请用户确认
				boolean hasSubtitles = sourceVideo.getSubtitles() != null
						&& sourceVideo.getSubtitles().size() > 0;
				// Existing subtitles and/or effects bring up a confirmation dialog whose text
				// names what will be lost; with neither, the join starts at once. Both paths end
				// in startJoin.
				if (hasSubtitles && sourceVideo.hasEffects()) {
					confirmMerge("合并之后已添加的字幕和特效将会被清除！");
				} else if (hasSubtitles) {
					confirmMerge("合并之后已添加的字幕将会被清除！");
				} else if (sourceVideo.hasEffects()) {
					confirmMerge("合并之后已添加的特效将会被清除！");
				} else {
					startJoin();
				}
			}
		});
		//Radio的获取
		allVideosRadio = (RadioButton) findViewById(R.id.rbAllVideoList);
		localVideosRadio = (RadioButton) findViewById(R.id.rbLocalVideoList);
		myVideosRadio = (RadioButton) findViewById(R.id.rbMyVideoList);
		
		myVideosRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				allVideosRadio.setChecked(false);
				localVideosRadio.setChecked(false);
				myVideosRadio.setChecked(true);
				
				// Integer.parseInt throws NumberFormatException for a non-numeric tag. The list
				// reloads only on a real change, with restoreSelection false so the current join
				// grid is kept and marked in the new list.
				int newType = Integer.parseInt(view.getTag().toString());
				if (filterType != newType) {
					filterType = newType;
					loadVideos(false);
				}
			}
		});
		allVideosRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				allVideosRadio.setChecked(true);
				localVideosRadio.setChecked(false);
				myVideosRadio.setChecked(false);

				int newType = Integer.parseInt(view.getTag().toString());
				if (filterType != newType) {
					filterType = newType;
					loadVideos(false);
				}
			}
		});
		localVideosRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				allVideosRadio.setChecked(false);
				localVideosRadio.setChecked(true);
				myVideosRadio.setChecked(false);

				int newType = Integer.parseInt(view.getTag().toString());
				if (filterType != newType) {
					filterType = newType;
					loadVideos(false);
				}
			}
		});
		//总视频数
		countText = (TextView) findViewById(R.id.tv_video_join_draggable_count);
		//缩略图缓存与加载
		ImageCache.ImageCacheConfig snapshotConfig = new ImageCache.ImageCacheConfig(VideoExplorerAndJoinerActivity.this, "video_thumbnails");
		// The memory cache share is set to 0.25 before the cache, named video_thumbnails, is
		// attached to the loader.
		snapshotConfig.setMemCacheSizePercent(0.25F);
		thumbnailLoader = new ThumbnailLoader(this,
				getResources().getDimensionPixelSize(R.dimen.thumbnail_width),
				getResources().getDimensionPixelSize(R.dimen.thumbnail_height));
		thumbnailLoader.initialize();
		thumbnailLoader.addImageCache(this, snapshotConfig);
		//合并帮助
		joinHelpLayout = (RelativeLayout) findViewById(R.id.iv_video_editor_join_help);
		// The help overlay shows until it is tapped once; tapping hides it and records that it was
		// shown, and the help button can show it again.
		if (AppSettings.shouldShowJoinHelp()) {
			joinHelpLayout.setVisibility(View.VISIBLE);
		}
		joinHelpLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				joinHelpLayout.setVisibility(View.GONE);
				AppSettings.setJoinHelpShown();
			}
		});
		videosSelectorGrid = (BounceGridView) findViewById(R.id.gridVideosSelector);
		videosSelectorGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				// Tapping the source video does nothing. Otherwise toggleSelection returns true
				// when the cell becomes selected, and a copy of the item is appended to the join
				// grid; when the cell is deselected, the item is removed from the join grid.
				VideoItem videoItem = selectorAdapter.getVideoItem(pos);

				// Stays true on deselection, so the join grid is refreshed then too; on selection
				// it takes addItem's result and the refresh is skipped when the add fails.
				boolean firmed = true;
				if (videoItem.getPath().equals(sourceVideo.getPath())) {
				} else {
					if (selectorAdapter.toggleSelection(view, pos)) {
						VideoItem ownerItem = videoItem.copy();
						firmed = joinedAdapter.addItem(ownerItem);
					} else {
						joinedAdapter.removeItem(selectorAdapter.getVideoItem(pos));
					}

					if (firmed) {
						joinedAdapter.refresh();
					}

					countText.setText("" + joinedAdapter.getCount());
				}
			}
		});
		videosSelectorGrid.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,int scrollState) {
				// State 2 is AbsListView's SCROLL_STATE_FLING: thumbnail work pauses and the
				// filter buttons are disabled so the list is not reloaded mid-fling; any other
				// state resumes both.
				if (scrollState == 2) {
					thumbnailLoader.setPauseWork(true);
					allVideosRadio.setEnabled(false);
					localVideosRadio.setEnabled(false);
					myVideosRadio.setEnabled(false);
				} else {
					thumbnailLoader.setPauseWork(false);
					allVideosRadio.setEnabled(true);
					localVideosRadio.setEnabled(true);
					myVideosRadio.setEnabled(true);
				}
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
		//目的视频数组
		joinGrid = (DraggableGridView) findViewById(R.id.gridVideosDstArray);
		//可以拖动
		joinGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				// Only clicks reported with id -1 remove a clip; if removeAt returns an item, the
				// selector cell with the same path is unchecked so the two grids agree.
				if (id == -1L) {
					VideoItem item = joinedAdapter.removeAt(pos);
					if (item != null) {
						item = selectorAdapter.findByPath(item.getPath());
						if (item != null) {
							item.setSelected(false);
							selectorAdapter.refresh();
						}
					}
					countText.setText("" + joinedAdapter.getCount());
				}
			}
		});
		joinGrid.setItemSize(R.dimen.thumbnail_height, R.dimen.thumbnail_width);
		//没有视频
		noVideosLayout = (RelativeLayout) findViewById(R.id.rlNoVideos);
		//默认选中全部视频
		allVideosRadio.setChecked(false);
		// All three are cleared before checking the all-videos button, so the hand-made group
		// starts with exactly one checked.
		localVideosRadio.setChecked(false);
		myVideosRadio.setChecked(false);
		allVideosRadio.setChecked(true);
		
		//视频proportion的按钮
		proportionLayout = (LinearLayout)findViewById(R.id.ll_include_join_proportion_layout);
		proportionButton = (Button)findViewById(R.id.iv_operation_selecte_proportion);
		proportionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Swaps between the ratio chooser and the join grid with its hint, play icon and
				// count; hideProportionLayout repeats the first branch after a ratio is picked.
				if(joinerPanelShown){
					proportionLayout.setVisibility(View.GONE);
					joinGrid.setVisibility(View.VISIBLE);
					VideoExplorerAndJoinerActivity.this.findViewById(R.id.tvJoinerSelectVideoHint).setVisibility(View.VISIBLE);
					VideoExplorerAndJoinerActivity.this.findViewById(R.id.iv_video_join_draggable_play).setVisibility(View.VISIBLE);
					countText.setVisibility(View.VISIBLE);
					joinerPanelShown = false;
				}else{
					joinGrid.setVisibility(View.GONE);
					proportionLayout.setVisibility(View.VISIBLE);
					VideoExplorerAndJoinerActivity.this.findViewById(R.id.tvJoinerSelectVideoHint).setVisibility(View.INVISIBLE);
					VideoExplorerAndJoinerActivity.this.findViewById(R.id.iv_video_join_draggable_play).setVisibility(View.INVISIBLE);
					countText.setVisibility(View.INVISIBLE);
					joinerPanelShown = true;
				}
			}
		});
		selectedFrame11 = (ImageView)findViewById(R.id.ivSelectedFrame1_1);
		selectedFrame43 = (ImageView)findViewById(R.id.ivSelectedFrame4_3);
		selectedFrame169 = (ImageView)findViewById(R.id.ivSelectedFrame16_9);
		proportion11Layout = (RelativeLayout)findViewById(R.id.rl_video_join_proportion_1_1);
		proportion43Layout = (RelativeLayout)findViewById(R.id.rl_video_join_proportion_4_3);
		proportion169Layout = (RelativeLayout)findViewById(R.id.rl_video_join_proportion_16_9);
		// Each ratio row shows only its own frame, writes the ratio into the button label, closes
		// the chooser and stores its proportion code for the next join.
		proportion11Layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedFrame11.setVisibility(View.VISIBLE);
				selectedFrame43.setVisibility(View.GONE);
				selectedFrame169.setVisibility(View.GONE);
				proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"1:1");
				hideProportionLayout();
				AppSettings.setJoinProportion(0);
			}
		});
		proportion43Layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedFrame11.setVisibility(View.GONE);
				selectedFrame43.setVisibility(View.VISIBLE);
				selectedFrame169.setVisibility(View.GONE);
				proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"4:3");
				hideProportionLayout();
				AppSettings.setJoinProportion(1);
			}
		});
		proportion169Layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedFrame11.setVisibility(View.GONE);
				selectedFrame43.setVisibility(View.GONE);
				selectedFrame169.setVisibility(View.VISIBLE);
				proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"16:9");
				hideProportionLayout();
				AppSettings.setJoinProportion(2);
			}
		});
		// Restores the chooser to the stored proportion; a code other than 0, 1 or 2 is shown as
		// 1:1, while the stored value is left as it is.
		switch (AppSettings.getJoinProportion()){
		case 0:
			selectedFrame11.setVisibility(View.VISIBLE);
			selectedFrame43.setVisibility(View.GONE);
			selectedFrame169.setVisibility(View.GONE);
			proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"1:1");
			break;
		case 1:
			selectedFrame11.setVisibility(View.GONE);
			selectedFrame43.setVisibility(View.VISIBLE);
			selectedFrame169.setVisibility(View.GONE);
			proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"4:3");
			break;
		case 2:
			selectedFrame11.setVisibility(View.GONE);
			selectedFrame43.setVisibility(View.GONE);
			selectedFrame169.setVisibility(View.VISIBLE);
			proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"16:9");
			break;
		default:
			selectedFrame11.setVisibility(View.VISIBLE);
			selectedFrame43.setVisibility(View.GONE);
			selectedFrame169.setVisibility(View.GONE);
			proportionButton.setText(getResources().getString(R.string.video_join_proportion_select_text)+"1:1");
		}
	}

	/** 收起比例选择布局，重新显示目的视频数组 */
	private void hideProportionLayout() {
		proportionLayout.setVisibility(View.GONE);
		joinGrid.setVisibility(View.VISIBLE);
		findViewById(R.id.tvJoinerSelectVideoHint).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_video_join_draggable_play).setVisibility(View.VISIBLE);
		countText.setVisibility(View.VISIBLE);
		joinerPanelShown = false;
	}

	/**
	 * Set once a join task starts; cleared by the task's failure callback or by finishWithResult.
	 * While set, startJoin closes the screen instead of starting another join.
	 */
	private boolean joining = false;

	protected final void startJoin() {
		final VideoItem[] items = joinedAdapter.getItemArray();

		// Fewer than two clips leaves nothing to join, so the screen just closes, as it also does
		// for a repeated call while a join runs.
		if (items == null || items.length < 2 || joining) {
			onBackPressed();
			return;
		}
		//合并后视频大于5分钟给出提示
		int count = 0;
		// Sums clip durations in join order; for example 120000 + 200000 = 320000 is compared with
		// AppSettings.getMaxDuration(), and a sum equal to or above it only shows a message.
		for (int i = 0; i < items.length; i++) count += items[i].getDuration();
		if (count >= AppSettings.getMaxDuration()) {
			showMessage("合并后视频时长大于5分钟！");
			return;
		}
		
		// Keeps the screen on during the join; the flag is cleared in the failure callback, or on
		// success by onBackPressed via finishWithResult.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The source path lets the task measure how much joined footage lies before the source
		// clip and how long that clip is.
		final JoinVideosTask task = new JoinVideosTask(sourceVideo.getPath());

		// Both callbacks run from onPostExecute on the UI thread: success returns the result to
		// the caller, failure or cancellation allows a new join.
		task.setCallbacks(new Runnable() {
			@Override
			public void run() {
				finishWithResult(task.getTimeline(), task.getResultItem());
			}

		}, new Runnable() {
			@Override
			public void run() {
				VideoExplorerAndJoinerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				joining = false;
			}

		});

		task.execute(items);

		// execute returns at once and the callbacks are posted later to the UI thread, so setting
		// the flag after execute still comes before them.
		joining = true;
	}

	protected final void showJoinHelp() {
		joinHelpLayout.setVisibility(View.VISIBLE);
	}

	protected final void openPreview() {
		// Saves the current order first, so after returning from the preview, onResume restores
		// the same join list; the preview screen gets the paths as a string list.
		savedIds = joinedAdapter.getPaths();

		Intent intent = new Intent(this,VideoJoinExplorerAcitivity.class);
		intent.putExtra("设置priviewFrame", 1);
		intent.putStringArrayListExtra("video_info_key", savedIds);
		startActivity(intent);
	}

	/**
	 * The adapters are recreated on every start because onStop discards them; onResume, which
	 * follows, needs both.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		selectorAdapter = new VideoGridAdapter(getLayoutInflater(), true);
		videosSelectorGrid.setAdapter(selectorAdapter);

		joinedAdapter = new VideoGridAdapter(getLayoutInflater(), false);
		joinGrid.setDraggableAdapter(joinedAdapter);

	}

	@Override
	protected void onPause() {
		// Captures the join order here, since onStop clears the adapter that holds it.
		savedIds = joinedAdapter.getPaths();
		
		thumbnailLoader.setPauseWork(false);
		thumbnailLoader.setExitTasksEarly(true);
		thumbnailLoader.flushCache();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (selectorAdapter != null) {
			selectorAdapter.clear();
			selectorAdapter = null;
		}

		if (imageList != null) {
			imageList.close();
			imageList = null;
		}

		videosSelectorGrid.setAdapter(null);

		if (joinedAdapter != null) {
			joinedAdapter.clear();
			joinedAdapter = null;
		}

		// Detaches the join grid from the cleared adapter; onStart attaches a new one.
		joinGrid.setDraggableAdapter((DraggableItemListener) null);
	}

	@Override
	protected void onDestroy() {
		savedIds = null;

		thumbnailLoader.closeCache();
		thumbnailLoader = null;

		super.onDestroy();
	}

	/**
	 * Each resume rebuilds everything: a fresh gallery list, empty adapters, the source video
	 * re-read from the intent and a full reload that restores savedIds.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (imageList != null) {
			imageList.close();
			imageList = null;
		}

		if (pendingTask != null) {
			pendingTask.cancel();
			pendingTask = null;
		}

		ImageManager.ImageListParam listParam = ImageManager.createParam(VideoSelectedActivity.showAllVideos);

		imageList = ImageManager.makeImageList(getContentResolver(), listParam);

		joinedAdapter.clear();
		selectorAdapter.clear();

		// Read before loadVideos so both the owner item and the default restore have it.
		sourceVideo = VideoShareHelper.videoItemFromBundle(getIntent()
				.getBundleExtra("video_info_key"));

		joinedAdapter.setOwnerItem(sourceVideo);

		loadVideos(true);

		thumbnailLoader.setExitTasksEarly(false);
	}

	/**
	 * Exits from the success path (finishWithResult) and from startJoin's early return also pass
	 * through here; it drops the keep-screen-on flag before finishing.
	 */
	@Override
	public void onBackPressed() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		finish();
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	/**
	 * Cancel just closes the dialog; confirm closes it, closes any loading dialog and starts the
	 * join.
	 */
	final void confirmMerge(String message) {
		DialogUtils.createDialog(this, "确认合并", message, "取消", null, "确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				DialogUtils.dismissLoading();
				startJoin();
			}
			
		}, false).show();
	}
	
	/**
	 * The gallery scan runs through BackgroundTask and the adapter changes through runOnUiThread.
	 * With restoreSelection true (from onResume) the join grid is rebuilt from savedIds or the
	 * source video; with false (a filter change) the current join grid is kept and only marked in
	 * the new list.
	 */
	private void loadVideos(final boolean restoreSelection) {
		DialogUtils.showLoading(VideoExplorerAndJoinerActivity.this,"正在加载中，请稍候...");
		
		Runnable task = new Runnable() {
			Hashtable<String, VideoItem> selectedMap = null;

			@Override
			public void run() {
				setLoading();
				selectableVideos.clear();
				localOnlyVideos.clear();

				// Thumbnail loading is held off while the lists are rebuilt and released before
				// the UI update.
				thumbnailLoader.setPauseWork(true);
				thumbnailLoader.setExitTasksEarly(true);

				if (restoreSelection) {
					selectedMap = new Hashtable<String, VideoItem>();
				}
				
				// With no gallery list the scan stops and onResume runs again on the UI thread,
				// which opens a new list and calls loadVideos again.
				if (imageList == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							onResume();
						}
					});
					setLoading();
					
					return;
				}
				
				VideoListManager.getInstance().loadItems();
				for (int i = 0; i < imageList.getCount(); i++) {
					GalleryVideo entry = (GalleryVideo) imageList.getImageAt(i);
					if (entry == null || TextUtils.isEmpty(entry.getPath())) {
						continue;
					}
					
					VideoItem source = new VideoItem(entry);
					// Skips entries with a non-positive id or duration, then entries whose file is
					// missing or whose path AppInfo does not support.
					if (source.getId() <= 0 || source.getDuration() * 1000L <= 0) {
						continue;
					}
					
					File fileToCheck = new File(entry.getPath());
					if (!fileToCheck.exists()
							|| !AppInfo.isSupported(fileToCheck.getAbsolutePath())) {
						continue;
					}

					// Filter 0 keeps every valid entry as its gallery item. Filter 2 keeps only
					// entries VideoListManager matches and that are recorded or edited, using the
					// matched item. Filter 1 keeps only unmatched entries, as new items with vid
					// "0", check 0 and neither recorded nor edited.
					if (filterType != 0) {
						VideoItem video = VideoListManager.getInstance().matchItem(entry);

						if (filterType == 2 && video != null&& ((video.isRecorded() || video.isEdited()))) {
							selectableVideos.add(video);
						}else{
							if(filterType == 1 && video == null){
								VideoItem sv = new VideoItem(entry);
								sv.setVid("0");
								sv.setCheck(0);
								sv.setRecorded(false);
								sv.setEdited(false);
								localOnlyVideos.add(sv);
							}
						}
					} else {
						selectableVideos.add(source);
					}                     
						
					// Every valid entry is mapped whatever the filter, so saved clips the filter
					// hides can still be restored.
					if (restoreSelection) {
						selectedMap.put(source.getPath(), source);
					}
				}

				VideoListManager.getInstance().collectItems(ImageManager.hasStorage(),selectableVideos);

				// Items in the list being shown replace the gallery entries with the same path, so
				// a restored clip carries the matched or filter-1 item's data.
				if (restoreSelection) {
					for (IVideoItemInfo info : (filterType == 1?localOnlyVideos:selectableVideos)) {
						VideoItem item = (VideoItem) info;
						selectedMap.put(item.getPath(), item);
					}
				}

				thumbnailLoader.setExitTasksEarly(false);

				// The adapters are filled on the UI thread, which draws them; they are gone once
				// the screen has stopped.
				runOnUiThread(new Runnable() {
					public void run() {
						setLoading();
						// After onStop the adapter is gone: the results are dropped and only the
						// loading dialog is closed.
						if (selectorAdapter == null) {
							DialogUtils.dismissLoading();
							return;
						}
						// Empties the selector one item at a time; cleanUp runs only for items
						// whose path is not in the join grid.
						while (selectorAdapter.getCount() > 0) {
							VideoItem item = selectorAdapter.getVideoItem(0);
							selectorAdapter.removeAt(0);

							if (!joinedAdapter.containsPath(item.getPath())) {
								item.cleanUp();
							}
						}
						selectorAdapter.setItems(filterType == 1?localOnlyVideos:selectableVideos);

						// On a filter change the join grid's paths are checked again in the new
						// list; a path the new filter hides stays joined with no checked cell.
						if (!restoreSelection) {
							ArrayList<String> selectedVideos = joinedAdapter.getPaths();
							for (String videoId : selectedVideos) {
								selectorAdapter.selectByPath(videoId);
							}
						}
						selectorAdapter.refresh();
						//恢复已选中的视频
						if (restoreSelection&& imageList != null && imageList.getCount() > 0) {
							 // Each saved path is checked in the selector and a copy of that cell
							 // is joined; if the filter hides it, the gallery item from
							 // selectedMap is joined instead. Without savedIds only the source
							 // video is joined, so a fresh screen starts with one clip.
							 if(savedIds != null){
								 for (String id : savedIds) {
									 VideoItem clip = selectorAdapter.selectByPath(id);
									 if (clip != null) {
										clip = clip.copy();
									 } else {
										clip = selectedMap.get(id);
									 }
									 joinedAdapter.addItem(clip);
									 countText.setText("" + joinedAdapter.getCount());
								 }
							 }
							 else{
								String id = sourceVideo.getPath();
								VideoItem clip = selectorAdapter.selectByPath(id);
								 if (clip != null) {
									 clip = clip.copy();
								 } else {
									 clip = selectedMap.get(id);
								 }
								 joinedAdapter.addItem(clip);
								 countText.setText("" + joinedAdapter.getCount());
							 }
							 joinedAdapter.notifyDataSetChanged();
						}
						
						selectorAdapter.notifyDataSetChanged();
						noVideosLayout.setVisibility(selectorAdapter.getCount() > 0? View.GONE: View.VISIBLE);

						DialogUtils.dismissLoading();
					}
				});
			}
		};

		BackgroundTask.execute(task);
	}

	/**
	 * Serves both grids: with isSelector true, cells show a check mark; otherwise they show a
	 * close button except on the owner item, and the list order is the join order.
	 * DraggableGridView reports drag moves to moveItem.
	 */
	private final class VideoGridAdapter extends BaseGridAdapter implements
			DraggableItemListener {
		private boolean isSelector;

		public final void setOwnerItem(VideoItem item) {
			this.ownerItem = item;
		}

		private VideoItem ownerItem;

		VideoGridAdapter(LayoutInflater layoutInflater, boolean fromSelector) {
			super(layoutInflater);
			this.isSelector = fromSelector;
		}

		@Override
		public final void moveItem(int from, int to) {

			// Removing shifts later indices before the insert: moving from 0 to 2 in [A, B, C]
			// gives [B, C], then [B, C, A].
			VideoItem item = items.remove(from);
			items.add(to, item);

		}

		@Override
		public final ArrayList<String> getPaths() {
			ArrayList<String> ids = new ArrayList<String>();

			for (VideoItem item : items) {
				ids.add(item.getPath());
			}

			return ids;
		}

		/**
		 * Array in the current drag order, which startJoin passes to the task as the join order.
		 */
		public final VideoItem[] getItemArray() {
			VideoItem[] result = new VideoItem[items.size()];
			return items.toArray(result);
		}

		/**
		 * A request to remove the owner's path returns false, so the source video stays in the
		 * join grid; other items go to the base adapter.
		 */
		@Override
		public final boolean removeItem(VideoItem item) {
			if (ownerItem != null
					&& item.getPath().equals(ownerItem.getPath())) {
				return false;
			} else {
				return super.removeItem(item);
			}

		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.video_list_grid_item, null);
			}

			if (items == null || items.size() == 0) {
				return view;
			}

			VideoItem item = items.get(position);

			TextView durationView = (TextView) view.findViewById(R.id.tvItemDuration);
			durationView.setVisibility(View.GONE);

			String duration = MediaUtils.formatDuration(item.getDuration());
			TextView oldDurationView = (TextView) view.findViewById(R.id.tvOwnerItemDuration);
			oldDurationView.setVisibility(View.VISIBLE);
			// The duration badge uses the owner background for owned, recorded or edited items and
			// the plain one otherwise.
			if(item.isOwned()|| item.isRecorded() || item.isEdited()){
				oldDurationView.setBackgroundResource(R.drawable.video_gridview_owner_duration_back);
			}
			else {
				oldDurationView.setBackgroundResource(R.drawable.video_gridview_duration_back);
			}
			oldDurationView.setText(duration);
			if (isSelector) {
				updateSelection(view, item);
			} else{
				// In the join grid the owner cell hides the close button; if the layout has no
				// close button, "true" or "false" is stored as the view's tag instead. ownerItem
				// must be set first, which onResume does before loading.
				boolean flag = ownerItem.getPath().equals(item.getPath());
				View goneButton = view.findViewById(android.R.id.closeButton);
				view.findViewById(R.id.ivSelectedOrClose).setVisibility(View.GONE);
				if(goneButton !=null){
					goneButton.setVisibility(flag?View.GONE:View.VISIBLE);
				}else{
					view.setTag(Boolean.toString(flag));
				}
			}
			if(!item.isOwned())
				durationView.requestLayout();

			// An exception while setting up or loading the thumbnail is caught and ignored, and
			// the cell is returned without an image.
			try {
				RotateImageView imageView = (RotateImageView) view.findViewById(R.id.ivThumbnail);
				imageView.setScaleType(ScaleType.FIT_CENTER);

				imageView.setRotatable(true);
				thumbnailLoader.loadImage(item, imageView);
			} catch (Exception e) {
			}

			return view;
		}

		@Override
		protected final void updateSelection(View checkView, VideoItem item) {
			checkView.findViewById(R.id.ivSelectedOrClose).setVisibility(item.isSelected()? View.VISIBLE: View.GONE);
		}

	}
	/**
	 * Returns the joined item as a bundle under video_info_key and the timeline adjustment under
	 * timeline_adjustment_key with Activity.RESULT_OK, then closes the screen.
	 */
	protected final void finishWithResult(TimelineAdjustmentForJoiner timeline,
			VideoItem resultItem) {

		Intent data = new Intent();

		data.putExtra("video_info_key", resultItem.toBundle());
		data.putExtra("timeline_adjustment_key", timeline);

		setResult(RESULT_OK, data);

		onBackPressed();

		joining = false;
	}

	protected final void showMessage(String message) {
		DialogUtils.showDialog(this, getString(R.string.app_name), message,getString(R.string.ok), null, null, null);
	}
	

	/**
	 * Runs the join off the UI thread: onPreExecute creates the output path, the joiner and a
	 * cancelable progress dialog; doInBackground probes clips, checks space and waits for
	 * VideoJoiner; onPostExecute reports cancellation, success or failure and runs one callback.
	 */
	private final class JoinVideosTask extends AsyncTask {
		/**
		 * stage is written on the background thread and read in onProgressUpdate to pick the
		 * dialog text and mode; the preparing stage changes nothing.
		 */
		private final byte STAGE_PREPARING = 1;
		private final byte STAGE_JOINING = 2;
		private final byte STAGE_SAVING = 3;

		private VideoItem resultItem;
		protected String outputPath;
		protected byte stage;
		
		/**
		 * Return codes of joinVideos: 0 success, -1 failure, -2 not enough space. Inside this task
		 * RESULT_OK means 0, not the Activity constant.
		 */
		private final int RESULT_OK = 0x00;
		private final int RESULT_FAILED = -0x01;
		private final int RESULT_NO_SPACE = -0x02;

		protected int result;

		/**
		 * Clip count while preparing; becomes 100 once the joiner reports percentages.
		 */
		protected int totalCount;
		/**
		 * beforeDuration sums the clips ahead of the source clip and selectedOffset is the source
		 * clip's own duration; getTimeline packs both.
		 */
		protected int beforeDuration;
		protected int totalDuration;
		protected int selectedOffset;
		private String selectedId;

		private Runnable onSuccess;
		private Runnable onFailure;

		private CancelableTask progressDialog;
		private VideoJoiner joiner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return joinVideos((VideoItem[]) params);
		}

		/**
		 * result starts at -1 (failed), which joinVideos returns if the wait is interrupted before
		 * onComplete sets it.
		 */
		public JoinVideosTask(String selectedId) {
			this.selectedId = selectedId;
			result = -0x01;
		}

		public final void setCallbacks(Runnable onComplete, Runnable onError) {
			this.onSuccess = onComplete;
			this.onFailure = onError;
		}

		public final TimelineAdjustmentForJoiner getTimeline() {
			return new TimelineAdjustmentForJoiner(selectedOffset,beforeDuration);
		}

		public final VideoItem getResultItem() {
			return resultItem;
		}

		@Override
		protected final void onPreExecute() {
			// The output file lives in the temp cache dir and is deleted again on cancellation or
			// failure.
			outputPath = AppCacheDir.getTempFilePath("Join", "mp4");

			joiner = new VideoJoiner(outputPath);

			// Cancelling the dialog only asks the joiner to stop; joinVideos checks isCancelled
			// between clips and around the join setup.
			progressDialog = DialogUtils.showProgressDialog(VideoExplorerAndJoinerActivity.this, "", true,
			new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					joiner.cancel();
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
			
		}

		@Override
		protected final void onPostExecute(Object result) {
			int errorCode = (Integer) result;

			// Cancellation takes priority over any code: the output is deleted, a timed message
			// shown and the failure callback run. A non-negative code runs the success callback; a
			// negative one deletes the output and shows the failure text, or the no-space text for
			// -2.
			if (joiner.isCancelled()) {
				DialogUtils.showMessage(VideoExplorerAndJoinerActivity.this,
						getString(R.string.app_name),
						getString(R.string.join_video_join_cancel), 2000);
				
				MediaUtils.deleteFile(outputPath);

				if (onFailure != null) {
					onFailure.run();
				}
			} else if (errorCode >= 0) {

				if (onSuccess != null) {
					onSuccess.run();
				}
			} else if (errorCode < 0) {
				
				MediaUtils.deleteFile(outputPath);
				
				int messageId = R.string.join_video_join_failed;

				if ((errorCode == RESULT_NO_SPACE)) {
					messageId = R.string.join_video_join_failed_no_space;
				}
				showMessage(getString(messageId));

				if (onFailure != null) {
					onFailure.run();
				}
			}
			
			// The dialog is closed in every branch, after the callback has run.
			progressDialog.dismiss();
			progressDialog = null;
			joiner = null;
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			
			Integer[] progress = (Integer[]) values;

			super.onProgressUpdate(progress);

			// Joining progress is a percentage of totalCount: progress 42 with totalCount 100
			// shows 42. The saving stage switches to an indeterminate bar.
			if (stage == STAGE_SAVING) {
				
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.join_video_saving_joined_videoinfo));
				
			} else if (stage == STAGE_PREPARING) {
			} else if (stage == STAGE_JOINING) {
				progressDialog.setIndeterminate(false);
				progressDialog.setMessage(getString(R.string.join_video_joining));
				progressDialog.setProgress((int) ((float) progress[0] / (float) totalCount * 100.0f));
			}
			
		}

		
		/**
		 * Steps: probe each clip with getMediaInfo and add up durations, cap the bitrate, estimate
		 * output size against free space, set up and start the joiner, block until onComplete,
		 * then build and save the result item.
		 */
		private Integer joinVideos(VideoItem... items) {
			
			
			// The joiner's completion callback signals this monitor; joinDone covers a completion
			// that arrives before wait and spurious wakeups.
			final Object synchObject = new Object();
			final boolean[] joinDone = new boolean[1];

			if (items == null || items.length == 0) {
				return RESULT_FAILED;
			}

			ArrayList<VideoJoiner.JoinClip> sources = new ArrayList<VideoJoiner.JoinClip>(items.length);
			stage = STAGE_PREPARING;

			totalCount = items.length;
			beforeDuration = 0;
			totalDuration = 0;
			selectedOffset = 0;

			int i = 0;
			int startPoint = 0;
			for (VideoItem item : items) {
				if (joiner.isCancelled()) {
					break;
				}

				VideoJoiner.JoinClip clip = new VideoJoiner.JoinClip();
				clip.info = new VideoInfo();
				clip.effect = new EffectSettings();

				 // A non-negative return is taken as the clip's duration and replaces the item's
				 // stored duration; a failed clip is logged and left out of both the join and the
				 // totals.
				 int ret = MobileVideoSnapshot.getMediaInfo(item.getPath(), clip.info, clip.effect);

				if (ret >= 0) {
					clip.path = item.getPath();
					item.setDuration(ret);
				} else {
					Log.e("VideoJoinAndSaveAcitivity", "Get media info failed ret:" + ret);
					clip = null;
				}

				if (clip != null) {
					sources.add(clip);

					// Durations add into beforeDuration until the first clip whose path is the
					// source path; that clip's duration becomes selectedOffset. For clips 3000,
					// 5000 (source), 2000: beforeDuration 3000, selectedOffset 5000, totalDuration
					// 10000. With no match, selectedOffset stays 0.
					if (startPoint == 0) {
						if (item.getPath().equals(selectedId)) {
							selectedOffset = (int) item.getDuration();
							startPoint = 1;
						} else {
							beforeDuration += (int) item.getDuration();
						}
					}

					totalDuration += (int) item.getDuration();
				}

				publishProgress(new Integer[] { ++i });
			}

			if (sources.isEmpty()) {
				return RESULT_FAILED;
			}

			// Caps the first clip's bitrate at 4194304: 6000000 becomes 4194304, while 2000000 is
			// kept.
			int maxAllowedBitrate = sources.get(0).info.getBitrate();
			sources.get(0).info.setBitrate(Math.min(maxAllowedBitrate,4194304));

			// 估算大小
			int estimatedSize = (int) ((long) sources.get(0).getEstimatedSize()
					* (long) totalDuration / 1000L / 8L / 1024L / 1024L);

			// The estimate is computed in long before the int cast: getEstimatedSize() 8388608 and
			// totalDuration 10000 give 83886080000 / 1000 = 83886080, / 8 = 10485760, / 1048576 =
			// 10. The join goes ahead only if the output folder's free size is strictly greater.
			if (AppCacheDir.getAvailableSize(new File(outputPath)
					.getParent()) > estimatedSize) {
			} else {
				return RESULT_NO_SPACE;
			}

			// The stored ratio code 0, 1 or 2 is passed as the join proportion; a false return
			// ends the task as failed.
			if (!joiner.join(sources,AppSettings.getJoinProportion())) {
				return RESULT_FAILED;
			}

			sources.clear();

			if (joiner.isCancelled()) {
				return RESULT_FAILED;
			}

			// Installed after the join setup and before start; onProgress sets totalCount to 100
			// so progress values read as percentages.
			joiner.setProgressListener(new VideoJoiner.JoinProgressListener() {

				@Override
				public void onProgress(int progress) {
					totalCount = 100;
					publishProgress(new Integer[] { progress });
				}

				@Override
				public void onComplete(boolean success) {
					synchronized (synchObject) {
						result = success ? RESULT_OK : RESULT_FAILED;
						joinDone[0] = true;
						synchObject.notify();
					}
				}
			});

			stage = STAGE_JOINING;

			if (joiner.isCancelled()) {
				return RESULT_FAILED;
			}

			joiner.start();

			// Blocks this background thread until onComplete; an interrupt leaves the loop with
			// result unchanged.
			synchronized (synchObject) {
				try {
					while (!joinDone[0]) {
						synchObject.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Switches the dialog to indeterminate saving mode before the result item is built.
			stage = STAGE_SAVING;
			publishProgress(new Integer[] { totalCount });

			// The result copies the source video, appends the join suffix to its title, points at
			// the output file, takes id -1 and the summed duration, and gets the current date if
			// it has neither a date nor a time.
			if (!joiner.isCancelled() && result == RESULT_OK) {

				resultItem = sourceVideo.copy();
				resultItem.setTitle(resultItem.getTitle()+ getString(R.string.join_video_join));
				resultItem.setPath(outputPath);
				resultItem.setId(-1L);
				resultItem.setDuration(totalDuration);

				if (resultItem.getDate() == null && TextUtils.isEmpty(resultItem.getTime())) {
					resultItem.setDate(new Date());
				}
				// The joined video is saved only when the join succeeded and was not cancelled.
				VideoListManager.getInstance().insertVideo(resultItem, "0");
			}

			// Returns the field set by onComplete, so a cancellation after a successful join still
			// returns 0, which onPostExecute reports as a cancellation.
			return result;
		}
	}
}
