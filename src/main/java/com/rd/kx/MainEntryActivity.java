/*
 * Runs the app's main screen, which holds two swipeable pages: a list of the user's own recorded
 * or edited videos and a grid of the device's other videos. On resume, reloadVideos reads the
 * media store on a background thread, matches each entry against VideoListManager's records and
 * splits the results into two lists; a main-thread step then hands them to the two
 * VideoListAdapter instances. onPause saves each adapter's selection and each view's scroll
 * position, onStop drops both adapters, and onStart builds new ones from the saved positions.
 * Around this it shows upload progress from broadcasts, offers a downloaded app update, checks a
 * remote help counter, shows a draft badge, and routes edit, share, delete and capture actions to
 * other activities.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.image.ImageCache;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.manager.DraftManager;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.util.AppUtils;
import com.rd.common.AppCacheDir;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.util.DeviceSupport;
import com.rd.common.DialogUtils;
import com.rd.lib.storage.SdCardUtils;
import com.rd.common.Logger;
import com.rd.gallery.ImageManager;
import com.rd.gallery.GalleryColumns;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.GalleryImageList;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.common.UserManager;
import com.rd.model.IVideoItemInfo;
import com.rd.kx.modal.VideoInfoParser;
import com.rd.kx.ui.ActionDialog;
import com.rd.ui.BadgeView;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.ui.BounceListView;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.RotateImageView;
import com.rd.kx.ui.RotateRelativeLayout;
import com.rd.kx.ui.ScrollLayout;
import com.rd.kx.update.DownloadTempFile;
import com.rd.kx.update.VersionChecker;
import com.landerix.kx.stats.ExitTracker;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainEntryActivity extends BaseActivity {
	
	/**
	 * Format template for the help-counter request; checkForUpdate fills its single %s with the
	 * install channel from AppInfo.getChannel.
	 */
	public static String UPDATE_COUNT_URL = "http://video.example/android-help-%s/updateCount.html";
	
	private final String TAG = MainEntryActivity.class.getSimpleName();
	/**
	 * Drives the share-tip animation; built in the constructor, so it is bound to the thread that
	 * constructs the activity.
	 */
	final Handler tipHandler;
	/**
	 * True while the grid is used to pick a video to share; refreshItems then keeps the grid's
	 * selection, and onBackPressed leaves this mode before any exit logic.
	 */
	private boolean inShareMode;
	/**
	 * Set once the user taps a grid item in share mode; the tip handler stops scheduling further
	 * steps while it is true.
	 */
	private boolean tipStopped;
	/**
	 * Index of the tip character being enlarged; it advances by 2 per step, so from 0 it takes the
	 * values 0, 2, ..., 18 and then lands exactly on 20.
	 */
	private int tipCharIndex;
	private ExtButton helpButton;
	
	int myListSelection;
	int localGridSelection;
	/**
	 * Result of checkForUpdate, written on a background thread; it keeps the help button in its
	 * "new" look and is passed to HelpActivity.
	 */
	private boolean updateAvailable;
	/**
	 * Id of a video whose list row should flash the update hint; set from each new intent and
	 * reset to 0 once the hint has been shown.
	 */
	private long recentUpdateId;
	
	private Button captureButton;
	private Button setupButton;
	private BadgeView badgeView;
	private ExtButton shareConfirmButton;
	private ExtButton shareCancelButton;
	private RadioButton myVideoRadio;
	private RadioButton localVideoRadio;
	protected ImageView tabSelectImage;
	/**
	 * Where the tab indicator's last animation ended, so the next TranslateAnimation starts from
	 * there instead of jumping.
	 */
	private float tabOffsetX;
	
	protected ImageView trainingNoVideoImage;
	Bitmap trainingBitmap;
	
	/**
	 * Adapter used twice: in grid mode for local videos and in list mode for the user's videos. It
	 * tracks a single selected item by position and view, and in list mode also keeps videos
	 * grouped by title.
	 */
	final class VideoListAdapter extends BaseVideoAdapter {
		private boolean isGridMode;
		private int selectedPosition;
		protected View selectedView;
		/**
		 * Title to videos with that title, each list kept newest first; filled only in list mode
		 * and emptied by clearGroups.
		 */
		private HashMap<String, List<VideoItem>> groupedVideos;
		private Resources resources;
		
		/**
		 * savedPosition is the selection saved by onPause, or the initial 0; -1 means nothing is
		 * selected.
		 */
		@SuppressLint("SimpleDateFormat")
		public VideoListAdapter(LayoutInflater inflater, boolean mode, int savedPosition) {
			super(inflater);
			this.isGridMode = mode;
			this.resources = inflater.getContext().getResources();
			this.selectedPosition = savedPosition;
			this.groupedVideos = new HashMap<String, List<VideoItem>>();
		}
		
		/**
		 * Adds through the base adapter and, only when that accepts the video and the adapter is
		 * in list mode, also records it in its title group.
		 */
		@Override
		public boolean addLocalVideo(VideoItem video) {
			boolean result = super.addLocalVideo(video);
			if(!isGridMode && result) {
				if (groupedVideos.containsKey(video.getTitle())) {
					List<VideoItem> items = groupedVideos.get(video.getTitle());
					items.add(video);
					// Re-sorting after each insert keeps the group newest first: a later date
					// compares as -1, so it sorts ahead, and equal times keep their order.
					Collections.sort(items, new Comparator<VideoItem>() {
						@Override
						public int compare(VideoItem vi1, VideoItem vi2) {
							if(vi1.getDate().getTime() == vi2.getDate().getTime()){ 
				                    return 0; 
				            } 
				            return vi1.getDate().getTime() > vi2.getDate().getTime() 
				                    ? -1 
				                    : 1;
						}
					});
				} else {
					List<VideoItem> items = new ArrayList<VideoItem>();
					items.add(video);
					groupedVideos.put(video.getTitle(), items);
				}
			}
			return result;
		}
		
		/**
		 * Removal goes by path: the adapter's own instance for that path is removed, so a caller
		 * may pass a different VideoItem object for the same file.
		 */
		@Override
		public boolean removeVideo(VideoItem video) {
			boolean result = false;
			if(videoMap.containsKey(video.getPath())) {
				VideoItem toRemove = videoMap.get(video.getPath());
				// The index is read before removal, since it is needed to shift the selection
				// afterwards.
				int position = videoList.indexOf(toRemove);
				result = super.removeVideo(toRemove);
				if(result) {
					// Items after the removed one move up by one. Example: selection at 5 and the
					// item at 2 removed, so the selection becomes 4. Removing an item after the
					// selection leaves it unchanged.
					if(position < selectedPosition && selectedPosition >= 0) {
						selectedPosition = selectedPosition - 1;
					}
					
					if(groupedVideos.containsKey(toRemove.getTitle())) {
						List<VideoItem> list = groupedVideos.get(toRemove.getTitle());
						list.remove(toRemove);
					}
				}
			}
			return result;
		}
		
		/**
		 * @return the selectedPosition
		 */
		public int getSavedPosition() {
			return selectedPosition;
		}

		@Override
		public void refresh() {
			refreshItems(false);
		}
		
		/**
		 * Notifies the view and then settles the selected position; skipRestore lets onResume
		 * clear items without reselecting a row.
		 */
		public void refreshItems(boolean skipRestore) {
			this.notifyDataSetChanged();
			// Outside share mode the grid never keeps a selection, so it is cleared on every
			// refresh.
			if(isGridMode && !inShareMode) {
				selectedView = null;
				selectedPosition = -1;
			} else if(!skipRestore) {
				if(selectedPosition >= 0 && videoList.size() > 0) {
					// Clamps a saved selection past the end. Example: selection 7 with 5 videos
					// becomes 4. The item is then marked selected and both views scroll back to
					// their saved first visible rows.
					if(selectedPosition >= videoList.size()) {
						selectedPosition = videoList.size() - 1;
					}
					VideoItem videoInfo = videoList.get(selectedPosition);
					videoInfo.setSelected(true);
					myVideoList.setSelection(myListSelection);
					localVideoGrid.setSelection(localGridSelection);
				} else {
					selectedPosition = -1;
				}
			}
			
			// Posted to the main thread so it runs after the views have been rebuilt; selectedView
			// may by then have been set by getView.
			BackgroundTask.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if(selectedView != null && selectedPosition >= 0) {
						VideoItem videoItem = videoList.get(selectedPosition);
						updateItemSelection(selectedView, videoItem);
					}
				}
			});
		}

		/**
		 * Always returns true for position -1 or an item that is already selected; otherwise the
		 * result comes from the base adapter's selectItem.
		 */
		@Override
		public boolean selectItem(View itemView, int position) {
			boolean result = true;
			// Position -1 clears the selection; onBackPressed uses this on leaving share mode.
			if(position == -1) {
				if(selectedPosition == -1) {
					result = true;
				} else {
					result = true;
					VideoItem videoItem = videoList.get(selectedPosition);
					videoItem.setSelected(false);
					
					updateItemSelection(selectedView, videoItem);
					selectedView = null;
					selectedPosition = -1;
				}
			} else {
				VideoItem videoItem = getVideo(position);
				// Tapping the selected item again changes nothing.
				if(videoItem.isSelected()) {
					result = true;
				} else {
					boolean flip = false;
					// The old item is unmarked and redrawn only after the base adapter has handled
					// the new one.
					result = super.selectItem(itemView, position);
					if(selectedPosition >= 0) {
						VideoItem info = videoList.get(selectedPosition);
						info.setSelected(false);
						
						updateItemSelection(selectedView, info);
						// When the previous selection was the first row, the whole data set is
						// invalidated below so that every view is rebuilt.
						if(selectedPosition == 0) {
							flip = true;
						}
					}
					
					if(result) {
						selectedView = itemView;
						selectedPosition = position;
						Logger.log(TAG, selectedPosition + "");
					} else {
						selectedView = null;
						selectedPosition = -1;
					}
					
					if(flip) {
						notifyDataSetInvalidated();
					}
				}
			}
			return result;
		}
		
		/**
		 * Builds a grid cell with only a thumbnail and duration, or a list row that also has
		 * title, date, size and share, edit and delete buttons. Views are reused, so every field
		 * and listener is set again on each call.
		 */
		@SuppressLint({"DefaultLocale"})
		@Override
		public View getView(int position, View view,
				ViewGroup viewgroup) {
			final VideoItem videoItem = videoList.get(position);
			// Grid cells only load the thumbnail; a failure there is printed and the cell is still
			// returned.
			if(isGridMode) {
				if(view == null) {
					view = inflater.inflate(R.layout.video_list_grid_item, null);
				}
				
				try {
					RotateImageView back = (RotateImageView) view.findViewById(R.id.ivThumbnail);
					back.setScaleType(ImageView.ScaleType.FIT_CENTER);
					back.setRotatable(true);
					thumbnailLoader.loadImage(videoItem, back);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if(view == null) {
					view = inflater.inflate(R.layout.main_video_list_view_item, null);
				}
				
				TextView videoTitle = (TextView) view.findViewById(R.id.tvItemTitle);
				final TextView videoUpdateHint = (TextView) view.findViewById(R.id.video_list_update_hint);
				videoTitle.setText(videoItem.getTitle());
				// For the recently updated video the hint fades out after 5000 ms and
				// recentUpdateId is reset, so the flash happens only once.
				if (recentUpdateId == videoItem.getId()) {
					videoUpdateHint.setVisibility(View.VISIBLE);
					final Animation animation = AnimationUtils.loadAnimation(MainEntryActivity.this, R.anim.video_update_alpha_out);
					BackgroundTask.runOnMainThreadDelayed(new Runnable(){
						public void run() {
							videoUpdateHint.startAnimation(animation);
							videoUpdateHint.setVisibility(View.INVISIBLE);
							recentUpdateId = 0;
						}
					}, 5000);
				}

				TextView videoDate = (TextView) view.findViewById(R.id.tvItemDate);
				// The date label depends on age: within the last seven days it reads today,
				// yesterday or the weekday with a kk:mm time, otherwise yyyy-MM-dd.
				Calendar calendar = Calendar.getInstance();
				Calendar other = Calendar.getInstance();
				calendar.setTime(videoItem.getDate());
				other.setTime(new Date());
				// Field 6 is Calendar.DAY_OF_YEAR, so this moves the reference back seven days;
				// the later add(6, 7) restores today.
				other.add(6, -7);
				if(calendar.after(other)) {
					other.add(6, 7);
					Calendar yesterday = (Calendar) other.clone();
					yesterday.add(6, -1);
					CharSequence spannableString = null;
					// Field 5 is Calendar.DAY_OF_MONTH; a date in the window whose day of month
					// equals today's gets the "today" label.
					if(calendar.get(5) == other.get(5)) {
						spannableString = DateFormat.format(resources.getString(R.string.main_entry_listview_item_tody) + " kk:mm", videoItem.getDate());
					} else if(calendar.get(6) == yesterday.get(6)) {
						spannableString = DateFormat.format(resources.getString(R.string.main_entry_listview_item_yesterday) + " kk:mm", videoItem.getDate());
					} else {
						spannableString = DateFormat.format("EEEE kk:mm", videoItem.getDate());
					}
					videoDate.setText(spannableString);
				} else {
					videoDate.setText(DateFormat.format("yyyy-MM-dd", videoItem.getDate()));
				}
				
				TextView videoFileSize = (TextView) view.findViewById(R.id.tvItemFileSize);
				videoFileSize.setText(AppUtils.getFileSizeText(videoItem.getPath()));
				
				ImageView videoShareButton = (ImageView) view.findViewById(R.id.btnWoVideoShare);
				videoShareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showShareMenu(videoItem);
					}
				});
				
				ImageView videoEditButton = (ImageView) view.findViewById(R.id.btnWoVideoEedit);
				videoEditButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditMenu(videoItem);
					}
				});
				
				ImageView videoDeleteButton = (ImageView) view.findViewById(R.id.btnWoVideoDelete);
				videoDeleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete(false, videoItem);
					}
				});
				
				try {
					RotateImageView back = (RotateImageView) view.findViewById(R.id.ivWoVideoThumbnail);
					back.setScaleType(ImageView.ScaleType.FIT_CENTER);
					back.setRotatable(true);
					thumbnailLoader.loadImage(videoItem, back);
					
					back.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editVideo(videoItem, false);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			TextView videoDuration = (TextView) view.findViewById(R.id.tvItemDuration);
			videoDuration.setText(MediaUtils.formatDuration(videoItem.getDuration()));
			
			// Keeps selectedView pointing at whichever recycled view now shows the selected item,
			// so later selection updates redraw the right view.
			if(videoItem.isSelected()) {
				selectedView = view;
			}
			
			return view;
		}

		/**
		 * Redraws a view's selected state from the item's flag: the grid shows or hides its tick
		 * image, and the list sets the selected state on the row layout. A null view is ignored.
		 */
		@Override
		protected void updateItemSelection(View view, VideoItem videoInfo) {
			if(view != null) {
				if(isGridMode) {
					ImageView previousTickOrClose = (ImageView) view.findViewById(R.id.ivSelectedOrClose);
					previousTickOrClose.setVisibility(videoInfo.isSelected() ? View.VISIBLE : View.GONE);
				} else {
					RotateRelativeLayout item = (RotateRelativeLayout) view;
					if(item != null) {
						item.setSelectedSuper(videoInfo.isSelected());
					}
				}
			}
		}

		/**
		 * Empties every title group and then the map; only list-mode adapters hold groups.
		 */
		public void clearGroups() {
			if(!isGridMode && groupedVideos != null) {
				for(List<VideoItem> list : groupedVideos.values()) {
					list.clear();
				}
				groupedVideos.clear();
			}
		}
	}

	BounceGridView localVideoGrid;
	BounceListView myVideoList;
	
	protected RelativeLayout noLocalVideosLayout;
	protected RelativeLayout noMyVideosLayout;
	
	ScrollLayout videoListScroll;
	
	/**
	 * Page to show again after onPause; -1 means none has been saved yet.
	 */
	private int savedScrollPosition = -1;
	private int myVideoPosition;
	private int localVideoPosition;
	
	VideoListAdapter myVideoAdapter;
	VideoListAdapter localVideoAdapter;
	
	GalleryImageList imageList;
	
	protected ThumbnailLoader thumbnailLoader;
	
	boolean hasNewContent = false;
	private final int localTabIndex = 1;
	private final int myTabIndex = 2;
	/**
	 * Uptime of the last back press that only showed the exit toast; used for the 2500 ms
	 * double-press window.
	 */
	private long lastBackPressTime;
	

	/**
	 * Builds the handler, receivers and timers before onCreate runs; they read views such as
	 * tvTip1 and uploadTextView only when they fire.
	 */
	public MainEntryActivity() {	
		tipHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Enlarges every second character of the tip in turn
				final TextView tvTip = (TextView) findViewById(R.id.tvTip1);
				String tip = getString(R.string.main_entry_btn_share_tip0);
				// Each message 0 wraps one character in big tags, shows it and schedules the next
				// step 300 ms later, until index 20 or until tipStopped is set.
				if(msg.what == 0) {
					if(tipCharIndex < 20 && !tipStopped) {
						String start;
						String end;
						start = "<big>";
						end = "</big>";
						String orig = tip.substring(0, tipCharIndex);
						String cur = tip.charAt(tipCharIndex) + "";
						String rest = tip.substring(tipCharIndex + 1);
						String text = orig + (start + cur + end) + rest;
						tvTip.setText(Html.fromHtml(text));
						tipCharIndex = tipCharIndex + 2;
						tipHandler.sendEmptyMessageDelayed(0, 300);
					}
				}
				
				// After the last step the plain tip text is restored 300 ms later.
				if(tipCharIndex == 20) {
					tipHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvTip.setText(R.string.main_entry_btn_share_tip0);
						}
					}, 300);
				}
				return true;
			}
		});
		
		tabOffsetX = 0;
		
		// Registered in onCreate for the LiveCameraActivity action and unregistered in onDestroy;
		// confirming its dialog starts the system video capture.
		cameraErrorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DialogUtils.showDialog(MainEntryActivity.this,
					R.string.app_name, R.string.cam_error,
					R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startVideoCapture();
						}
					}, R.string.cancel, null);
			}
		};
		
		
		// Handles two actions. For upload progress it sets the text and starts the show and hide
		// cycle; for GIF uploads it shows the hint while an upload flag is set. Anything that
		// reaches the end hides the hint.
		uploadReceiver = new BroadcastReceiver() {
			private String sizeText;
			private String remainingTime;
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each progress update also starts hideHintTimer the first time uploadInProgress
				// turns true, which starts the show and hide cycle.
				if(intent.getAction().equals("uploadreceiver")){
					String progress = intent.getStringExtra("progress");
					sizeText = intent.getStringExtra("size");
					remainingTime = intent.getStringExtra("will");
					// One fixed progress text gets a prefixed message instead of the size,
					// progress and remaining-time line; both branches mark the upload as running.
					if ("耐心等待,网络慢".equals(progress)) {
						uploadTextView.setText("友情提示:" + progress);
						if (!uploadInProgress) {
							hideHintTimer.start();
						}
						uploadInProgress = true;
					} else {
						uploadTextView.setText(sizeText + " " + progress + " 剩余时间:" + remainingTime);
						if (!uploadInProgress) {
							hideHintTimer.start();
						}
						uploadInProgress = true;
					}
					// A progress text with the completion prefix ends the upload, shows the final
					// text and hides the hint.
					if (progress.startsWith("上传完成")) {
						uploadInProgress = false;
						uploadTextView.setText(progress);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideUploadHint();
							}
						});
						return;
					}
					// Progress texts without one of the two end-of-upload prefixes return here, so
					// only those end states fall through to stop the cycle and hide the hint.
					if (!progress.startsWith("上传失败") && !progress.startsWith("上传超时")) {
						return;
					}
					uploadInProgress = false;
					uploadTextView.setText(progress);
				} else {
					// Broadcasts with any other action are ignored.
					if(!intent.getAction().equals("uploadgif")) {
						return;
					}
					String progress = intent.getStringExtra("progress");
					Logger.log("pp", progress);
					uploadTextView.setText(progress);
					// The GIF hint stays visible while either upload flag is set; otherwise the
					// hint is hidden at the end of the method.
					if (UserManager.getInstance().isUploading() || AppSettings.isUploadingGif()) {
						showUploadHint();
						return;
					}
				}
				
				hideUploadHint();
			}
		};
		
		// After 5 s, reshows the hint and arms hideHintTimer if the upload is still running; with
		// hideHintTimer this makes the hint appear for 2 s out of every 7 s.
		showHintTimer = new CountDownTimer(5000, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (uploadInProgress) {
					showUploadHint();
					hideHintTimer.start();
				}
			}
		};
		
		// After 2 s, hides the hint and, while the upload runs, starts showHintTimer so the cycle
		// repeats.
		hideHintTimer = new CountDownTimer(2000, 2000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				hideUploadHint();
				if (uploadInProgress) {
					showHintTimer.start();
				}
			}
		};
		
		uploadInProgress = false;
		
	}
	
	/**
	 * Finds the views and wires their listeners, sets up the update checker and thumbnail loader,
	 * and registers the camera error receiver. Videos are not loaded here; onStart creates the
	 * adapters and onResume fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageName = getString(R.string.activity_page_name_main_entry);
		
		setContentView(R.layout.main_entry);
		
		tabSelectImage = (ImageView) findViewById(R.id.ivMainEntryTabSelect);
		
		videoListScroll = (ScrollLayout) findViewById(R.id.slVideoList);
		videoListScroll.setScrollEnabled(true);
		// Swiping moves the tab indicator along with the scroll, and settling on a page syncs the
		// radio buttons.
		videoListScroll.setOnScrollListener(new ScrollLayout.OnScrollListener() {
			@Override
			public void onScrolled(int scrollX) {
				moveTabIndicator(scrollX);
			}

			@Override
			public void onScreenSelected(int screen) {
				updateTabs(screen);
			}

			@Override
			public void onScrollEnd() {
			}
		});
		
		myVideoRadio = (RadioButton) findViewById(R.id.rbMyVideoList);
		myVideoRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean check = ((RadioButton) v).isChecked();
				if(check) {
					scrollToPage(0, true);
				}
			}
		});
		
		localVideoRadio = (RadioButton) findViewById(R.id.rbLocalVideoList);
		localVideoRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean check = ((RadioButton) v).isChecked();
				if(check) {
					videoListScroll.scrollToPage(1);
				}
			}
		});
		
		// Shared by the list and the grid: thumbnail loading pauses during a fling and resumes,
		// with a cache flush, once scrolling stops.
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					thumbnailLoader.setPauseWork(false);
					thumbnailLoader.flushCache();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					// pause thumbnail loading when fling
					thumbnailLoader.setPauseWork(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
		
		localVideoGrid = (BounceGridView) findViewById(R.id.gvLocalVideoList);
		// Grid taps matter only in share mode: the tapped video becomes the selection, its title
		// goes into the confirm button and its position into the button's tag.
		localVideoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(inShareMode) {
					localVideoAdapter.selectItem(view, position);
					VideoItem item = localVideoAdapter.getVideo(position);
					shareConfirmButton.setText(getString(R.string.main_entry_btn_share_confirm1, item.getTitle()));
					shareConfirmButton.setTag(position);
					if(!tipStopped) {
						tipStopped = true;
					}
				}
			}
		});
		localVideoGrid.setOnScrollListener(onScrollListener);
		
		noLocalVideosLayout = (RelativeLayout) findViewById(R.id.rlNoLocalVideos);
		
		myVideoList = (BounceListView) findViewById(R.id.lvMyVideoList);
		
		myVideoList.setOnScrollListener(onScrollListener);
		
		noMyVideosLayout = (RelativeLayout) findViewById(R.id.rlNoMyVideos);
		
		captureButton = (Button) findViewById(R.id.btnCapture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamera();
			}
		});
		
		helpButton = (ExtButton) findViewById(R.id.btnMianHelp);
		helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                    openHelp();
            }
        });
		
		setupButton = (ExtButton) findViewById(R.id.btnMianSetup);
		setupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openConfig();
			}
		});
		
		badgeView = new BadgeView(MainEntryActivity.this, setupButton);
		badgeView.initDefault();
		
		TextView mainTitle = (TextView) findViewById(R.id.tvMainTitle);
		mainTitle.setText(MediaUtils.getAppLabel((Activity)this, ""));
		
		
		
		updateManager = new VersionChecker(this);
		
		updateManager.setCallback(new VersionChecker.UpdateCallback() {
			@Override
			public void onUpdateChecked(boolean background, int currentVersionCode, int lastVersionCode) {
			}

			@Override
			public void onCheckFailed(final boolean background, final int errorCode) {
				if(!background) {
					// only display an error dialog if not background task
					runOnUiThread(new Runnable() {
						public void run() {
							Resources res = getResources();
							new AlertDialog.Builder(MainEntryActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(res.getString(R.string.check_update_failure) + ",请稍后重试! " + errorCode)
							.show();
						}
					});
				}
			}
		});
		
		// The training image is set only when AppSettings asks for it; tapping it starts the
		// system video capture.
		if(AppSettings.isTrainingNeeded()) {
			trainingNoVideoImage = (ImageView) findViewById(R.id.ivTraningNoVideo);
			trainingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.main_entry_training_bg_novideo);
			trainingNoVideoImage.setImageBitmap(trainingBitmap);
			trainingNoVideoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVideoCapture();
				}
			});
		}
		
		// Thumbnail memory cache set to 10% of the memory budget, under the "video_thumbnails"
		// cache name.
		ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(this, "video_thumbnails");
		cacheParams.setMemCacheSizePercent(0.1f);
		
		// Thumbnail width and height come from two dimension resources.
		thumbnailLoader = new ThumbnailLoader(this, getResources().getDimensionPixelSize(2131165241), getResources().getDimensionPixelSize(2131165242));
		thumbnailLoader.initialize();
		thumbnailLoader.addImageCache(this, cacheParams);
		
		// Scrolls to the first page after a 500 ms delay, once the layout has a size.
		scrollToPage(0, false);
		
		if(!DeviceSupport.isDeviceSupported() || !DeviceSupport.isSystemSupported()) {
			// show unsupport toast.
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.unsupport_version), 2000);
		}
		
		AppSettings.setMainEntryRunning(true);
		
		// Paired with the unregister call in onDestroy.
		registerReceiver(cameraErrorReceiver, new IntentFilter("LiveCameraActivity"));
		
		updateManager.checkUpdate();
		
		if(!ImageManager.hasStorage()) {
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.record_no_external_storage), 2000);
		}
		
		if(!AppCacheDir.isExternal(AppCacheDir.getRootPath())) {
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.record_use_internal_storage), 5000);
		}
		
		uploadTextView = (TextView)findViewById(R.id.tvUpload);
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Status 2 not yet offered means the downloaded APK is waiting. The temp file is marked
		// offered right after the dialog is shown, so the prompt appears once. tempFile is
		// captured before clearing so the install button still has it.
		DownloadTempFile downloadTemp = VersionChecker.loadTempFile();
		boolean isRunning =  downloadTemp.isNotified();
		int status = downloadTemp.getUpdateStatus();
		final File tempFile = downloadTemp.getFile();
		if(!isRunning && status == 2) {
			DialogUtils.showDialog(this, R.string.app_name, R.string.new_version_download_finish,
					R.string.install_new_version, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == -1) {
						updateManager.installApk(false, tempFile);
					}
				}
			},R.string.cancel, null);
			
			VersionChecker.saveTempFile();
		}
		
        // The counter request is network work, so it runs off the main thread; only the button
        // change is posted back.
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                updateAvailable = checkForUpdate();
                
                if (updateAvailable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            helpButton.setBackgroundResource(R.drawable.main_help_button_back_new);
                        }
                    });
                }
            }
        });
		
		// New adapters start from the selections saved in the last onPause; onStop nulls them, so
		// they exist only between onStart and onStop.
		localVideoAdapter = new VideoListAdapter(getLayoutInflater(), true, localVideoPosition);
		myVideoAdapter = new VideoListAdapter(getLayoutInflater(), false, myVideoPosition);
		localVideoGrid.setAdapter(localVideoAdapter);
		myVideoList.setAdapter(myVideoAdapter);
	}
	
	/**
	 * Clears and drops both adapters and closes the media list, so every onStart and onResume
	 * rebuilds the lists from scratch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Null checks matter because a reload posted earlier may also touch these fields; setting
		// them to null makes such pending work skip the adapters.
		if(localVideoAdapter != null) {
			localVideoAdapter.clearItems();
			localVideoAdapter.refresh();
			localVideoAdapter = null;
		}
		localVideoGrid.setAdapter(null);
		if(myVideoAdapter != null) {
			myVideoAdapter.clearItems();
			myVideoAdapter.refresh();
			myVideoAdapter = null;
		}
		myVideoList.setAdapter(null);
		
		if(imageList != null) {
			imageList.close();
			imageList = null;
		}
		VideoListManager.getInstance().release();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// UserManager.isUploading decides the hint's first state. The receiver registered below keeps
		// it updated after that.
		if (UserManager.getInstance().isUploading()) {
			showUploadHint();
		} else {
			hideUploadHint();
		}
		// The help button shows its "new" look if there is new help or the remote counter went up.
		if (!AppSettings.hasNewHelp() && !updateAvailable) {
            helpButton.setBackgroundResource(R.drawable.main_help_button_back);
        } else {
            helpButton.setBackgroundResource(R.drawable.main_help_button_back_new);
		}
		VersionChecker.updateShowable(true);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		
		// The grid is emptied without restoring a selection, and the list's title groups are
		// dropped before reloadVideos refills both.
		localVideoAdapter.clearItems();
		localVideoAdapter.refreshItems(true);
		myVideoAdapter.clearGroups();
		
		// Returns to the page saved in onPause, or the first page on the first resume.
		if(savedScrollPosition >= 0) {
			scrollToPage(savedScrollPosition, false);
		} else {
			scrollToPage(0, false);
		}
		
		// Media scanning is skipped when a recently updated video is to be flashed.
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				reloadVideos(false, recentUpdateId > 0);
			}
		});
		
		thumbnailLoader.setExitTasksEarly(false);
		updateBadge();
		
		//register receiver
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("uploadreceiver");
		filter2.addAction("uploadgif");
		
		registerReceiver(uploadReceiver, filter2);
	}
	
	/**
	 * Saves the current page, both selections and both scroll positions before onStop drops the
	 * adapters; onStart and onResume restore them.
	 */
	@Override
	protected void onPause() {
		VersionChecker.updateShowable(false);
		
		//unregister ulpoadreceiver
		if(uploadReceiver != null) {
			unregisterReceiver(uploadReceiver);
		}
		
		savedScrollPosition = videoListScroll.getCurrentPage();
		myVideoPosition = myVideoAdapter.getSavedPosition();
		localVideoPosition = localVideoAdapter.getSavedPosition();
		myListSelection = myVideoList.getFirstVisiblePosition();
		localGridSelection = localVideoGrid.getFirstVisiblePosition();
		
		// Unpauses the loader and tells it to end tasks early while the screen is hidden; onResume
		// turns early exit off again.
		thumbnailLoader.setPauseWork(false);
		thumbnailLoader.setExitTasksEarly(true);
		thumbnailLoader.flushCache();
		super.onPause();
	}
	
	/**
	 * Undoes onCreate: clears the running flag, closes the thumbnail cache and unregisters the
	 * camera receiver.
	 */
	@Override
	protected void onDestroy() {
		AppSettings.setMainEntryRunning(false);
		thumbnailLoader.closeCache();
		thumbnailLoader = null;
		unregisterReceiver(cameraErrorReceiver);
		VideoShareActivity.clearShareCache();
		super.onDestroy();
		AppImpl.getInstance().setMainEntryActive(false);
	}

	/**
	 * Back first leaves share mode; otherwise it is refused during uploads, and the app exits only
	 * on a second press within 2500 ms.
	 */
	@Override
	public void onBackPressed() {
		// Restores the normal screen: scrolling and tabs re-enabled, bars swapped back, tip reset
		// to its start.
		if(inShareMode) {
			inShareMode = false;
			videoListScroll.setScrollEnabled(true);
			shareConfirmButton.setVisibility(View.GONE);
			findViewById(R.id.main_entry_tip_bar).setVisibility(View.GONE);
			findViewById(R.id.main_entry_bottom_bar).setVisibility(View.VISIBLE);
			captureButton.setVisibility(View.VISIBLE);
			shareCancelButton.setEnabled(false);
			// Posted to the grid so the deselection runs after the pending view updates.
			localVideoGrid.post(new Runnable() {
				@Override
				public void run() {
					localVideoAdapter.selectItem(null, -1);
				}
			});
			myVideoRadio.setEnabled(true);
			localVideoRadio.setEnabled(true);
			tipCharIndex = 0;
			tipHandler.removeMessages(0);
			((TextView) findViewById(R.id.tvTip1)).setText(R.string.main_entry_btn_share_tip0);
			tipStopped = false;
		} else {
        	if (UserManager.getInstance().isUploading() || AppSettings.isUploadingGif()) {
        		DialogUtils.showToast(this, "请等待视频上传完成！", Toast.LENGTH_SHORT);
        	} else {
        		// Example: first press at uptime 10000 ms; a press at 11800 ms (1800 < 2500)
        		// exits, while one at 13000 ms only shows the toast again and restarts the window.
        		if(SystemClock.uptimeMillis() - lastBackPressTime < 2500){
            		ExitTracker.onExit();
            		super.onBackPressed();
            	} else {
            		lastBackPressTime = SystemClock.uptimeMillis();
            		Toast.makeText(MainEntryActivity.this, "再次返回，退出快秀视频", Toast.LENGTH_SHORT).show();
            	}
        	}
		}
	}

	/**
	 * Routes edit, share and GIF share requests for a video carried in the intent's bundle; the
	 * save action resets the page and the list selection to their first positions.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getBundleExtra("video_info_key");
		if(extras != null && extras != null && intent.getAction() != null) {
			VideoItem videoInfo = VideoShareHelper.videoItemFromBundle(extras);
			if(intent.getAction().equals("action_edit_record_video")) {
				editVideo(videoInfo, true);
			} else if(intent.getAction().equals("action_share_record_video")) {
				shareVideo(videoInfo, 1);
			} else if(intent.getAction().equals("action_share_record_gif_video")) {
				shareVideo(videoInfo, 2);
			} else if(intent.getAction().equals("action_save_video_to_gallery")) {
				myVideoPosition = 0;
				savedScrollPosition = 0;
			}
		}
		// Read for every new intent; without the extra it becomes 0, which clears any pending
		// flash.
		recentUpdateId = intent.getLongExtra("video_updateId", 0L);
	}
	
	/**
	 * Tells the config screen whether there is new content for it to flag.
	 */
	protected final void openConfig() {
		Intent i = new Intent(MainEntryActivity.this, ConfigActivity.class);
		i.putExtra("new", hasNewContent);
		startActivity(i);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	/**
	 * Two entries, each with an icon: index 0 shares the video, index 1 shares it as a GIF.
	 */
	private void showShareMenu(final VideoItem videoItem) {
		DialogUtils.showListDialog(MainEntryActivity.this, null, new CharSequence[] {
			formatHtmlWithIcon(getString(R.string.share_video), R.drawable.alert_listview_item_ico_share),
			formatHtmlWithIcon(getString(R.string.main_entry_list_alert_item_sharegif), R.drawable.alert_listview_item_ico_share_gif)
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					shareVideo(videoItem, 1);
				} else if(which == 1) {
					shareVideo(videoItem, 2);
				}
			}
		});
	}
	
	/**
	 * Index 0 opens the editor and index 1 the title screen for the video.
	 */
	private void showEditMenu(final VideoItem videoItem) {
		DialogUtils.showListDialog(MainEntryActivity.this, null, new String[] {
			getString(R.string.main_entry_list_alert_item_edit),"修改视频信息"
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					editVideo(videoItem, false);
				} else if(which == 1) {
					openVideoTitle(videoItem);
				}
			}
		});
	}
	
	/**
	 * immediate scrolls at once; otherwise the scroll is posted with a 500 ms delay, which lets it
	 * wait for layout.
	 */
	protected final void scrollToPage(final int page, boolean immediate) {
		if(immediate) {
			videoListScroll.scrollToPage(page, true);
		} else {
			videoListScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoListScroll.scrollToPage(page);
				}
			}, 500);
		}
	}
	
	/**
	 * Syncs both radio buttons with the page, then shows the current page's view only when its
	 * adapter has items, and refreshes it.
	 */
	protected final void updateTabs(int page) {
		myVideoRadio.setChecked(page == 0);
		localVideoRadio.setChecked(page == 1);
		if(myVideoAdapter != null && localVideoAdapter != null) {
			if(myVideoRadio.isChecked()) {
				int count = myVideoAdapter.getCount();
				myVideoList.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				myVideoAdapter.refresh();
			} else {
				int count = localVideoAdapter.getCount();
				localVideoGrid.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				localVideoAdapter.refresh();
			}
		}
	}
	
	/**
	 * Passes updateAvailable so the help screen knows about the counter change.
	 */
	protected final void openHelp(){
	    Intent intent = new Intent();
	    intent.setClass(this, HelpActivity.class);
        intent.putExtra("needUpdate", updateAvailable);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	/**
	 * Opens the in-app camera only on supported devices and systems; otherwise shows a toast.
	 */
	protected final void openCamera() {
		if(DeviceSupport.isDeviceSupported() && DeviceSupport.isSystemSupported()) {
			Intent intent = new Intent(getApplicationContext(), LiveCameraActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else {
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.unsupport_feature_version), 2000);
		}
	}
	
	/**
	 * On supported devices, shows a loading dialog, prepares the video and then opens the editor;
	 * a failed preparation closes the dialog and shows a toast. A null video also gets a toast.
	 */
	protected final void editVideo(final VideoItem videoInfo, final boolean shouldFinish) {
		if(DeviceSupport.isDeviceSupported() && DeviceSupport.isSystemSupported()) {
			if(videoInfo != null) {
				DialogUtils.showLoading(MainEntryActivity.this, getString(R.string.main_entry_loading_videoitem));
				VideoInfoParser.prepareVideo(videoInfo, new VideoInfoParser.OnVideoReadyListener() {
					@Override
					public void onVideoReady(boolean realReady) {
						if(realReady) {
								Intent intent = new Intent(MainEntryActivity.this, VideoEditorAcitivity.class);
								intent.putExtra("video_info_key", videoInfo.toBundle());
								// shouldFinish is passed on unchanged; onNewIntent sets it to true
								// and the list's buttons to false.
								intent.putExtra(VideoShareActivity.EXTRA_SHOULD_FINISH, shouldFinish);
								startActivity(intent);
								overridePendingTransition(0, 0);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.dismissLoading();
					                getString(R.string.app_name);
					                DialogUtils.showToast(MainEntryActivity.this, getString(R.string.main_entry_cannot_edit_videoitem), 2000);	
								}
							});
						}
					}
				});
			} else {
				getString(R.string.app_name);
				DialogUtils.showToast(MainEntryActivity.this, getString(R.string.main_entry_no_videoitem_selected), 2000);
			}
		} else {
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.unsupport_feature_version), 2000);
		}
	}
	
	/**
	 * shareType 1 shares the video and 2 shares it as a GIF; the loading dialog is closed whether
	 * preparation succeeds or fails.
	 */
	protected final void shareVideo(final VideoItem videoInfo, final int shareType) {
		if(videoInfo != null) {
			DialogUtils.showLoading(MainEntryActivity.this, getString(R.string.main_entry_sharing_videoitem));
			VideoInfoParser.prepareVideo(videoInfo, new VideoInfoParser.OnVideoReadyListener() {
				@Override
				public void onVideoReady(boolean shareReady) {
					if(shareReady) {
						Intent intent = new Intent(MainEntryActivity.this, VideoShareActivity.class);
						intent.putExtra("video_info_key", videoInfo.toBundle());
						intent.putExtra("isfrommain", true);
						intent.putExtra("shareType", shareType);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
					} else {
						getString(R.string.app_name);
						DialogUtils.showToast(MainEntryActivity.this, getString(R.string.main_entry_cannot_share_videoitem), 2000);
					}
					DialogUtils.dismissLoading();
				}
			});
		} else {
			getString(R.string.app_name);
			DialogUtils.showToast(MainEntryActivity.this, getString(R.string.main_entry_no_videoitem_selected), 2000);
		}
	}
	
	/**
	 * Runs on TaskRunner threads. synchronized keeps two reloads from sharing imageList at the
	 * same time; the adapters are filled on the main thread, which shows them.
	 */
	protected final synchronized void reloadVideos(boolean forceRefresh, boolean skipMediaScan) {
		// Merging needs writable storage and is skipped on a forced refresh; without it both lists
		// stay empty and the adapters are only refreshed.
		final boolean mergeDbWithMediaStore = !forceRefresh && SdCardUtils.canWrite(false);
		final ArrayList<VideoItem> myVideos = new ArrayList<VideoItem>();
		final ArrayList<VideoItem> localVideos = new ArrayList<VideoItem>();
		// The previous media list is closed before a new one is opened, so at most one is held.
		if(imageList != null) {
			imageList.close();
			imageList = null;
		}
		ImageManager.ImageListParam param = ImageManager.createParam(!forceRefresh);
		imageList = ImageManager.makeImageList(getContentResolver(), param);
		// Each media store video is matched to the app's record, or wrapped in a new item;
		// recorded or edited ones go to the user's list and the rest to the grid.
		if(mergeDbWithMediaStore) {
			VideoListManager.getInstance().initialize(getApplicationContext());
			VideoListManager.getInstance().loadItems();
			for(int i = 0; i < imageList.getCount(); i++) {
				GalleryVideo item = (GalleryVideo) imageList.getImageAt(i);
				VideoItem videoInfo = VideoListManager.getInstance().matchItem(item);
				if (videoInfo == null) videoInfo = new VideoItem(item);

				if (videoInfo.isRecorded() || videoInfo.isEdited()) {
					// add my video list
					myVideos.add(videoInfo);
				} else {
					localVideos.add(videoInfo);
				}
			}
			ArrayList<IVideoItemInfo> unlisted = new ArrayList<IVideoItemInfo>();
			// Records not found in the media store are added to the user's list too; scanning is
			// requested only with storage present and when not skipped.
			VideoListManager.getInstance().collectItems(ImageManager.hasStorage() && !skipMediaScan, unlisted);
			for (IVideoItemInfo video : unlisted) myVideos.add((VideoItem) video);
		}
		
		// Adapters are only filled on the main thread, and each is null-checked because onStop may
		// have dropped it while this ran.
		BackgroundTask.runOnMainThread(new Runnable() {
			public void run() {
				if(localVideoAdapter != null) {
					for (VideoItem video : localVideos) localVideoAdapter.addLocalVideo(video);
					if (mergeDbWithMediaStore) localVideoAdapter.sortItems();
					localVideoAdapter.refresh();
				}
				if(myVideoAdapter != null) {
					for (VideoItem video : myVideos) myVideoAdapter.addLocalVideo(video);
					if (mergeDbWithMediaStore) myVideoAdapter.sortItems();
					myVideoAdapter.refresh();
				}
				
				// Page choice: a saved page wins; otherwise the grid page if the user's list is
				// empty, else the first page.
				if(savedScrollPosition >= 0) {
					scrollToPage(savedScrollPosition, false);
				} else if(myVideoAdapter.getCount() == 0) {
					scrollToPage(1, false);
				} else {
					scrollToPage(0, false);
				}
				
				captureButton.setEnabled(ImageManager.hasStorage());
			}
		});
	}
	
	/**
	 * Four entries, in order: edit, share, share as GIF and delete; the video is read from the
	 * grid adapter, and the method always returns true.
	 */
	protected final boolean showItemMenu(int videoLocation) {
		final VideoItem entry = localVideoAdapter.getVideo(videoLocation);
		DialogUtils.showListDialog(MainEntryActivity.this, null, new String[] {
			getString(R.string.main_entry_list_alert_item_edit),
			getString(R.string.main_entry_list_alert_item_share),
			getString(R.string.main_entry_list_alert_item_sharegif),
			getString(R.string.main_entry_list_alert_item_delete)
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						editVideo(entry, false);
					} else if(which == 1) {
						shareVideo(entry, 1);
					} else if(which == 2) {
						shareVideo(entry, 2);
					} else if(which == 3) {
						confirmDelete(true, entry);
					}
				}
			});
		return true;
	}
	
	/**
	 * Runs on a background thread: removes the record from VideoListManager, then the file if it
	 * exists. Dismissing the dialog and running postRun are posted to the main thread, and neither
	 * happens if a step throws.
	 */
	protected final void deleteVideoFile(VideoItem entry, final ActionDialog adialog, final Runnable postRun) {
		try {
			VideoListManager.getInstance().deleteVideo(entry);
			File localFile = new File(entry.getPath());
			if(localFile.exists()) {
				localFile.delete();
			}
			BackgroundTask.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					adialog.dismiss();
					if(postRun != null) {
						postRun.run();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation, then deletes on a background thread behind a progress dialog;
	 * afterDelete removes the item from the list it was shown in.
	 */
	private void confirmDelete(final boolean fromGrid, final VideoItem video) {
		final Runnable afterDelete = new Runnable() {
			public void run() {
				// The adapter is looked up when the delete finishes, so a dropped adapter is
				// skipped.
				VideoListAdapter adapter = fromGrid ? localVideoAdapter : myVideoAdapter;
				if(adapter != null && adapter.removeVideo(video)) {
					adapter.refresh();
				}
			}
		};
		DialogUtils.showDialog(MainEntryActivity.this, R.string.app_name, R.string.video_edit_affirm_delete, android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes; cancel does nothing.
				if(which == DialogInterface.BUTTON_POSITIVE) {
					final ActionDialog adialog = 
							new ActionDialog(MainEntryActivity.this, R.string.app_name, 
									getString(R.string.main_entry_deleting_videoitem), true, true);
					adialog.show();
					BackgroundTask.execute(new Runnable() {
						public void run() {
							deleteVideoFile(video, adialog, afterDelete);
						}
					});
				}
			}
		}, android.R.string.cancel, null);
	}
	
	/**
	 * Maps the scroll position onto the tab bar: each page owns an equal width segment and the
	 * indicator is centred in it.
	 */
	protected final void moveTabIndicator(int scrollX) {
		// Example: width 720 and 2 pages give segment 360; scrollX 720 is fraction 1, so with a
		// 60-wide indicator toX = 360 + (360 - 60) / 2 = 510, and scrollX 0 gives 150.
		float segment = ((float) videoListScroll.getWidth()) / ((float) videoListScroll.getChildCount());
		float toX = segment * 
				((float) scrollX / ((float) (videoListScroll.getWidth() * (videoListScroll.getChildCount() - 1))))
				+ (segment - tabSelectImage.getWidth()) / 2;
		// Animates from the last end point and keeps the end position with fill-after.
		TranslateAnimation translateAnimation = new TranslateAnimation(tabOffsetX, toX, 0.0f, 0.0f);
		tabOffsetX = toX;
		translateAnimation.setDuration(100);
		translateAnimation.setFillAfter(true);
		tabSelectImage.startAnimation(translateAnimation);
	}
	
	/**
	 * Opens the title screen with request code 2; onActivityResult saves the returned video.
	 */
	final void openVideoTitle(VideoItem videoInfo) {
		if(videoInfo != null) {
			Intent intent = new Intent(this, VideoTitleActivity.class);
			intent.putExtra("video_info_key", videoInfo.toBundle());
			intent.putExtra("video_title_activity_type_key", 3);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
		}
	}
	
	/**
	 * Request code 1 matches the capture branch in onActivityResult.
	 */
	final void startVideoCapture() {
		final int VIDEO_CAPTURE = 1;
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, VIDEO_CAPTURE);
	}
	
	BroadcastReceiver cameraErrorReceiver;
	
	/**
	 * Handles results for request 1 (system capture) and request 2 (title edit); other codes and
	 * failed results do nothing.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
    	String path = null; 
        // Reads the captured video's row from the media store, copies the file into the app's
        // media directory and opens the title screen for the copy.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	String[] proj = GalleryColumns.PROJECTION;  
    		Uri videoUri = intent.getData(); 
    		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), videoUri, proj, null, null, null);
    		
    		VideoItem videoInfo = new VideoItem();
    		int id;
    		String other;
    		// Column 7 of the projection is read as the duration; the date is the current time,
    		// not the file's.
    		if(cursor.moveToFirst()) {
    			videoInfo.setDuration(cursor.getLong(7));
    			videoInfo.setDate(new Date());
    			id = cursor.getInt(0);
    			other = cursor.getString(1);
    			// The file name is the part of the path after "Camera/", or the file's own name
    			// otherwise. The copy is named VIDEO_
    			// plus that part in the app's video directory.
    			String[] parts = cursor.getString(1).split("Camera/");
    			// Example: a source path ending "/DCIM/Camera/clip.mp4" splits to "clip.mp4", so
    			// the copy is named "VIDEO_clip.mp4" in the media directory.
    			path = parts.length > 1 ? parts[1] : new File(other).getName();
    		} else {
    			id = -1;
    			other = null;
    		}
    		cursor.close();
    		
    		final String sourcePath = other;
    		final String destPath = AppCacheDir.getMediaDir() + "/VIDEO_" + path;
    		// The copy runs on a background thread; the title screen below is started without
    		// waiting for it.
    		BackgroundTask.execute(new Runnable() {
    			@Override
    			public void run() {
    				if(sourcePath != null) {
    					MediaUtils.copyFile(new File(sourcePath), new File(destPath), true);
    				}
    			}
    		});
    		videoInfo.setPath(destPath);
    		Intent intent2 = new Intent(getApplicationContext(), VideoTitleActivity.class);
    		intent2.putExtra("video_info_key", videoInfo.toBundle());
    		intent2.putExtra("video_title_activity_type_key", 1);
    		startActivity(intent2);
        } else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
        	Bundle extras = intent.getBundleExtra("video_info_key");
        	VideoItem videoInfo = VideoShareHelper.videoItemFromBundle(extras);
        	if(videoInfo != null) {
        		VideoListManager.getInstance().initialize(getApplicationContext());
        		VideoListManager.getInstance().updateItem(videoInfo, videoInfo.getId(), false, videoInfo.getPath());
        	}
        }
    }
    
	/**
	 * Fetches the remote help counter and compares it to the stored one: stored 3 and remote 5
	 * saves 5 and returns true, and the next call returns false. Any failure, including parsing,
	 * returns false.
	 */
	private boolean checkForUpdate() {
		int internetUpdateCount = 0;
		int oldUpdateCount = AppSettings.getUpdateCount();
		
		HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet();
        try {
        	// The request URL is the template with this install's channel filled in.
        	httpGet.setURI(new URI(String.format(UPDATE_COUNT_URL, AppInfo.getChannel((Context) this))));
            HttpEntity entity = client.execute(httpGet).getEntity();
            String json = EntityUtils.toString( entity, EntityUtils.getContentCharSet(entity));
        	JSONObject obj = new JSONObject(json);
            internetUpdateCount = Integer.parseInt(obj.getString("updateCount"));
            
            // Only an increase counts; an equal or lower remote value leaves the stored one as it
            // is.
            if (oldUpdateCount < internetUpdateCount) {
				AppSettings.setUpdateCount(internetUpdateCount);
				return true;
			}
            return false;
        }catch (Exception e) {
        	return false;
        }
	}
	
	/**
	 * Runs only with writable storage. A draft count shows as a number; with no drafts, "NEW"
	 * shows when hasNewContent is set, else the badge is hidden.
	 */
	final void updateBadge() {
		if (SdCardUtils.canWrite(false)) {
			//check draft table whether has items.
			int draftCount = 0;
			// Drafts are marked read right after counting, on every resume.
			draftCount = DraftManager.getInstance().getCount();
			DraftManager.getInstance().markRead();
			if(draftCount > 0) {
				badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				badgeView.setText(Integer.toString(draftCount));
			} else if(hasNewContent) {
				badgeView.setText("NEW");
				badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			} else {
				badgeView.setText("");
				badgeView.hide();
			}
			
			// Shows the badge only when it has text and is hidden, so an empty badge stays hidden.
			if(!badgeView.isShown() && badgeView.getText().length() > 0) {
				badgeView.show();
			}
		}
	}
	
	/**
	 * Puts the drawable's resource id into an img tag; the image getter parses it back and sizes
	 * the drawable to its own dimensions. If parsing or loading fails, the image is left out.
	 */
	@SuppressLint({ "DefaultLocale" })
	private CharSequence formatHtmlWithIcon(String title, int res) {
		return Html.fromHtml(String.format("<html>%s<img src=\"%d\"></html>", title, res), new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					drawable = getResources().getDrawable(Integer.parseInt(source));
					if(drawable != null) {
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
				} catch (Exception ex) {
					drawable = null;
				}
				return drawable;
			}
		}, null);
	}
	
	private TextView uploadTextView;
	private VersionChecker updateManager;
	private BroadcastReceiver uploadReceiver;
	/**
	 * True from the first progress broadcast until an end state; keeps the show and hide timers
	 * cycling.
	 */
	private boolean uploadInProgress;
	private CountDownTimer showHintTimer;
	
	private CountDownTimer hideHintTimer;
	
	/**
	 * Fades out and hides the upload text in a posted runnable, after any pending work on that
	 * view.
	 */
	protected final void hideUploadHint() {
		uploadTextView.postDelayed(new Runnable(){
			public void run() {
				uploadTextView.setAnimation(AnimationUtils.loadAnimation(uploadTextView.getContext(),R.anim.alpha_out));
				uploadTextView.setVisibility(View.GONE);
			}
		}, 000);
	}
	
	/**
	 * Shown at once; the timers and receiver decide when to hide it again.
	 */
	protected final void showUploadHint() {
		uploadTextView.setVisibility(View.VISIBLE);
	}
}
