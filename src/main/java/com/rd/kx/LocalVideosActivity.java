/*
 * Builds the personal video home screen: a header with the user's avatar and profile, a row of
 * tabs, and a pull-to-refresh list driven by a single VideoListAdapter2. Four Page objects, typed
 * 0 to 3, hold the items for the first tab's own videos, other device videos, published videos and
 * favourites. The isKxVideoTab family reads the adapter's current page type, and switchTab copies
 * the adapter's items back into the matching page before it changes page. Device videos come from
 * ScanLocalVideosTask, which splits media-store entries into cached owned or shared items and
 * plain system videos; published and favourite lists arrive from the MyVideoItems and
 * MyFavVideoItems singletons through listeners. When an author guid is passed, the tabs are hidden
 * and the screen loads that member's profile and published videos. Broadcast receivers keep counts
 * and pages in step with deletions, logins, comment notices and upload progress.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.account.UserSession;
import com.rd.account.AvatarUploader;
import com.rd.common.UserManager;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.BitmapSaver;
import com.rd.common.Logger;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.util.ImageIntentUtil;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.storage.SdCardUtils;
import com.rd.account.CountStats;
import com.rd.discuss.DiscussNotify;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.ImageManager;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.util.CameraUtils;
import com.rd.kx.util.PlayerUtils;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.util.DeviceSupport;
import com.rd.kx.adapter.VideoListAdapter2;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.model.IVideoItemInfo;
import com.rd.model.MyFavVideoItems;
import com.rd.model.MyVideoItems;
import com.rd.model.Page;
import com.rd.model.VideoItemInfoLoadListener;
import com.rd.model.VideoPlatform;
import com.rd.xpkuisdk.ui.CircleImageView;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.ExtTextView;
import com.rd.ui.MyRadioGroup;
import com.rd.ui.TabHeaderView;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import com.rd.net.HttpPoster;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view is looked up once in onCreate and kept in a field, so later methods and receivers
 * rely on onCreate having run. pageName, which is assigned there, is not declared in this class.
 */
public class LocalVideosActivity extends BaseActivity
{

	/**
	 * Made visible only on another author's profile; showWorksCount writes into it with a "作品："
	 * prefix.
	 */
	ExtTextView worksCountView;
	private ExtTextView userIdView;
	/**
	 * Cursor-backed list of media-store videos. scanLocalVideos closes the previous list before
	 * opening a new one, and onDestroy closes the last, so at most one is open at a time.
	 */
	private GalleryImageList imageList;
	/**
	 * Set when a scan is created and cleared by onPostExecute. scanLocalVideos starts nothing
	 * while this is set, so two tasks never fill localVideoList and scannedVideoList at once.
	 */
	private ScanLocalVideosTask loadTask;
	private VideoScrollListener scrollListener;

	/**
	 * Output file handed to the camera app. It is saved in onSaveInstanceState and restored in
	 * onCreate, so the crop step for request 6 still finds it if the screen was recreated while
	 * the camera was open.
	 */
	File photoFile;

	public static String SHOW_CREATE_MAIN_LAYOUT = "show_create_main_layout";
	// 显示已经获取过的视频
	Page kxVideoPage;
	Page localVideoPage;
	Page uploadedPage;
	Page collectedPage;
	/**
	 * Set to true by refreshVideos(true) when it starts a scan and back to false in onPostExecute.
	 * While it is true, a further refreshVideos(true) only ends the pull indicator.
	 */
	private boolean loaded;
	/**
	 * Registered only on the user's own profile (authorGuid null), which is why onDestroy checks
	 * it for null before unregistering.
	 */
	private DiscussCountReceiver discussReceiver;
	private TextView discussCountView;// 评论显示数目
	private MyRadioGroup tabGroup;
	LinearLayout headerView;
	private LinearLayout footerView;
	/**
	 * updateLocalCount shows exactly one of these two. The footer's load button appears when more
	 * than one system video is listed, and the scan button appears otherwise.
	 */
	RelativeLayout loadLocalButton, scanLocalButton;

	private TextView titleView;

	/**
	 * Drop-down under the first tab with two options. Each option retitles kxVideoRadio, and
	 * switchTab later reads that title to decide whether the first tab reloads own videos or
	 * system videos.
	 */
	LocalVideoPopup localPopup;
	TextView kxVideoNumView, uploadVideoNumView, collectVideoNumView;
	ImageView kxVideoBottom, uploadVideoBottom, collectVideoBottom;
	private TextView hintView;
	TextView showSquareView, createVideoView;
	private TextView navigationView;
	private TextView uploadProgressView;
	/**
	 * True from the first progress broadcast until a completion, failure or timeout message
	 * arrives; the two CountDownTimers only keep cycling while it is true.
	 */
	private boolean uploading;
	private String topicName;

	private RelativeLayout bottomLayout;
	private RelativeLayout titleBar;
	TextView kxVideoOption, localVideoOption;

	private VideoItemInfoLoadListener myVideoLoadListener;
	private VideoItemInfoLoadListener favVideoLoadListener;

	/**
	 * When set, the help button reads "相机" and finishes this screen with RESULT_OK.
	 */
	private boolean fromLiveCamera = false;

	/**
	 * Each loader has its exit-early flag set in onPause and cleared in onResume, and its cache
	 * closed in onDestroy. VideoScrollListener pauses thumbnailLoader, headImageLoader and
	 * videoImageLoader during a fling.
	 */
	protected ImageLoader headImageLoader;
	protected ImageLoader myHeadImageLoader;
	protected ImageLoader videoImageLoader;
	protected ImageLoader userHeadImageLoader;

	public final String tag = LocalVideosActivity.class.getSimpleName();

	LinearLayout headerLayout;

	TabHeaderView tabHeaderView;

	Bitmap avatarBitmap;

	ThumbnailLoader thumbnailLoader;

	private ExtButton helpButton;
	RadioButton uploadRadio, kxVideoRadio, collectRadio;
	PullToRefreshListView videoListView;

	RelativeLayout noVideoLayout;

	VideoListAdapter2 videoAdapter;
	CircleImageView userHeadView;
	TextView emptyHintView;

	/**
	 * In videoDeleteReceiver, uploadType and collectType are matched against the broadcast's
	 * "type" extra when "onlyself" is true; when it is false, the receiver compares that extra
	 * with the literals 0 and 1 instead.
	 */
	private final int kxType = 2;
	private final int localType = 6;
	private final int uploadType = 2;
	private final int collectType = 3;

	private ExtTextView userNameView;
	TextView loginButton;
	private ExtTextView addressView;
	/**
	 * Null means the logged-in user's own screen. A value means another member's profile, with the
	 * tabs hidden and only that member's published videos loaded.
	 */
	String authorGuid = null;
	int selectedTab = 0;
	/**
	 * True while the option popup is closed. toggleLocalPopup(true, ...) clears it, and both the
	 * dismiss listener and toggleLocalPopup(false, ...) set it again. kxVideoRadio opens the popup
	 * only when this is true.
	 */
	boolean popupDismissed = true;

	/**
	 * Screen position of the header, recorded after the first layout. LocalVideoPopup.update
	 * clamps its y to popupLocation[1], so the popup is never placed above the header's top edge.
	 */
	int[] popupLocation = new int[2];

	protected boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the photo that the camera app may still be taking when this screen is made again
		photoFile = savedInstanceState == null ? null : (File) savedInstanceState.getSerializable("photoFile");
		// These extras choose the mode: a non-empty author guid switches to that member's profile,
		// and topicName is passed on to the adapter.
		authorGuid = getIntent().getStringExtra("作者的guid");
		topicName = getIntent().getStringExtra("参与话题..");

		// Initialised before any scan can run, because scanVideoFiles asks this same manager to
		// load and match cached items.
		VideoListManager.getInstance().initialize(this);

		fromLiveCamera = getIntent().getBooleanExtra("fromlivecamera", false);

		pageName = getString(R.string.activity_page_name_main_entry);
		setContentView(R.layout.activity_local_videos);

		uploadProgressView = (TextView) findViewById(R.id.tvUpload);
		ViewGroup.LayoutParams params = uploadProgressView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The progress strip takes the status bar's height, so it sits where the status bar was
		// while the upload receiver sets FLAG_FULLSCREEN. A reported height of 0 falls back to
		// WRAP_CONTENT so the strip still gets a size.
		params.height = AppInfo.getStatusBarHeight(this);
		if (params.height == 0)
		{
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		uploadProgressView.setLayoutParams(params);
		uploadProgressView.setVisibility(View.VISIBLE);
		bottomLayout = (RelativeLayout) findViewById(R.id.include_main_video_bottom_layout);
		titleBar = (RelativeLayout) findViewById(R.id.main_entry_title_bar);
		titleView = (TextView) findViewById(R.id.tvMainTitle);
		ImageCache.ImageCacheConfig imageCacheConfig;
		//本地缩略图路径
		imageCacheConfig = new ImageCache.ImageCacheConfig(this, "local_video_thumbnails");
		imageCacheConfig.setMemCacheSizePercent(0.1f);

		// 512 by 288 is a 16:9 shape (512 / 16 = 32 and 288 / 9 = 32); videoImageLoader below uses
		// the same size.
		thumbnailLoader = new ThumbnailLoader(this, 512, 288);

		thumbnailLoader.setImageFadeIn(true);

		thumbnailLoader.setLoadingImage(com.rd.kx.R.drawable.loading_video);

		thumbnailLoader.addImageCache(this, imageCacheConfig);

		//用户头像按钮路径
		ImageCache.ImageCacheConfig hedCacheConfig = new ImageCache.ImageCacheConfig(this, "http_head_thumbnail");
		hedCacheConfig.setMemCacheSizePercent(0.1f);
		headImageLoader = new ImageLoader(this, 56, 56);

		headImageLoader.setImageFadeIn(true);

		headImageLoader.setLoadingImage(R.drawable.main_video_head_def);

		headImageLoader.addImageCache(this, hedCacheConfig);

		//用户自己头像的按钮路径
		ImageCache.ImageCacheConfig myHedCacheConfig = new ImageCache.ImageCacheConfig(this, "http_head_thumbnail");
		myHedCacheConfig.setMemCacheSizePercent(0.1f);
		myHeadImageLoader = new ImageLoader(this, 56, 56);
		myHeadImageLoader.setImageFadeIn(true);
		myHeadImageLoader.setLoadingImage(R.drawable.my_video_user_head_def);
		myHeadImageLoader.addImageCache(this, myHedCacheConfig);
		//视频详情--视频播放之前的截图
		videoImageLoader = new ImageLoader(this, 512, 288);
		videoImageLoader.setImageFadeIn(true);
		videoImageLoader.setLoadingImage(R.drawable.loading_video);
		videoImageLoader.addImageCache(this, myHedCacheConfig);

		//搜索到得用户得头像
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this,
				"http_user_thumbnail");
		config.setMemCacheSizePercent(0.1f);
		userHeadImageLoader = new ImageLoader(this, 150, 150);
		userHeadImageLoader.setImageFadeIn(true);
		userHeadImageLoader.setLoadingImage(R.drawable.my_video_user_head_def);
		userHeadImageLoader.addImageCache(this, config);

		// 快秀视频
		kxVideoPage = new Page();
		// Type 0 marks the first tab's own-video list; isKxVideoTab tests for exactly this value.
		kxVideoPage.setType(0);

		// 本地视频
		localVideoPage = new Page();
		localVideoPage.setType(1);

		uploadedPage = new Page();
		uploadedPage.setType(2);

		collectedPage = new Page();
		collectedPage.setType(3);

		// The popup content is inflated once here. Its two options set the adapter page and
		// retitle kxVideoRadio, and switchTab's rbKXVideo case reads that title back.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(
				R.layout.local_video_accidents_option, null);

		kxVideoOption = (TextView) contentView
				.findViewById(R.id.tvKXVideoOption);
		localVideoOption = (TextView) contentView
				.findViewById(R.id.tvLocalVideoOption);
		kxVideoOption.setSelected(true);
		kxVideoOption.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				kxVideoOption.setSelected(true);
				localVideoOption.setSelected(false);
				// toggleLocalPopup(false, null) sets the down arrow and popupDismissed directly,
				// even when the dismiss call above had nothing to close.
				localPopup.dismiss();
				toggleLocalPopup(false, null);
				kxVideoRadio.setText(getString(R.string.main_entry_kx_video));
				videoAdapter.setPage(kxVideoPage, thumbnailLoader);
				DialogUtils.showLoading(LocalVideosActivity.this, "加载中...");
				// Starts a scan unless one is already running; in that case refreshVideos only
				// ends the pull indicator.
				refreshVideos(true);
			}
		});
		localVideoOption.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				kxVideoOption.setSelected(false);
				localVideoOption.setSelected(true);
				localPopup.dismiss();
				toggleLocalPopup(false, null);
				kxVideoRadio.setText(getString(R.string.main_entry_local_video));
				videoAdapter.setPage(localVideoPage, thumbnailLoader);
				// Items kept from an earlier visit are shown at once, and only an empty or missing
				// list triggers a new scan.
				if (localVideoPage.getItems() != null && localVideoPage.getItems().size() != 0)
				{
					showPage(localVideoPage);
				}
				else
				{
					DialogUtils.showLoading(LocalVideosActivity.this, "加载中...");
					refreshVideos(true);
				}
			}
		});
		if (localPopup == null)
		{
			localPopup = new LocalVideoPopup(contentView);
			// The width is the full screen width; dividing by 1f and rounding leaves it unchanged,
			// so 1080 pixels stays 1080.
			localPopup.setWidth(Math.round(getResources().getDisplayMetrics().widthPixels
					/ 1f));
			localPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.local_video_popup_height));
			localPopup.setBackgroundDrawable(new BitmapDrawable());
		}

		helpButton = (ExtButton) findViewById(R.id.btnMianHelp);
		// The label reflects the mode, but the click handler below tests authorGuid before
		// fromLiveCamera.
		if (fromLiveCamera)
		{
			helpButton.setText("相机");
		}
		else if (authorGuid != null)
		{
			helpButton.setText("返回");
		}
		else
		{
			helpButton.setText("首页");
		}
		helpButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An author profile just closes. Coming from the live camera closes with
				// RESULT_OK. Otherwise MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which
				// finishes any activities stacked above an existing MainActivity instance.
				if (authorGuid != null)
				{
					LocalVideosActivity.this.finish();
					overridePendingTransition(0, 0);
					return;
				}

				if (fromLiveCamera)
				{
					setResult(RESULT_OK);
					LocalVideosActivity.this.finish();
					overridePendingTransition(0, 0);
					return;
				}
				Intent intent = new Intent(LocalVideosActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				overridePendingTransition(0, 0);
			}
		});

		// Inflated without a parent because it becomes the list's header view below, so it scrolls
		// away together with the videos.
		headerView = (LinearLayout) getLayoutInflater().inflate(

		R.layout.main_entry_tab_layer, null);

		userHeadView = (CircleImageView) headerView
				.findViewById(R.id.user_head);

		tabHeaderView = new TabHeaderView(this, null);

		headerLayout = (LinearLayout) headerView.findViewById(R.id.thelinear);

		headerLayout.addView(tabHeaderView);

		// Only the user's own profile makes the avatar clickable: a tap leads to login or to the
		// gallery/camera chooser for a new avatar.
		if (authorGuid == null)
		{

			userHeadView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// 选项窗口显示时，点击头像先关闭选项窗口
					if (localPopup.isShowing())
					{
						// The tap is used up only when the popup is showing and popupDismissed is
						// already true. When toggleLocalPopup opened it, the flag is false, so the
						// tap goes on to the login check with the popup still open.
						if (popupDismissed)
						{
							localPopup.dismiss();
							return;
						}
						popupDismissed = false;
					}
					// Guests get the login prompt; logged-in users get the avatar source chooser.
					if (!UserSession.isLoggedIn())
					{
						UserSession.showLogin(LocalVideosActivity.this,
								R.string.login_info_hint_1);
					}
					else
					{
						showHeadImageChooser();
					}
				}
			});
			headerLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// On another member's profile the avatar only displays that member's image and takes
			// no taps.
			headerLayout.setVisibility(View.GONE);

			userHeadView.setOnClickListener(null);
			userHeadView.setClickable(false);
		}

		userNameView = (ExtTextView) headerView
				.findViewById(R.id.tvUserNameAndSex);

		// Kept hidden until updateLoginState or memberInfoCallback has a name to show.
		userNameView.setVisibility(View.GONE);

		loginButton = (TextView) headerView
				.findViewById(R.id.btnLoginOrEidtUserInfo);
		// The same button logs in a guest or opens the account screen for a logged-in user;
		// updateLoginState switches its text to match.
		loginButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!UserSession.isLoggedIn())
				{
					UserSession.showLogin(LocalVideosActivity.this,
							R.string.login_info_hint_1);
				}
				else
				{
					Intent intent = new Intent(LocalVideosActivity.this,
							MyAccountActivity.class);
					startActivity(intent);
				}
			}
		});

		navigationView = (TextView) findViewById(R.id.tv_local_video_navigation);
		navigationView.setCompoundDrawables(null, PlayerUtils
				.loadDrawable(this, R.drawable.main_local_button_bg_p), null, null);

		hintView = (TextView) headerView
				.findViewById(R.id.tvShowUserInfohint);
		addressView = (ExtTextView) headerView.findViewById(R.id.tv_userAddress);

		worksCountView = (ExtTextView) headerView.findViewById(R.id.tv_userWorksNumber);

		userIdView = (ExtTextView) headerView.findViewById(R.id.tv_userid);

		tabGroup = (MyRadioGroup) headerView.findViewById(R.id.rgLocalVideo);

		discussCountView = (TextView) headerView
				.findViewById(R.id.toast_show_count);

		kxVideoRadio = (RadioButton) headerView.findViewById(R.id.rbKXVideo);
		// The setCompoundDrawablesWithIntrinsicBounds arguments run left, top, right, bottom: the
		// selection icon sits on top and the arrow on the right. The arrow is upward_c while the
		// popup is open, down_c when the popup is closed on this tab, and down_n when another tab
		// is checked.
		kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
				null,
				getResources().getDrawable(R.drawable.local_video_selected),
				getResources().getDrawable(
						R.drawable.local_video_accidents_upward_c), null);

		kxVideoRadio.setText(getString(R.string.main_entry_kx_video));

		// Each tap, including a tap on the already-checked first tab, toggles the option popup. It
		// opens only when popupDismissed says the last popup has fully closed.
		kxVideoRadio.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (localPopup.isShowing())
				{
					toggleLocalPopup(false, null);
				}
				else
				{
					if (popupDismissed)
					{
						toggleLocalPopup(true, v);
					}
				}
			}

		});

		uploadRadio = (RadioButton) headerView
				.findViewById(R.id.rbUploadVideo);

		collectRadio = (RadioButton) headerView
				.findViewById(R.id.rbMyCollectingVideo);

		kxVideoNumView = (TextView) headerView.findViewById(R.id.tvKXVideoNum);
		// The first tab starts selected: its count view is marked and its underline shown,
		// matching the adapter's initial kxVideoPage.
		kxVideoNumView.setSelected(true);
		uploadVideoNumView = (TextView) headerView
				.findViewById(R.id.tvUploadVideoNum);
		collectVideoNumView = (TextView) headerView
				.findViewById(R.id.tvMyCollectingVideoNum);

		kxVideoBottom = (ImageView) headerView
				.findViewById(R.id.ivKXVideoBottom);
		kxVideoBottom.setVisibility(View.VISIBLE);
		uploadVideoBottom = (ImageView) headerView
				.findViewById(R.id.ivUploadVideoBottom);
		collectVideoBottom = (ImageView) headerView
				.findViewById(R.id.ivMyCollectingVideoBottom);

		// Every change of checked tab goes through switchTab, which saves the old page and loads
		// the new one.
		tabGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId)
			{
				switchTab(checkedId);
			}
		});

		footerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.local_bottom, null);

		loadLocalButton = (RelativeLayout) footerView
				.findViewById(R.id.rlLoadLocalVideo);

		// Both local-video buttons stay hidden until updateLocalCount decides which one fits the
		// current count.
		loadLocalButton.setVisibility(View.GONE);
		loadLocalButton.setOnClickListener(onLoadClickListener);

		scanLocalButton = (RelativeLayout) findViewById(R.id.rlScanLocalVideo);
		scanLocalButton.setVisibility(View.GONE);
		scanLocalButton.setOnClickListener(onLoadClickListener);

		showSquareView = (TextView) findViewById(com.rd.kx.R.id.tv_video_show_square);
		showSquareView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CameraUtils.openSquare(LocalVideosActivity.this);
			}
		});

		createVideoView = (TextView) findViewById(com.rd.kx.R.id.tv_main_video_create);
		createVideoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CameraUtils.startCreate(LocalVideosActivity.this);
			}
		});

		// Square and create stay disabled for the first 1000 ms after creation; the posted
		// runnable re-enables both.
		showSquareView.setEnabled(false);
		createVideoView.setEnabled(false);
		createVideoView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showSquareView.setEnabled(true);
				createVideoView.setEnabled(true);
			}
		}, 1000L);

		// 视频就列表
		videoListView = (PullToRefreshListView) findViewById(R.id.lvMyVideoList1);
		// 设置脚部和头部

		((ListView) videoListView.getRefreshableView()).addFooterView(footerView);

		((ListView) videoListView.getRefreshableView()).addHeaderView(headerView);

		videoAdapter = new VideoListAdapter2(
				this, thumbnailLoader,
				headImageLoader);

		videoAdapter.setTopic(topicName);

		videoAdapter.setSelectMode(false);

		// The adapter starts on page type 0, so the first tab is the active one until switchTab or
		// a popup option changes it.
		videoAdapter.setPage(kxVideoPage, thumbnailLoader);
		videoListView.setAdapter(videoAdapter);

		noVideoLayout = (RelativeLayout) findViewById(com.rd.kx.R.id.rlNoVideoList);
		headerView.post(new Runnable()
		{

			@Override
			public void run()
			{
				// 记录头部位置，选项窗口不会显示在它上方
				headerView.getLocationOnScreen(popupLocation);
			}
		});

		emptyHintView = (TextView) findViewById(R.id.tvNoVideosHint);

		// Receives the adapter twice, through the constructor and setAdapter, both with the same
		// object; it forwards scroll state to the adapter and keeps the popup anchored.
		scrollListener = new VideoScrollListener(videoAdapter,
				(ListView) videoListView.getRefreshableView());

		scrollListener.setAdapter(videoAdapter);

		// Author mode hides login and tabs, shows profile fields and fetches member info.
		// memberInfoCallback then switches the adapter to uploadedPage and loads that member's
		// published videos.
		if (!TextUtils.isEmpty(authorGuid))
		{

			titleBar.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);

			loginButton.setVisibility(View.GONE);
			tabGroup.setVisibility(View.GONE);

			userNameView.setText("");

			DialogUtils.showLoading(this, "加载中");
			addressView.setVisibility(View.VISIBLE);
			worksCountView.setVisibility(View.VISIBLE);
			userIdView.setVisibility(View.VISIBLE);

			// The loading dialog shown above is dismissed by whichever memberInfoCallback branch
			// finishes.
			AvatarUploader.getUserInfo(memberInfoCallback, authorGuid);
		}
		else
		{

			// Own-profile mode shows the bottom bar, watches comment-count broadcasts and loads
			// the login-dependent header before scanning.
			if (titleBar.getVisibility() == View.VISIBLE)
			{
				titleBar.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
			loginButton.setVisibility(View.VISIBLE);

			updateDiscussCount();
			IntentFilter intentFilter = new IntentFilter(DiscussNotify.ACTION);
			discussReceiver = new DiscussCountReceiver();
			registerReceiver(discussReceiver, intentFilter);

			updateLoginState();
			// refreshVideos(false) only schedules setRefreshing after 300 ms. The pull-to-refresh
			// library then calls onRefresh below, which for the first two tabs calls
			// refreshVideos(true) and so starts the scan.
			refreshVideos(false);
		}

		videoListView.setOnScrollListener(scrollListener);

		videoListView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The first two tabs rescan device videos directly; the other tabs go through
				// reloadVideos, which first checks for a network.
				if (isKxVideoTab() || isLocalVideoTab())
				{
					refreshVideos(true);
				}
				else
				{
					reloadVideos();
				}
			}
		});

		if (authorGuid == null)
		{

			// This is a second request after layout. If the first one has already started a scan,
			// loaded is true and the call only ends the pull indicator instead of scanning again.
			videoListView.post(new Runnable()
			{

				@Override
				public void run()
				{
					refreshVideos(false);
				}
			});

			kxVideoRadio.post(new Runnable()
			{

				@Override
				public void run()
				{
					// A simulated tap after layout: popupDismissed is still true, so
					// kxVideoRadio's click handler opens the option popup under the first tab.
					kxVideoRadio.performClick();
				}
			});
		}

		if (!DeviceSupport.isSystemSupported() || !DeviceSupport.isDeviceSupported())
		{
			// Unsupported systems or devices get a 2000 ms notice; the screen still finishes
			// setting up.
			DialogUtils.showMessage(this,
					getString(R.string.app_name),
					getString(R.string.unsupport_version),
					2000);
		}

		// Cleared here so only a login broadcast received after creation makes onResume rebuild
		// the login state.
		needRefresh = false;
		// The login action name includes the product type, so this screen hears only its own
		// product's login and logout broadcasts.
		registerReceiver(loginReceiver,
				new IntentFilter("登录。注销action" + UserSession.getProductType()));

		registerReceiver(refreshAdapterReceiver, new IntentFilter(
				"上传完成后刷新适配器数据"));

		// The three actions are told apart inside videoDeleteReceiver: a single-item delete with
		// counts, a delete that triggers a rescan, and a plain rescan request.
		IntentFilter filter = new IntentFilter();

		filter.addAction("VideoListAdapter删除视频的action");
		filter.addAction("delete_videoitem_update_myvideo");
		filter.addAction("update_action");

		registerReceiver(videoDeleteReceiver, filter);

		// A storage that cannot be written to is reported but does not stop setup; scanVideoFiles
		// checks it again and shows its own failure hint.
		if (!SdCardUtils.canWrite(false))
		{
			DialogUtils.showMessage(this, getString(R.string.app_name),
					getString(R.string.record_no_external_storage),
					2000);
		}

		// Warns for 5000 ms when the app's cache root is not on external storage.
		if (!AppCacheDir.isExternal(AppCacheDir.getRootPath()))
		{
			DialogUtils.showMessage(this, getString(R.string.app_name),
					getString(R.string.record_use_internal_storage),
					5000);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addDataScheme("file");

		// These calls undo onPause's exit-early flags so the loaders resume their work.
		thumbnailLoader.setExitTasksEarly(false);
		headImageLoader.setExitTasksEarly(false);
		videoImageLoader.setExitTasksEarly(false);
		userHeadImageLoader.setExitTasksEarly(false);
		// The shared refresh flag is cleared only on the user's own screen; the upload receiver
		// sets it again when an upload completes.
		if (TextUtils.isEmpty(authorGuid))
		{
			AppSettings.setNeedRefresh(false);
		}
		// The notice is hidden first; updateDiscussCount shows it again only for a logged-in owner
		// with a positive comment count.
		discussCountView.setVisibility(View.GONE);
		updateDiscussCount();
		// needRefresh is set by loginReceiver, so a login or logout elsewhere rebuilds the header
		// and tab data once on return.
		if (needRefresh)
		{
			updateLoginState();
			needRefresh = false;
		}
		uploadProgressView.setVisibility(View.GONE);
		// With no upload running, the strip gets the idle hint text and a wrap-content width; the
		// runnable is posted with a 0 ms delay, so it runs after the current message.
		if (!UserManager.getInstance().isUploading())
		{
			final TextView textView = (TextView) findViewById(R.id.tvUpload);
			textView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					textView.setText(getString(R.string.upload_hint_4));
					textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			}, 0);
		}
		/** 刷新界面 */
		updateDiscussCount();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Players are stopped before the loaders pause, so no video keeps playing behind another
		// screen.
		if (videoAdapter != null)
		{
			videoAdapter.stopAllPlayers();
		}
		// Each loader stops its pending work early and writes its cache out while the screen is
		// hidden.
		thumbnailLoader.setExitTasksEarly(true);
		thumbnailLoader.flushCache();
		headImageLoader.setExitTasksEarly(true);
		headImageLoader.flushCache();
		videoImageLoader.setExitTasksEarly(true);
		videoImageLoader.flushCache();
		userHeadImageLoader.setExitTasksEarly(true);
		userHeadImageLoader.flushCache();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the camera output file survives recreation; tabs and lists are rebuilt from scratch
		// in onCreate.
		outState.putSerializable("photoFile", photoFile);
	}

	@Override
	protected void onDestroy()
	{
		// Each loader's cache is closed and the field nulled, so a repeated call finds nothing
		// left to close.
		if (thumbnailLoader != null)
		{
			thumbnailLoader.closeCache();
			thumbnailLoader = null;
		}
		if (headImageLoader != null)
		{
			headImageLoader.closeCache();
			headImageLoader = null;
		}
		if (videoImageLoader != null)
		{
			videoImageLoader.closeCache();
			videoImageLoader = null;
		}
		if (userHeadImageLoader != null)
		{
			userHeadImageLoader.closeCache();
			userHeadImageLoader = null;
		}

		// Calls the task's onCancelled hook and drops the reference; scanVideoFiles also stops its
		// loop once imageList becomes null.
		if (loadTask != null)
		{
			loadTask.cancelNotify(true);
			loadTask = null;
		}
		if (imageList != null)
		{
			imageList.close();
			imageList = null;
		}

		// These three receivers are registered unconditionally in onCreate, so they are
		// unregistered without checks.
		unregisterReceiver(videoDeleteReceiver);

		unregisterReceiver(refreshAdapterReceiver);

		unregisterReceiver(loginReceiver);
		// Only registered on the user's own profile, hence the null check.
		if (discussReceiver != null)
		{
			unregisterReceiver(discussReceiver);
			discussReceiver = null;
		}
		authorGuid = null;
		topicName = null;
		// The popup is dismissed only when it is showing and is nulled in that case alone.
		if (localPopup.isShowing())
		{
			localPopup.dismiss();
			localPopup = null;
		}
		if (uploadProgressReceiver != null)
		{
			unregisterReceiver(uploadProgressReceiver);
			uploadProgressReceiver = null;
		}

		// The cropped avatar bitmap is recycled only if one was made and not yet recycled.
		if (avatarBitmap != null && !avatarBitmap.isRecycled())
		{
			avatarBitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// While a video is playing, back only stops the players.
		if (!videoAdapter.isPlaying())
		{
			// While main_layout is hidden, back goes to the adapter's comment-panel toggle instead
			// of leaving the screen.
			if (findViewById(R.id.main_layout).getVisibility() == View.GONE)
			{
				videoAdapter.toggleCommentPanel();
			}
			else
			{
				// On the user's own screen (not from the live camera), back also brings
				// MainActivity forward. CLEAR_TOP with SINGLE_TOP hands the intent to an existing
				// instance instead of creating another, and super.onBackPressed then finishes this
				// screen.
				if (authorGuid == null && !fromLiveCamera)
				{
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(0, 0);

				}

				super.onBackPressed();
			}

		}
		else
		{
			videoAdapter.stopAllPlayers();
		}
	}

	private void updateLoginState()
	{
		// The published and favourite pages are emptied first, so an account change never shows
		// the previous account's lists.
		if (uploadedPage.getItems() != null)
		{
			uploadedPage.getItems().clear();
		}
		if (collectedPage.getItems() != null)
		{
			collectedPage.getItems().clear();
		}

		// Logged in: the header shows avatar, name and address, and the current tab reloads from
		// the server if it is the published or favourites tab.
		if (UserSession.isLoggedIn())
		{
			headerLayout.setVisibility(View.VISIBLE);

			tabHeaderView.refresh();

			hintView.setVisibility(View.GONE);
			// The avatar is loaded through userHeadImageLoader at 150 by 150, the same loader
			// memberInfoCallback uses for other members.
			userHeadImageLoader.loadImage(UserSession.getAvatarUrl(), userHeadView);

			userNameView.setVisibility(View.VISIBLE);

			userNameView
					.setText(UserSession.getUserName());

			addressView.setText(UserSession.getAddress());

			loginButton.setText(getString(R.string.account_manage));

			// Both server tabs allow pulling from both ends; the loading dialog is dismissed by
			// the load listener.
			if (isUploadTab())
			{
				videoListView.setMode(Mode.BOTH);

				noVideoLayout.setVisibility(View.GONE);
				DialogUtils.showLoading(this, "加载中...");
				loadMyVideos(true);
			}
			else if (isCollectTab())
			{
				videoListView.setMode(Mode.BOTH);

				noVideoLayout.setVisibility(View.GONE);

				DialogUtils.showLoading(this, "加载中...");

				loadFavoriteVideos(true);
			}

		}
		else
		{
			// Logged out: the header is hidden, the guest hint and login text are shown, and the
			// server tabs lose their counts.
			headerLayout.setVisibility(View.GONE);

			hintView.setText(getResources().getString(
					R.string.local_video_show_no_login_hintinfo));

			hintView.setVisibility(View.VISIBLE);

			collectVideoNumView.setVisibility(View.GONE);

			uploadVideoNumView.setVisibility(View.GONE);
			userHeadImageLoader.loadImage("", userHeadView);

			userNameView.setVisibility(View.GONE);

			titleView.setText(R.string.personal_home_page);

			userNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);

			loginButton.setText(getString(R.string.login));

			// Guests can still pull to rescan device videos, but pulling is disabled on the server
			// tabs.
			if (isKxVideoTab() || isLocalVideoTab())
			{
				videoListView.setMode(Mode.PULL_FROM_START);
			}
			else
			{
				videoListView.setMode(Mode.DISABLED);
			}

			uploadRadio.setText(getString(R.string.main_entry_upload_videos));

			collectRadio.setText(getString(R.string.main_entry_mycollecting));

			// A guest on a server tab sees an empty list with the not-logged-in hint.
			if (isUploadTab() || isCollectTab())
			{
				videoAdapter.clearItems();
				videoAdapter.notifyDataSetChanged();
				emptyHintView.setText(R.string.nologindataerror);
				noVideoLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void switchTab(int checkedId)
	{
		// 保存切换前页面的数据
		Page page = videoAdapter.copyPage();
		// A fresh ArrayList is filled from the adapter's page, so the saved page keeps its items
		// after the adapter's clearItems below.
		ArrayList<IVideoItemInfo> items = new ArrayList<IVideoItemInfo>();
		items.addAll(page.getItems());
		if (page.getType() == 0)
		{
			kxVideoPage.setItems(items);
		}
		else if (page.getType() == 1)
		{
			localVideoPage.setItems(items);
		}
		else if (page.getType() == 2)
		{
			uploadedPage.setItems(items);
		}
		else if (page.getType() == 3)
		{
			collectedPage.setItems(items);
		}
		// The adapter is emptied and both local-video buttons hidden before the new tab loads;
		// updateLocalCount shows one of the buttons again if the local tab ends up chosen.
		videoAdapter.clearItems();
		videoAdapter.notifyDataSetChanged();
		loadLocalButton.setVisibility(View.GONE);
		scanLocalButton.setVisibility(View.GONE);
		switch (checkedId)
		{
		// The first switch only updates visuals: arrow drawable, selected count view and
		// underline. Leaving the first tab also closes its popup.
		case R.id.rbKXVideo:
			kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(R.drawable.local_video_selected),
					getResources().getDrawable(
							R.drawable.local_video_accidents_down_c), null);
			kxVideoNumView.setSelected(true);
			uploadVideoNumView.setSelected(false);
			collectVideoNumView.setSelected(false);
			kxVideoBottom.setVisibility(View.VISIBLE);
			uploadVideoBottom.setVisibility(View.GONE);
			collectVideoBottom.setVisibility(View.GONE);
			break;
		case R.id.rbUploadVideo:
			if (localPopup.isShowing())
			{
				localPopup.dismiss();
			}
			kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(R.drawable.local_video_selected),
					getResources().getDrawable(
							R.drawable.local_video_accidents_down_n), null);
			kxVideoNumView.setSelected(false);
			uploadVideoNumView.setSelected(true);
			collectVideoNumView.setSelected(false);
			kxVideoBottom.setVisibility(View.GONE);
			uploadVideoBottom.setVisibility(View.VISIBLE);
			collectVideoBottom.setVisibility(View.GONE);
			break;
		case R.id.rbMyCollectingVideo:
			if (localPopup.isShowing())
			{
				localPopup.dismiss();
			}
			kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(R.drawable.local_video_selected),
					getResources().getDrawable(
							R.drawable.local_video_accidents_down_n), null);
			kxVideoNumView.setSelected(false);
			uploadVideoNumView.setSelected(false);
			collectVideoNumView.setSelected(true);
			kxVideoBottom.setVisibility(View.GONE);
			uploadVideoBottom.setVisibility(View.GONE);
			collectVideoBottom.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// The second switch loads data for the chosen tab.
		switch (checkedId)
		{
		case R.id.rbKXVideo:
			// If the popup is showing, this change only closes it. Otherwise the radio's current
			// title decides between own videos, which always rescan, and system videos, which
			// reuse saved items when there are any.
			if (!localPopup.isShowing())
			{
				String title = kxVideoRadio.getText().toString();
				videoListView.setMode(Mode.PULL_FROM_START);
				if (getString(R.string.main_entry_kx_video).equals(title))
				{
					videoAdapter.setPage(kxVideoPage, thumbnailLoader);
					DialogUtils.showLoading(this, "加载中...");
					refreshVideos(true);
				}
				else if (getString(R.string.main_entry_local_video).equals(title))
				{
					videoAdapter.setPage(localVideoPage, thumbnailLoader);
					if (localVideoPage.getItems() != null && localVideoPage.getItems().size() != 0)
					{
						showPage(localVideoPage);
					}
					else
					{
						DialogUtils.showLoading(this, "加载中...");
						refreshVideos(true);
					}
				}
			}
			else
			{
				localPopup.dismiss();
			}
			break;
		case R.id.rbUploadVideo:
			// Server tabs show their stills through videoImageLoader rather than thumbnailLoader.
			// Guests get a disabled list and a login hint; logged-in users get a fresh load.
			videoAdapter.setPage(uploadedPage, videoImageLoader);
			if (!UserSession.isLoggedIn())
			{
				videoListView.setMode(Mode.DISABLED);
				emptyHintView.setText(R.string.nologindataerror);
				noVideoLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				videoListView.setMode(Mode.BOTH);
				DialogUtils.showLoading(this, "加载中...");
				loadMyVideos(true);
			}
			break;
		// Same as the published tab, but here the pull mode is set after the load call.
		case R.id.rbMyCollectingVideo:
			videoAdapter.setPage(collectedPage, videoImageLoader);
			if (!UserSession.isLoggedIn())
			{
				videoListView.setMode(Mode.DISABLED);
				emptyHintView.setText(R.string.nologindataerror);
				noVideoLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				DialogUtils.showLoading(this, "加载中...");
				loadFavoriteVideos(true);
				videoListView.setMode(Mode.BOTH);
			}
			break;
		default:
			break;
		}
	}

	private void showPage(Page page)
	{
		// Refills the adapter from a saved page without any network or disk work, then shows the
		// empty hint when there are no items.
		noVideoLayout.setVisibility(View.GONE);
		videoAdapter.clearItems();
		videoAdapter.addItems(page.getItems());

		// The hint text is chosen only on the first two tabs; other tabs keep whatever hint text
		// was set before.
		if (videoAdapter.getCount() <= 0)
		{
			if (isKxVideoTab() || isLocalVideoTab())
			{
				emptyHintView.setText(isKxVideoTab() ? "暂无快秀视频" : "暂无系统视频");
			}
			noVideoLayout.setVisibility(View.VISIBLE);
		}

		// Ends the pull indicator in case the page was shown in answer to a pull.
		videoListView.onRefreshComplete();

		// Only the system-video and favourite counts are refreshed here; the other counts come
		// from scans or load listeners.
		if (isLocalVideoTab() || isCollectTab())
		{
			if (page.getType() == 1)
			{
				updateLocalCount(videoAdapter.getCount());
			}
			else if (page.getType() == 3)
			{
				updateCollectCount(videoAdapter.getCount());
			}
		}
	}

	private void refreshVideos(final boolean refresh)
	{
		// Playback stops before any reload, so no player stays tied to an item that is about to be
		// removed.
		videoAdapter.stopAllPlayers();
		// With refresh false, nothing is loaded here: after 300 ms setRefreshing runs the
		// pull-to-refresh listener, which comes back with refresh true.
		if (!refresh)
		{
			videoListView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					videoListView.setRefreshing();
				}
			}, 300L);
		}
		else
		{
			// With refresh true, a running scan, marked by loaded, only gets its pull indicator
			// ended on the next frame; otherwise loaded is set and a scan starts.
			if (loaded)
			{

				videoListView.post(new Runnable()
				{

					@Override
					public void run()
					{
						videoListView.onRefreshComplete();
					}
				});
			}
			else
			{
				loaded = true;
				scanLocalVideos();
			}
		}
	}

	private String getUserGuid()
	{
		// The author's guid when one was passed, else the logged-in user's id; the published and
		// favourite loads use it to pick whose lists to fetch.
		String guid = null;
		if (TextUtils.isEmpty(authorGuid))
		{
			guid = UserSession.getUserId();
		}
		else
		{
			guid = authorGuid;
		}
		return guid;

	}

	private void loadMyVideos(final boolean refresh)
	{
		// Same two-step pattern as refreshVideos: refresh false schedules setRefreshing after 500
		// ms, and refresh true does the load.
		videoAdapter.stopAllPlayers();
		if (!refresh)
		{
			videoListView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					videoListView.setRefreshing();
				}
			}, 500L);
		}
		else
		{
			// While a load is in flight, a second request only ends the pull indicator;
			// loadingVideos is cleared by loadNext or loadFailed.
			if (loadingVideos)
			{
				videoListView.post(new Runnable()
				{

					@Override
					public void run()
					{
						videoListView.onRefreshComplete();
					}
				});
			}
			else
			{
				loadingVideos = true;

				// The listener is built once and reused; loginReceiver nulls it so the next load
				// builds it again.
				if (myVideoLoadListener == null)
				{
					myVideoLoadListener = new VideoItemInfoLoadListener()
					{

						@Override
						public void onGetCount(int count)
						{
							// The server's total is shown in the published tab's count view.
							updateMyVideoNum(count);
						}

						@Override
						public void loadNext(BaseArrayResponseItem response)
						{
							Page page = (Page) response.data;
							// The list shows the videos only while their tab is still open.
							if (isUploadTab())
							{
								videoAdapter.clearItems();
								videoAdapter.addItems(page.getItems());
								if (videoAdapter.getCount() <= 0)
								{
									emptyHintView.setText("暂未发布任何视频");
									noVideoLayout.setVisibility(View.VISIBLE);
								}
								else
								{
									noVideoLayout.setVisibility(View.GONE);
								}
								videoAdapter.notifyDataSetChanged();
								videoListView.onRefreshComplete();
							}

							// The result is always kept in uploadedPage, even when another tab is
							// showing by the time it arrives.
							uploadedPage.setItems(page.getItems());
							loadingVideos = false;
							DialogUtils.dismissLoading();
						}

						@Override
						public void loadFailed(BaseArrayResponseItem error)
						{
							// A failure clears the in-flight flag and the indicator, then shows
							// the listener's message for 2000 ms.
							loadingVideos = false;
							videoListView.onRefreshComplete();
							DialogUtils.dismissLoading();
							DialogUtils.showMessage(LocalVideosActivity.this, "",
									error.msg,
									2000);
						}
					};
				}
				// The singleton is reinitialised with this listener and with getUserGuid() before
				// each fetch, so it reports to this screen for the right member.
				MyVideoItems.getInstance().initlize(this, myVideoLoadListener, getUserGuid());

				MyVideoItems.getInstance().startGetPageVideos(false);
			}
		}
	}

	final void loadFavoriteVideos(final boolean refresh)
	{
		// Mirrors loadMyVideos with its own flag loadingFavVideos, its own listener and the
		// MyFavVideoItems singleton.
		videoAdapter.stopAllPlayers();
		if (!refresh)
		{
			videoListView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					videoListView.setRefreshing();
				}
			}, 500L);
		}
		else
		{
			if (loadingFavVideos)
			{
				videoListView.post(new Runnable()
				{

					@Override
					public void run()
					{
						videoListView.onRefreshComplete();
					}
				});
			}
			else
			{
				loadingFavVideos = true;

				// Built once and reused until loginReceiver clears it.
				if (favVideoLoadListener == null)
				{
					favVideoLoadListener = new VideoItemInfoLoadListener()
					{

						@Override
						public void loadNext(BaseArrayResponseItem response)
						{
							Page page = (Page) response.data;
							// Stored first, then shown through showPage only if the favourites tab
							// is still active; showPage also updates the favourite count.
							collectedPage.setItems(page.getItems());
							if (isCollectTab())
							{
								showPage(collectedPage);
								videoAdapter.notifyDataSetChanged();
							}
							loadingFavVideos = false;
							DialogUtils.dismissLoading();
						}

						@Override
						public void loadFailed(BaseArrayResponseItem error)
						{
							// A failure clears the flag and the indicator and shows the error
							// message for 2000 ms.
							loadingFavVideos = false;
							videoListView.onRefreshComplete();
							DialogUtils.dismissLoading();
							DialogUtils.showMessage(LocalVideosActivity.this, "",
									error.msg,
									2000);
						}
					};
				}
				MyFavVideoItems.getInstance().initlize(this,
						favVideoLoadListener, getUserGuid());

				MyFavVideoItems.getInstance().startGetPageVideos(false); // 调度获取当页多条视频
			}
		}
	}

	protected final void reloadVideos()
	{
		// A pull on a server tab: refresh with no cache fallback and no custom error text.
		loadVideos(true, false, null);
	}

	protected final void loadVideos(boolean refresh, boolean useCache,
			String errorMessage)
	{
		// Network type 0 or a cache request shows the failure hint, with "获取数据失败！" replacing an
		// empty message. With a network, the first two tabs schedule a rescan, and the server tabs
		// reload only when refresh is true. For example, loadVideos(false, false, null) on the
		// published tab just hides the empty view and loads nothing.
		if (AppInfo.getNetworkType(this) == 0 || useCache)
		{
			emptyHintView
					.setText(TextUtils.isEmpty(errorMessage) ? "获取数据失败！"
							: errorMessage);
			noVideoLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			noVideoLayout.setVisibility(View.GONE);
			videoListView.setVisibility(View.VISIBLE);
			if (isKxVideoTab() || isLocalVideoTab())
			{
				refreshVideos(false);
			}
			else if (refresh && isUploadTab())
			{
				loadMyVideos(refresh);
			}
			else if (refresh && isCollectTab())
			{
				loadFavoriteVideos(refresh);
			}

		}
	}

	public final void toggleLocalPopup(boolean show, View anchor)
	{
		// Opening sets the upward arrow and marks the popup as open; the dismiss listener puts
		// both back.
		if (show)
		{
			kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(R.drawable.local_video_selected),
					getResources().getDrawable(
							R.drawable.local_video_accidents_upward_c), null);
			popupDismissed = false;
			// Not focusable and not outside-touchable, so touches outside the popup go on to the
			// list and header.
			localPopup.setFocusable(false);

			localPopup.setOutsideTouchable(false);
			// Runs on every dismissal, however it happens, so popupDismissed and the arrow always
			// return to the closed state; any exception there is printed and ignored.
			localPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{

				@Override
				public void onDismiss()
				{
					try
					{
						popupDismissed = true;

						kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
								null, getResources().getDrawable(
										R.drawable.local_video_selected),
								getResources().getDrawable(
										R.drawable.local_video_accidents_down_c),
								null);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			// A y offset of -1 lifts the popup one pixel so it overlaps the anchor's bottom edge.
			localPopup.showAsDropDown(anchor, 0, -1);
		}
		else
		{
			// Closing sets the state first and then dismisses; the listener then repeats the same
			// settings.
			kxVideoRadio.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(R.drawable.local_video_selected),
					getResources().getDrawable(
							R.drawable.local_video_accidents_down_c), null);

			popupDismissed = true;
			localPopup.dismiss();
		}
	}

	private void showHeadImageChooser()
	{
		// Option 0 picks from the gallery (request 2). Option 1 shoots a photo (request 6) into a
		// temp file kept in photoFile, which onActivityResult later crops.
		DialogUtils.showListDialog(this, null, new String[] { "相册", "拍照" },
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, 2);
						}
						else
						{
							photoFile = new File(AppCacheDir.getTempFilePath("camera_head_kxv", "jpg"));
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							startActivityForResult(intent, 6);
						}
					}
				});
	}

	private View.OnClickListener onLoadClickListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			// Acts only on the system-video tab. It collects every non-empty path already listed
			// plus the manager's stored data paths and passes them to SightseeingFileActivity as
			// "currentVideoPaths".
			if (isLocalVideoTab())
			{
				ArrayList<String> currentPaths = new ArrayList<String>();
				if (videoAdapter.getCount() > 0)
				{
					for (int i = 0; i < videoAdapter.getCount(); i++)
					{
						if (!TextUtils.isEmpty(videoAdapter.getVideoItem(i).getPath()))
						{
							currentPaths
									.add(videoAdapter.getVideoItem(i).getPath());
						}
					}
				}
				ArrayList<String> copy = VideoListManager.getInstance().getDataPaths();
				if (copy != null)
				{
					currentPaths.addAll(copy);
				}
				Intent intent = new Intent(LocalVideosActivity.this,
						SightseeingFileActivity.class);
				intent.putStringArrayListExtra("currentVideoPaths", currentPaths);
				startActivity(intent);
			}
		}
	};

	/**
	 * In-flight flags for the published and favourite loads; each is set before a fetch and
	 * cleared by that fetch's listener.
	 */
	boolean loadingVideos = false;
	boolean loadingFavVideos = false;

	/**
	 * Filled on the scan's background thread: localVideoList holds cached owned or shared items
	 * for the first tab, and scannedVideoList holds other system videos. onPostExecute reads them
	 * on the main thread after the scan ends.
	 */
	private ArrayList<IVideoItemInfo> localVideoList = new ArrayList<IVideoItemInfo>();
	private ArrayList<IVideoItemInfo> scannedVideoList = new ArrayList<IVideoItemInfo>();

	private void scanLocalVideos()
	{

		// A scan that is running keeps the list it reads until it has finished.
		if (videoAdapter != null && loadTask == null)
		{
			// A fresh media-store list is opened for each scan, closing the previous one first.
			if (imageList != null)
			{
				imageList.close();
				imageList = null;
			}

			ImageManager.ImageListParam param = ImageManager.createParam();

			imageList = ImageManager.makeImageList(getContentResolver(), param);
			if (loadTask == null)
			{
				loadTask = new ScanLocalVideosTask();
			}

			// An AsyncTask can be executed only once, so execute is called only while the new task
			// is still PENDING.
			if (loadTask.getStatus() == AsyncTask.Status.PENDING)
			{
				loadTask.execute(false, false);
			}
		}
	}

	private void uploadHeadImage(String path)
	{
		// Runs on the background thread started in onActivityResult; the callbacks here change
		// nothing on screen.
		AvatarUploader.upload(path, new AvatarUploader.Callback()
		{
			@Override
			public void onSuccess(String result)
			{
			}

			@Override
			public void onFailure()
			{
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		Logger.log("--local-", requestCode + "....." + resultCode);
		// Request 20 with result 20 lets the adapter carry out the action it stored in
		// UserManager's pending action.
		if (requestCode == 20 && resultCode == 20
				&& UserManager.getPendingAction() != null)
		{
			videoAdapter.handleAction();
		}

		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// A picked gallery image is cropped to 100 by 100 once its path is resolved.
			case 2:// 图库
				String picPath = ImageIntentUtil.getImagePath(
						this, data);
				if (!picPath.equals(""))
				{
					ImageIntentUtil.startCrop(this, picPath,
							100, 100);
				}
				break;
			case 3:// 编辑完头像，回调

				try
				{
					// The cropped bitmap is shown at once and written to a temp jpg on the main
					// thread, so the file exists before the background upload reads it. Any
					// exception is printed, and the old avatar stays.
					avatarBitmap = ImageIntentUtil.getBitmap(data);
					if (avatarBitmap != null)
					{
						userHeadView.setImageBitmap(avatarBitmap);
						final String headFileName = AppCacheDir
								.getTempFilePath("upload_head_kxv", "jpg");

						BitmapSaver.save(avatarBitmap,
								headFileName);

						BackgroundTask.execute(new Runnable()
						{
							@Override
							public void run()
							{
								UserSession.init();
								uploadHeadImage(headFileName);
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 6:// 拍照
				// The camera wrote into photoFile, so the crop starts from that file, at the same
				// 100 by 100 as the gallery path.
				ImageIntentUtil.startCrop(this,
						photoFile.getAbsolutePath(), 100, 100);
				break;
			default:
				break;
			}
		}
		if (requestCode == 2 && resultCode == RESULT_OK)
		{
			// For request 2 the extras are also read as a video-info bundle. The first adapter
			// item with the same id gets the new title, author and location, is saved through
			// VideoListManager, and the list is redrawn.
			Bundle bundle = data.getBundleExtra("video_info_key");
			VideoItem info = VideoShareHelper.videoItemFromBundle(bundle);
			if (info != null)
			{
				int count = videoAdapter.items.size();
				for (int i = 0; i < count; i++)
				{
					VideoItem temp = videoAdapter.getVideoItem(i);
					if (temp.getId() == info.getId())
					{
						temp.setTitle(info.getTitle(""));
						temp.setAuthor(info.getAuthor());
						temp.setLocation(info.getLocationText());
						VideoListManager.getInstance().updateItem(temp, temp.getId(), false, temp.getPath());
						videoAdapter.items.set(i, temp);
						break;
					}
				}
				videoAdapter.notifyDataSetChanged();
			}
		}
	}

	private final class ScanLocalVideosTask extends AsyncTask<Object, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Runs off the main thread; all view updates wait for onPostExecute, apart from the
			// failure hint that scanVideoFiles posts itself.
			scanVideoFiles();
			return true;
		}

		@Override
		protected void onCancelled(Boolean result)
		{
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Results go to whichever tab is active when the scan ends: the first tab gets
			// localVideoList, and the system-video tab gets scannedVideoList.
			videoAdapter.clearItems();

			if (isKxVideoTab())
			{
				// The first tab shows its count and hides both local-video buttons, since those
				// buttons belong only to the system-video tab.
				videoAdapter.addItems(localVideoList);

				int count = videoAdapter.getCount();
				kxVideoRadio.setText(getString(R.string.main_entry_kx_video));
				kxVideoNumView.setText(new StringBuilder(String.valueOf(count)).toString());
				loadLocalButton.setVisibility(View.GONE);
				scanLocalButton.setVisibility(View.GONE);
				if (count == 0)
				{
					emptyHintView.setText("暂无快秀视频！");
					noVideoLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					if (kxVideoNumView.getVisibility() == View.GONE)
					{
						kxVideoNumView.setVisibility(View.VISIBLE);
					}
					noVideoLayout.setVisibility(View.GONE);
				}

				// Items with a valid vid are joined into a comma list and indexed by the vid's
				// hashCode, so the heat reply can be matched back to its item.
				StringBuilder vid = new StringBuilder();
				ArrayList<IVideoItemInfo> list = videoAdapter.items;
				final SparseArray<IVideoItemInfo> spArray = new SparseArray<IVideoItemInfo>();
				for (IVideoItemInfo info : list)
				{
					if (info.isValidVid())
					{
						vid.append(info.getVid() + ",");
						spArray.append(info.getVid().hashCode(), info);
					}
				}

				String strVids = "";
				// The trailing comma is cut off: "a1,b2," becomes "a1,b2". A single one-character
				// vid leaves "7," of length 2, so nothing is sent.
				if (vid.length() > 2)
				{
					strVids = vid.substring(0,
							vid.toString().lastIndexOf(","));
				}
				Logger.log(
						tag,
						"strVids-" + strVids);

				if (!TextUtils.isEmpty(strVids))
				{
					// The joined vids go out as the "vid" form field. On success each returned
					// entry's heat is copied onto the matching item and the list is redrawn; a
					// failure leaves heat as it was.
					HttpPoster.post(
									"http://video-api.example/openapi/video/getvideoinfo",
									new HttpCallback()
									{

										@Override
										public void onSuccess(String result)
										{
											try
											{
												JsonResponse commentResponse = new JsonResponse(
														result);
												JSONArray array = commentResponse
														.getJSONArray("data");
												int len = array.length();
												for (int i = 0; i < len; i++)
												{
													JSONObject object = array
															.getJSONObject(i);
													// Only vids that were sent have entries in spArray,
													// so unknown vids in the reply are skipped.
													IVideoItemInfo localInfo = spArray
															.get(object.getString("vid").hashCode());
													if (localInfo != null)
													{
														localInfo.setHeat(object.getInt("heat"));
													}
												}
												videoAdapter.notifyDataSetChanged();
											}
											catch (JSONException e)
											{
												e.printStackTrace();
											}

										}

										@Override
										public void onFailure(
												Throwable error)
										{
										}

									},
									new BasicNameValuePair("vid", strVids));
				}

			}
			else if (isLocalVideoTab())
			{
				// The system-video tab also refreshes its count and the load/scan button choice.
				videoAdapter.addItems(scannedVideoList);
				updateLocalCount(videoAdapter.getCount());
			}

			if (videoAdapter.getCount() <= 0)
			{
				emptyHintView.setText(isKxVideoTab() ? "暂无快秀视频" : "暂无系统视频");
				noVideoLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				noVideoLayout.setVisibility(View.GONE);
				videoAdapter.notifyDataSetChanged();
			}
			// Clearing loaded and loadTask here is what lets the next refreshVideos(true) or
			// scanLocalVideos start a new scan.
			loaded = false;
			DialogUtils.dismissLoading();
			loadTask = null;
			videoListView.onRefreshComplete();
		}

		@SuppressLint("NewApi")
		protected void cancelNotify(Boolean value)
		{
			// Calls AsyncTask's result-taking onCancelled hook directly; the lint check for newer
			// API use is suppressed for that call.
			super.onCancelled(value);
		}

		private synchronized void scanVideoFiles()
		{
			// Synchronized on the task, and both lists are emptied first, so each scan starts from
			// nothing.
			localVideoList.clear();
			scannedVideoList.clear();
			// Needs writable storage and an open media list. Otherwise the lists stay empty and a
			// retry hint is posted to the main thread.
			if (SdCardUtils.canWrite(false) && imageList != null)
			{
				// Cached items are loaded before the loop so matchItem can compare each media
				// entry with them.
				VideoListManager.getInstance().loadItems();
				for (int i = 0; i < imageList.getCount(); i++)
				{
					// The loop stops when onDestroy has dropped imageList or the task is
					// cancelled.
					if (imageList == null || isCancelled())
					{
						break;
					}
					GalleryVideo image = (GalleryVideo) imageList.getImageAt(i);
					if (image == null
							|| TextUtils.isEmpty(image.getPath()))
					{
						continue;
					}
					File file = new File(image.getPath());

					if (file.exists())
					{
						if (MediaUtils.isVideoFile(file.getAbsolutePath()))
						{
							// An entry counts as the user's own video when the cache has a match
							// that is owned or shared; every other file becomes a new plain item.
							VideoItem cacheObj = VideoListManager.getInstance().matchItem(image);
							if (cacheObj == null
									|| (!cacheObj.isOwned() && !cacheObj.isShared()))
							{
								VideoItem item = new VideoItem(image);
								{
									// Plain items get vid "0", which videoDeleteReceiver treats as
									// never uploaded when it decides whether to run the remote
									// delete tasks.
									item.setVid("0");

									item.setCheck(0);
									item.setOwned(false);
									item.setShared(false);
									// Only entries with a positive id and a duration above 1000
									// are kept, so an entry with duration 800 is dropped.
									if (item.getId() > 0
											&& item.getDuration() > 1000)
									{
										scannedVideoList.add(item);
									}
								}
							}
							else
							{
								localVideoList.add(cacheObj);
							}
						}
					}

				}
				// The matched items are handed back to the manager together with the current
				// storage state.
				VideoListManager.getInstance().collectItems(ImageManager.hasStorage(),
						localVideoList);
				return;
			}
			// Reached only when the storage or list check failed; the hint is posted because this
			// runs on the background thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					emptyHintView.setText("获取视频信息失败，请重新下拉刷新！");
					noVideoLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	final boolean isKxVideoTab()
	{
		// Tab state is read from the adapter's page type rather than from the radio buttons, so a
		// popup choice that only changes the page also changes these answers.
		return videoAdapter.getPage().getType() == 0;
	}

	final boolean isLocalVideoTab()
	{
		return videoAdapter.getPage().getType() == 1;
	}

	final boolean isUploadTab()
	{
		return videoAdapter.getPage().getType() == 2;
	}

	final boolean isCollectTab()
	{
		return videoAdapter.getPage().getType() == 3;
	}

	private void updateDiscussCount()
	{
		// The notice appears only on the user's own screen, for a logged-in user with more than
		// zero comments. A tap opens the square and hides the notice; every other case hides it.
		if (authorGuid == null)
		{
			if (!UserSession.isLoggedIn())
			{
				discussCountView.setVisibility(View.GONE);
				return;
			}
			if (CountStats.getInstance().getCommentCount() > 0)
			{
				String hintText = String.format(getResources()
						.getString(R.string.local_video_toast_show_count, CountStats.getInstance().getCommentCount()));
				discussCountView.setText(Html.fromHtml(hintText));
				discussCountView.setVisibility(View.VISIBLE);
				discussCountView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CameraUtils
								.openSquare(LocalVideosActivity.this);
						discussCountView.setVisibility(View.GONE);
					}
				});
				return;
			}
		}

		discussCountView.setVisibility(View.GONE);
	}

	private HttpCallback memberInfoCallback = new HttpCallback()
	{
		@Override
		public void onSuccess(String result)
		{
			// An empty reply, a result other than 1, a JSON error or a network failure all dismiss
			// the dialog and show a hint. For a result other than 1 the hint is the server's
			// "data" text when there is one.
			if (!TextUtils.isEmpty(result))
			{
				try
				{
					JsonResponse response = new JsonResponse(
							result);
					// The "data" object supplies avatar, sex, name, address and number.
					int state = response.getInt("result");
					if (1 == state)
					{
						JSONObject jsonObject = response
								.getJSONObject("data");
						if (jsonObject != null)
						{
							userHeadImageLoader.loadImage(
									jsonObject.getString("avatar"),
									userHeadView);
							int sex = jsonObject.getInt("sex");
							userNameView
									.setVisibility(View.VISIBLE);

							// Sex 0 gets the male icon; any other value gets the female icon.
							if (sex == 0)
							{
								userNameView
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources()
														.getDrawable(
																R.drawable.my_video_userinfo_sex_male),
												null, null, null);

							}
							else
							{
								userNameView
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources()
														.getDrawable(
																R.drawable.my_video_userinfo_sex_female),
												null, null, null);
							}

							String name = jsonObject
									.getString("uname");

							// An empty or missing name is replaced by "秀友", and the title becomes
							// the name followed by "的主页".
							if (name == null || "".equals(name))
							{
								name = "秀友";
							}

							if (TextUtils.isEmpty(name))
							{
								userNameView.setVisibility(View.GONE);
								titleView
										.setText("个人主页");
								hintView.setText("获取会员信息失败！");
								hintView.setVisibility(View.VISIBLE);
							}
							else
							{
								hintView.setVisibility(View.GONE);
								userNameView.setVisibility(View.VISIBLE);
								userNameView.setText(name);

								titleView.setText(name + "的主页");

								addressView.setText(jsonObject.getString("address"));
							}
							userIdView.setText("ID：" + jsonObject.getString("number"));
						}
						// Once the profile is shown, the adapter switches to uploadedPage and its
						// author-video mode, and loadMyVideos(true) fetches that member's videos
						// through getUserGuid.
						videoAdapter.setPage(uploadedPage, videoImageLoader);
						videoAdapter.showAuthorVideos();

						emptyHintView.setVisibility(View.GONE);
						emptyHintView.setText("加载已发布视频");

						videoListView.setMode(Mode.BOTH);

						videoAdapter.clearItems();

						loadMyVideos(true);
					}
					else
					{
						DialogUtils.dismissLoading();
						String resultText = response
								.getString("data");
						if (TextUtils.isEmpty(resultText))
						{
							resultText = "获取会员信息失败！";
						}
						hintView.setText(resultText);
						hintView.setVisibility(View.VISIBLE);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					DialogUtils.dismissLoading();
					hintView.setText("获取会员信息失败！");
					hintView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				DialogUtils.dismissLoading();
				hintView.setText("获取会员信息失败！");
				hintView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onFailure(Throwable error)
		{
			// A network failure gives the same generic hint as a bad reply.
			DialogUtils.dismissLoading();
			((TextView) hintView)
					.setText("获取会员信息失败！");
			hintView.setVisibility(View.VISIBLE);
		}
	};

	private void showWorksCount(String works)
	{
		// Prefixes the works count with "作品：".
		worksCountView.setText("作品：" + works);
	}

	private void updateLocalCount(int count)
	{
		kxVideoRadio.setText(getString(R.string.main_entry_local_video));
		kxVideoNumView.setText(new StringBuilder(String.valueOf(count)).toString());

		// The first tab is retitled to the system-video label. With count 1 or 0 the scan button
		// shows and the load button hides; with count 5 it is the other way round.
		loadLocalButton.setVisibility(count <= 1 ? View.GONE : View.VISIBLE);

		scanLocalButton.setVisibility(count <= 1 ? View.VISIBLE : View.GONE);

		if (count == 0)
		{
			emptyHintView.setText("暂无系统视频！");
			noVideoLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			if (kxVideoNumView.getVisibility() == View.GONE)
			{
				kxVideoNumView.setVisibility(View.VISIBLE);
			}
			noVideoLayout.setVisibility(View.GONE);
		}
	}

	final void updateCollectCount(int count)
	{
		// A count of 0 shows the no-favourites hint; any other count reveals the count view if it
		// was hidden.
		collectVideoNumView.setText(new StringBuilder(String.valueOf(count)).toString());

		if (count == 0)
		{
			emptyHintView.setText("尚未收藏任何视频！");
			noVideoLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			if (collectVideoNumView.getVisibility() == View.GONE)
			{
				collectVideoNumView.setVisibility(View.VISIBLE);
			}
			noVideoLayout.setVisibility(View.GONE);
		}
	}

	/** Shows the number of my published videos. */
	final void updateMyVideoNum(int count)
	{
		uploadVideoNumView.setText(String.valueOf(count));
	}

	/** Drops a video, by its vid, from my published videos. */
	final void deleteVideoItem(String vid)
	{
		removeVideo(uploadedPage, vid);
	}

	/** Drops a video, by its vid, from my favourites. */
	final void deleteFavoriteItem(String vid)
	{
		removeVideo(collectedPage, vid);
	}

	private void removeVideo(Page page, String vid)
	{
		// A null list is ignored; only the first item whose vid equals the given vid is removed,
		// and vid must not be null.
		ArrayList<IVideoItemInfo> list = page.getItems();
		if (list != null)
		{
			for (IVideoItemInfo item : list)
			{
				if (vid.equals(item.getVid()))
				{
					list.remove(item);
					// Breaking right after the removal matters, because advancing the for-each
					// iterator over a changed ArrayList throws ConcurrentModificationException.
					break;
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Registered on every start for progress and GIF messages; the field becomes null only in
		// onDestroy.
		if (uploadProgressReceiver != null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("uploadreceiver");
			intentFilter.addAction("uploadgif");
			registerReceiver(uploadProgressReceiver, intentFilter);
		}
	}

	private BroadcastReceiver refreshAdapterReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Boolean pro = intent.getBooleanExtra("pro", false);

			// Only a broadcast with "pro" true on the user's own screen acts. After 1000 ms it
			// rescans device videos and clears the upload state.
			if (pro && authorGuid == null)
			{
				videoListView.postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								refreshVideos(true); // 加载本地视频

								UserManager.getInstance().setUploadState(false);
							}
						},
						1000L);
			}

		}
	};

	private BroadcastReceiver videoDeleteReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String vid = intent.getStringExtra("vid");
			final VideoPlatform platform = (VideoPlatform) intent
					.getSerializableExtra("platform");
			boolean isUpload = intent.getBooleanExtra("isUpload", false);

			// The plain delete action carries the deleted item's tab type and the new count.
			// "onlyself", which defaults to true, chooses between the server-tab types and the
			// device-tab types 0 and 1.
			if (intent.getAction().equals("VideoListAdapter删除视频的action"))
			{
				int type = intent.getIntExtra("type", -1);
				int count = intent.getIntExtra("count", 0);
				boolean hasLocal = intent.getBooleanExtra("onlyself", true);
				if (hasLocal)
				{
					// Published tab: updates the count and hint and removes the vid from
					// uploadedPage. If the adapter is empty while the server count is not zero, it
					// reloads.
					if (type == uploadType)
					{
						uploadVideoNumView
								.setText(new StringBuilder(String.valueOf(count)).toString());

						if (count == 0)
						{
							emptyHintView.setText("尚未发布任何视频！");
							noVideoLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							if (uploadVideoNumView.getVisibility() == View.GONE)
							{
								uploadVideoNumView.setVisibility(View.VISIBLE);
							}
							noVideoLayout.setVisibility(View.GONE);
						}
						ArrayList<IVideoItemInfo> list = uploadedPage.getItems();
						if (list != null && list.size() > 0)
						{
							IVideoItemInfo found = null;
							for (IVideoItemInfo videoItem : list)
							{
								if (videoItem.getVid().equals(vid))
								{
									found = videoItem;
									break;
								}
							}
							if (found != null)
							{
								uploadedPage.getItems().remove(found);
							}
						}

						// An empty adapter with a non-zero count means the visible page ran out
						// before the server list did, so a fresh load fills it.
						if (videoAdapter.getCount() == 0 && count != 0)
						{
							loadMyVideos(true);
						}
					}
					else if (type == collectType)
					{
						updateCollectCount(count);
						ArrayList<IVideoItemInfo> list = collectedPage.getItems();
						if (list != null && list.size() > 0)
						{
							IVideoItemInfo found = null;
							for (IVideoItemInfo videoItem : list)
							{
								if (videoItem.getVid().equals(vid))
								{
									found = videoItem;
									break;
								}
							}
							if (found != null)
							{
								collectedPage.getItems().remove(found);
							}
						}
						if (videoAdapter.getCount() == 0 && count != 0)
						{
							loadFavoriteVideos(true);
						}
					}

				}
				else
				{
					// Type 0 (own videos): updates the count and drops the item from kxVideoPage.
					if (type == 0)
					{
						kxVideoRadio.setText(getString(R.string.main_entry_kx_video));
						kxVideoNumView.setText(new StringBuilder(String.valueOf(count)).toString());

						loadLocalButton.setVisibility(View.GONE);
						scanLocalButton.setVisibility(View.GONE);
						if (count == 0)
						{
							emptyHintView.setText("暂无快秀视频！");
							noVideoLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							if (kxVideoNumView.getVisibility() == View.GONE)
							{
								kxVideoNumView.setVisibility(View.VISIBLE);
							}
							noVideoLayout.setVisibility(View.GONE);
						}
						ArrayList<IVideoItemInfo> list = kxVideoPage.getItems();
						if (list != null && list.size() > 0)
						{
							IVideoItemInfo found = null;
							for (IVideoItemInfo videoItem : list)
							{
								if (videoItem.getVid().equals(vid))
								{
									found = videoItem;
									break;
								}
							}
							if (found != null)
							{
								kxVideoPage.getItems().remove(found);
							}
						}

						// Only an item that had an uploaded vid (not "0"), a platform and the
						// upload flag starts the two background delete runnables, one for my
						// videos and one for favourites.
						if (!"0".equals(vid) && platform != null && isUpload)
						{
							BackgroundTask.execute(new MyVideoDeleteRunnable(LocalVideosActivity.this, vid, platform));
							BackgroundTask.execute(new FavoriteVideoDeleteRunnable(LocalVideosActivity.this, vid, platform));
						}

					}
					else if (type == 1)
					{
						// Type 1 (system videos): recounts and drops the item from localVideoPage.
						updateLocalCount(count);
						ArrayList<IVideoItemInfo> list = localVideoPage.getItems();
						if (list != null && list.size() > 0)
						{
							IVideoItemInfo found = null;
							for (IVideoItemInfo videoItem : list)
							{
								if (videoItem.getVid().equals(vid))
								{
									found = videoItem;
									break;
								}
							}
							if (found != null)
							{
								localVideoPage.getItems().remove(found);
							}
						}
					}
				}
			}
			else if (intent.getAction().equals(
					"delete_videoitem_update_myvideo"))
			{
				// Starts a rescan, then at once recounts from the adapter as it is now; the scan's
				// onPostExecute sets the counts again when it ends.
				refreshVideos(true);
				if (isKxVideoTab())
				{
					int count = videoAdapter.getCount();

					kxVideoRadio.setText(getString(R.string.main_entry_kx_video));
					kxVideoNumView.setText(new StringBuilder(String.valueOf(count)).toString());

					loadLocalButton.setVisibility(View.GONE);
					scanLocalButton.setVisibility(View.GONE);
					if (count == 0)
					{
						emptyHintView.setText("暂无快秀视频！");
						noVideoLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						if (kxVideoNumView.getVisibility() == View.GONE)
						{
							kxVideoNumView.setVisibility(View.VISIBLE);
						}
						noVideoLayout.setVisibility(View.GONE);
					}
					ArrayList<IVideoItemInfo> list = kxVideoPage.getItems();
					if (list != null && list.size() > 0)
					{
						IVideoItemInfo found = null;
						for (IVideoItemInfo videoItem : list)
						{
							if (videoItem.getVid().equals(vid))
							{
								found = videoItem;
								break;
							}
						}
						if (found != null)
						{
							kxVideoPage.getItems().remove(found);
						}
					}

					if (!"0".equals(vid) && platform != null && isUpload)
					{
						BackgroundTask.execute(new MyVideoDeleteRunnable(LocalVideosActivity.this, vid, platform));
						BackgroundTask.execute(new FavoriteVideoDeleteRunnable(LocalVideosActivity.this, vid, platform));

					}

				}
				else if (isLocalVideoTab())
				{
					updateLocalCount(videoAdapter.getCount());
					ArrayList<IVideoItemInfo> list = localVideoPage.getItems();
					if (list != null && list.size() > 0)
					{
						IVideoItemInfo found = null;
						for (IVideoItemInfo videoItem : list)
						{
							if (videoItem.getVid().equals(vid))
							{
								found = videoItem;
								break;
							}
						}
						if (found != null)
						{
							localVideoPage.getItems().remove(found);
						}
					}
				}

			}
			else if (intent.getAction().equals("update_action"))
			{
				// A plain update request rescans only while the system-video tab is active.
				if (isLocalVideoTab())
				{
					scanLocalVideos();
				}
			}
		}
	};

	final class VideoScrollListener implements AbsListView.OnScrollListener
	{
		private VideoListAdapter2 adapter;

		public final void setAdapter(VideoListAdapter2 adapter)
		{
			this.adapter = adapter;
		}

		private ListView listView;

		public VideoScrollListener(VideoListAdapter2 adapter, ListView listView)
		{
			this.adapter = adapter;
			this.listView = listView;
		}

		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// The state is kept so onScroll can pass it on, and the adapter hears every state
			// change.
			this.scrollState = scrollState;
			if (adapter != null)
			{
				adapter.handleScroll(listView, scrollState);
			}

			// Image loading pauses only during a fling and resumes on idle or touch scrolling.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				thumbnailLoader.setPauseWork(true);
				headImageLoader.setPauseWork(true);
				videoImageLoader.setPauseWork(true);
			}
			else
			{
				thumbnailLoader.setPauseWork(false);
				headImageLoader.setPauseWork(false);
				videoImageLoader.setPauseWork(false);

				// Positions count header views. Once firstVisibleItem is above 1 the popup moves
				// to helpButton; before that it stays under kxVideoRadio. The clamped update in
				// LocalVideoPopup keeps it from rising above the header.
				if (firstVisibleItem > 1)
				{
					localPopup.update(helpButton, localPopup.getWidth(),
							localPopup.getHeight());
				}
				else
				{
					localPopup.update(kxVideoRadio, localPopup.getWidth(),
							localPopup.getHeight());
				}
			}
		}

		private int firstVisibleItem = 0;
		private int scrollState;

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			if (adapter != null)
			{
				adapter.handleScroll(listView, scrollState);
			}
			// Stored for onScrollStateChanged, which moves the popup only when scrolling settles.
			this.firstVisibleItem = firstVisibleItem;
		}
	}

	final class LocalVideoPopup extends PopupWindow
	{

		public LocalVideoPopup(View contentView)
		{
			super(contentView);
		}

		@Override
		public final void update(int x, int y, int width, int height, boolean force)
		{
			// y is raised to at least popupLocation[1]: with the header at 300, a request for y
			// 120 becomes 300, and y 450 stays 450.
			super.update(x, Math.max(y, popupLocation[1]), width, height, force);
		}

	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			// Dropping the listeners makes the next loads build fresh ones; needRefresh makes
			// onResume run updateLoginState once.
			myVideoLoadListener = null;
			favVideoLoadListener = null;

			needRefresh = true;
		}
	};

	private boolean needRefresh = false;

	/**
	 * 接收显示消息说评论通知的数目的广播
	 */
	private final class DiscussCountReceiver extends BroadcastReceiver
	{

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Acts only when the broadcast asks for a refresh and the screen is the user's own.
			if (intent.getBooleanExtra("refleshdiscuss", false)
					&& discussCountView != null && authorGuid == null)
			{
				updateDiscussCount();
			}

		}
	}

	private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver()
	{
		private String size, will;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Progress messages show the text "size progress will". The first message starts the
			// blink cycle and switches to full screen, so the strip covers the status bar.
			if (intent.getAction().equals("uploadreceiver"))
			{
				final String progress = intent.getStringExtra("progress");

				if (!TextUtils.isEmpty(progress))
				{
					size = intent.getStringExtra("size");
					will = intent.getStringExtra("will");
					uploadProgressView.setText(new StringBuilder(String.valueOf(size)).append(" ").append(progress)
							.append(" ").append(will).toString());
					if (!uploading)
					{
						// hideProgressTimer runs first because the strip starts visible; the cycle
						// then alternates with showProgressTimer.
						hideProgressTimer.start();
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						uploadProgressView.setVisibility(View.VISIBLE);
					}
					uploading = true;
					// The message's prefix decides the outcome: "上传完成" ends the upload, and "上传失败"
					// or "上传超时" show the failure.
					if (progress.startsWith("上传完成"))
					{
						uploading = false;

						uploadProgressView.setText(progress);
						// Receivers registered this way run on the main thread, where
						// runOnUiThread runs the block at once. It sets the shared refresh flag,
						// leaves full screen and hides the strip.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AppSettings.setNeedRefresh(true);
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
								uploadProgressView
										.setVisibility(View.GONE);

							}
						});

					}
					else if (progress.startsWith("上传失败")
							|| progress.startsWith("上传超时"))
					{
						// A failure or timeout keeps the strip visible for 6000 ms before hiding
						// it, and shows a 1000 ms "上传超时" message.
						uploading = false;
						uploadProgressView.setText(progress);
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						uploadProgressView.setVisibility(View.VISIBLE);
						uploadProgressView.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								uploading = false;
								getWindow().clearFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
								uploadProgressView
										.setVisibility(View.GONE);

							}
						}, 6000L);

						DialogUtils.showMessage(context, "", "上传超时", 1000);
					}

				}
			}
			else if (intent.getAction().equals("uploadgif"))
			{
				String progress = intent.getStringExtra("progress");
				Logger.log("pp", progress);
				uploadProgressView.setText(progress);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				uploadProgressView.setVisibility(View.VISIBLE);

				// GIF messages always show their text first, then keep the strip only while an
				// upload or GIF upload is still running.
				if (UserManager.getInstance().isUploading() || AppSettings.isUploadingGif())
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					uploadProgressView.setVisibility(View.VISIBLE);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					uploadProgressView.setVisibility(View.GONE);
				}

			}

		}
	};

	/**
	 * Works with hideProgressTimer to blink the strip during an upload: shown at 0 s, hidden at 2
	 * s, shown at 7 s, hidden at 9 s, and so on. Each timer restarts the other only while
	 * uploading is true.
	 */
	private CountDownTimer showProgressTimer = new CountDownTimer(5000, 5000)
	{

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		@Override
		public void onFinish()
		{
			if (uploading)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				uploadProgressView.setVisibility(View.VISIBLE);
				hideProgressTimer.start();
			}
		}
	};

	/**
	 * Hides the strip two seconds after it appears and hands over to showProgressTimer; once
	 * uploading is false, the cycle stops at its next turn.
	 */
	private CountDownTimer hideProgressTimer = new CountDownTimer(2000, 2000)
	{

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		@Override
		public void onFinish()
		{
			if (uploading)
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				uploadProgressView.setVisibility(View.GONE);
				showProgressTimer.start();
			}
		}
	};
}
