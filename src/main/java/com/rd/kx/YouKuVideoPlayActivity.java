/*
 * Plays one video in the Youku player and shows a three-page pager of details, comments and
 * related videos beneath it. onCreate reads the video from the launching intent and builds the
 * image loaders, the pager, the tab indicator and the count badges; once the player reports
 * initialization, bindVideoInfo fills the header, checks the network type and starts playback. The
 * pager's nested fragments write views and adapters back into this activity's fields, so those
 * fields stay null until each fragment's onActivityCreated has run. A tapped related item, a push
 * broadcast and a new intent all go through switchVideo. Share, zan and comment need a login; the
 * chosen action is stored as pending and replayed from onActivityResult.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.service.CommentApi;
import com.rd.account.UserSession;
import com.rd.util.ActionDispatcher;
import com.rd.common.UserManager;
import com.rd.common.ActionType;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.Logger;
import com.rd.common.DialogUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.common.Numbers;
import com.rd.kx.videolist.ZanDatabaseManager;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.utils.CommentDialog;
import com.rd.kx.adapter.VideoListAdapter;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.ui.BlurImageView;
import com.rd.model.ActionInfo;
import com.rd.model.Comment;
import com.rd.model.IVideoItemInfo;
import com.rd.model.RelevantVideoItems;
import com.rd.model.VideoItems;
import com.rd.model.VideoPlatform;
import com.rd.adapter.CommentAdapter;
import com.rd.net.VideoRequests;
import com.rd.ui.BadgeView;
import com.rd.ui.CmtListViewScroll;
import com.rd.lib.ui.ExtButton;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import com.youku.player.base.YoukuBasePlayerActivity;
import com.youku.player.base.YoukuPlayer;
import com.youku.player.base.YoukuPlayerView;
import com.youku.player.plugin.PluginSimplePlayer;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Owns every piece of state the pager fragments and the broadcast receivers share. videoInfo is
 * the single source for titles, counts and badges, and its replacement in switchVideo drives the
 * comment, detail and related pages to rebind.
 */
public class YouKuVideoPlayActivity extends YoukuBasePlayerActivity implements ActionDispatcher.ActionListener {

	/** The pager adds public static fragments only; each reaches the screen as its host. */
	public static final class CommentFragment extends Fragment {
		/**
		 * Set by casting getActivity() in onCreateView, so this fragment only works inside this
		 * activity, and onActivityCreated relies on the cast having already happened.
		 */
		private YouKuVideoPlayActivity host;

		/**
		 * Stops overlapping refresh and load-more requests. It is set before the adapter is asked
		 * for data and cleared when the data listener fires, or when scrolling settles on the last
		 * row with no load-more running.
		 */
		private boolean loading;// 是否正在加载

		/**
		 * Kept so onActivityCreated can publish the inflated view as the host's commentView.
		 */
		private View rootView;

		public CommentFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (YouKuVideoPlayActivity) getActivity();
			rootView = inflater.inflate(R.layout.video_play_option_comment, null);
			// commentList is published here, one step before onActivityCreated wires the adapter
			// and listeners onto it.
			host.commentList = (CmtListViewScroll) rootView.findViewById(R.id.ptrVideoCommentList);
			return rootView;

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Stored so the data listener and submitComment can swap the empty placeholder and the
			// list inside this page.
			host.commentView = rootView;// 评论列表view
			host.commentList.addHeaderFooter();
			host.commentList.finishFooterLoading();
			host.commentList.setFooterEnabled(true);

			// The adapter starts on the current video's vid and platform; switchVideo later
			// retargets this same adapter through setVideo instead of building a new one.
			host.commentAdapter = new CommentAdapter(getActivity(), host.videoInfo.getVid(), String.valueOf(host.videoInfo.getPlatform()), new CommentAdapter.ItemListener() {

				@Override
				public void onReply(Comment comment) {
					// openCommentDialog builds a fresh dialog each time. The reply target is
					// recorded after the dialog exists, and the dialog's cancel and dismiss
					// listeners clear it again, so a reply target lasts only as long as that
					// dialog.
					host.openCommentDialog();
					if (host.commentDialog != null) {
						host.commentDialog.setHint("回复 @" + comment.getNickname());
						host.commentDialog.setContent("");
					}
					host.replyComment = comment;
				}

				@Override
				public void cancel() {
					host.replyComment = null;

				}

				@Override
				public void onHeadClick(int position) {
					// The adapter resolves the position; a missing comment or one without a guid
					// opens no profile.
					Comment comment = host.commentAdapter.getComment(position);
					if (comment != null && comment.getGuid() != null) {
						MediaUtils.openUserProfile(host, comment.getGuid());
					}

				}
			});
			host.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Comment comment = host.commentAdapter.getComment(position);
					// Only comments with a non-empty guid can be selected; other rows ignore the
					// tap.
					if (comment != null && comment.getGuid() != null && !comment.getGuid().equals("")) {
						host.commentAdapter.selectItem(position);
					}
				}

			});

			host.commentList.setAdapter(host.commentAdapter);
			host.commentList.setRefreshListener(new CmtListViewScroll.RefreshListener() {

				@Override
				public void onHeaderRelease() {
					// Refresh reloads the comments from the start; loading stays true until
					// onDataChanged reports the result.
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
						host.commentAdapter.loadMore();

					}

				}
			});

			host.commentAdapter.setDataListener(new CommentAdapter.DataListener() {

				@Override
				public void onDataChanged(CommentAdapter adapter) {
					host.setViewVisibility(host.commentView, R.id.rlVideoNoCmt, adapter.getCount() <= 0);
					host.setViewVisibility(host.commentView, R.id.ptrVideoCommentList, adapter.getCount() > 0);

					if (adapter.getCount() >= 9) {
						host.commentList.finishFooterLoading();
						host.commentList.setFooterEnabled(true);
					} else {
						host.commentList.finishFooterLoading();
						host.commentList.setFooterEnabled(false);
					}
					loading = false;
					host.commentList.finishHeaderRefresh();
					host.commentList.finishFooterLoading();
				}
			});

			host.commentAdapter.bindListView(host.commentList);
			host.commentList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					case SCROLL_STATE_IDLE:
						// Releases the guard when scrolling stops on the final row while the
						// adapter reports no load-more in flight, so a later pull can start
						// another request.
						if (view.getLastVisiblePosition() == (view.getCount() - 1) && !host.commentAdapter.loadingMore) {
							loading = false;
							host.commentList.finishHeaderRefresh();
						}
						break;
					default:
						break;
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});

		}
	}

	/**
	 * Holds no data of its own. It publishes its view as the host's detailView and calls
	 * refreshCounts, which fills the detail labels only once detailView is non-null.
	 */
	public static final class DetailFragment extends Fragment {
		private YouKuVideoPlayActivity host;

		private View rootView;

		public DetailFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (YouKuVideoPlayActivity) getActivity();
			rootView = inflater.inflate(R.layout.video_play_option_detailed, null);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			host.detailView = rootView;
			host.refreshCounts();

		}
	}

	/**
	 * Only page selection matters: it slides the tab indicator, and animateTabIndicator also
	 * checks the matching radio button.
	 */
	private final class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Swipes and taps both end here, keeping the indicator and radio buttons in step with
			// the visible page.
			animateTabIndicator(position);
		}

	}

	public static final class RelatedFragment extends Fragment {
		private YouKuVideoPlayActivity host;

		private View rootView;

		public RelatedFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			host = (YouKuVideoPlayActivity) getActivity();
			rootView = inflater.inflate(R.layout.video_play_option_related, null);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// relatedList is assigned only here. Until then bindVideoInfo's null check skips
			// loading related videos, so the first load comes from the end of this method.
			host.relatedList = (CmtListViewScroll) rootView.findViewById(R.id.ptrRelatedVideoList);
			host.relatedList.addHeaderFooter();
			host.relatedList.setFooterEnabled(true);
			host.relatedList.finishFooterLoading();

			// 初始化适配器
			host.relatedAdapter = new VideoListAdapter(getActivity(), host.thumbnailLoader);
			// Shares the activity's thumbnailLoader, the same loader that draws the header cover.
			host.relatedList.setAdapter(host.relatedAdapter);
			host.relatedView = rootView;

			host.relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// the list's position counts its header
					position -= host.relatedList.getHeaderViewsCount();
					// Taps on the header or footer yield an index outside the adapter and are
					// ignored. With one header row, list position 3 becomes adapter index 2.
					if (position >= 0 && position < host.relatedAdapter.getCount()) {
						// Shows the footer's loading state while the tapped video replaces the
						// current one.
						host.relatedList.setFooterLoadingState(true);
						host.switchVideo(host.relatedAdapter.getVideo(position));
					}
				}
			});

			host.relatedList.setRefreshListener(new CmtListViewScroll.RefreshListener() {

				@Override
				public void onHeaderRelease() {
					// The related list has nothing to refresh.
					host.relatedList.finishHeaderRefresh();
				}

				@Override
				public void onFooterRelease() {
					// relatedLoading is cleared in the load listener's onFinish, which also runs
					// after a page or an error, so only one next-page request is active at a time.
					if (!host.relatedLoading) {
						host.relatedLoading = true;
						// The footer's loading state takes whatever boolean nextPage() returns.
						host.relatedList.setFooterLoadingState(RelevantVideoItems.getInstance().nextPage());
						host.relatedAdapter.notifyDataSetChanged();
					}
				}
			});
			host.relatedList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Image work on shotLoader pauses while the list flings and resumes on any
					// other scroll state.
					if (scrollState == SCROLL_STATE_FLING) {
						host.shotLoader.setPauseWork(true);
					} else {
						host.shotLoader.setPauseWork(false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
			// First related load for this screen; lastRelatedId starts at -1, so a page request is
			// sent unless the video id is also -1.
			host.loadRelatedVideos(host.videoInfo.getId());
		}

	}

	/**
	 * Pages are fixed in the order details 0, comments 1, related 2; clickView, updateTabChecked
	 * and animateTabIndicator use the same indices. All three fragments are built up front, and
	 * getItem returns the same instances every time.
	 */
	private final class VideoPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public VideoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(new DetailFragment());
			fragments.add(new CommentFragment());
			fragments.add(new RelatedFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	private BlurImageView thumbnailView;

	private RelativeLayout loadLayout;

	/**
	 * True between enterFullscreen and exitFullscreen; onBackPressed reads it to leave fullscreen
	 * before leaving the screen.
	 */
	private boolean fullscreen;

	/**
	 * Set only in onInitializationSuccess, so playCurrentVideo cannot run before the player has
	 * initialized.
	 */
	private YoukuPlayer player;

	private YoukuPlayerView playerView;

	/**
	 * The vid handed to player.playVideo; parseIntent and switchVideo keep it in step with
	 * videoInfo.
	 */
	private String videoId;

	private ExtButton backButton;

	private TextView titleView;

	/**
	 * Guard for related-video paging; set on a footer pull and cleared by the load listener's
	 * onFinish.
	 */
	private boolean relatedLoading;

	private ViewPager viewPager;

	private ImageView tabIndicator;

	private VideoPagerAdapter pagerAdapter;

	private RadioButton detailsRadio;
	private RadioButton commentRadio;

	private ImageButton commentButton;
	private RadioButton relatedRadio;
	ImageButton zanButton;
	private CmtListViewScroll commentList;
	private CommentAdapter commentAdapter;
	private VideoListAdapter relatedAdapter;

	private CmtListViewScroll relatedList;

	private View commentView;

	private View relatedView;

	private View detailView;

	private BadgeView commentBadge;

	private BadgeView zanBadge;
	
	private ActionDispatcher actionDispatcher;

	/**
	 * The video now shown. Only parseIntent and switchVideo replace it; every badge, label,
	 * comment post and zan reads from it.
	 */
	VideoItem videoInfo;

	/**
	 * One third of the screen width in pixels, set in onCreate and used as the tab stride by
	 * animateTabIndicator.
	 */
	private int tabWidth = 0;
	/**
	 * Tab the indicator last moved to. onCreate immediately animates from this initial 0 to tab 2.
	 */
	private int currentTab = 0;

	/**
	 * Video id whose related page was last requested, or -1 for none. loadRelatedVideos skips a
	 * new request when the id matches, and onDestroy resets it.
	 */
	private long lastRelatedId = -1;

	/**
	 * Cover URL picked by bindVideoInfo; shareVideo looks up its cached file.
	 */
	private String coverUrl;

	private ImageLoader thumbnailLoader;

	private ImageLoader headLoader;

	private ImageLoader shotLoader;

	/**
	 * Registered in onResume and unregistered in onPause, so it acts only while the screen is
	 * resumed. Flag 1 hides the loading overlay if it is visible, flag 2 rebinds the video (which
	 * reruns the network check and playback), and any other value is ignored.
	 */
	private BroadcastReceiver uiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("video_thumbnail_show_flag", 0)) {
			case 1:
				if (loadLayout.getVisibility() == View.VISIBLE) {
					setViewVisibility(R.id.include_youku_video_play_load, false);
				}
				break;
			case 2:
				bindVideoInfo();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Intrinsic width of the indicator drawable, left at 0 when the drawable is missing; it
	 * centres the indicator inside a tab.
	 */
	private int indicatorWidth;

	/**
	 * The comment dialog now open, or null; the dialog's dismiss listener resets it.
	 */
	private CommentDialog commentDialog;

	/**
	 * Comment being answered; submitComment sends its id as the parent, and cancel, dismiss and
	 * request finish clear it.
	 */
	private Comment replyComment;

	private CommentDialog.SubmitListener commentDialogListener = new CommentDialog.SubmitListener() {

		@Override
		public void onSubmit(EditText text) {
			submitComment(text);
		}
	};

	/**
	 * True from the post request's onStart to its onFinish; submitComment posts nothing while it
	 * is set.
	 */
	private boolean commentPosting = false;

	/**
	 * Requests sensor landscape after entering fullscreen. Because enterFullscreen skips when that
	 * orientation is already requested, this also stops repeated entry.
	 */
	private Runnable exitPortraitRunnable = new Runnable() {

		@Override
		public void run() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so, unlike uiReceiver, it also
	 * switches videos while the screen is paused.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.rd.kx.push_serve_receiver".equals(intent.getAction())) {
				VideoItem incomingVideoInfo = intent.getParcelableExtra("video_info_key");
				if (incomingVideoInfo != null) {
					switchVideo(incomingVideoInfo);
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youku_video_player);

		// Must run first: later lines, such as refreshCounts and the title, read videoInfo without
		// a null check, so the intent needs to carry a video bundle.
		parseIntent(getIntent());
		
		// shotLoader gets 20% of memory for its cache and this activity as cache owner;
		// thumbnailLoader and headLoader get 5% each. The shot and thumbnail loaders use the same
		// cache name and decode to 512 by 288, and heads to 56 by 56 without fade-in.
		ImageCache.ImageCacheConfig shotImageCacheConfig = new ImageCache.ImageCacheConfig(this, "http_video_thumbnail");
		shotImageCacheConfig.setMemCacheSizePercent(0.2f);
		shotLoader = new ImageLoader(this, 512, 288);
		shotLoader.setLoadingImage(R.drawable.loading_video);
		shotLoader.addImageCache(this, shotImageCacheConfig);
		
		ImageCache.ImageCacheConfig shotImageCacheConfig2 = new ImageCache.ImageCacheConfig(this, "http_video_thumbnail");
		shotImageCacheConfig2.setMemCacheSizePercent(0.05f);
		thumbnailLoader = new ImageLoader(this, 512, 288);
		thumbnailLoader.setLoadingImage(R.drawable.loading_video);
		thumbnailLoader.addImageCache(null, shotImageCacheConfig2);
		
		ImageCache.ImageCacheConfig headImageCacheConfig = new ImageCache.ImageCacheConfig(this, "http_head_thumbnail");
		headImageCacheConfig.setMemCacheSizePercent(0.05f);
		headLoader = new ImageLoader(this, 56, 56);
		headLoader.setImageFadeIn(false);
		headLoader.setLoadingImage(R.drawable.main_video_head_def);
		headLoader.addImageCache(null, headImageCacheConfig);

		if (MediaUtils.isIcsOrLater()) {
			// Registered only on ICS or later; the callback does nothing.
			MediaUtils.getContentView(this).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					
				}
			});
		}
		loadLayout = (RelativeLayout) findViewById(R.id.include_youku_video_play_load);
		thumbnailView = (BlurImageView) findViewById(R.id.biv_video_thumbnail_image_view);

		playerView = (YoukuPlayerView) findViewById(R.id.youku_video_player_view);
		// Playback does not start here; it waits for onInitializationSuccess, where the player is
		// stored.
		playerView.initialize(this);

		detailsRadio = (RadioButton) findViewById(R.id.rb_Video_Details);
		commentRadio = (RadioButton) findViewById(R.id.rb_Video_Comment);
		relatedRadio = (RadioButton) findViewById(R.id.rb_Video_Relation);
		ExtButton previousButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		previousButton.setStyle(0);
		findViewById(R.id.btnNavigationNext).setVisibility(View.INVISIBLE);

		viewPager = (ViewPager) findViewById(R.id.sl_Video_Option);

		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The pager opens on the related-videos page.
		viewPager.setCurrentItem(2);

		// 获取分辨率
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		tabIndicator = (ImageView) findViewById(R.id.iv_Video_Option_Specify);
		// For example, a 1080-pixel-wide screen gives a tab width of 360.
		tabWidth = (int) (displayMetrics.widthPixels / 3);

		Drawable d = getResources().getDrawable(R.drawable.video_option_specify);
		if (d != null) {// 指示条图片的固定宽度
			indicatorWidth = d.getIntrinsicWidth();  
		   }
		// The indicator image is shifted one tab width to the right before the first animation.
		Matrix matrix = new Matrix();
		matrix.postTranslate(tabWidth, 0);
		tabIndicator.setImageMatrix(matrix);

		// With currentTab still 0, this animates the indicator from tab 0 to tab 2 and checks the
		// related radio button.
		animateTabIndicator(2);

		viewPager.setOnPageChangeListener(new PageChangeListener());

		commentButton = (ImageButton) findViewById(R.id.ib_Video_Play_Comment);
		commentBadge = new BadgeView(this, commentButton);

		zanButton = (ImageButton) findViewById(R.id.ib_Video_Play_Zan);
		zanBadge = new BadgeView(this, zanButton);
		// detailView is still null here, so only the badges and the zan icon are updated.
		refreshCounts();

		if (pushReceiver != null) {
			IntentFilter intent = new IntentFilter();
			intent.addAction("com.rd.kx.push_serve_receiver");
			registerReceiver(pushReceiver, intent);
		}
		
		actionDispatcher = new ActionDispatcher(this);
		actionDispatcher.setListener(this);
		
		// Same view as previousButton above, restyled as a back button with a text label, an icon
		// and no background.
		backButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		backButton.setText(R.string.back);
		backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.normal_back_button_selector, 0, 0, 0);
		backButton.setBackgroundResource(0);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(videoInfo.getTitle(""));
		findViewById(R.id.btnNavigationNext).setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// parseIntent overwrites videoInfo and videoId, so the current values are saved and
		// restored. switchVideo then compares the incoming video against the one still playing,
		// and an intent without a video leaves everything unchanged.
		VideoItem currentVideo = videoInfo;
		String currentVideoId = videoId;
		parseIntent(intent);
		VideoItem incomingVideo = videoInfo;
		videoInfo = currentVideo;
		videoId = currentVideoId;
		if (incomingVideo != null) {
			switchVideo(incomingVideo);
		}
		super.onNewIntent(intent);
	}

	/***
	 * 
	 * 获取intent传来的视频信息
	 * 
	 */
	private void parseIntent(Intent intent) {
		// A null intent leaves both fields untouched.
		if (intent != null) {
			videoInfo = VideoShareHelper.videoItemFromBundle(intent.getBundleExtra("video_info_key"));
			if (videoInfo != null) {
				// The zan flag comes from the local zan database, not from the bundle.
				videoInfo.setisAlreadyZan(ZanDatabaseManager.getInstance().isZanned(videoInfo));
				videoId = videoInfo.getVid();
			} else {
				// Fallback vid used when the bundle holds no video; videoInfo itself stays null in
				// that case.
				videoId = "XNzgyODExNDY4";
			}
		}
	}

	@Override
	public void setPadHorizontalLayout() {
	}

	@Override
	public void onInitializationSuccess(YoukuPlayer arg0) {
		// Plugins are added before the player is stored and bindVideoInfo starts playback.
		addPlugins();
		player = arg0;
		bindVideoInfo();
	}

	/***
	 * 
	 * 播放当前视频
	 * 
	 */
	final void playCurrentVideo() {
		// An empty vid only shows a toast; the player is not called.
		if (TextUtils.isEmpty(videoId)) {
			Toast.makeText(this, "视频id为空", Toast.LENGTH_LONG).show();
		}
		else {
			player.playVideo(videoId);
		}
	}

	@Override
	public void onFullscreenListener() {
		enterFullscreen();
	}

	@Override
	public void onSmallscreenListener() {
		exitFullscreen();
	}

	/***
	 * 
	 * 绑定视频信息和视频封面
	 * 
	 */
	private void bindVideoInfo() {
		// Shows the loading overlay, which uiReceiver hides again on flag 1. The cover is the
		// first shot that is non-empty and starts with "http", else the thumbnail: with shots of
		// an empty entry, a bare file name and an http address, the third is chosen.
		setViewVisibility(R.id.include_youku_video_play_load, true);
		headLoader.loadImage(videoInfo.getHead(), (ImageView) findViewById(R.id.iv_Author_Head));
		String cover = videoInfo.getThumbnail();
		String[] shots = videoInfo.getVideoShots();

		if (shots != null && shots.length > 0) {
			for (int i = 0; i < shots.length; i++) {
				String shot = shots[i];
				if (!TextUtils.isEmpty(shot) && shot.startsWith("http")) {
					cover = shots[i];
					break;
				}
			}
		}

		coverUrl = cover;
		thumbnailLoader.loadImage(cover, thumbnailView);

		setText(R.id.tv_Video_Title, videoInfo.getTitle(""));
		setText(R.id.tv_Video_Time, videoInfo.getFormattime());
		setText(R.id.tv_Video_Author, videoInfo.getAuthor());
		setText(R.id.tv_Video_Play_Times, videoInfo.getFormattedViewCount());

		// Network type 0 never starts playback: the dialog either finishes the screen or shows the
		// no-comment placeholder. Type 1 asks before playing on mobile data, and any other type
		// plays at once.
		if (AppInfo.getNetworkType(this) == 0) {
			DialogUtils.showDialog(this, null, "当前无网络使用情况，无法进行播放，确定退出？", "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();

				}
			}, "继续", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					setViewVisibility(R.id.rlVideoNoCmt, true);
					setViewVisibility(R.id.ptrVideoCommentList, false);
				}
			});
		} else if (1 == AppInfo.getNetworkType(this)) {

			DialogUtils.showDialog(this, null, "您现在使用的是移动数据网络，播放需要花费流量，是否继续播放？", "继续", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					playCurrentVideo();
				}
			}, "取消", null);

		} else {

			playCurrentVideo();
		}

		// Hands the loader and chosen cover to the player plugin as well.
		PluginSimplePlayer.setVideoThumbnailArgs(thumbnailLoader, cover);

		// Before the related fragment exists, nothing is loaded here; that fragment loads on its
		// own.
		if (relatedList != null) {
			loadRelatedVideos(videoInfo.getId());
		}
	}

	@Override
	protected void onStart() {

		AppSettings.setPageName("视频详情");
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.log("登录回调detailsok", requestCode + "............." + resultCode);
		// Only a result with request and result code 20 replays the pending action that a login
		// prompt stored; other results are only logged.
		if (requestCode == 20 && resultCode == 20) {
			ActionInfo actionInfo = UserManager.getPendingAction();
			switch (actionInfo.getAction()) {
			case SHARE:
				onShareClicked();
				break;
			case CMT:
				onCommentClicked();
				break;

			case ZAN:
				onZanClicked();
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Registration here is paired with the unregister in onPause.
		if (uiReceiver != null) {
			IntentFilter intent = new IntentFilter();
			intent.addAction("video_thumbnail_boradcast_receiver_action");
			registerReceiver(uiReceiver, intent);
		}

		thumbnailLoader.setExitTasksEarly(false);
		headLoader.setExitTasksEarly(false);
		shotLoader.setExitTasksEarly(false);
		// The sync flag is true while a comment dialog is showing, so a dialog left open refreshes
		// its state on return.
		if (AppSettings.isSyncFlag()) {
			if (commentDialog != null) {
				commentDialog.refreshState();
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Each loader stops pending work early and flushes its cache while the screen is paused;
		// onResume re-enables the work.
		thumbnailLoader.setExitTasksEarly(true);
		thumbnailLoader.flushCache();
		headLoader.setExitTasksEarly(true);
		headLoader.flushCache();
		shotLoader.setExitTasksEarly(true);
		shotLoader.flushCache();
		if (uiReceiver != null) {
			unregisterReceiver(uiReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases loader caches, clears the related list and resets lastRelatedId so a later
		// screen requests a fresh page, then detaches the broadcast and action listeners.
		if (thumbnailLoader != null) {
			thumbnailLoader.closeCache();
			thumbnailLoader = null;
		}

		if (headLoader != null) {
			headLoader.closeCache();
		}

		if (shotLoader != null) {
			shotLoader.closeCache();
			shotLoader = null;
		}

		if (relatedAdapter != null) {
			relatedAdapter.clearVideos();
		}
		lastRelatedId = -1;

		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
		}
		if(actionDispatcher != null){
			actionDispatcher.setListener(null);
			actionDispatcher = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In fullscreen, Back only leaves fullscreen. Otherwise the current video is broadcast as
		// a bundle, carrying any counts changed here, before the screen closes.
		if (fullscreen) {
			exitFullscreen();
		} else {
			Intent intent = new Intent();
			intent.setAction("com.rd.kx.my_update_main_receiver");
			intent.putExtra("videoItem", videoInfo.toBundle());
			sendBroadcast(intent);
			super.onBackPressed();
		}
	}

	@Override
	public void clickView(View view) {
		// Tab buttons move the pager and check their radio directly; the page listener then slides
		// the indicator. Both comment buttons open the same flow.
		switch (view.getId()) {
		case R.id.btnNavigationPrevious: {
			onBackPressed();
			break;
		}
		case R.id.rb_Video_Details:
			viewPager.setCurrentItem(0);
			updateTabChecked(0);
			break;
		case R.id.rb_Video_Comment:
			viewPager.setCurrentItem(1);
			updateTabChecked(1);
			break;
		case R.id.rb_Video_Relation:
			viewPager.setCurrentItem(2);
			updateTabChecked(2);
			break;
		case R.id.ib_Video_Play_Zan:
			onZanClicked();
			break;
		case R.id.ib_Video_Play_Comment:
		case R.id.BtnVideoImmediatelyComment:
			onCommentClicked();
			break;
		case R.id.ib_Video_Play_Share:
			onShareClicked();
			break;
		default:
			break;
		}
	}
	
	private void onShareClicked() {
		// Not logged in: the share is stored as a pending action for onActivityResult and a login
		// dialog is shown, whose listener shares directly; logged in shares at once.
		UserSession.init();
		if (!UserSession.isLoggedIn()) {
			UserManager.setPendingAction(new ActionInfo(ActionType.SHARE, null, -1));
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareVideo();
				}
			});
		} else {
			shareVideo();
		}
	}

	private void onZanClicked() {
		// Same login gate as sharing, with zan as the pending action.
		UserSession.init();
		if (!UserSession.isLoggedIn()) {
			UserManager.setPendingAction(new ActionInfo(ActionType.ZAN, null, -1));
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					zanVideo();
				}
			});
		} else {
			zanVideo();
		}
	}
	
	private void onCommentClicked() {
		// Same login gate, with comment as the pending action and the comment dialog as the
		// result.
		UserSession.init();
		if (!UserSession.isLoggedIn()) {
			UserManager.setPendingAction(new ActionInfo(ActionType.CMT, null, -1));
			DialogUtils.showLoginDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openCommentDialog();
				}
			});
		} else {
			openCommentDialog();
		}
	}

	/***
	 * 
	 * 打开评论框
	 * 
	 */
	private void openCommentDialog() {
		// A new dialog is built on every call. Cancelling drops the reply target; dismissal also
		// clears the dialog reference and the sync flag. The flag is set after show so onResume
		// knows a dialog is open.
		commentDialog = new CommentDialog(this, commentDialogListener, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				replyComment = null;
			}

		});
		commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				commentDialog = null;
				replyComment = null;
				AppSettings.setSyncFlag(false);

			}
		});
		commentDialog.show();
		AppSettings.setSyncFlag(true);// 当前评论框处于显示状态

	}

	/***
	 * 
	 * 选择上方按钮
	 * 
	 */
	private void updateTabChecked(int tab) {
		// Keeps exactly one of the three radios checked; any other tab number changes nothing.
		switch (tab) {
		case 0:
			detailsRadio.setChecked(true);
			commentRadio.setChecked(false);
			relatedRadio.setChecked(false);
			break;
		case 1:
			detailsRadio.setChecked(false);
			commentRadio.setChecked(true);
			relatedRadio.setChecked(false);
			break;
		case 2:
			detailsRadio.setChecked(false);
			commentRadio.setChecked(false);
			relatedRadio.setChecked(true);
			break;
		default:
			break;
		}
	}

	/***
	 * 选项卡选择效果
	 */
	private void animateTabIndicator(int tab) {
		// Tab left edges are base, tabWidth+base and 2*tabWidth+base, where base centres the
		// indicator in a tab. With tabWidth 360 and indicatorWidth 120: base 120, tab 1 at 480,
		// tab 2 at 840. Going from tab 2 to tab 1 slides from 840 to 480.
		TranslateAnimation animation = null;
		
		int base = (int) ((tabWidth - indicatorWidth) / 2.0);
		int currentLeft = tabWidth + base;
		int currentRight = 2 * tabWidth + base;
		
		switch (tab) {
		case 0:
			switch (currentTab) {
			case 0:
				break;
			case 1:
				animation = new TranslateAnimation(currentLeft,base, 0, 0);
				break;
			case 2:
				animation = new TranslateAnimation(currentRight, base, 0, 0);
				break;
			}
			break;
		case 1:
			switch (currentTab) {
			case 0:
				animation = new TranslateAnimation(base,currentLeft, 0, 0);
				break;
			case 1:
				break;
			case 2:
				animation = new TranslateAnimation(currentRight, currentLeft, 0, 0);
				break;
			}
			break;
		case 2:
			switch (currentTab) {
			case 0:
				animation = new TranslateAnimation(base,currentRight, 0, 0);
				break;
			case 1:
				animation = new TranslateAnimation(currentLeft,currentRight, 0, 0);
				break;
			case 2:
				break;
			}
			break;
		default:
			break;
		}

		// The radio is checked and currentTab is updated before the animation starts, so the next
		// call measures from this tab.
		updateTabChecked(tab);
		currentTab = tab;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		tabIndicator.startAnimation(animation);
	}

	/***
	 * 
	 * 加载相关视频
	 * 
	 */
	private void loadRelatedVideos(long id) {// 相关视频
		// The shared related-items instance is re-initialised on every call with a listener bound
		// to this activity. onStart empties the adapter and shows the loading text in the
		// placeholder, and onGotVideoItem skips the video now playing.
		RelevantVideoItems.getInstance().initlize(this, new VideoItems.VideoItemLoadListener() {

			@Override
			public void onStart() {
				relatedAdapter.clearVideos();
				relatedAdapter.notifyDataSetChanged();// 刷新数据
				setViewVisibility(relatedView, R.id.rlVideoNoRelated, relatedAdapter.getCount() <= 0);// 不存在相关视频
				setViewVisibility(relatedView, R.id.ptrRelatedVideoList, relatedAdapter.getCount() > 0);// 存在相关视频
				setText(relatedView, R.id.tvVideoNoRelated, getResources().getText(R.string.video_play_load_related_video).toString());
			}

			@Override
			public void onGotVideoItem(IVideoItemInfo videoItem) {
				if (videoItem != null) {
					if (videoInfo.getId() != videoItem.getId()) {
						// Items from this source are cast to VideoItem before being added.
						VideoItem info = (VideoItem) videoItem;
						relatedAdapter.addVideo(info);
					}
				}

			}

			@Override
			public void onGetPageStart() {

			}

			@Override
			public void onGetPageFinish(boolean succ) {
				// The footer stays enabled only while the list has items; the placeholder text
				// then switches from loading to no related videos.
				relatedList.setFooterEnabled(relatedAdapter.getCount() > 0);
				updateRelatedState();
				relatedAdapter.notifyDataSetChanged();
				onFinish();

			}

			@Override
			public void onFinish() {
				relatedLoading = false;
				relatedList.finishHeaderRefresh();
				relatedList.finishFooterLoading();

			}

			@Override
			public void onError(boolean p) {
				onFinish();
			}
		});
		// A new id scrolls back to the top and requests a page; the same id only refreshes the
		// views over the existing adapter contents.
		if (lastRelatedId != id) {
			relatedList.setSelectionAfterHeaderView();
			RelevantVideoItems.getInstance().startGetPageVideos(videoInfo);
		} else {
			updateRelatedState();
			relatedAdapter.notifyDataSetChanged();// 刷新数据
		}
		lastRelatedId = id;
	}

	private void updateRelatedState() {// 改变相关视频状态

		// An empty adapter shows the placeholder with the no-related text; otherwise the list is
		// shown.
		setViewVisibility(relatedView, R.id.rlVideoNoRelated, relatedAdapter.getCount() <= 0);
		setViewVisibility(relatedView, R.id.ptrRelatedVideoList, relatedAdapter.getCount() > 0);
		setText(relatedView, R.id.tvVideoNoRelated, getResources().getText(R.string.video_play_no_related_video).toString());

	}

	/***
	 * 
	 * 提交评论
	 * 
	 */
	protected final void submitComment(EditText txt) {
		// Empty text and counts above 95 (as countWords measures them) are rejected with a
		// message: 95 passes, 96 does not. Line breaks become spaces before posting.
		String msg = txt.getText().toString();
		if (TextUtils.isEmpty(msg)) {
			DialogUtils.showMessage(this, "温馨提示", "你输入的评论为空!", 0);
			return;
		}

		long len = Numbers.countWords(msg);
		if (len > 95) {
			DialogUtils.showMessage(this, "", "字数超出限制", 0);
			return;
		}

		msg = msg.replace("\n", " ");

		if (!commentPosting) {
			final YouKuVideoPlayActivity activity = this;
			HttpCallback commentPostCallback = new HttpCallback() {
				@Override
				public void onStart() {
					commentPosting = true;
				}

				@Override
				public void onSuccess(String response) {
					try {
						JsonResponse res = new JsonResponse(response);

						// Only a result of 1 counts as success: the local comment count rises by
						// one, the list reloads, and a "data" message is shown when no "value" is
						// present.
						if (1 == res.getInt("result")) {

							videoInfo.setCmtCount(videoInfo.getCmtCount() + 1);
							commentAdapter.refresh();
							commentAdapter.notifyDataSetChanged();
							if (res.has("data") && (!res.has("value"))) {
								DialogUtils.showAlert(YouKuVideoPlayActivity.this, "", res.getString("data"));
							}

							// The list or the no-comment placeholder is chosen from the updated
							// count, then the badges are refreshed.
							if (videoInfo.getCmtCount() > 0) {
								if (relatedList != null) {
									commentList.setVisibility(View.VISIBLE);
								}
								if (commentView != null) {
									commentView.findViewById(R.id.rlVideoNoCmt).setVisibility(View.GONE);
								}
							} else {
								if (relatedList != null) {
									commentList.setVisibility(View.GONE);
								}
								if (commentView != null) {
									commentView.findViewById(R.id.rlVideoNoCmt).setVisibility(View.VISIBLE);
								}
							}

							refreshCounts();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response goes through the same retry message as a network
						// failure.
						onFailure(e, e.getMessage());
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {

					DialogUtils.showMessage(activity, "温馨提示", "提交评论失败，请重试!", 0);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after success or failure, clearing the posting guard and the reply
					// target.
					commentPosting = false;
					replyComment = null;
				}
			};

			final VideoPlatform platform = videoInfo.getPlatform();
			final String videoId = videoInfo.getVid();
			// An empty parent id posts a top-level comment; a reply sends the answered comment's
			// id.
			String parentId = "";
			if (replyComment != null) {
				replyComment.getGuid();
				parentId = replyComment.getId();
			} else {
				videoInfo.getGuid();
			}
			
			CommentApi.postComment(commentPostCallback, platform, videoId, msg,
					parentId);
		}

	}

	/***
	 * 
	 * 更新播放数量信息
	 * 
	 */
	protected final void refreshCounts() {

		// Each badge shows only for a positive count; the zan icon shows whether this video is
		// already marked zanned.
		if (videoInfo.getCmtCount() > 0) {
			commentBadge.setText(String.valueOf(videoInfo.getCmtCount()));
			commentBadge.show();
		} else {
			commentBadge.hide();
		}

		if (videoInfo.getZan() > 0) {
			zanBadge.setText(String.valueOf(videoInfo.getZan()));
			zanBadge.show();
		} else {
			zanBadge.hide();
		}

		zanButton.setImageResource(videoInfo.getisAlreadyZan() ? R.drawable.video_play_already_zan : R.drawable.video_play_zan_selector);

		// Detail labels are filled only after DetailFragment has published detailView; an empty
		// type shows "未指定".
		if (detailView != null) {
			setText(detailView, R.id.tvVideoPlayDetailedTitle, videoInfo.getTitle(""));
			setText(detailView, R.id.tvVideoPlayDetailedPlayTime, videoInfo.getDurationFormated());
			setText(detailView, R.id.tvVideoPlayDetailedUploadTime, "上传时间：" + videoInfo.getFormattime());
			setText(detailView, R.id.tvVideoPlayDetailedType, "类型：" + (TextUtils.isEmpty(videoInfo.getVideoTypes()) ? "未指定" : videoInfo.getVideoTypes()));
			setText(detailView, R.id.tvVideoPlayDetailedAuthor, "作者：" + videoInfo.getAuthor());
			setText(detailView, R.id.tvVideoPlayDetailedPlayNum, "播放量：" + videoInfo.getFormattedViewCount());
			setText(detailView, R.id.tvVideoPlayDetailedCommentNum, "评论量：" + videoInfo.getCmtCount());
			setText(detailView, R.id.tvVideoPlayDetailedZan, "赞：" + videoInfo.getZan());
		}
	}

	/***
	 * 
	 * 退出全屏幕
	 * 
	 */
	@SuppressLint("NewApi")
	private void exitFullscreen() {
		// Runs unconditionally: it restores the info area, title bar and background, drops the
		// keep-screen-on and fullscreen flags and system UI changes, then requests portrait.
		setViewVisibility(R.id.rl_Video, true);
		setViewVisibility(R.id.include_Public_Title_Bar, true);
		findViewById(R.id.ll_youku_video_player_activity).setBackgroundResource(com.youku.player.ui.R.color.main_bg_color);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (MediaUtils.isIcsOrLater()) {
			MediaUtils.getContentView(this).setSystemUiVisibility(0);
		}

		fullscreen = false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/***
	 * 进入全屏
	 */
	@SuppressLint("NewApi")
	private void enterFullscreen() {
		// Skips when already fullscreen or when sensor landscape is already requested. Otherwise
		// it keeps the screen on, hides the info area and title bar, blackens the background and
		// hides navigation, and only then requests landscape.
		if (!fullscreen && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setViewVisibility(R.id.rl_Video, false);
			findViewById(R.id.ll_youku_video_player_activity).setBackgroundDrawable(null);
			findViewById(R.id.ll_youku_video_player_activity).setBackgroundColor(android.graphics.Color.BLACK);
			setViewVisibility(R.id.include_Public_Title_Bar, false);

			if (MediaUtils.isIcsOrLater()) {
				MediaUtils.getContentView(this).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			fullscreen = true;
			runOnUiThread(exitPortraitRunnable);
		}
	}

	/***
	 * 
	 * 赞
	 * 
	 */
	protected final void zanVideo() {
		// The local zan database rejects a repeat. The count is raised on the UI thread before the
		// task runs; the background step sends the zan, sets the flag and stores the video. The
		// button is disabled until onPostExecute refreshes the badge and icon.
		if(ZanDatabaseManager.getInstance().isZanned(videoInfo)){
			DialogUtils.showMessage(YouKuVideoPlayActivity.this, "", "您已经赞过了！", 0);
			return;
		} else{
			videoInfo.setZan(videoInfo.getZan() + 1);
		}

		BackgroundTask.execute(new BackgroundTask.TaskCallback() {

			@Override
			public void onPreExecute() {
				zanButton.setEnabled(false);
				super.onPreExecute();
			}

			@Override
			public void doInBackground() {
				// 添加到赞的列表
				VideoRequests.zan(YouKuVideoPlayActivity.this, videoInfo.getVid());
				videoInfo.setisAlreadyZan(true);
				if(ZanDatabaseManager.getInstance().addZan(videoInfo)){
					Logger.log("addIntoZanList", "success!!");
				} else{
					Logger.log("addIntoZanList", "failed!!");
				}

			}

			@Override
			public void onPostExecute() {
				zanButton.setEnabled(true);
				refreshCounts();
			}

		});
	}
	
	/**
	 * 分享
	 */	
	protected final void shareVideo(){
		// Before bindVideoInfo has chosen a cover, the thumbnail's cached path is shared instead.
		String photoUrl = thumbnailLoader.getCachePath(coverUrl != null ? coverUrl : videoInfo.getThumbnail());
		MediaUtils.shareVideoItem(this, videoInfo, photoUrl);
		
		com.umeng.aux.aux_2.b(YouKuVideoPlayActivity.this, "视频详情-分享");
	}
	/**
	 * 切换到指定的视频
	 * @param newVideo
	 */
	protected final void switchVideo(VideoItem newVideo) {
		// Nothing happens when there is no current video or the new one has the same id. A Youku
		// video is rebound in place: comments, counts, title and vid are updated, and
		// bindVideoInfo replays the network check, playback and, because the id changed, the
		// related request. Any other platform opens another detail screen and closes this one.
		if (videoInfo != null && videoInfo.getId() != newVideo.getId()) {
			videoInfo = newVideo;
			if (newVideo.getPlatform() == VideoPlatform.YOUKU) {
				commentAdapter.setVideo(newVideo.getVid(), String.valueOf(newVideo.getPlatform()));
				commentAdapter.notifyDataSetChanged();
				refreshCounts();
				setText(R.id.tvTitle, videoInfo.getTitle(""));
				videoId = videoInfo.getVid();
				bindVideoInfo();
			} else {
				MediaUtils.openVideoDetailWithFlag(YouKuVideoPlayActivity.this, videoInfo, false);
				finish();
			}
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// 0 and 180 leave fullscreen and 90 and 270 enter it; any other value leaves the mode as
		// it is.
		switch (orientation) {
		case 0:// 正向
		case 180:// 反向
			exitFullscreen();
			break;
		case 90:// 倒右
		case 270:// 倒左
			enterFullscreen();
			break;
		default:
			break;
		}

	}

}
