/*
 * Runs the user's profile screen: a header with avatar, nickname, counts and summary above a list
 * of the device's local videos. onCreate builds four image loaders, each with its own cache, and
 * two Page objects (local type 0, online type 1), then syncs VideoListManager. onCreateView wires
 * the header, list and broadcast receiver, and onResume fetches the profile through netCallback.
 * showMine or showOther then calls refreshList, which calls loadImages, which runs a LoadTask. The
 * task scans the media store on a worker thread into matchedItems and unmatchedItems and fills the
 * adapter afterwards. The refreshing and loadTask fields keep two loads from running at once, and
 * the receiver applies deletions and upload progress.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.web.api.VideoApi;
import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.common.BitmapSaver;
import com.rd.common.DialogUtils;
import com.rd.common.AppCacheDir;
import com.rd.util.ImageIntentUtil;
import com.rd.common.FileUtils;
import com.rd.common.Logger;
import com.rd.lib.storage.SdCardUtils;
import com.rd.common.Numbers;
import com.rd.common.ShareUtil;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.UserManager;
import com.rd.config.DeviceInfo;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.ImageManager;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.kx.adapter.VideoListAdapter2;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoStatusParser;
import com.rd.kx.res.R;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.ExtTextView;
import com.rd.login.UserLogin;
import com.rd.model.IVideoItemInfo;
import com.rd.model.LocalMenu;
import com.rd.model.Page;
import com.rd.model.VideoPlatform;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.rd.net.JsonResponseHandler;
import com.rd.net.RequestManager;
import com.rd.ui.BadgeView;
import com.rd.xpkuisdk.ui.CircleImageView;
import com.rd.ui.ExtRadioButton;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the config button, fans, follow and summary views and
 * the five radio buttons can all share the onClick dispatch at the end of the class.
 */
public class MainMeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach from the host activity. It is used to build caches, register and unregister
	 * the receiver, and start activities, so it must be set before onCreate runs.
	 */
	Context context;

	private LinearLayout radioGroupLayout;
	private RelativeLayout footerView, footerContainer;

	CircleImageView avatarView;
	private TextView loginView, emptyView, fansCountView,
			likeCountView, followView, messageView;
	TextView summaryView;
	private ExtTextView nicknameView;
	ImageView coverImage;

	private ExtButton configButton;
	private ExtRadioButton selectedRadio;
	ExtRadioButton videosRadio, favoriteRadio;
	private ExtRadioButton sharedRadio, friendRadio, idolRadio;

	PullToRefreshListView listView;

	/**
	 * Set to null in onDestroy. The receiver, LoadTask and queryUploadStatus check it for null
	 * because their callbacks can arrive after that point.
	 */
	VideoListAdapter2 adapter;

	private BadgeView badgeView;

	/**
	 * Each loader gets its own cache in onCreate. The scroll listener pauses the local and video
	 * loaders during a fling. onPause tells all four to exit early, and onResume turns that off
	 * again.
	 */
	protected ImageLoader videoThumbLoader, idolThumbLoader, userThumbLoader;
	protected ThumbnailLoader localThumbLoader;

	private TextView tabMine, tabOther;

	private MenuPopup popup;

	private View headerView;

	/**
	 * Gallery query created by loadImages and read by LoadTask on its worker thread. It is closed
	 * when replaced, in onDestroy when no task is running, or in onPostExecute when the adapter is
	 * already gone.
	 */
	private GalleryImageList imageQuery;

	Page localPage;
	private Page onlinePage;
	/**
	 * Stays non-null while a load is in flight and is reset in onPostExecute. A new one is created
	 * each time because an AsyncTask can execute only once.
	 */
	private LoadTask loadTask;
	/**
	 * Set by refreshList and cleared in onPostExecute. While it is true, further refresh requests
	 * only close the pull indicator.
	 */
	private boolean refreshing = false;
	/**
	 * matchedItems and unmatchedItems are filled by loadVideos on the worker thread and read by
	 * onPostExecute on the UI thread. Both are cleared at the start of each scan.
	 */
	private ArrayList<IVideoItemInfo> matchedItems = new ArrayList<IVideoItemInfo>();
	private ArrayList<IVideoItemInfo> unmatchedItems = new ArrayList<IVideoItemInfo>();

	/**
	 * Flipped on each tap of the videos radio, choosing whether the next tap shows or dismisses
	 * the popup.
	 */
	private boolean menuExpanded = false;

	private LocalMenu menuType;

	/**
	 * Gathers every non-empty path from the adapter's items plus VideoListManager's data paths. It
	 * passes them under "currentVideoPaths" to the activity it opens.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			ArrayList<String> paths = new ArrayList<String>();
			if (adapter.getCount() > 0) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (!TextUtils.isEmpty(adapter.getVideoItem(i).getPath())) {
						paths.add(adapter.getVideoItem(i).getPath());
					}
				}
			}
			ArrayList<String> currentClips = VideoListManager.getInstance().getDataPaths();
			if (currentClips != null) {
				paths.addAll(currentClips);
			}
			Intent intent = new Intent(getActivity(),
					SightseeingFileActivity.class);
			intent.putStringArrayListExtra("currentVideoPaths", paths);
			startActivity(intent);
		}
	};
	/**
	 * True until the first onResume has fetched user info. The login or logout broadcast sets it
	 * back to true, so the next resume fetches the profile again.
	 */
	private boolean firstResume = true;
	/**
	 * Fills the header from the user-info response. The return after a parsed response means the
	 * generic error text at the bottom is only reached when the content is empty or a
	 * JSONException is thrown.
	 */
	private HttpCallback netCallback = new HttpCallback() {
		@Override
		public void onFailure(Throwable error) {
		}

		@Override
		public void onStart() {
			messageView.setText("");
		}

		@Override
		public void onFinish() {
			DialogUtils.dismissLoading();
		}

		@Override
		public void onSuccess(String content) {

			if (!TextUtils.isEmpty(content)) {
				try {
					JsonResponse response = new JsonResponse(content);
					int result = response.getInt("result");
					// A result of 1 means success, with the profile under data.currentuser. Any
					// missing key read with getString or getInt throws, jumps to the catch, and
					// leaves the views that were already updated.
					if (1 == result) {
						JSONObject jobj = response.getJSONObject("data")
								.getJSONObject("currentuser");
								String avatar = jobj.getString("avatar");
						userThumbLoader.loadImage(avatar, avatarView);

						fansCountView.setText("粉丝 " + jobj.getInt("fanscount"));

						final String vipImage;
						likeCountView.setText(jobj.getString("likecount"));
						likeCountView.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_like_big, 0, 0, 0);

						likeCountView.setVisibility(View.VISIBLE);

						fansCountView.setVisibility(View.VISIBLE);

						// The four radio buttons show counts taken from the response: favorites,
						// friends, idols and videos (the shared radio gets videocount).
						favoriteRadio.setValue(jobj.getInt("favoritecount"));
						friendRadio.setValue(jobj.getInt("friendcount"));
						idolRadio.setValue(jobj.getInt("idolcount"));
						sharedRadio.setValue(jobj.getInt("videocount"));

						// Trimmed first, so a summary made only of spaces also gets the default
						// text.
						String summary = jobj.getString("summary").trim();

						if (TextUtils.isEmpty(summary)) {
							summary = "我好像忘记了签名了哟!";
						}
						summaryView.setText(summary);
						summaryView.setVisibility(View.VISIBLE);
						summaryView.postInvalidate();

						setSexIcon(jobj.getInt("sex"));

						// Low-resolution devices read the "vipimg" key and others read
						// "vipimg_hd". The file is fetched off the UI thread and decoded 300 ms
						// later on the UI thread. An empty path leaves the cover as it was, and a
						// failed decode falls back to the default background.
						if (DeviceInfo.lowResolution) {
							vipImage = jobj.getString("vipimg");
							BackgroundTask.execute(new Runnable() {
								@Override
								public void run() {

									final String path = FileUtils
											.fetchCachedFile(vipImage);
									if (!TextUtils.isEmpty(path)) {
										coverImage.postDelayed(new Runnable() {
											@SuppressWarnings("deprecation")
											@Override
											public void run() {
												Bitmap bm = BitmapFactory
														.decodeFile(path);
												if (bm != null) {
													coverImage
															.setImageBitmap(bm);
												} else {
													coverImage
															.setBackgroundResource(R.drawable.user_cover_image);
												}
												coverImage
														.setVisibility(View.VISIBLE);
											}
										}, 300);
									}
								}
							});
						} else {
							vipImage = jobj.getString("vipimg_hd");
							BackgroundTask.execute(new Runnable() {
								@Override
								public void run() {
									final String path = FileUtils
											.fetchCachedFile(vipImage);
									if (!TextUtils.isEmpty(path)) {
										coverImage.postDelayed(new Runnable() {
											@SuppressWarnings("deprecation")
											@Override
											public void run() {
												Bitmap bm = BitmapFactory
														.decodeFile(path);
												if (bm != null) {
													coverImage
															.setImageBitmap(bm);
												} else {
													coverImage
															.setBackgroundResource(R.drawable.user_cover_image);
												}
												coverImage
														.setVisibility(View.VISIBLE);
											}
										}, 300);
									}
								}
							});
						}
						// The cached audio path is resolved on a worker thread and stored in
						// audioPath, which a tap on the summary plays. The icon is set on the UI
						// thread only while the fragment still has an activity.
						final String audioUrl = jobj.getString("audiourl");

						if (!TextUtils.isEmpty(audioUrl)) {
							BackgroundTask.execute(new Runnable() {
								@Override
								public void run() {
									audioPath = FileUtils
											.fetchCachedFile(audioUrl);
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														if (!TextUtils
																.isEmpty(audioPath)) {
															summaryView
																	.setCompoundDrawablesWithIntrinsicBounds(
																			0,
																			0,
																			R.drawable.ic_tool_audion,
																			0);
														} else {
															summaryView
																	.setCompoundDrawablesWithIntrinsicBounds(
																			0,
																			0,
																			0,
																			0);
														}
													}
												});
									}
								}
							});
						} else {
							summaryView
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
						}

						// Allows pulling from both ends once a profile has loaded.
						// updateLoginState sets pull-from-start only in the logged-out state.
						listView.setMode(PullToRefreshBase.Mode.BOTH);

						// optString returns an empty string for a missing nickname, unlike the
						// getString calls above, which throw.
						String nickname = jobj.optString("nickname");
						setNickname(nickname);
						final String audioUrl1 = jobj.getString("audiourl");

						if (!TextUtils.isEmpty(audioUrl1)) {
							BackgroundTask.execute(new Runnable() {
								@Override
								public void run() {
									audioPath = FileUtils
											.fetchCachedFile(audioUrl1);
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														if (!TextUtils
																.isEmpty(audioPath)) {
															summaryView
																	.setCompoundDrawablesWithIntrinsicBounds(
																			0,
																			0,
																			R.drawable.ic_tool_audion,
																			0);
														} else {
															summaryView
																	.setCompoundDrawablesWithIntrinsicBounds(
																			0,
																			0,
																			0,
																			0);
														}
													}
												});
									}
								}
							});
						} else {
							summaryView
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
						}
					} else {
						// On a non-success result, the server's data text is shown, or the stock
						// load error when that text is empty.
						String data = response.getString("data");
						if (TextUtils.isEmpty(data)) {
							data = getString(R.string.load_data_error);
						}
						messageView.setText(data);
						messageView.setVisibility(View.VISIBLE);
					}

					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			messageView.setText(R.string.load_data_error);
			messageView.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Written by worker threads in netCallback and read on the UI thread when the summary is
	 * tapped.
	 */
	String audioPath = null;
	/**
	 * The list's on-screen position, filled once after layout. MenuPopup.update uses location[1]
	 * as the lowest y the popup may move to.
	 */
	int[] location = { 0, 0 };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so the loaders, pages, popup and
		// selectedRadio survive while the views are rebuilt.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			// the photo that the camera app may still be taking when the app is started again
			photoFile = (File) savedInstanceState.getSerializable("photoFile");
		}
		// Each cache may use 10% of memory. The loaders decode at fixed sizes: 108x108 for idols,
		// 150x150 for the user avatar and 512x288 for video thumbnails.
		ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(
				context, "local_video_thumbnails");
		cacheConfig.setMemCacheSizePercent(0.1f);

		localThumbLoader = new ThumbnailLoader(context);
		localThumbLoader.setLoadingImage(R.drawable.default_video_icon);

		localThumbLoader.addImageCache(context, cacheConfig);

		cacheConfig = new ImageCache.ImageCacheConfig(context,
				"http_idol_thumbnail");
		cacheConfig.setMemCacheSizePercent(0.1f);

		idolThumbLoader = new ImageLoader(context, 108, 108);
		idolThumbLoader.setLoadingImage(R.drawable.default_auther);
		idolThumbLoader.addImageCache(context, cacheConfig);

		cacheConfig = new ImageCache.ImageCacheConfig(context,
				"http_user_thumbnail");
		cacheConfig.setMemCacheSizePercent(0.1f);

		userThumbLoader = new ImageLoader(context, 150, 150);
		userThumbLoader.setLoadingImage(R.drawable.em_default_avatar);
		userThumbLoader.addImageCache(context, cacheConfig);

		cacheConfig = new ImageCache.ImageCacheConfig(context,
				"http_video_thumbnail");
		cacheConfig.setMemCacheSizePercent(0.1f);

		videoThumbLoader = new ImageLoader(context, 512, 288);
		videoThumbLoader.setLoadingImage(R.drawable.default_video_icon);
		videoThumbLoader.addImageCache(context, cacheConfig);

		// Page type 0 is the local list and type 1 the online list. isVideoMode and LoadTask
		// choose their branches by this type.
		localPage = new Page();
		localPage.setType(0);

		onlinePage = new Page();
		onlinePage.setType(1);

		// This local headerView holds the two tabs and becomes the popup's content. The field of
		// the same name, set in onCreateView, is the list header.
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.bc_header_title, null);

		tabMine = (TextView) headerView.findViewById(R.id.tab_mine);
		tabOther = (TextView) headerView.findViewById(R.id.tab_other);

		// Starts on the mine tab, so an empty list on resume loads the local page.
		tabMine.setSelected(true);

		tabMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMine();
			}
		});

		tabOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOther();
			}
		});

		if (popup == null) {
			popup = new MenuPopup(headerView);
			// Dividing by 1.0F leaves the width unchanged, so the popup spans the full screen
			// width. Its height comes from a dimension resource.
			popup.setWidth(Math.round(getResources().getDisplayMetrics().widthPixels / 1.0F));
			popup.setHeight(getResources().getDimensionPixelSize(
					R.dimen.popup_height));
			popup.setBackgroundDrawable(new BitmapDrawable());
		}
		// VideoListManager is initialized with the context only when its database list is still
		// empty. A sync runs in both cases.
		if(VideoListManager.getInstance().dbList.size()>0){
			VideoListManager.getInstance().sync(true);
		} else {
			VideoListManager.getInstance().initialize(context);
			VideoListManager.getInstance().sync(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Views are rebuilt on each onCreateView, while the retained fields above are not.
		View view = inflater.inflate(R.layout.fragment_me, container, false);
		headerView = View.inflate(context, R.layout.bc_me_header, null);

		radioGroupLayout = (LinearLayout) headerView
				.findViewById(R.id.radio_group_layout);
		UserSession.getInstance();
		if (UserSession.isLoggedIn()) {
			radioGroupLayout.setVisibility(View.VISIBLE);
		} else {
			radioGroupLayout.setVisibility(View.GONE);
		}

		nicknameView = (ExtTextView) headerView.findViewById(R.id.label_name);
		loginView = (TextView) headerView.findViewById(R.id.button_login);
		avatarView = (CircleImageView) headerView
				.findViewById(R.id.user_avatar);
		messageView = (TextView) headerView.findViewById(R.id.label_message);
		likeCountView = (TextView) headerView
				.findViewById(R.id.user_like_total);
		followView = (TextView) headerView.findViewById(R.id.user_follow_total);
		fansCountView = (TextView) headerView
				.findViewById(R.id.user_fans_total);
		fansCountView.setOnClickListener(this);

		summaryView = (TextView) headerView.findViewById(R.id.user_summary);
		summaryView.setOnClickListener(this);
		coverImage = (ImageView) headerView.findViewById(R.id.cover_image);

		videosRadio = (ExtRadioButton) radioGroupLayout
				.findViewById(R.id.radio_video);
		videosRadio.showPopupIcon();
		sharedRadio = (ExtRadioButton) radioGroupLayout
				.findViewById(R.id.radio_share);
		friendRadio = (ExtRadioButton) radioGroupLayout
				.findViewById(R.id.radio_friend);
		idolRadio = (ExtRadioButton) radioGroupLayout
				.findViewById(R.id.radio_idol);

		favoriteRadio = (ExtRadioButton) radioGroupLayout
				.findViewById(R.id.radio_like);

		configButton = (ExtButton) headerView.findViewById(R.id.btn_config);

		badgeView = new BadgeView(getActivity(), configButton);
		badgeView.setTextSize(1, getResources().getInteger(R.integer.badge_text_size));
		badgeView.initDefault();

		configButton.setOnClickListener(this);

		videosRadio.setOnClickListener(this);
		sharedRadio.setOnClickListener(this);
		friendRadio.setOnClickListener(this);
		idolRadio.setOnClickListener(this);
		favoriteRadio.setOnClickListener(this);

		followView.setOnClickListener(this);

		// Reuses the radio selected before the view was rebuilt. On the first creation it falls
		// back to the videos radio.
		selectRadio(selectedRadio == null ? videosRadio : selectedRadio);

		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent loginActivity = new Intent(context, UserLogin.class);
				loginActivity.putExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin",
						true);
				startActivity(loginActivity);
			}
		});

		// Does nothing when logged out. Choice 0 opens the album. Any other choice deletes a stale
		// temp file and opens the camera targeting that file, which onActivityResult case 6 crops.
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSession.getInstance();
				if (UserSession.isLoggedIn()) {
					String[] galleries = new String[] { "相册", "拍照" };
					DialogUtils.showListDialog(context, "", galleries,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										ImageIntentUtil.openAlbum(getActivity());
									} else {
										photoFile = new File(AppCacheDir.getTempFilePath("camera_head_kxv", "jpg"));
										if (photoFile.exists()) {
											photoFile.delete();
										}
										ImageIntentUtil.openCamera(getActivity(),
												Uri.fromFile(photoFile));
									}
								}
							});
				}
			}
		});

		footerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
				R.layout.bc_list_more, null);

		footerContainer = (RelativeLayout) footerView.findViewById(R.id.footer);
		footerContainer.setOnClickListener(moreClickListener);

		emptyView = (TextView) view.findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);

		// The host activity must be a BaseActivity, or this cast throws. The adapter starts in the
		// static uploadProgress mode, so an upload in progress still shows after the view is
		// rebuilt.
		adapter = new VideoListAdapter2((BaseActivity) getActivity(),
				localThumbLoader, idolThumbLoader);
		adapter.clearFeatured();
		adapter.setPage(localPage, localThumbLoader);
		adapter.setMode(uploadProgress);

		listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
		((ListView) listView.getRefreshableView()).addHeaderView(headerView);
		((ListView) listView.getRefreshableView()).addFooterView(footerView);
		((ListView) listView.getRefreshableView()).setAdapter(adapter);

		// Pull-down during an upload only closes the indicator after 500 ms and reloads nothing.
		// Otherwise it refreshes both the profile and the list. Pull-up loads no more items; it
		// just closes the indicator and shows a toast.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (UserManager.getInstance().isUploading()) {
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					}, 500);
				} else {
					refreshData(true);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
						Toast.makeText(getActivity(), "视频加载完成",
								Toast.LENGTH_SHORT).show();
					}
				}, 500);
			}
		});

		// The last scroll state is kept so that onScroll can pass it to the adapter too. Only the
		// local and video thumbnail loaders are paused during a fling.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				if (adapter != null) {
					adapter.handleScroll((AbsListView) listView.getRefreshableView(),
							scrollState);
				}

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					localThumbLoader.setPauseWork(true);
					videoThumbLoader.setPauseWork(true);
					break;
				default:
					localThumbLoader.setPauseWork(false);
					videoThumbLoader.setPauseWork(false);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter != null) {
					adapter.handleScroll((AbsListView) listView.getRefreshableView(),
							scrollState);
				}
			}
		});

		// Posted so that it runs after layout; before layout getLocationOnScreen would report 0,0.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.getLocationOnScreen(location);
			}
		});
		updateLoginState();
		// The login action name ends with the product type, and the receiver compares against the
		// same concatenation.
		IntentFilter f = new IntentFilter();
		f.addAction("VideoListAdapter删除视频的action");
		f.addAction("uploading上传进度");
		f.addAction("上传完成后刷新适配器数据");

		UserSession.getInstance();
		f.addAction("登录。注销action" + UserSession.getProductType());
		f.addAction("update_action扫描视频完成");
		f.addAction("play_action");
		// Registered on the activity context and unregistered in onDestroyView, so each
		// onCreateView pairs with exactly one unregister.
		context.registerReceiver(receiver, f);

		return view;
	}

	/**
	 * Highlights the new button and resets the old one unless they are the same. Passing null, as
	 * the fans click does, clears the highlight and leaves selectedRadio null.
	 */
	private void selectRadio(ExtRadioButton radioButton) {
		if (radioButton != null) {
			radioButton.setSelectedBackground();
		}

		if (selectedRadio != null && selectedRadio != radioButton) {
			selectedRadio.setNormalBackground();
		}

		selectedRadio = radioButton;

	}

	private void onMenuClicked(int id) {

		// Copies the adapter's current items, and when the page is local, writes them back into
		// localPage as a fresh list before any tab action.
		Page page = adapter.copyPage();
		ArrayList<IVideoItemInfo> dataItems = new ArrayList<IVideoItemInfo>();
		dataItems.addAll(page.getItems());

		if (page.getType() == 0) {
			localPage.setItems(dataItems);
		}

		// The popup anchors to the videos radio when logged in and to the list header otherwise.
		// menuExpanded flips after each show or dismiss.
		if (id == R.id.radio_video) {
			if (menuExpanded) {
				videosRadio.showPopupIcon();
				dismissPopup();
			} else {
				videosRadio.hidePopupIcon();

				UserSession.getInstance();
				if (UserSession.isLoggedIn()) {
					showPopup(videosRadio);
				} else {
					showPopup(headerView);
				}
			}

			menuExpanded = !menuExpanded;
		} else if (id == R.id.radio_share) {
			menuType = LocalMenu.SHARED;
			emptyView.setVisibility(View.GONE);

			UserSession.getInstance();
			MediaUtils.startPersonalActivityForResult(getActivity(),
					UserSession.getUserId(), 0);
		} else if (id == R.id.radio_like) {
			menuType = LocalMenu.COLLECT;
			UserSession.getInstance();
			MediaUtils.startPersonalActivityForResult(getActivity(),
					UserSession.getUserId(), 3);
		} else if (id == R.id.radio_friend) {
			menuType = LocalMenu.FRIEND;
			emptyView.setVisibility(View.GONE);

			UserSession.getInstance();
			MediaUtils.startPersonalActivityForResult(getActivity(),
					UserSession.getUserId(), 1);
		} else if (id == R.id.radio_idol) {
			menuType = LocalMenu.IDOL;
			emptyView.setVisibility(View.GONE);

			UserSession.getInstance();
			MediaUtils.startPersonalActivityForResult(getActivity(),
					UserSession.getUserId(), 2);
		} else if (id == R.id.user_fans_total) {
			menuType = LocalMenu.FANS;
			emptyView.setVisibility(View.GONE);

			UserSession.getInstance();
			MediaUtils.openFansPage(getActivity(), UserSession.getUserId());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target file so the crop in onActivityResult works if the activity is
		// recreated while the camera is open.
		outState.putSerializable("photoFile", photoFile);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops audio and inline players, makes the loaders abandon pending work and flushes three
		// of the caches. The popup is dismissed because it is anchored to views in this fragment.
		ShareUtil.stopAudio();
		adapter.stopAllPlayers();

		localThumbLoader.setExitTasksEarly(true);
		localThumbLoader.flushCache();

		idolThumbLoader.setExitTasksEarly(true);
		idolThumbLoader.flushCache();

		videoThumbLoader.setExitTasksEarly(true);
		videoThumbLoader.flushCache();

		userThumbLoader.setExitTasksEarly(true);

		dismissPopup();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; this catch absorbs that along with any error from cancelling requests.
		try {
			RequestManager.cancelRequests(getActivity());
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge shows "New" when a newer version exists or a flag is pending, and is cleared
		// and hidden otherwise.
		if (UserManager.getInstance().hasNewVersion() || AppSettings.isPendingFlag()) {
			this.badgeView.setText("New");
			this.badgeView.show();
		} else {
			this.badgeView.setText("");
			this.badgeView.hide();
		}
		userThumbLoader.setExitTasksEarly(false);
		localThumbLoader.setExitTasksEarly(false);
		videoThumbLoader.setExitTasksEarly(false);
		idolThumbLoader.setExitTasksEarly(false);
		AppSettings.setNewLocalVideo(false);
		// Profile fetch and login-state refresh run only on the first resume, or after a login or
		// logout broadcast has reset firstResume.
		if (firstResume) {
			firstResume = false;
			UserSession.getInstance();
			if (UserSession.isLoggedIn()) {
				UserSession.getInstance();
				AvatarUploader.fetchUserInfo(getActivity(), netCallback,
						UserSession.getUserId());
			}
			updateLoginState();
		}

		// Every resume resets the selection to the videos radio and shows the popup, anchored like
		// in onMenuClicked.
		selectRadio(videosRadio);

		UserSession.getInstance();
		if (UserSession.isLoggedIn()) {
			radioGroupLayout.setVisibility(View.VISIBLE);

			showPopup(videosRadio);
		} else {
			showPopup(headerView);
			radioGroupLayout.setVisibility(View.INVISIBLE);
		}

		// A list that already has rows is only redrawn. An empty list reloads the page of
		// whichever tab is selected.
		if (adapter != null && adapter.getCount() != 0) {
			adapter.notifyDataSetChanged();
		} else {
			if (tabOther != null && tabOther.isSelected()) {
				showOther();
			} else {
				showMine();
			}
		}
	}

	/**
	 * Logged in: shows the user views with "粉丝 0" as a placeholder until netCallback fills in real
	 * counts, and loads the avatar and name saved in the session. Logged out: hides them and shows
	 * the login prompt.
	 */
	private void updateLoginState() {
		UserSession.getInstance();
		if (UserSession.isLoggedIn()) {
			radioGroupLayout.setVisibility(View.VISIBLE);
			coverImage.setVisibility(View.VISIBLE);

			fansCountView.setText("粉丝 0");

			fansCountView.setVisibility(View.VISIBLE);

			loginView.setVisibility(View.GONE);

			followView.setVisibility(View.VISIBLE);

			summaryView.setVisibility(View.VISIBLE);

			likeCountView.setVisibility(View.VISIBLE);

			UserSession.getInstance();
			AvatarUploader.fetchUserInfo(getActivity(), netCallback,
					UserSession.getUserId());
			messageView.setVisibility(View.GONE);

			String avatarUrl = UserSession.getInstance().getAvatarUrl();

			coverImage.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(avatarUrl)) {
				userThumbLoader.loadImage(avatarUrl, avatarView);
			}
			UserSession.getInstance();
			setNickname(UserSession.getUserName());

			setSexIcon(UserSession.getInstance().getSex());

		} else {
			nicknameView.setText(R.string.txt_not_login);
			nicknameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			radioGroupLayout.setVisibility(View.GONE);
			coverImage.setVisibility(View.GONE);

			loginView.setVisibility(View.VISIBLE);
			fansCountView.setVisibility(View.GONE);

			followView.setVisibility(View.INVISIBLE);

			summaryView.setVisibility(View.INVISIBLE);

			likeCountView.setVisibility(View.GONE);

			messageView.setText(R.string.error_login_tips);
			messageView.setVisibility(View.VISIBLE);

			avatarView.setImageResource(R.drawable.em_default_avatar);
			loginView.setVisibility(View.VISIBLE);

			menuType = LocalMenu.VIDEOS;

			if (adapter.getPage().getType() != 0
					&& menuType != LocalMenu.VIDEOS) {
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			} else {
				listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Caches are closed before super.onDestroy. imageQuery is closed here only when no
		// LoadTask is running; otherwise onPostExecute closes it because it finds adapter null.
		localThumbLoader.closeCache();
		idolThumbLoader.closeCache();
		videoThumbLoader.closeCache();
		userThumbLoader.closeCache();

		RequestManager.cancelRequests(getActivity());
		if (imageQuery != null && loadTask == null) {
			imageQuery.close();
			imageQuery = null;
		}
		if (tabMine != null) {
			tabMine = null;
		}

		if (tabOther != null) {
			tabOther = null;
		}

		if (popup != null) {
			popup = null;
		}
		if (adapter != null) {
			adapter = null;
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The adapter switches its full-screen state, and the radio group's parent is laid out
		// again for the new orientation.
		adapter.toggleFullScreen();
		radioGroupLayout.getParent().requestLayout();
	}

	/**
	 * Refreshes the header when logged in and, only if reload is true, the list as well. The pull
	 * indicator is always closed 500 ms later. For example, onActivityResult passes false to
	 * refresh just the header.
	 */
	private void refreshData(boolean reload) {
		UserSession.getInstance();
		if (UserSession.isLoggedIn()) {
			UserSession.getInstance();
			AvatarUploader.fetchUserInfo(getActivity(), netCallback,
					UserSession.getUserId());
		}
		if (reload) {
			refreshList();
		}
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		}, 500);
	}

	/**
	 * Popup whose update never moves it above the list. With location[1] = 200, a requested y of
	 * 150 becomes 200.
	 */
	private final class MenuPopup extends PopupWindow {

		public MenuPopup(View contentView) {
			super(contentView);
		}

		@Override
		public void update(int x, int y, int w, int h, boolean iNeedIt) {
			y = Math.max(y, location[1]);
			try {
				super.update(x, y, w, h, iNeedIt);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Handles the actions registered in onCreateView. Deletions, scan completion and upload events
	 * all end in loadImages or refreshList, which start a scan only when none is running.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("VideoListAdapter删除视频的action")) {
						// With onlyself true, only type 1 is handled: the shared count is set from
						// "count", and a zero count shows the empty text. If the count is non-zero
						// but the list is empty, the list is reloaded.
						int type = intent.getIntExtra("type", -1);
						boolean delete = intent.getBooleanExtra("onlyself", true);
						int number = intent.getIntExtra("count", 0);
						final String vid = intent.getStringExtra("vid");
						if (delete) {
							switch (type) {
							case 1:
								setSharedCount(number);

								if (number == 0) {
									emptyView.setVisibility(View.VISIBLE);
									emptyView.setText("暂未发布任何视频");
								} else if (adapter.getCount() == 0) {
									refreshList();
								}

								break;
							}

						} else {
							// When onlydelettelocal is false, two requests run on worker threads.
							// Each updates its count from "videocounts" on the UI thread, and only
							// when result is 1 and an activity is attached.
							boolean local = intent.getBooleanExtra("onlydelettelocal", true);
							if (!local) {
								final VideoPlatform platform = VideoPlatform.valueBy(intent.getStringExtra("pingtai"));
								BackgroundTask.execute(new Runnable() {
									@Override
									public void run() {
										UserSession.getInstance();
										UserSession.getUserId();
										String content = VideoApi.deleteVideo(
												"http://api.example/openapi/user/myvideodel", vid);
										try {
											final JsonResponse response = new JsonResponse(
													content);
											final Activity activity = getActivity();
											if (1 == response.getInt("result") && activity != null) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															int n = response.getInt("videocounts");
															setSharedCount(n);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								BackgroundTask.execute(new Runnable() {
									@Override
									public void run() {
										UserSession.getInstance();
										UserSession.getUserId();
										String content = VideoApi.deleteVideo(
												"http://api.example/openapi/upfile/delfavorite", vid);
										try {
											final JsonResponse response = new JsonResponse(
													content);
											final Activity activity = getActivity();
											if (1 == response.getInt("result") && activity != null) {
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															int num = response.getInt("videocounts");
															favoriteRadio.setValue(num);

															toggleEmptyView(num);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							} else {

								// A local deletion removes the first localPage item whose fid
								// equals vid. The video count is then taken from the adapter.
								ArrayList<IVideoItemInfo> items = localPage.getItems();
								if (items != null && items.size() != 0) {
									for (IVideoItemInfo item : items) {
										if (item.getFid().equals(vid)) {
											items.remove(item);
											break;
										}
									}
									setVideoCount(adapter.getCount());
								} else {
									if (isVideoMode()) {
										setVideoCount(adapter.getCount());
									}
								}

							}
						}
						// Reached on every deletion branch to rescan. It has no effect while a
						// LoadTask is already running.
						loadImages();
					} else if (action.equals("update_action扫描视频完成")) {

						if (isVideoMode()) {
							loadImages();
						}
					} else {
						UserSession.getInstance();
						if (action.equals("登录。注销action" + UserSession.getProductType())) {
							// Forces the next onResume to fetch the profile and reapply the login
							// state.
							firstResume = true;
						} else if (action.equals("上传完成后刷新适配器数据")) {
							boolean pro = intent.getBooleanExtra("pro", false);
							// With pro true, after one second it reselects the videos radio, shows
							// the local page, reloads and clears the upload state.
							if (pro) {
								listView.postDelayed(new Runnable() {

									@Override
									public void run() {
										selectRadio(videosRadio);
										adapter.setPage(localPage, localThumbLoader);
										refreshList();
										UserManager.getInstance().setUploadState(false);
									}
								}, 1000);
							}

						} else if (action.equals("uploading上传进度")) {
							String progress = intent.getStringExtra("progress");
							// The progress text is matched in order and the first match wins:
							// completion, then failure, then slow network, then preparing.
							// Completion and failure both wait a second before clearing progress
							// and reloading the local page.
							if (progress.startsWith("上传完成")) {
								adapter.setMode(100);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										UserManager.getInstance().setUploadState(false);
										adapter.clearProgress();
										selectRadio(videosRadio);
										adapter.setPage(localPage, localThumbLoader);
										refreshList();
									}

								}, 1000);
								Logger.log("上传文件 上传完成:" + progress);
							} else if (progress.contains("失败")) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										UserManager.getInstance().setUploadState(false);
										adapter.clearProgress();
										selectRadio(videosRadio);
										adapter.setPage(localPage, localThumbLoader);
										refreshList();
									}

								}, 1000);
								Logger.log("上传文件 失败:" + progress);
							} else if (progress.contains("网络慢")) {
								Logger.log("上传文件 网络慢:" + progress);
								adapter.setStatus(progress);
							} else if (progress.contains("准备上传")) {
								adapter.setMode(0);
								Logger.log("上传文件 准备上传:" + progress);
							} else {
								try {
									// Only values from 1 to 99 update the adapter. The value is
									// still stored in the static field, so a rebuilt adapter
									// starts at it.
									uploadProgress = intent.getIntExtra("progressint", 0);
									if (uploadProgress > 0 && uploadProgress < 100) {
										adapter.setMode(uploadProgress);
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						} else {
							action.equals("play_action");
						}
					}
				}
			};
	/**
	 * Static, so it outlives this fragment instance and seeds the adapter mode in onCreateView.
	 */
	private static int uploadProgress = 0;


	private final class LoadTask extends AsyncTask {
		private LoadTask() {
		}

		@Override
		protected final Object doInBackground(Object... args) {
			loadVideos();
			return true;
		}

		/**
		 * Local pages (type 0) show matchedItems, then ask the server for their upload status.
		 * Online pages show unmatchedItems. The footer appears only in video mode with more than
		 * one row; with exactly one row it stays hidden.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			if (adapter != null) {

				adapter.clearItems();
				if (adapter.getPage().getType() == 0) {
					adapter.addItems(matchedItems);
					setVideoCount(adapter.getCount());
					queryUploadStatus(adapter.items);

				} else {
					if (isVideoMode()) {
						adapter.addItems(unmatchedItems);
						setVideoCount(adapter.getCount());
					}
				}
				if (isVideoMode() && adapter.getCount() > 1) {
					footerContainer.setVisibility(View.VISIBLE);
				} else {
					footerContainer.setVisibility(View.GONE);
				}
			} else if (imageQuery != null) {
				imageQuery.close();
				imageQuery = null;
			}
			// Clearing refreshing and loadTask here is what lets the next refreshList or
			// loadImages start a new scan.
			refreshing = false;
			DialogUtils.dismissLoading();

			loadTask = null;
			listView.onRefreshComplete();
		}

		/**
		 * Needs a writable SD card and a live imageQuery. Each gallery entry with an existing
		 * video file is matched against VideoListManager. Edited or recorded matches go to
		 * matchedItems, and all others are rebuilt as plain items in unmatchedItems.
		 */
		private synchronized void loadVideos() {
			matchedItems.clear();
			unmatchedItems.clear();

			if (SdCardUtils.canWrite(false) && imageQuery != null) {
				VideoListManager.getInstance().loadItems();
				if (imageQuery != null && !isCancelled()) {
					imageQuery.getCount();
					for (int i = 0; i < imageQuery.getCount(); i++) {
						GalleryVideo galleryItem = (GalleryVideo) imageQuery.getImageAt(i);
						if (galleryItem == null || TextUtils.isEmpty(galleryItem.getPath())) {
							continue;
						}
						File f = new File(galleryItem.getPath());
						if (f.exists() && MediaUtils.isVideoFile(f.getAbsolutePath())) {
							VideoItem localVideo = VideoListManager.getInstance().matchItem(galleryItem);
							if (localVideo == null
									|| !(localVideo.isEdited() || localVideo.isRecorded())) {
								localVideo = new VideoItem(galleryItem);
								localVideo.setVid("0");
								localVideo.setCheck(0);
								localVideo.setEdited(false);
								localVideo.setRecorded(false);

								// Items with a non-positive id or a duration of 1000 or less are
								// dropped; for example, a duration of 800 is skipped.
								if (localVideo.getId() <= 0 || localVideo.getDuration() <= 1000) {
									continue;
								}

								unmatchedItems.add(localVideo);
							} else {
								matchedItems.add(localVideo);
							}
						}
					}
					VideoListManager.getInstance().collectItems(ImageManager.hasStorage(), matchedItems);
				}
			} else {
				// runs on the worker thread, so the view is updated on the UI thread
				emptyView.post(new Runnable() {
					@Override
					public void run() {
						emptyView.setText("获取视频信息失败，请重新下拉刷新！");
					}
				});
			}
		}
	}

	/**
	 * Stops players first. A second call while a load is running only closes the pull indicator.
	 */
	final void refreshList() {
		adapter.stopAllPlayers();
		if (refreshing) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			});
		} else {
			refreshing = true;
			loadImages();
		}
	}

	/**
	 * Runs only with an adapter and no task in flight. It replaces the previous gallery query with
	 * a new one before starting the task. The PENDING check keeps a task from executing twice.
	 */
	private void loadImages() {
		if (adapter != null && loadTask == null) {
			if (imageQuery != null) {
				imageQuery.close();
				imageQuery = null;
			}

			ImageManager.ImageListParam param = ImageManager.createParam();
			imageQuery = ImageManager.makeImageList(getActivity().getContentResolver(),
					param);

			if (loadTask == null) {
				loadTask = new LoadTask();
			}

			if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
				loadTask.execute(false, false);
			}
		}
	}

	/**
	 * True only for the online page, which onCreate gave type 1.
	 */
	private boolean isVideoMode() {
		return adapter.getPage().getType() == 1;
	}

	/**
	 * Joins the fid of each item with a valid vid and drops the trailing comma, so "a1,b2,"
	 * becomes "a1,b2". No request is sent when the joined string is two characters or shorter.
	 * Every item with a valid vid must be a VideoItem, or the cast throws.
	 */
	protected final void queryUploadStatus(final ArrayList<IVideoItemInfo> items) {
		StringBuilder paramBuilder = new StringBuilder();
		final SparseArray<IVideoItemInfo> itemSparseArray = new SparseArray<IVideoItemInfo>();
		final ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();

		for (IVideoItemInfo item : items) {
			if (item.isValidVid()) {
				paramBuilder.append(item.getFid() + ",");
				itemSparseArray.append(item.getFid().hashCode(), item);
				videoItems.add((VideoItem)item);
			}
		}
		String strVids = "";
		if (paramBuilder.length() > 2) {
			strVids = paramBuilder.substring(0,
					paramBuilder.toString().lastIndexOf(","));
		}

		Logger.log("--MainMeFragment-->", "strVids-" + strVids);
		if (!TextUtils.isEmpty(strVids)) {
			HttpPoster.post("http://api.example/openapi/upfile/getlocalstatus",
					new JsonResponseHandler() {
						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							// An empty or missing response changes nothing. Otherwise
							// VideoStatusParser updates the VideoItem objects in place, and the
							// adapter is redrawn if it still exists.
							if (response == null || response.length() == 0) {
								return;
							}
							Logger.log("--MainMeFragment-->", "response---" + response);
							VideoStatusParser.applyStatusResponse(context,
									response, videoItems);
							itemSparseArray.clear();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}, new BasicNameValuePair("fileid", strVids));
		}
	}

	private void setVideoCount(int num) {
		videosRadio.setValue(num);
		toggleEmptyView(num);
	}

	final void setSharedCount(int num) {
		sharedRadio.setValue(num);
		toggleEmptyView(num);
	}

	/**
	 * Any count of zero shows the empty view, and any other count hides it.
	 */
	final void toggleEmptyView(int num) {
		if (num == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	public final void refresh() {
		showMine();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each check is independent. A request/result code pair of 20/20 with a pending action
		// resumes it. Request code 15 or result code 11 refreshes only the header. The switch
		// below runs only on RESULT_OK.
		if (requestCode == 20
				&& resultCode == 20
				&& UserManager.getPendingAction() != null) {
			adapter.handleAction();
		}

		if (requestCode == 15
				|| resultCode == 11) {

			refreshData(false);

		}

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
				String filePath = ImageIntentUtil.getImagePath(context, data);
				if (!TextUtils.isEmpty(filePath)) {
					ImageIntentUtil.startCrop(getActivity(), filePath, 100, 100);
				}

				break;
			// The cropped bitmap is shown at once. It is saved to a temp jpg and uploaded on a
			// worker thread, and on success the session's avatar URL is reloaded on the UI thread,
			// if the fragment is still attached.
			case 3:
				try {
					pendingBitmap = ImageIntentUtil.getBitmap(data);
					if (pendingBitmap != null) {
						avatarView.setImageBitmap(pendingBitmap);

						BackgroundTask.execute(new Runnable() {
							@Override
							public void run() {
								String upFile = AppCacheDir.getTempFilePath("upload_head_kxv", "jpg");
								BitmapSaver.save(pendingBitmap, upFile);
								UserSession.getInstance();
								UserSession.getToken();
								AvatarUploader.upload(upFile,
										new AvatarUploader.Callback() {
											@Override
											public void onSuccess(
													final String iconUrl) {
												Activity activity = getActivity();
												if (activity == null) {
													return;
												}
												activity
														.runOnUiThread(
																new Runnable() {
																	@Override
																	public void run() {
																		userThumbLoader
																				.loadImage(UserSession
																						.getInstance()
																						.getAvatarUrl(),
																						avatarView);
																	}
																});
											}

											@Override
											public void onFailure() {
												ShareUtils
														.showMessage(
																context,
																"修改头像失败,稍后重试");
											}
										});
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 6:
				// photoFile comes from the camera choice in the avatar dialog, or from saved state
				// after recreation.
				ImageIntentUtil.startCrop(getActivity(), photoFile.getAbsolutePath(), 100, 100);
				break;
			}
		}
	}

	File photoFile;
	/**
	 * Kept in a field so the upload worker can read the bitmap that onActivityResult decoded.
	 */
	private Bitmap pendingBitmap;

	@SuppressWarnings("deprecation")
	private void setSexIcon(int sex) {
		nicknameView.setVisibility(View.VISIBLE);
		// Only 0 selects the female icon; any other value, such as 2, shows the male icon.
		if (sex == 0) {
			nicknameView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_female, 0, 0, 0);
		} else {
			nicknameView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_male, 0, 0, 0);
		}
	}

	private void setNickname(String nickName) {
		nicknameView.setVisibility(View.VISIBLE);
		nicknameView.setText(Numbers.formatName(nickName));
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.btn_config) {
			startActivity(new Intent(getActivity(), ConfigActivity.class));
			getActivity().overridePendingTransition(0, 0);
		} else if (i == R.id.radio_video) {
			selectRadio(videosRadio);
			onMenuClicked(R.id.radio_video);

		} else if (i == R.id.radio_share) {
			selectRadio(sharedRadio);
			onMenuClicked(R.id.radio_share);

		} else if (i == R.id.radio_friend) {
			selectRadio(friendRadio);
			onMenuClicked(R.id.radio_friend);

		} else if (i == R.id.radio_idol) {
			selectRadio(idolRadio);
			onMenuClicked(R.id.radio_idol);

		} else if (i == R.id.radio_like) {
			selectRadio(favoriteRadio);
			onMenuClicked(R.id.radio_like);

		} else if (i == R.id.user_fans_total) {
			selectRadio(null);
			onMenuClicked(R.id.user_fans_total);

		} else if (i == R.id.user_follow_total) {
			ShareUtils.openAddFriend(getActivity());

		} else if (i == R.id.user_summary) {

			// Plays the cached summary audio only when netCallback has resolved a path.
			if (!TextUtils.isEmpty(audioPath)) {
				ShareUtil.playAudio(context, audioPath);
			}
		}
	}

	/**
	 * Both tabs use localThumbLoader. Each switch swaps the adapter's page and reloads the list.
	 */
	final void showMine() {
		tabMine.setSelected(true);
		tabOther.setSelected(false);
		adapter.setPage(localPage, localThumbLoader);
		refreshList();
	}

	final void showOther() {
		tabMine.setSelected(false);
		tabOther.setSelected(true);
		adapter.setPage(onlinePage, localThumbLoader);
		refreshList();
	}

	@SuppressLint("NewApi")
	private void showPopup(View parentView) {
		try {
			if (popup != null) {
				// Not focusable and not outside-touchable, so the list under the popup still takes
				// touches. showAsDropDown can throw when the anchor has no window; that exception
				// is printed and ignored.
				popup.setFocusable(false);
				popup.setOutsideTouchable(false);
				popup.showAsDropDown(parentView, 0, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissPopup() {
		if (popup != null) {
			popup.dismiss();
		}
	}
}
