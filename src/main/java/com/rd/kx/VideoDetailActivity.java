/*
 * Runs one video's detail screen: it plays the video with whichever player the play-URL response
 * selects, and hosts three pager tabs for description, comments and related videos. onCreate reads
 * the VideoItem from the intent, wires the views, checks the network type and then calls
 * loadPlayUrls, whose JSON keys choose between player, playerDelegate, playerController and the
 * WebView. play, pause, seeking, lifecycle and progress handling each ask
 * playerController.isLayoutVisible() first, then playerDelegate.isPlayerVisible(), and otherwise
 * fall back to player. The static fragments write their views and adapters back into this
 * activity's fields once inflated, so methods that touch those fields check them for null.
 * Commenting, liking and sharing require login; otherwise the action is stored as pending and
 * replayed in onActivityResult.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.rd.adapter.CommentAdapter;
import com.rd.callback.ActionCallback;
import com.rd.common.ActionType;
import com.rd.common.ApiRequests;
import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.common.Numbers;
import com.rd.common.OrientationListener;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.common.UserManager;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.kx.adapter.VideoListAdapter;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.CommentDialog;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.ExtTextView;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.model.ActionInfo;
import com.rd.model.Comment;
import com.rd.model.IVideoItemInfo;
import com.rd.model.RelevantVideoItems;
import com.rd.model.VideoItems;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import com.rd.net.VideoRequests;
import com.rd.account.AvatarUploader;
import com.rd.service.CommentApi;
import com.rd.service.LikeManager;
import com.rd.account.UserSession;
import com.rd.ui.BadgeView;
import com.rd.ui.CmtListViewScroll;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives orientation callbacks to enter or leave fullscreen, and playback callbacks from player
 * and from the other players that are given this activity as their listener.
 */
public class VideoDetailActivity extends BaseActivity implements OrientationListener.OrientationCallback, TextureViewPlayer.PlaybackListener {

	/**
	 * Follow/like toggle on the uploader row; its visible text is compared with the "like" string
	 * to decide whether a click sends like or unlike.
	 */
	ExtButton actionButton;

	private ViewPager viewPager;
	private BadgeView commentBadge;
	private BadgeView zanBadge;
	private View commentPageView;
	protected CmtListViewScroll commentList;
	View relatedPageView;
	private View descriptionView;

	private WebView webView;

	private ImageButton commentButton;
	ImageButton zanButton;

	protected VideoItem videoItem;
	/**
	 * Intrinsic width of the tab indicator drawable; half of it is subtracted from each tab's
	 * centre so the indicator sits centred under that tab.
	 */
	int indicatorWidth;

	ImageView indicator;
	protected TextureViewPlayer player;
	/**
	 * Set from player.isPlaying() in onPause, and set by play and pause on the playerDelegate
	 * path; onResume restarts playback only when it is true, and onPrepared sets it while paused
	 * so playback starts on resume.
	 */
	private boolean wasPlayingBeforePause;
	/**
	 * Playback position of player captured in onPause; onResume seeks back to it right after
	 * restarting.
	 */
	private int savedPosition;

	private boolean fullscreen;

	protected ImageLoader headLoader;
	private ImageView coverView;
	private ExtTextView titleText;
	private RelativeLayout loadingLayout;

	protected ImageLoader thumbLoader;

	/**
	 * True between onPause and onResume; onPrepared checks it so a video that finishes preparing
	 * in the background does not start playing.
	 */
	private boolean paused;
	protected SeekBar progressBar;
	/**
	 * Index of the tab the indicator currently sits under; both indicator animations read it as
	 * the starting tab before overwriting it.
	 */
	int currentTab = 0;

	private OrientationListener orientationListener;

	/**
	 * Counts failed play-URL loads; retryLoad reads and increments it and onPrepared resets it to
	 * 0.
	 */
	private int retryCount;

	protected CmtListViewScroll listView;
	protected VideoListAdapter relatedAdapter;

	/**
	 * Guards the related list footer so a second footer pull does not request another page until
	 * the load listener's onFinish clears it.
	 */
	boolean loadingMore;
	CommentDialog dialog;
	private boolean submitting = false;
	protected CommentAdapter commentAdapter;
	RadioButton tab1;
	RadioButton tab2;
	RadioButton tab3;
	/**
	 * Comment being replied to; its id is sent as the parent id in submitComment, and it is
	 * cleared on dialog cancel, on dismiss and after every submit.
	 */
	Comment replyTarget;
	LikeManager likeManager;
	YoukuPlayerWrapper playerDelegate = new YoukuPlayerWrapper(this);

	private boolean backToMain = false; // 返回到主界面
	/**
	 * Flips actionButton's label and background only when the request succeeds; on failure the
	 * label stays and the returned message is shown.
	 */
	LikeManager.LikeCallback likeCallback = new LikeManager.LikeCallback() {

		@Override
		public void onLikeResult(boolean isSuccess, String message) {
			if (isSuccess) {
				actionButton.setText(ResIds.StringIds.liked);
				actionButton.setBackgroundResource(ResIds.DrawableIds.likedBackground);
			} else {
				ShareUtils.showMessage(VideoDetailActivity.this, message);
			}
		}

		@Override
		public void onUnlikeResult(boolean isSuccess, String message) {
			if (isSuccess) {
				actionButton.setText(ResIds.StringIds.like);
				actionButton.setBackgroundResource(ResIds.DrawableIds.likeBackground);
			} else {
				ShareUtils.showMessage(VideoDetailActivity.this, message);
			}
		}

	};
	/**
	 * Id of the video whose related list was last requested; RelatedFragment skips a new request
	 * when it matches, and onDestroy resets it to -1.
	 */
	private long lastVideoId = -1;
	CommentDialog.SubmitListener commentSubmitListener = new CommentDialog.SubmitListener() {

		@Override
		public void onSubmit(EditText edittext) {
			submitComment(edittext);
		}

	};
	/**
	 * Set in onDestroy and cleared in onResume; the asynchronous permission callback in
	 * showCommentDialog checks it before touching any UI.
	 */
	private boolean destroyed = false;
	/**
	 * Blocks a second permission request while one is in flight; both outcomes of the callback
	 * clear it.
	 */
	private boolean commenting = false;
	private Runnable landscapeRunnable = new Runnable() {

		@Override
		public void run() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	};
	PlayerController playerController;
	/**
	 * Opens a video delivered by broadcast; openVideo ignores it when it has the same fid as the
	 * one already shown.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rd.kx.push_serve_receiver".equals(action)) {
				// 接收视频信息
				VideoItem pushVideoItem = intent.getParcelableExtra("video_info_key");
				if (pushVideoItem != null) {
					openVideo(pushVideoItem);
				}
			}
		}
	};
	private VideoPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		pageName = "视频详情";
		setContentView(ResIds.LayoutIds.activityVideoDetail);

		// The launching intent must carry a VideoItem under this key, because the following lines
		// dereference it straight away.
		videoItem = getIntent().getParcelableExtra("video_info_key");
		backToMain = getIntent().getBooleanExtra("backtomain", false); // 判断是否是点击返回到主界面
		// A like value of 1 marks the video as already liked; zanVideo re-derives the same flag
		// before acting.
		videoItem.setisAlreadyZan(videoItem.getlike() == 1 ? true : false);

		wasPlayingBeforePause = false;
		// Init like buttons
		likeManager = new LikeManager(this, likeCallback);

		// Thumbnails are decoded at 512x288 with a cache of 20% of the memory budget; heads below
		// use 56x56, 5% and no fade-in.
		ImageCache.ImageCacheConfig thumbCache = new ImageCache.ImageCacheConfig(this, "http_video_thumbnail");
		thumbCache.setMemCacheSizePercent(0.2f);
		thumbLoader = new ImageLoader(this, 512, 288);
		thumbLoader.setLoadingImage(ResIds.DrawableIds.defaultThumbnail);
		thumbLoader.addImageCache(this, thumbCache);

		ImageCache.ImageCacheConfig headCache = new ImageCache.ImageCacheConfig(this, "http_head_thumbnail");
		headCache.setMemCacheSizePercent(0.05f);
		headLoader = new ImageLoader(this, 56, 56);
		headLoader.setLoadingImage(ResIds.DrawableIds.defaultHead);
		headLoader.setImageFadeIn(false);
		headLoader.addImageCache(this, headCache);
		loadingLayout = (RelativeLayout) findViewById(ResIds.ViewIds.authorLayout);
		coverView = (ImageView) findViewById(ResIds.ViewIds.authorHead);
		titleText = (ExtTextView) findViewById(ResIds.ViewIds.authorName);
		actionButton = (ExtButton) findViewById(ResIds.ViewIds.followButton);
		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(videoItem.getGuid())) {
					if (UserSession.getInstance().isLoggedIn())
						ShareUtils.openPersonalPageForResult(VideoDetailActivity.this, videoItem.getGuid(), -1);
				}
			}
		});
		loadCommentAuthor();
		// Captured once, the trimmed "like" label is the test: when the button shows it, a click
		// sends like, any other text sends unlike.
		final String currentState = getString(ResIds.StringIds.like).trim();

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (actionButton.getText().toString().trim().equals(currentState)) {
					likeManager.setLiked(true, videoItem.getGuid());
				} else {
					likeManager.setLiked(false, videoItem.getGuid());
				}
			}
		});
		// A visibility value other than 2 (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, which
		// enterFullscreen sets) means the system bars came back, so the controls of whichever
		// player is active are shown again.
		if (MediaUtils.isIcsOrLater()) {
			MediaUtils
					.getContentView(this)
					.setOnSystemUiVisibilityChangeListener(
							new android.view.View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(int visibility) {
									if (visibility != 2) {
										if (playerController.isLayoutVisible()) {
											playerController.showControls();
										} else if (playerDelegate.isPlayerVisible()) {
											YoukuPlayerWrapper.onSystemUiVisible();
										} else {
											player.showControls();
										}
									}
								}
							});
		}

		tab1 = (RadioButton) findViewById(ResIds.ViewIds.tabInfo);
		tab2 = (RadioButton) findViewById(ResIds.ViewIds.tabComments);
		tab3 = (RadioButton) findViewById(ResIds.ViewIds.tabRelated);

		ExtButton backButton = (ExtButton) findViewById(ResIds.ViewIds.backButton);
		backButton.setText(ResIds.StringIds.back);
		backButton.setCompoundDrawablesWithIntrinsicBounds(ResIds.DrawableIds.backIcon, 0, 0, 0);
		backButton.setBackgroundResource(0);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		View collectButton = findViewById(ResIds.ViewIds.collectButton);
		collectButton.setVisibility(View.INVISIBLE);

		viewPager = (ViewPager) findViewById(ResIds.ViewIds.viewPager);
		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The screen opens on the related page (index 2); the delayed runnable further down moves
		// the indicator under that tab.
		viewPager.setCurrentItem(2);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		indicator = (ImageView) findViewById(ResIds.ViewIds.tabIndicator);
		Drawable imageView = getResources().getDrawable(ResIds.DrawableIds.tabIndicator);
		if (imageView != null) {
			indicatorWidth = imageView.getIntrinsicWidth();
		}

		viewPager.setOnPageChangeListener(new PageChangeListener());

		commentButton = (ImageButton) findViewById(ResIds.ViewIds.commentButton);
		commentBadge = new BadgeView(this, commentButton);

		zanButton = (ImageButton) findViewById(ResIds.ViewIds.zanButton);
		zanBadge = new BadgeView(this, zanButton);

		// Add WebView load video
		webView = (WebView) findViewById(ResIds.ViewIds.webView);
		// JavaScript, wide viewport and overview mode let a played page fit the view width.
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// At 100% the page has loaded, so the thumbnail fades out and the loading indicators are
		// hidden, as onPrepared does for the native players.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					setVisibilityAnimated(ResIds.ViewIds.thumbnail, false, ResIds.AnimIds.fadeOut);
					setVisibilityById(ResIds.ViewIds.loadingProgress, false);
					setVisibilityById(ResIds.ViewIds.loadingText, false);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});

		// Each of the three players is created and handed this activity as listener here, before
		// any play URL is loaded.
		playerController = new PlayerController(this, getApplicationContext());
		playerController.setPlayerListener(this);
		playerController.init();

		player = (TextureViewPlayer) findViewById(ResIds.ViewIds.videoPlayer);
		player.setPlaybackListener(this);

		playerDelegate.onCreate();
		playerDelegate.setPlayerListener(this);

		progressBar = (SeekBar) findViewById(ResIds.ViewIds.seekBar);
		// Touching the seek bar pauses and releasing it resumes, so seeks happen on a paused
		// player.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				play();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				pause();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Progress is in milliseconds, as onProgress sets it; for example 65400
					// becomes Math.round(65.4) = 65 seconds for this player.
					if (playerController.isLayoutVisible()) {
						// this player seeks in seconds
						playerController.seekTo((int) Math.round(progress * 0.001));
					} else if (playerDelegate.isPlayerVisible()) {
						playerDelegate.getMediaPlayerDelegate().seekTo(progress);
					} else {
						player.seekTo(progress);
					}
				}
			}
		});

		// Top and control bars start hidden; setControlsVisible and onPlaybackComplete show them
		// later.
		setVisibilityById(ResIds.ViewIds.topBar, false);
		setVisibilityById(ResIds.ViewIds.controlBar, false);

		if (videoItem != null) {
			ImageView headView = (ImageView) findViewById(ResIds.ViewIds.headImage);
			headLoader.loadImage(videoItem.getHead(), headView);
			// Posting defers thumbnail loading until after layout; the first video shot that is
			// non-empty and starts with "http" replaces the plain thumbnail URL.
			headView.post(new Runnable() {
				@Override
				public void run() {
					String url = videoItem.getThumbnail();
					String[] shots = videoItem.getVideoShots();
					if (shots != null) {
						for (int i = 0; i < shots.length; i++) {
							String s = shots[i];
							if (!TextUtils.isEmpty(s) && s.startsWith("http")) {
								url = shots[i];
								break;
							}
						}
					}
					thumbLoader.loadImage(url, (ImageView) findViewById(ResIds.ViewIds.thumbnail));
				}
			});

			setTextById(ResIds.ViewIds.videoTitle, videoItem.getTitle(""));
			setTextById(ResIds.ViewIds.fullscreenTitle, videoItem.getTitle(""));
			setTextById(ResIds.ViewIds.headerTitle, videoItem.getTitle(""));
			setTextById(ResIds.ViewIds.uploadTime, videoItem.getFormattime());
			setTextById(ResIds.ViewIds.authorText, videoItem.getAuthor());
			setTextById(ResIds.ViewIds.viewCount, videoItem.getFormattedViewCount());
			// Network type 0 asks whether to quit, 1 asks before using mobile data, and any other
			// value loads the play URLs at once; choosing "continue" with no network only shows
			// the empty comment state and loads nothing.
			int networkStatus = AppInfo.getNetworkType(this);
			if (networkStatus == 0) {
				// no network
				DialogUtils
						.showDialog(VideoDetailActivity.this, null,
								"当前无网络使用情况，无法进行播放，确定退出？",
								"确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}, "继续", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setVisibilityById(ResIds.ViewIds.commentEmpty, true);
										setVisibilityById(ResIds.ViewIds.commentList, false);
									}
								});
			} else if (1 == networkStatus) {
				// mobile
				DialogUtils
						.showDialog(VideoDetailActivity.this, null,
								"您现在使用的是移动数据网络，播放需要花费流量，是否继续播放？",
								"继续", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling this dialog leaves the screen without a
										// loaded video.
										loadPlayUrls();
									}
								}, "取消", null);

			} else {
				loadPlayUrls();
			}
		}

		// At this point the description fragment has usually not set descriptionView yet, so only
		// the badges and the like icon are updated; DescriptionFragment calls this again later.
		refreshCounts();

		// Registered here and unregistered in onDestroy, so pushed videos are handled only while
		// this screen exists.
		if (pushReceiver != null) {
			final IntentFilter pushFilter = new IntentFilter();
			pushFilter.addAction("com.rd.kx.push_serve_receiver");
			registerReceiver(pushReceiver, pushFilter);
		}

		// The listener is created disabled in effect; play and syncPlayButtons enable it only
		// while something plays.
		orientationListener = new OrientationListener(this);
		orientationListener.setCallback(this);

		// Posting with delay 0 runs after the first layout pass, when tab positions are measured.
		// With position 2 and currentTab 0 the indicator moves from o1 to o3 in 10 ms; e.g.
		// indicatorWidth 40, tab3 left 480 and width 240 gives o3 = 480 + 120 - 20 = 580.
		tab1.postDelayed(new Runnable() {

			@Override
			public void run() {
				int position = 2;
				boolean isSmooth = false;
				int offset1 = (int) (indicatorWidth / 2.0);
				int o1 = tab1.getLeft() + tab1.getWidth() / 2 - offset1;
				int o2 = tab2.getLeft() + tab2.getWidth() / 2 - offset1;
				int o3 = tab3.getLeft() + tab3.getWidth() / 2 - offset1;
				TranslateAnimation tranAnimation = null;
				switch (position) {
				case 0:
					if (currentTab == 1) {
						tranAnimation = new TranslateAnimation(o2, o1, 0, 0);
					} else if (currentTab == 2) {
						tranAnimation = new TranslateAnimation(o3, o1, 0, 0);
					}
					break;
				case 1:
					updateCommentState();
					if (currentTab == 0) {
						tranAnimation = new TranslateAnimation(o1, o2, 0, 0);
					} else if (currentTab == 2) {
						tranAnimation = new TranslateAnimation(o3, o2, 0, 0);
					}
					break;
				case 2:
					if (currentTab == 0) {
						tranAnimation = new TranslateAnimation(o1, o3, 0, 0);
					} else if (currentTab == 1) {
						tranAnimation = new TranslateAnimation(o2, o3, 0, 0);
					}
					break;

				default:
					break;
				}

				selectTab(position);
				currentTab = position;
				tranAnimation.setFillAfter(true);

				tranAnimation.setDuration(isSmooth ? 300 : 10);
				indicator.startAnimation(tranAnimation);
			}
		}, 0);

		// The "hasnewCmt" extra triggers a refresh of the discussion count.
		if (videoItem != null && getIntent() != null && getIntent().getBooleanExtra("hasnewCmt", false)) {
			ApiRequests.refreshDiscussCount(this);
		}

	};

	/**
	 * Holds the three pages in tab order: 0 description, 1 comments, 2 related; getCount's fixed 3
	 * matches that list.
	 */
	private final class VideoPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public VideoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(new DescriptionFragment());
			fragments.add(new CommentFragment());
			fragments.add(new RelatedFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return 3;
		}

	}

	/** The pager adds public static fragments only; each reaches the screen as its host. */
	public static final class DescriptionFragment extends Fragment {
		private VideoDetailActivity host;
		private View view;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (VideoDetailActivity) getActivity();
			view = inflater.inflate(ResIds.LayoutIds.fragmentVideoInfo, null);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Publishing the view before refreshCounts lets that call fill the description fields
			// it skipped while descriptionView was null.
			host.descriptionView = view;
			host.refreshCounts();
		}
	}

	public static final class CommentFragment extends Fragment {
		private VideoDetailActivity host;
		private boolean loading;
		private View view;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (VideoDetailActivity) getActivity();
			view = inflater.inflate(ResIds.LayoutIds.fragmentComments, null);
			// Assigned during view creation because onActivityCreated and the host's methods use
			// commentList right after.
			host.commentList = (CmtListViewScroll) view.findViewById(ResIds.ViewIds.commentList);

			return view;
		}

		@SuppressLint("NewApi")
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			host.commentPageView = view;
			host.commentList.addHeaderFooter();
			host.commentList.finishFooterLoading();
			host.commentList.setFooterEnabled(true);
			// The adapter loads comments keyed by the video's vid and platform; its listener
			// routes reply, cancel and head clicks back to the host.
			host.commentAdapter = new CommentAdapter(
					getActivity(),
					host.videoItem.getVid(),
					host.videoItem.getPlatform().toString(),
					new CommentAdapter.ItemListener() {
						@Override
						public void onReply(Comment comment) {
							// dialog is assigned only inside the permission callback of
							// showCommentDialog, so the reply hint is applied only when a dialog
							// object exists at this moment.
							host.showCommentDialog();
							host.replyTarget = comment;
							if (host.dialog != null) {
								host.dialog.setHint("回复 @" + comment.getNickname());
								host.dialog.setContent("");
							}
						}

						@Override
						public void cancel() {
							host.replyTarget = null;
						}

						@Override
						public void onHeadClick(int position) {
							Comment comment = host.commentAdapter.getComment(position);
							if (!TextUtils.isEmpty(comment.getGuid())) {
								MediaUtils.openUserProfile(host, comment.getGuid());
							}
						}
					});
			host.commentList.setAdapter(host.commentAdapter);
			host.commentList.setRefreshListener(new CmtListViewScroll.RefreshListener() {
				@Override
				public void onHeaderRelease() {
					// The loading flag stops a second refresh until onDataChanged clears it.
					if (!loading) {
						loading = true;
						host.commentAdapter.refresh();
						host.commentAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onFooterRelease() {
					if (!loading) {
						loading = true;
						// loadMore reports whether another page was requested; when it is false
						// the flag is cleared here so later pulls are not blocked.
						boolean load = host.commentAdapter.loadMore();
						host.commentList.setFooterLoadingState(load);
						if (!load) {
							loading = false;
						}
					}
				}
			});
			host.commentAdapter.setDataListener(new CommentAdapter.DataListener() {
				@Override
				public void onDataChanged(CommentAdapter adapter) {
					// Empty view and list swap on the item count; with 0 to 8 comments the footer
					// is disabled, with 9 or more it stays enabled.
					host.setVisibilityOf(host.commentPageView, ResIds.ViewIds.commentEmpty, adapter.getCount() <= 0);
					host.setVisibilityOf(host.commentPageView, ResIds.ViewIds.commentList, adapter.getCount() > 0);
					if (adapter.getCount() < 9) {
						host.commentList.finishFooterLoading();
						host.commentList.setFooterEnabled(false);
					} else {
						host.commentList.finishFooterLoading();
						host.commentList.setFooterEnabled(true);
					}
					loading = false;
					host.commentList.finishHeaderRefresh();
					host.commentList.finishFooterLoading();
				}
			});
			host.commentAdapter.bindListView(host.commentList);
		}

	}

	public static final class RelatedFragment extends Fragment {
		private VideoDetailActivity host;
		private View view;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (VideoDetailActivity) getActivity();
			view = inflater.inflate(ResIds.LayoutIds.fragmentRelatedVideos, null);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			host.listView = (CmtListViewScroll) view.findViewById(ResIds.ViewIds.relatedList);
			host.listView.addHeaderFooter();
			host.listView.setFooterEnabled(true);
			host.listView.finishFooterLoading();

			// Created once and kept on the host, so the same adapter and its videos survive when
			// the fragment's view is created again.
			if (host.relatedAdapter == null) {
				host.relatedAdapter = new VideoListAdapter(getActivity(), host.thumbLoader);
			}
			host.listView.setAdapter(host.relatedAdapter);
			host.relatedPageView = view;
			host.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// the list's position counts its header
					position -= host.listView.getHeaderViewsCount();
					// The range check drops clicks on header or footer rows; e.g. with one header,
					// list position 3 becomes adapter index 2.
					if (position >= 0 && position < host.relatedAdapter.getCount()) {
						host.listView.setFooterLoadingState(true);
						VideoItem clickedVideoItem = host.relatedAdapter.getVideo(position);
						host.openVideo(clickedVideoItem);
					}
				}
			});
			host.listView.setRefreshListener(new CmtListViewScroll.RefreshListener() {
				@Override
				public void onHeaderRelease() {
					// The related list has nothing to refresh.
					host.listView.finishHeaderRefresh();
				}

				@Override
				public void onFooterRelease() {
					// Set here and cleared in the load listener's onFinish, which runs after both
					// a finished page and an error.
					if (!host.loadingMore) {
						host.loadingMore = true;
						host.listView.setFooterLoadingState(RelevantVideoItems.getInstance().nextPage());
						host.relatedAdapter.notifyDataSetChanged();
					}
				}
			});

			host.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Image decoding pauses during a fling and resumes in any other scroll state.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						host.thumbLoader.setPauseWork(true);
					} else {
						host.thumbLoader.setPauseWork(false);
					}
				}
			});

			final long videURLId = host.videoItem.getId();
			RelevantVideoItems.getInstance().initlize(host,
					new VideoItems.VideoItemLoadListener() {

						@Override
						public void onStart() {
							host.relatedAdapter.clearVideos();
							host.relatedAdapter.notifyDataSetChanged();
							host.setVisibilityOf(host.relatedPageView, ResIds.ViewIds.relatedEmpty, host.relatedAdapter.getCount() <= 0);
							host.setVisibilityOf(host.relatedPageView, ResIds.ViewIds.relatedList, host.relatedAdapter.getCount() > 0);
							host.setTextOf(host.relatedPageView, ResIds.ViewIds.relatedEmptyText, host.getResources()
									.getText(ResIds.StringIds.loadingRelatedVideos).toString());

						}

						@Override
						public void onGotVideoItem(IVideoItemInfo videoItem) {
							// Related items sharing the current video's fid are skipped so the
							// video does not list itself.
							if (videoItem != null && !TextUtils.equals(host.videoItem.getFid(), videoItem.getFid())) {
								host.relatedAdapter.addVideo((VideoItem) videoItem);
							}

						}

						@Override
						public void onGetPageStart() {

						}

						@Override
						public void onGetPageFinish(boolean hasVideo) {
							// The footer is enabled only when at least one related video exists.
							host.listView.setFooterEnabled(host.relatedAdapter.getCount() > 0);
							host.updateRelatedState();
							host.relatedAdapter.notifyDataSetChanged();
							onFinish();
						}

						@Override
						public void onFinish() {
							host.loadingMore = false;
							host.listView.finishHeaderRefresh();
							host.listView.finishFooterLoading();
						}

						@Override
						public void onError(boolean hasVideo) {
							onFinish();
						}

					});

			// A new request is made only when the video id changed; otherwise the adapter's
			// existing videos are shown again.
			if (host.lastVideoId != videURLId) {
				host.listView.setSelectionAfterHeaderView();
				RelevantVideoItems.getInstance().startGetPageVideos(host.videoItem);
			} else {
				host.updateRelatedState();
				host.relatedAdapter.notifyDataSetChanged();
			}
			host.lastVideoId = videURLId;
		}

	}

	private final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int mPosition, float poffest, int poffsetpixels) {
		}

		@Override
		public void onPageSelected(int newPosition) {
			// The three offsets are the indicator's x positions centred under tabs 0, 1 and 2 in
			// order; e.g. moving from tab 0 to tab 2 animates from the first to the third over 300
			// ms, and fillAfter keeps the indicator there.
			boolean isSmooth = true;
			int offset = (int) (indicatorWidth / 2.0);
			int oldLeft = tab1.getLeft() + tab1.getWidth() / 2 - offset;
			int currentLeft = tab2.getLeft() + tab2.getWidth() / 2 - offset;
			int newLeft = tab3.getLeft() + tab3.getWidth() / 2 - offset;
			TranslateAnimation tranAnimation = null;
			switch (newPosition) {
			case 0:
				if (currentTab == 1) {
					tranAnimation = new TranslateAnimation(currentLeft,
							oldLeft, 0, 0);
				} else if (currentTab == 2) {
					tranAnimation = new TranslateAnimation(newLeft, oldLeft, 0,
							0);
				}
				break;
			case 1:
				// Selecting the comments page also updates its empty and list views from the
				// video's comment count.
				updateCommentState();
				if (currentTab == 0) {
					tranAnimation = new TranslateAnimation(oldLeft, currentLeft,
							0, 0);
				} else if (currentTab == 2) {
					tranAnimation = new TranslateAnimation(newLeft,
							currentLeft, 0, 0);
				}
				break;
			case 2:
				if (currentTab == 0) {
					tranAnimation = new TranslateAnimation(oldLeft, newLeft, 0,
							0);
				} else if (currentTab == 1) {
					tranAnimation = new TranslateAnimation(currentLeft,
							newLeft, 0, 0);
				}
				break;

			default:
				break;
			}

			selectTab(newPosition);
			currentTab = newPosition;
			tranAnimation.setFillAfter(true);

			tranAnimation.setDuration(isSmooth ? 300 : 10);
			indicator.startAnimation(tranAnimation);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		AppSettings.savePageName("视频详情");
		playerDelegate.onStart();
	}

	@Override
	protected void onStop() {
		playerDelegate.onStop();
		super.onStop();
	}

	/**
	 * Resume follows the same player order as play: playerController continues, playerDelegate
	 * resumes only if it was playing, and player restarts and seeks to savedPosition only if it
	 * was playing.
	 */
	@Override
	protected void onResume() {
		destroyed = false;
		headLoader.setPauseWork(false);
		thumbLoader.setPauseWork(false);
		// The sync flag is true while a comment dialog is shown, so a dialog that survived the
		// pause refreshes its state.
		if (AppSettings.isSyncFlag() && dialog != null) {
			dialog.refreshState();
		}
		if (playerController.isLayoutVisible()) {
			playerController.continuePlay();
		} else if (playerDelegate.isPlayerVisible()) {
			playerDelegate.onResume();
			if (wasPlayingBeforePause) {
				playerDelegate.resumePlayback();
			}
		} else {
			if (player != null) {
				if (wasPlayingBeforePause) {
					play();
					player.seekTo(savedPosition);
				}
			}
		}
		paused = false;
		super.onResume();

	}

	/**
	 * Image work pauses and caches are flushed before the active player is suspended; for player
	 * the playing state and position are stored for onResume.
	 */
	@Override
	protected void onPause() {
		headLoader.setPauseWork(true);
		headLoader.flushCache();
		thumbLoader.setPauseWork(true);
		thumbLoader.flushCache();
		if (playerController.isLayoutVisible()) {
			playerController.suspend();
		} else if (playerDelegate.isPlayerVisible()) {
			playerDelegate.onPause();
			playerDelegate.pausePlayback();
		} else {
			if (player != null) {
				wasPlayingBeforePause = player.isPlaying();
				savedPosition = player.getCurrentPosition();
				if (wasPlayingBeforePause) {
					pause();
				}
			}
		}
		paused = true;
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		playerDelegate.onLowMemory();
		super.onLowMemory();
	}

	/**
	 * Clearing lastVideoId makes the related fragment's id comparison request a fresh list if it
	 * runs again; the receiver registered in onCreate is unregistered here.
	 */
	@Override
	protected void onDestroy() {
		destroyed = true;
		if (headLoader != null) {
			headLoader.closeCache();
		}

		if (thumbLoader != null) {
			thumbLoader.closeCache();
			thumbLoader = null;
		}

		if (player != null) {
			player.stopPlayback();
		}
		lastVideoId = -1;
		relatedAdapter.clearVideos();
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
		}

		if (orientationListener != null) {
			orientationListener.setCallback(null);
			orientationListener = null;
		}

		playerDelegate.onDestroy();

		webView.destroy();

		playerController.destroy();

		super.onDestroy();
	}

	/**
	 * In fullscreen, back only leaves fullscreen. Otherwise the current videoItem is broadcast to
	 * the main screen, players are stopped, and when backToMain is set MainActivity is started
	 * with CLEAR_TOP and SINGLE_TOP before finishing.
	 */
	@Override
	public void onBackPressed() {
		if (fullscreen) {
			exitFullscreen();
		} else {
			final VideoItem videoItem2 = videoItem;
			Intent intent2 = new Intent();
			intent2.setAction("com.rd.kx.my_update_main_receiver");
			intent2.putExtra("videoItem", videoItem2);
			sendBroadcast(intent2);
			playerDelegate.onBackPressed();
			playerController.stop();
			
			//点击返回按钮后返回主界面的发现页并且显示发现的选项卡
			if (backToMain) {
				android.content.Intent intent = new android.content.Intent(
						VideoDetailActivity.this, MainActivity.class);
				intent.putExtra("返回到发现", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			
			finish();
		}
	}

	@Override
	public boolean onSearchRequested() {

		return playerDelegate.onSearchRequested();
	}

	/**
	 * The new configuration is forwarded only to the players whose layouts are visible, and the
	 * fullscreen window flag is set after every change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (playerDelegate.isPlayerVisible()) {
			playerDelegate.onConfigurationChanged(newConfig);
		}

		if (playerController.isLayoutVisible()) {
			playerController.applyOrientation(newConfig);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// returning from login: resume the action that required it
		if (requestCode == 20 && resultCode == 20) {
			// The pending action was stored by share, zan or comment before the login dialog; HEAD
			// reopens the personal page of the stored item's guid.
			ActionInfo info = UserManager.getPendingAction();
			switch (info.getAction()) {
			case CMT:
				loadCommentAuthor();
				comment();
				break;
			case ZAN:
				loadCommentAuthor();
				zan();

				break;
			case SHARE:
				loadCommentAuthor();
				share();
				break;
			case HEAD:
				ShareUtils.openPersonalPageForResult(VideoDetailActivity.this, info.getItem().getGuid(), -1);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * Any of the three players counts, so play/pause and fullscreen decisions work whichever one
	 * is active.
	 */
	private boolean isAnyPlaying() {
		return player.isPlaying() || playerDelegate.getMediaPlayerDelegate().isPlaying() || playerController
				.isPlaying();
	}

	/**
	 * Play toggles on isAnyPlaying; fullscreen is entered only while something plays. The related
	 * tab needs no selectTab call because the page change listener selects it.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void clickView(View paramView) {
		int id = paramView.getId();
		if (id == ResIds.ViewIds.playButton) {
			if (isAnyPlaying()) {
				pause();
			} else {
				play();
			}
		} else if (id == ResIds.ViewIds.fullscreenButton) {
			if (!fullscreen) {
				if (isAnyPlaying()) {
					enterFullscreen();
				}
			} else {
				exitFullscreen();
			}
		} else if (id == ResIds.ViewIds.backButton) {
			onBackPressed();
		} else if (id == ResIds.ViewIds.commentInput || id == ResIds.ViewIds.commentButton) {
			comment();
		} else if (id == ResIds.ViewIds.tabInfo) {
			viewPager.setCurrentItem(0);
			selectTab(0);
		} else if (id == ResIds.ViewIds.tabComments) {
			viewPager.setCurrentItem(1);
			selectTab(1);
		} else if (id == ResIds.ViewIds.tabRelated) {
			viewPager.setCurrentItem(2);
		} else if (id == ResIds.ViewIds.zanButton) {
			zan();
		} else if (id == ResIds.ViewIds.shareButton) {
			share();
		}
	}

	/**
	 * Logged-in users share at once; others get a pending SHARE action for onActivityResult and a
	 * login dialog whose button shares directly.
	 */
	private void share() {
		if (UserSession.getInstance().isLoggedIn()) {
			shareVideo();
		} else {
			ActionInfo info = new ActionInfo(ActionType.SHARE, null, -1);
			UserManager.setPendingAction(info);
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareVideo();
				}
			});
		}
	}

	/**
	 * Same login pattern as share, with a pending ZAN action.
	 */
	private void zan() {
		if (UserSession.getInstance().isLoggedIn()) {
			zanVideo();
		} else {
			ActionInfo info = new ActionInfo(ActionType.ZAN, null, -1);
			UserManager.setPendingAction(info);
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					zanVideo();
				}
			});
		}
	}

	/**
	 * Same login pattern as share, with a pending CMT action.
	 */
	private void comment() {
		if (UserSession.getInstance().isLoggedIn()) {
			showCommentDialog();
		} else {
			ActionInfo info = new ActionInfo(ActionType.CMT, null, -1);
			UserManager.setPendingAction(info);
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCommentDialog();
				}
			});
		}
	}

	/**
	 * Status 0 shows the "liked" label and sex 0 the female icon; the fallback calls pass 0 and 0,
	 * so they show "liked" with the female icon.
	 */
	final void setHeadAndTitle(String head, String title, int sex, int status) {
		if (status == 0) {
			actionButton.setText(ResIds.StringIds.liked);
			actionButton.setBackgroundResource(ResIds.DrawableIds.likedBackground);
		} else {
			actionButton.setText(ResIds.StringIds.like);
			actionButton.setBackgroundResource(ResIds.DrawableIds.likeBackground);
		}
		headLoader.loadImage(head, coverView);
		Logger.log("VideoDetailActivity", "initState head:" + head + ",view:" + coverView.hashCode());
		titleText.setText(title);
		if (sex == 0) {
			titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResIds.DrawableIds.iconSexFemale, 0);
		} else {
			titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResIds.DrawableIds.iconSexMale, 0);
		}
	}

	/**
	 * The author row is hidden when no one is logged in, when the video has no guid, or when the
	 * logged-in user is the uploader; otherwise the uploader's profile is fetched and videoItem's
	 * head and author are used as the fallback.
	 */
	private void loadCommentAuthor() {
		if (UserSession.getInstance().isLoggedIn() && !TextUtils.isEmpty(videoItem.getGuid())) {
			if (videoItem.getGuid().equals(UserSession.getInstance().getUserId())) {
				loadingLayout.setVisibility(View.GONE);
			} else {
				loadingLayout.requestLayout();
				loadingLayout.setVisibility(View.VISIBLE);
				if (UserSession.getInstance().isLoggedIn()) {
					AvatarUploader.getUserInfo(new HttpCallback() {
						@Override
						public void onSuccess(String result) {
							if (!TextUtils.isEmpty(result)) {
								try {
									JsonResponse response = new JsonResponse(result);
									// Only a result of 1 with a data object uses the fetched
									// avatar, nickname, sex and status; any other outcome,
									// including a JSONException, falls through to the fallback
									// below.
									if (1 == response.getInt("result")) {
										JSONObject data = response.getJSONObject("data");
										if (data != null) {
											String headerUrl = data.getString("avatar");
											String nickName = data.getString("nickname");
											int sex = data.getInt("sex");
											int status = data.getInt("status");
											setHeadAndTitle(headerUrl, Numbers.formatName(nickName), sex, status);
											return;
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							setHeadAndTitle(videoItem.getHead(), videoItem.getAuthor(), 0, 0);
						}

						@Override
						public void onFailure(Throwable error) {
							setHeadAndTitle(videoItem.getHead(), videoItem.getAuthor(), 0, 0);
						}
					}, videoItem.getGuid());
				} else {
					setHeadAndTitle(videoItem.getHead(), videoItem.getAuthor(), 0, 0);
				}
			}

		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks exactly one radio button per index 0 to 2; any other index changes nothing.
	 */
	private void selectTab(int paramInt) {
		switch (paramInt) {
		default:
			break;
		case 0:
			tab1.setChecked(true);
			tab2.setChecked(false);
			tab3.setChecked(false);
			break;
		case 1:
			tab1.setChecked(false);
			tab2.setChecked(true);
			tab3.setChecked(false);
			break;
		case 2:
			tab1.setChecked(false);
			tab2.setChecked(false);
			tab3.setChecked(true);
			break;
		}
	}

	/**
	 * Same empty/list swap as the load listener's onStart, but with the "no related videos" text
	 * instead of the loading text.
	 */
	final void updateRelatedState() {
		setVisibilityOf(relatedPageView, ResIds.ViewIds.relatedEmpty, relatedAdapter.getCount() <= 0);
		setVisibilityOf(relatedPageView, ResIds.ViewIds.relatedList, relatedAdapter.getCount() > 0);
		setTextOf(relatedPageView, ResIds.ViewIds.relatedEmptyText, getResources().getText(ResIds.StringIds.noRelatedVideos).toString());
	}

	/**
	 * Checks run in order: empty text, a submit already in flight, then more than 95 words; each
	 * shows a message or returns without sending.
	 */
	protected final void submitComment(EditText editText) {
		String content = editText.getText().toString();
		if (TextUtils.isEmpty(content)) {
			DialogUtils.showMessage(this, "温馨提示", "你输入的评论为空!", 0);
			return;
		}

		if (submitting) {
			return;
		}

		if (Numbers.countWords(content) > 95) {
			DialogUtils.showMessage(this, "", "字数超出限制", 0);
			return;
		}

		submitting = true;
		final Context activity = this;
		HttpCallback callback = new HttpCallback() {
			// The comment count is captured when the callback is built; a response code of 0 adds
			// one to it and refreshes the adapter, comment state and badges.
			int cmtCount = videoItem.getCmtCount();

			@Override
			public void onStart() {
				submitting = true;
			}

			@Override
			public void onSuccess(String result) {
				try {
					JsonResponse responseJson = new JsonResponse(result);
					if (responseJson.getInt("code") == 0) {
						cmtCount++;
						videoItem.setCmtCount(cmtCount);
						commentAdapter.refresh();
						commentAdapter.notifyDataSetChanged();
						updateCommentState();
						refreshCounts();
					}
					// The server message is shown in every case, with the "data" field appended
					// after a comma when it is non-empty.
					String data = responseJson.optString("data");
					if (TextUtils.isEmpty(data)) {
						ShareUtils.showMessage(VideoDetailActivity.this, responseJson.optString("message"));
					} else {
						ShareUtils.showMessage(VideoDetailActivity.this, responseJson.optString("message") + ","
								+ data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				DialogUtils.showMessage(activity, "温馨提示", "提交评论失败，请重试!", 0);
			}

			@Override
			public void onFinish() {
				// Clearing submitting and replyTarget here runs after success and after failure,
				// so the next comment is top-level unless a new reply is chosen.
				super.onFinish();
				submitting = false;
				replyTarget = null;
			}
		};
		// An empty id sends a top-level comment; a reply sends the target comment's id.
		String cmtID = "";
		if (replyTarget != null) {
			cmtID = replyTarget.getId();
		}
		CommentApi.postComment(callback, videoItem.getPlatform(), videoItem.getFid(), content, cmtID);

	}

	/**
	 * The dialog is built only after the server grants comment permission for this fid and only if
	 * the activity is not destroyed; showing it sets the sync flag, and dismissing it clears the
	 * flag, the dialog field and replyTarget.
	 */
	private void showCommentDialog() {
		if (commenting) {
			return;
		}
		commenting = true;
		AvatarUploader.checkCommentPermission(new ActionCallback() {

			@Override
			public void onSuccess() {
				if (!destroyed) {
					dialog = new CommentDialog(VideoDetailActivity.this, commentSubmitListener,
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {
									replyTarget = null;
								}
							});

					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							dialog = null;
							replyTarget = null;
							AppSettings.setSyncFlag(false);
						}
					});
					dialog.show();
					AppSettings.setSyncFlag(true);
				}
				commenting = false;
			}

			@Override
			public void onFailure(String content) {
				if (!destroyed) {
					ShareUtils.showMessage(VideoDetailActivity.this, content);
				}
				commenting = false;
			}
		}, videoItem.getFid());

	}

	/**
	 * Badges show the exact count up to 99 and "99+" from 100 on, and hide at 0; the description
	 * fields are filled only once the description page exists.
	 */
	protected final void refreshCounts() {
		if (videoItem.getCmtCount() > 0) {
			if (videoItem.getCmtCount() >= 100) {
				commentBadge.setText("99+");
			} else {
				commentBadge.setText("" + videoItem.getCmtCount());
			}
			commentBadge.show();
		} else {
			commentBadge.hide();
		}
		if (videoItem.getZan() > 0) {

			if (videoItem.getZan() >= 100) {
				zanBadge.setText("99+");
			} else {
				zanBadge.setText("" + videoItem.getZan());
			}
			zanBadge.show();
		} else {
			zanBadge.hide();
		}
		zanButton.setImageResource(videoItem.getisAlreadyZan() ? ResIds.DrawableIds.zanOn : ResIds.DrawableIds.zanOff);
		if (descriptionView != null) {
			setTextOf(descriptionView, ResIds.ViewIds.infoTitle, videoItem.getTitle(""));
			setTextOf(descriptionView, ResIds.ViewIds.infoDuration, videoItem.getDurationFormated());
			setTextOf(descriptionView, ResIds.ViewIds.infoUploadTime, "上传时间：" + videoItem.getFormattime());
			setTextOf(descriptionView, ResIds.ViewIds.infoType, "类型："
					+ (!TextUtils.isEmpty(videoItem.getVideoTypes()) ? videoItem.getVideoTypes() : "未指定"));
			setTextOf(descriptionView, ResIds.ViewIds.infoAuthor, "作者：" + videoItem.getAuthor());
			setTextOf(descriptionView, ResIds.ViewIds.infoViewCount, "播放量：" + videoItem.getFormattedViewCount());
			setTextOf(descriptionView, ResIds.ViewIds.infoCommentCount, "评论量：" + videoItem.getCmtCount());
			setTextOf(descriptionView, ResIds.ViewIds.infoZanCount, "赞：" + videoItem.getZan());
		}
	}

	/**
	 * Comment count above 0 shows the list and hides the empty view; 0 does the reverse, each only
	 * for views that already exist.
	 */
	final void updateCommentState() {
		if (videoItem.getCmtCount() > 0) {
			if (listView != null) {
				commentList.setVisibility(View.VISIBLE);
			}
			if (commentPageView != null) {
				View loadingView = commentPageView.findViewById(ResIds.ViewIds.commentEmpty);
				loadingView.setVisibility(View.GONE);
			}
		} else {
			if (listView != null) {
				commentList.setVisibility(View.GONE);
			}
			if (commentPageView != null) {
				View loadingView = commentPageView.findViewById(ResIds.ViewIds.commentEmpty);
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * For player, an unprepared video shows thumbnail and loading views until onPrepared; the
	 * orientation listener is enabled on the other paths and synced by syncPlayButtons on this
	 * one. The pause icon is set in every case.
	 */
	protected final void play() {
		if (playerController.isLayoutVisible()) {
			playerController.resume();
			orientationListener.enable();
		} else if (playerDelegate.isPlayerVisible()) {
			playerDelegate.resumePlayback();
			wasPlayingBeforePause = true;
			orientationListener.enable();
		} else {
			if (!player.isPrepared()) {
				setVisibilityById(ResIds.ViewIds.thumbnail, true);
				setVisibilityById(ResIds.ViewIds.loadingProgress, true);
				setVisibilityById(ResIds.ViewIds.loadingText, true);
			}
			player.start();
			if (player.isPlaying()) {
				setVisibilityAnimated(ResIds.ViewIds.thumbnail, false, ResIds.AnimIds.fadeOut);
			}
			syncPlayButtons();
		}
		setImageById(ResIds.ViewIds.playButton, ResIds.DrawableIds.pauseIcon);
	}

	/**
	 * player is paused only when it is actually playing; the play icon and the disabled
	 * orientation listener apply to every path.
	 */
	protected final void pause() {
		if (playerController.isLayoutVisible()) {
			playerController.pause();
		} else if (playerDelegate.isPlayerVisible()) {
			playerDelegate.pausePlayback();
			wasPlayingBeforePause = false;
		} else if (player.isPlaying()) {
			player.pause();
		}
		setImageById(ResIds.ViewIds.playButton, ResIds.DrawableIds.playIcon);
		orientationListener.disable();
	}

	/**
	 * Restores the portrait layout: content and title bar back, top bar hidden, screen-on flag
	 * cleared, system UI flags reset and the preview frame set to 16:9 (1.7777…).
	 */
	@SuppressLint("NewApi")
	private void exitFullscreen() {
		if (fullscreen) {
			setVisibilityById(ResIds.ViewIds.contentLayout, true);
			findViewById(ResIds.ViewIds.playerContainer).setBackgroundResource(ResIds.ColorIds.playerBackground);

			setVisibilityById(ResIds.ViewIds.topBar, false);
			setVisibilityById(ResIds.ViewIds.titleBar, true);
			setImageById(ResIds.ViewIds.fullscreenButton, ResIds.DrawableIds.fullscreenIcon);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MediaUtils.isIcsOrLater()) {
				MediaUtils.getContentView(this).setSystemUiVisibility(0);
			}
			fullscreen = false;
			((PreviewFrameLayout) findViewById(ResIds.ViewIds.previewFrame)).setAspectRatio(1.7777777777777777);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}

	/**
	 * Returns early when already fullscreen or when landscape was already requested, so repeated
	 * orientation callbacks do nothing. It hides the content, blackens the player area, hides
	 * navigation and keeps the screen on.
	 */
	@SuppressLint("NewApi")
	private void enterFullscreen() {

		if (fullscreen || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			return;
		}

		setVisibilityById(ResIds.ViewIds.contentLayout, false);
		findViewById(ResIds.ViewIds.playerContainer).setBackgroundDrawable(null);
		findViewById(ResIds.ViewIds.playerContainer).setBackgroundColor(Color.BLACK);
		setVisibilityById(ResIds.ViewIds.titleBar, false);
		setImageById(ResIds.ViewIds.fullscreenButton, ResIds.DrawableIds.exitFullscreenIcon);
		if (MediaUtils.isIcsOrLater()) {
			MediaUtils.getContentView(this).setSystemUiVisibility(2);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The top bar appears only if the control bar is already showing.
		if (findViewById(ResIds.ViewIds.controlBar).getVisibility() == View.VISIBLE) {
			setVisibilityAnimated(ResIds.ViewIds.topBar, true, ResIds.AnimIds.fadeIn);
		} else {
			setVisibilityById(ResIds.ViewIds.topBar, false);
		}
		fullscreen = true;

		// a portrait video stays in portrait and only changes its frame shape
		if (playerController.isLayoutVisible() || playerDelegate.isPlayerVisible() || !player.isPortrait()) {
			runOnUiThread(landscapeRunnable);
		} else {
			((PreviewFrameLayout) findViewById(ResIds.ViewIds.previewFrame)).setAspectRatio(0.5625);
		}
	}

	/**
	 * While something plays, orientation changes are followed; once nothing plays, they are
	 * ignored and fullscreen is left.
	 */
	private void syncPlayButtons() {
		if (isAnyPlaying()) {
			orientationListener.enable();
		} else {
			orientationListener.disable();
			exitFullscreen();
		}
	}

	/**
	 * A like value of 1 only shows a message. Otherwise the count goes up locally before the
	 * request, the button is disabled while it runs, and the background step marks the item liked
	 * before badges are refreshed.
	 */
	protected final void zanVideo() {
		videoItem.setisAlreadyZan(videoItem.getlike() == 1 ? true : false);
		if (videoItem.getlike() == 1) {
			DialogUtils.showMessage(this, "", "您已经赞过了！", 0);
		} else {
			videoItem.setZan(videoItem.getZan() + 1);
			BackgroundTask.TaskCallback callback = new BackgroundTask.TaskCallback() {
				@Override
				public void onPreExecute() {
					zanButton.setEnabled(false);
					super.onPreExecute();
				}

				@Override
				public void doInBackground() {
					videoItem.getPlatform();
					VideoRequests.zan(VideoDetailActivity.this, videoItem.getFid());
					videoItem.setlike(1);
					videoItem.setisAlreadyZan(true);
				}

				@Override
				public void onPostExecute() {
					zanButton.setEnabled(true);
					refreshCounts();
				}
			};
			BackgroundTask.execute(callback);
		}
	}

	/**
	 * The cached path of the first video shot is preferred for the share image, falling back to
	 * the cached path of the video URL.
	 */
	protected final void shareVideo() {
		if (videoItem != null) {
			String thumbnail = thumbLoader.getCachePath(videoItem.getExistVideoShots());

			if (TextUtils.isEmpty(thumbnail)) {
				thumbnail = thumbLoader.getCachePath(videoItem.getVideoUrl());
			}

			MediaUtils.shareVideoItem(this, videoItem, thumbnail);
			com.umeng.aux.aux_2.b(this, "视频详情-分享");
		}
	}

	/**
	 * A video with the same fid as the current one is ignored; any other opens a new detail screen
	 * and closes this one.
	 */
	protected final void openVideo(VideoItem relatedVideoItem) {
		if (videoItem != null && !TextUtils.equals(videoItem.getFid(), relatedVideoItem.getFid())) {
			MediaUtils.openVideoDetail(VideoDetailActivity.this, relatedVideoItem);
			finish();
		}
	}

	@Override
	public void onOrientationChanged(int nOrientation) {
		Log.w("VideoDetailActivity", "nOrientation = " + nOrientation);
		// orientation in degrees
		switch (nOrientation) {
		// Only the exact values 0, 90, 180 and 270 act: upright or upside down leaves fullscreen,
		// either side enters it while something plays.
		case 0:
		case 180:
			exitFullscreen();
			break;
		case 90:
		case 270:
			if (isAnyPlaying()) {
				enterFullscreen();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each key of the "data" object is matched by suffix to one player, which is made visible
	 * while the others are hidden; with several keys each pass re-sets visibility, so the key
	 * handled last stays visible. A JSONException or a failed request goes to retryLoad; an empty
	 * fid or empty result does nothing.
	 */
	protected final void loadPlayUrls() {
		String fid = videoItem.getFid();

		if (!TextUtils.isEmpty(fid)) {
			VideoRequests.getPlayUrls(fid, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					if (!TextUtils.isEmpty(result)) {
						try {
							JsonResponse responseJson = new JsonResponse(result);
							JSONObject data = responseJson.getJSONObject("data");
							Iterator<?> i = data.keys();
							while (i.hasNext()) {
								Object o = i.next();
								String type = o.toString();
								if (type.endsWith("iqiyi")) {
									playerController.setControlsVisibility(View.GONE);
									playerDelegate.setPlayerVisibility(View.GONE);
									player.setVisibility(View.VISIBLE);
									webView.setVisibility(View.GONE);
									if (data.has(type)) {
										String playUrl = data.getString(type);
										player.setDataSource(playUrl);
									}
								} else if (type.endsWith("youku")) {
									playerController.setControlsVisibility(View.GONE);
									playerDelegate.setPlayerVisibility(View.VISIBLE);
									player.setVisibility(View.GONE);
									webView.setVisibility(View.GONE);
									String VID = null;
									String s = data.getString(type);
									// the video id follows "vid=" in the url
									int n = s.indexOf("vid=") + 4;
									int l = s.length();
									String pid = "";
									// For "x?vid=AB12&t=1" copying starts just after "vid=" and
									// stops at "&", giving "AB12". If "vid=" is absent, indexOf
									// gives -1 and copying starts at index 3.
									while (n < l) {
										char c = s.charAt(n);
										if (c == '&') {
											break;
										}
										pid += c;
										n++;
									}
									VID = pid;
									playerDelegate.playVideo(VID);
								} else if (type.endsWith("letv")) {
									playerController.setControlsVisibility(View.VISIBLE);
									playerDelegate.setPlayerVisibility(View.GONE);
									player.setVisibility(View.GONE);
									webView.setVisibility(View.GONE);
									String s = data.getString(type);
									// read the "uu" and "vu" query parameters
									int n = s.indexOf("uu=") + 3;
									int l = s.length();
									String uu = "";
									// For "uu=ab&vu=cd" the two loops give uu "ab" and vu "cd";
									// each stops at the next "&" or at the end of the string.
									while (n < l) {
										char c = s.charAt(n);
										if (c == '&') {
											break;
										}
										uu += c;
										n++;
									}
									n = s.indexOf("vu=") + 3;
									String vu = "";
									while (n < l) {
										char c = s.charAt(n);
										if (c == '&') {
											break;
										}
										vu += c;
										n++;
									}
									playerController.play(uu, vu);
								} else {
									playerController.setControlsVisibility(View.GONE);
									playerDelegate.setPlayerVisibility(View.GONE);
									player.setVisibility(View.GONE);
									webView.setVisibility(View.VISIBLE);
									String url = data.getString(type);
									webView.loadUrl(url);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							retryLoad();
						}
					}
				}

				@Override
				public void onFailure(Throwable error) {
					retryLoad();
				}
			});
		}
	}

	/**
	 * The comparison uses the value before incrementing: calls seeing 0, 1, 2 and 3 reload, so
	 * four retries follow the first attempt and the fifth failure shows the dialog.
	 */
	protected final void retryLoad() {
		if (retryCount++ > 3) {
			DialogUtils.showDialog(this, "预览视频", "无法播放该视频!", "", null, "", null);
		} else {
			loadPlayUrls();
		}
	}

	/**
	 * With a view given, the thumbnail fades 300 ms later; when paused, playback is deferred to
	 * onResume through wasPlayingBeforePause. Every successful preparation reports a play count
	 * and resets retryCount.
	 */
	@Override
	public void onPrepared(TextureViewPlayer paramPreviewVideoView) {
		if (paramPreviewVideoView != null)
			paramPreviewVideoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setVisibilityAnimated(ResIds.ViewIds.thumbnail, false, ResIds.AnimIds.fadeOut);
				}
			}, 300);
		else
			setVisibilityAnimated(ResIds.ViewIds.thumbnail, false, ResIds.AnimIds.fadeOut);

		setVisibilityAnimated(ResIds.ViewIds.loadingProgress, false, ResIds.AnimIds.fadeOut);
		setVisibilityAnimated(ResIds.ViewIds.loadingText, false, ResIds.AnimIds.fadeOut);

		if (isAnyPlaying()) {
			setImageById(ResIds.ViewIds.playButton, ResIds.DrawableIds.pauseIcon);
		}

		if (!paused) {
			play();
		} else {
			wasPlayingBeforePause = true;
		}

		ApiRequests.reportPlayCount(videoItem.getFid());

		retryCount = 0;
	}

	/**
	 * Resets to the start state: progress 0, time "00:00", control bar and thumbnail shown, play
	 * icon set, and fullscreen left through syncPlayButtons.
	 */
	@Override
	public void onPlaybackComplete() {
		syncPlayButtons();
		setVisibilityById(ResIds.ViewIds.thumbnail, false);
		setImageById(ResIds.ViewIds.playButton, ResIds.DrawableIds.playIcon);
		progressBar.setProgress(0);
		setTextById(ResIds.ViewIds.currentTime, "00:00");
		setVisibilityById(ResIds.ViewIds.topBar, false);
		setVisibilityAnimated(ResIds.ViewIds.controlBar, true, ResIds.AnimIds.fadeIn);
		setVisibilityAnimated(ResIds.ViewIds.thumbnail, true, ResIds.AnimIds.fadeIn);
		setImageById(ResIds.ViewIds.playButton, ResIds.DrawableIds.playIcon);
	}

	/**
	 * Returning true tells the caller the error is handled here by retrying the URL load.
	 */
	@Override
	public boolean onPlaybackError() {
		retryLoad();
		return true;
	}

	/**
	 * Only the playerController path reacts: buffering shows the progress spinner, and the end of
	 * buffering hides thumbnail and loading views.
	 */
	@Override
	public void setBuffering(boolean paramBoolean) {
		if (paramBoolean) {
			if (playerController.isLayoutVisible()) {
				setVisibilityAnimated(ResIds.ViewIds.loadingProgress, true, ResIds.AnimIds.fadeOut);
				setVisibilityAnimated(ResIds.ViewIds.loadingText, false, ResIds.AnimIds.fadeOut);
			}

		} else {
			if (playerController.isLayoutVisible()) {
				setVisibilityAnimated(ResIds.ViewIds.thumbnail, false, ResIds.AnimIds.fadeOut);
				setVisibilityAnimated(ResIds.ViewIds.loadingProgress, false, ResIds.AnimIds.fadeOut);
				setVisibilityAnimated(ResIds.ViewIds.loadingText, false, ResIds.AnimIds.fadeOut);
			}

		}
	}

	/**
	 * The top bar follows the controls only in fullscreen, and the hide-navigation flag is
	 * reapplied there because showing controls can bring the bars back.
	 */
	@SuppressLint("NewApi")
	@Override
	public void setControlsVisible(boolean paramBoolean) {
		boolean i;
		int anim = paramBoolean ? ResIds.AnimIds.fadeIn : ResIds.AnimIds.fadeOut;
		setVisibilityAnimated(ResIds.ViewIds.controlBar, paramBoolean, anim);
		if (paramBoolean && fullscreen) {
			i = true;
		} else {
			i = false;
		}
		if (fullscreen) {
			setVisibilityAnimated(ResIds.ViewIds.topBar, i, i ? ResIds.AnimIds.fadeIn : ResIds.AnimIds.fadeOut);
		} else {
			setVisibilityById(ResIds.ViewIds.topBar, false);
		}
		if (fullscreen && MediaUtils.isIcsOrLater()) {
			MediaUtils.getContentView(this).setSystemUiVisibility(2);
		}
	}

	/**
	 * Position is in milliseconds; playerController reports seconds, so its duration is multiplied
	 * by 1000, and the others use the larger of the player's and the item's duration. E.g.
	 * duration 120000 and position 30000 pass -90000 for the remaining time.
	 */
	@Override
	public void onProgress(TextureViewPlayer videoView, int position) {
		setTextById(ResIds.ViewIds.currentTime, TimeFormat.formatTime(position));
		int duration = 0;
		if (playerController.isLayoutVisible()) {
			duration = playerController.getDuration() * 1000;
		} else if (playerDelegate.isPlayerVisible()) {
			duration = (int) Math.max(playerDelegate.getMediaPlayerDelegate().getDuration(), videoItem.getDuration());
		} else if (videoView != null) {
			duration = (int) Math.max(videoView.getDuration(), videoItem.getDuration());
		}
		setTextById(ResIds.ViewIds.remainingTime, TimeFormat.formatTime(-(duration - position)));
		progressBar.setMax(duration);
		progressBar.setProgress(position);
	}

	/**
	 * A player state reset re-syncs the orientation listener and fullscreen with whether anything
	 * still plays.
	 */
	@Override
	public void onStateReset() {
		syncPlayButtons();
	}

}
