/*
 * Binds video items to list rows and serves each row's actions: sharing, upload status, deletion,
 * inline playback and a comment panel laid over the activity's main layout. getView shapes each
 * row by page type (0 and 1 local, 2 published, 3 favourites) or by featured mode. It also starts
 * share-status requests that run on a private handler thread and post a refresh back to the main
 * thread. Row taps reach onClick, which dispatches by view id and reads the row from the view tag.
 * Inline players are kept per row in a SparseArray, with one current player and one container
 * tracked for full-screen moves and release.
 */
package com.rd.kx.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.rd.adapter.CommentAdapter;
import com.rd.account.AvatarUploader;
import com.rd.service.CommentApi;
import com.rd.account.UserSession;
import com.web.api.VideoApi;
import com.rd.callback.CheckCallback;
import com.rd.util.StringHasher;
import com.rd.image.ImageLoader;
import com.rd.kx.BaseActivity;
import com.rd.kx.CommentTotggleBaseActivity;
import com.rd.kx.PlayVideoActivity;
import com.rd.kx.VideoShareActivity;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.player.TextureViewPlayer.PlaybackListener;
import com.rd.kx.res.ResIds;
import com.rd.kx.ui.ByTurnsImageView;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.videolist.ZanDatabaseManager;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.model.ActionInfo;
import com.rd.model.Comment;
import com.rd.model.IVideoItemInfo;
import com.rd.model.Page;
import com.rd.model.VideoPlatform;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.rd.net.VideoRequests;
import com.rd.ui.UploaderProgressBar;
import com.rd.common.ActionType;
import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.common.Numbers;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.common.UserManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短视频列表适配器
 */

@TargetApi(14)
public final class VideoListAdapter2 extends BaseAdapter implements
		OnClickListener {

	/**
	 * Single background looper for share-status requests: its Handler runs the posted runnables
	 * one at a time, in the order they were posted, off the main thread.
	 */
	private HandlerThread checkThread;

	/**
	 * The video whose comment panel is open. handleAction sets it from a pending comment action,
	 * and it is read when the comment adapter is built, when a comment is posted and when its
	 * comment count is raised.
	 */
	IVideoItemInfo videoInfo;
	/**
	 * Adapter of the open comment panel. It is created on open and set to null on close, which is
	 * why the send callback checks it before refreshing.
	 */
	CommentAdapter commentAdapter;
	/**
	 * 每页的列表数据
	 */
	public ArrayList<IVideoItemInfo> items;

	private LayoutInflater inflater;

	/**
	 * Its type picks the row layout and the allowed actions. deleteItem, broadcastDelete and the
	 * delete button dereference it directly, so setPage must run before any of them.
	 */
	private Page page;

	/**
	 * 所在的主Activity
	 */
	BaseActivity activity;

	/**
	 * Time of the last accepted tap in onClick. It is compared against clickInterval, in
	 * milliseconds, to drop repeated taps.
	 */
	private long lastClickTime;

	private int clickInterval = 1000;

	/**
	 * Posts list refreshes from background work back to the UI thread. It also delays hiding or
	 * removing the comment panel until its 300 ms animation ends.
	 */
	Handler mainHandler;

	private Handler checkHandler;

	/**
	 * 评论面板中
	 */
	private boolean commentPanelOpen = false;

	/**
	 * Row whose shot images turn. getView enables turning only for this row, handleScroll moves it
	 * to a fully visible row, and clearItems resets it to 0.
	 */
	private int playingPosition;

	/**
	 * Player margin in pixels, 1.333 dp rounded once at construction and used when the player
	 * returns from full screen into its row.
	 */
	private final int margin;

	/**
	 * 图片加载器
	 */
	private ImageLoader imageLoader, headImageLoader;

	/**
	 * Controls strip of the row playing inline. It is replaced on each playVideoInline and read by
	 * the playback listener to show progress.
	 */
	LinearLayout playerControls;

	@Override
	public final Object getItem(int position) {
		// Returns null for a position outside the list rather than throwing.
		return getVideoItem(position);
	}

	/**
	 * Needs an activity that can already supply resources, a layout inflater and a main looper.
	 * The status thread is started here.
	 */
	public VideoListAdapter2(BaseActivity act,
			ImageLoader imageLoader, ImageLoader headimageLoader) {

		activity = act;
		this.imageLoader = imageLoader;
		// Avatars fall back to the main image loader when no separate loader is given.
		this.headImageLoader = headimageLoader != null ? headimageLoader
				: imageLoader;
		ShareSDK.initSDK(activity);

		// Example: density 3.0 gives round(3.999) = 4 px, and density 1.5 gives round(1.9995) = 2
		// px.
		margin = Math.round(1.333f
				* activity.getResources().getDisplayMetrics().density);

		// start must come before getLooper, which checkHandler needs in order to be built.
		checkThread = new HandlerThread("check");
		checkThread.start();
		mainHandler = new Handler(activity.getMainLooper());
		checkHandler = new Handler(checkThread.getLooper());
		items = new ArrayList<IVideoItemInfo>();
		inflater = activity.getLayoutInflater();
	}

	/**
	 * Replays the action stored in UserManager, such as the share that shareItem parks before its
	 * login dialog. With nothing pending it returns at once. Only the four listed action types
	 * act, and any other type does nothing.
	 */
	public final void handleAction() {
		final ActionInfo info = UserManager.getPendingAction();
		if (info == null)
			return;
		switch (info.getAction()) {
		case CMT:
			// toggleCommentPanel reads videoInfo, so it must be set first. The panel opens only
			// while the main layout is not gone.
			videoInfo = info.getItem();
			if (null != videoInfo && null != activity) {
				toggleCommentPanel();
			}
			break;
		case ZAN:
			final IVideoItemInfo item = info.getItem();
			// Network type 0 counts as offline here, as it does in the other network checks of
			// this adapter.
			int state = AppInfo.getNetworkType(activity);
			if (state == 0) {
				DialogUtils.showMessage(activity, "", "当前无网络连接！",
						0);
			} else {
				// The local zan record decides duplicates: an item already recorded only gets a
				// message, so a second zan never raises the count.
				boolean isExist = ZanDatabaseManager.getInstance().isZanned(
						(VideoItem) item);
				if (!isExist) {
					// Count and flag change before the request is sent, so the next refresh shows
					// the zan while the request is still running.
					item.setZan(item.getZan() + 1);
					item.setisAlreadyZan(true);

					// The request and the database write go through BackgroundTask. The list
					// refresh is then posted through mainHandler so that notifyDataSetChanged runs
					// on the main thread.
					BackgroundTask.execute(new Runnable() {
						@Override
						public void run() {
							VideoRequests.zan(activity,
									item.getVid());
							boolean isExist2 = ZanDatabaseManager.getInstance()
									.addZan((VideoItem) item);
							if (isExist2) {
								Logger.log("addIntoZanList", "success!!");
							} else {
								Logger.log("addIntoZanList", "failed!!");
							}
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
								}

							});
						}

					});
				} else {
					DialogUtils.showMessage(activity, "", "您已经赞过了！",
							0);
				}
			}
			break;
		case FAV:
			// The runnable refreshes the list once the favourite state has been toggled.
			VideoApi.toggleFavorite(activity,
					info.getItem(), new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
			break;
		case SHARE:
			// Casts to VideoItem, so the pending item must be one.
			shareItem((VideoItem) info.getItem());
			break;
		}
	}

	public final Page getPage() {
		return page;
	}

	/**
	 * Builds a Page with the current page's type and the adapter's items list; page must be set
	 * first.
	 */
	public final Page copyPage() {
		Page copy = new Page();
		copy.setType(page.getType());
		copy.setItems(items);
		return copy;
	}

	/**
	 * Replaces the loader used for thumbnails and shots together with the page. No refresh is
	 * triggered here, so callers refresh when ready.
	 */
	public final void setPage(Page page, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		this.page = page;
	}

	/**
	 * Takes effect on the next getView, since no refresh is triggered here.
	 */
	public final void clearFeatured() {
		featuredMode = false;
	}

	@Override
	public final int getCount() {
		return items != null ? items.size() : 0;
	}

	public final VideoItem getVideoItem(int position) {
		// Bounds-checked: -1 or size returns null. The cast means every stored item must be a
		// VideoItem.
		return (position >= 0 && position < items.size()) ? (VideoItem) items.get(position)
				: null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {

		// Recycled rows are reused as they are, so the code below resets visibility, text and
		// images before setting them for this item.
		if (null == view) {
			view = inflater.inflate(
					ResIds.LayoutIds.videoListItem,
					null);
		}
		// 加载之前的初期状态
		RelativeLayout videoShotscontainer = (RelativeLayout) view
				.findViewById(ResIds.ViewIds.videoShotsContainer);

		final PreviewFrameLayout thumbnailContainer = (PreviewFrameLayout) view
				.findViewById(ResIds.ViewIds.thumbnailContainer);
		// 16:9 is applied on every bind, so recycled rows keep the same frame shape.
		thumbnailContainer.setAspectRatio(16d / 9d);

		VideoItem item = getVideoItem(position);

		ByTurnsImageView multvideo = (ByTurnsImageView) view
				.findViewById(ResIds.ViewIds.turnsImage);
		// handleScroll reads this tag back to learn which row a turning view belongs to.
		multvideo.setTag(position);

		// 每次刷新 清除之前的播放状态
		multvideo.reset();

		// Shots show only on published or favourite pages or in featured mode, and only when the
		// item reports existing shots. Otherwise the first image shows a single thumbnail.
		if (((page != null && (page.getType() == 2 || page.getType() == 3)) || featuredMode)
				&& !TextUtils.isEmpty(item.getExistVideoShots())) {
			// c counts filled slots so that empty entries leave no gaps: shots {"a", "", "b"} load
			// "a" into slot 0 and "b" into slot 1.
			int c = 0;
			for (int i = 0; i < item.getVideoShots().length; i++) {
				if (!TextUtils.isEmpty((item.getVideoShots())[i])) {
					imageLoader
							.loadImage(item.getVideoShots()[i],
									multvideo.getImageAt(c));
					c++;
				}
			}
			// 滑动停止 自动轮播
			if (playingPosition == position)
				multvideo.setTurning(true);
			else
				multvideo.setTurning(false);
		} else {
			ImageView videoshotiv = multvideo.getFirstImage();
			videoshotiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Without a thumbnail URL, the loader is handed the whole item instead.
			if (TextUtils.isEmpty(item.getThumbnail())) {
				imageLoader.loadImage(item, videoshotiv);
			} else {
				imageLoader.loadImage(item.getThumbnail(), videoshotiv);
			}
		}

		// 添加选择状态的点击事件
		ImageView iv_check = (ImageView) view.findViewById(ResIds.ViewIds.avatarImage);
		// Avatar taps are wired only in select mode.
		if (checkable) {
			iv_check.setTag(position);
			iv_check.setOnClickListener(this);
		}

		TextView title = (TextView) view.findViewById(ResIds.ViewIds.titleText);
		TextPaint tp = title.getPaint();
		tp.setFakeBoldText(true); // 设置加粗

		TextView timer = (TextView) view.findViewById(ResIds.ViewIds.timeText);

		TextView authorname = (TextView) view.findViewById(ResIds.ViewIds.authorText);
		TextPaint sp = authorname.getPaint();
		sp.setFakeBoldText(true); // 设置加粗

		TextView runtimes = (TextView) view.findViewById(ResIds.ViewIds.durationText);

		TextView fromtimes = (TextView) view.findViewById(ResIds.ViewIds.viewCountText);

		TextView deletetimes = (TextView) view.findViewById(ResIds.ViewIds.deleteCountText);

		ImageView itemhead = (ImageView) view.findViewById(ResIds.ViewIds.shareIcon);

		TextView state_tv = (TextView) view.findViewById(ResIds.ViewIds.stateText);
		TextView uploadtime = (TextView) view
				.findViewById(ResIds.ViewIds.uploadTimeText);

		RelativeLayout btn_layout = (RelativeLayout) view
				.findViewById(ResIds.ViewIds.buttonLayout);
		ExtButton share_iv = (ExtButton) view
				.findViewById(ResIds.ViewIds.shareButton);
		// The row position stored in the tag is how onClick finds the item for each of these
		// buttons.
		share_iv.setTag(position);
		share_iv.setOnClickListener(this);
		// Hidden by default; the branches below show it again for local pages.
		btn_layout.setVisibility(View.GONE);
		share_iv.setText("");
		itemhead.setTag(position);
		itemhead.setOnClickListener(this);
		state_tv.setVisibility(View.GONE);
		state_tv.setText("");
		title.setText(item.getTitle(""));

		final ImageView multvideoiv = (ImageView) view
				.findViewById(ResIds.ViewIds.platformIcon);
		// Resource 0 clears any icon left over from a recycled row.
		multvideoiv.setImageResource(0);
		multvideoiv.setVisibility(View.GONE);
		ExtButton share_code = (ExtButton) view
				.findViewById(ResIds.ViewIds.shareCodeButton);
		share_code.setTag(position);
		share_code.setOnClickListener(this);
		ExtButton deleteitem = (ExtButton) view
				.findViewById(ResIds.ViewIds.deleteButton);
		deleteitem.setTag(position);
		// No delete button when another author's videos are shown, or in featured mode.
		if (hideActions || featuredMode) {
			deleteitem.setVisibility(View.GONE);
		} else {
			deleteitem.setVisibility(View.VISIBLE);
		}
		deleteitem.setOnClickListener(this);

		// Published, favourite and featured rows show shots, update time and view count. Other
		// rows show the upload date, the share-code button and the button layout.
		if ((page != null && (page.getType() == 2 || page.getType() == 3))
				|| featuredMode) {
			videoShotscontainer.setVisibility(View.VISIBLE);

			timer.setText(MediaUtils.formatDuration(item.getUpdateTime()));

			uploadtime.setVisibility(View.GONE);

			if (multvideo.getVisibility() == View.VISIBLE) {
				timer.setVisibility(View.VISIBLE);
			}
			deletetimes.setVisibility(View.GONE);

			fromtimes.setVisibility(View.VISIBLE);
			fromtimes.setText(item.getFormattedViewCount());

			share_code.setVisibility(View.GONE);
			btn_layout.setVisibility(View.GONE);
		} else {
			videoShotscontainer.setVisibility(View.GONE);
			fromtimes.setVisibility(View.GONE);
			deletetimes.setVisibility(View.GONE);
			uploadtime.setVisibility(View.VISIBLE);
			// Type 0 rows with a time string parse it as epoch milliseconds; Long.parseLong throws
			// NumberFormatException on a non-numeric string. Other rows use the item's date
			// millis.
			if (page != null && page.getType() == 0 && !TextUtils.isEmpty(item.getTime())) {
				uploadtime.setText(TimeFormat.formatDate(Long
						.parseLong(item.getTime())));
			} else {
				uploadtime.setText(TimeFormat.formatDate(item
						.getDateMillis()));
			}

			share_code.setVisibility(View.VISIBLE);
			btn_layout.setVisibility(View.VISIBLE);
		}

		authorname.setText(MediaUtils.ellipsizeName(item.getAuthor()));
		runtimes.setText(item.getDurationFormated());
		// Status and share text appear only on local and published pages, and never in another
		// author's list.
		if (page != null && (page.getType() == 0 || page.getType() == 1 || page.getType() == 2) && !hideActions) {
			// Called on every bind. The runnable kept on the item stops a repeat request while one
			// is pending or its status is already known.
			fetchShareStatus(item);

			int checkStatus = item.getCheck();
			final UploaderProgressBar uploaderPB = (UploaderProgressBar) view
					.findViewById(ResIds.ViewIds.uploadProgress);
			uploaderPB.setVisibility(View.GONE);

			// Only the row whose id equals the uploading id gets the progress bar, fed with mode.
			// The bar is kept in uploadProgressBar so clearProgress can hide it.
			if (UserManager.getInstance().isUploading()
					&& (item.getId() == UserManager.getInstance().getUploadingId())) {
				uploaderPB.setProgress(mode);
				uploaderPB.setVisibility(View.VISIBLE);
				share_iv.setText(ResIds.StringIds.uploading);
				uploadProgressBar = uploaderPB;
			} else {
				// With a valid vid: check 2 shows published (SIMI has its own text), 1 shows
				// reviewing, and anything else shows no-network when offline, else the server
				// message fetchShareStatus left in extra, else not shared. Without a valid vid:
				// check 1 shows reviewing, and otherwise not uploaded.
				if (item.isValidVid())
					if (2 == checkStatus) {
						if (item.getPlatform() == VideoPlatform.SIMI)
							share_iv.setText(ResIds.StringIds.publishedSimi);
						else
							share_iv.setText(ResIds.StringIds.published);
					} else if (1 == checkStatus) {
						share_iv.setText(ResIds.StringIds.reviewing);
					} else {
						int network = AppInfo.getNetworkType(activity);
						if (0 == network) {
							share_iv.setText(ResIds.StringIds.noNetwork);
						} else {
							if (!TextUtils.isEmpty(item.extra)) {
								share_iv.setText(item.extra);
							} else {
								share_iv.setText(ResIds.StringIds.notShared);
							}
						}
					}
				else if (!item.isValidVid() && checkStatus == 1) {
					share_iv.setText(ResIds.StringIds.reviewing);
				} else if (!item.isValidVid()) {
					share_iv.setText(ResIds.StringIds.notUploaded);
				}
			}

			// Published rows swap the buttons for a status label and a platform icon. The SIMI
			// icon also needs a valid vid.
			if (page.getType() == 2) {
				btn_layout.setVisibility(View.GONE);
				if (item.getPlatform() == VideoPlatform.SIMI)
					state_tv.setText(ResIds.StringIds.publishedSimi);
				else
					state_tv.setText(ResIds.StringIds.published);

				state_tv.setVisibility(View.VISIBLE);
				multvideoiv.setVisibility(View.VISIBLE);
				if (item.getPlatform() == VideoPlatform.SIMI
						&& item.isValidVid())
					multvideoiv
							.setImageResource(ResIds.DrawableIds.platformSimi);
				else
					multvideoiv
							.setImageResource(ResIds.DrawableIds.platformDefault);
			} else {
				state_tv.setVisibility(View.GONE);
				multvideoiv.setVisibility(View.GONE);
				btn_layout.setVisibility(View.VISIBLE);

			}
		}

		ImageView playback = (ImageView) view
				.findViewById(ResIds.ViewIds.playButton);
		playback.setTag(position);
		playback.setOnClickListener(this);
		// The play button and shots view are shown again only for rows without a stored player; a
		// row with a player keeps what playVideoInline set.
		if (players.indexOfKey(position) < 0) {
			playback.setVisibility(View.VISIBLE);
			multvideo.setVisibility(View.VISIBLE); // 显示独立播放的小按钮
		}

		if (!TextUtils.isEmpty(item.getHead()))
			headImageLoader.loadImage(item.getHead(), iv_check);
		else
			iv_check.setImageResource(ResIds.DrawableIds.defaultAvatar);

		// The last row gets bottom padding (paddingBottom in featured mode, paddingSide otherwise)
		// so it does not sit flush with the list's end. Every other row gets none.
		if ((position == getCount() - 1)) {
			view.setPadding(
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingSide),
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingTop),
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingSide),
					featuredMode ? activity.getResources()
							.getDimensionPixelSize(
									ResIds.DimenIds.paddingBottom)
							: activity.getResources()
									.getDimensionPixelSize(
											ResIds.DimenIds.paddingSide));
		} else {
			view.setPadding(
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingSide),
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingTop),
					activity.getResources().getDimensionPixelSize(
							ResIds.DimenIds.paddingSide), 0);
		}
		return view;
	}

	/**
	 * 释放播放器
	 */
	protected final void releasePlayer(TextureViewPlayer player) {
		// Detaches the view first, then restores the row in playerContainer: controls hidden, play
		// button and cover shown, and the share-code button and duration text faded back in.
		player.detachFromParent();

		if (playerContainer != null) {
			View ctrl = playerContainer
					.findViewById(ResIds.ViewIds.playerControls);
			if (ctrl != null)
				ctrl.setVisibility(View.GONE);
			ctrl = playerContainer.findViewById(ResIds.ViewIds.playButton);
			if (ctrl != null)
				ctrl.setVisibility(View.VISIBLE);
			ctrl = playerContainer.findViewById(ResIds.ViewIds.coverLayout);
			if (ctrl != null)
				ctrl.setVisibility(View.VISIBLE);
			ctrl = playerContainer.findViewById(ResIds.ViewIds.playButton);
			if (ctrl != null)
				ctrl.setVisibility(View.VISIBLE);
			ctrl = playerContainer.findViewById(ResIds.ViewIds.shareCodeButton);
			if (ctrl != null && page != null
					&& (page.getType() != 0 || page
							.getType() != 1)) {
				ctrl.startAnimation(AnimationUtils.loadAnimation(activity,
						ResIds.AnimIds.showAnim));
				ctrl.setVisibility(View.VISIBLE);
			}
			ctrl = playerContainer
					.findViewById(ResIds.ViewIds.durationText);
			if (ctrl != null
					&& !featuredMode
					|| (page != null && (page.getType() != 2 || page
							.getType() != 3))) {
				ctrl.startAnimation(AnimationUtils.loadAnimation(activity,
						ResIds.AnimIds.showAnim));
				ctrl.setVisibility(View.VISIBLE);
			}
			playerContainer.invalidate();
		}

		// Clears the current player only when the one released is that player. The others stay in
		// players until releasePlayers(true) runs or handleScroll drops them.
		if (player == this.player) {
			this.player = null;
		}
	}

	private void shareItem(final VideoItem v) {
		if (v == null) {// 空指针验证
			Log.w("VideoListAdapter", "onShareItem videoitem null!");
		} else {
			// && binds tighter than ||. The item is shareable when it is approved (check 2) with a
			// valid vid, or in featured mode, or on a published or favourite page.
			if (v.getCheck() == 2 && v.isValidVid()
					|| featuredMode
					|| (page != null && (page.getType() == 2 || page
							.getType() == 3))) {

				String url = null;
				// The share gets the loader's cache path: of the shots in featured mode, and of
				// the video URL otherwise.
				if (featuredMode)
					url = imageLoader.getCachePath(v
							.getExistVideoShots());
				else
					url = imageLoader.getCachePath(v.getVideoUrl());
				UserSession.init();
				boolean isLogin = UserSession.isLoggedIn();
				if (!isLogin) {
					final String finalUrl = url;
					// Parks a SHARE action, with the current shareMode, so handleAction can replay
					// it after login. The login dialog's button also tries the share directly.
					UserManager.setPendingAction(new ActionInfo(ActionType.SHARE,
							v, this.shareMode));
					DialogUtils.showLoginDialog(activity,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A false return from shareVideo triggers fetchShareStatus for
									// the item.
									if (!MediaUtils.shareVideo(
											activity, v, finalUrl)) {
										fetchShareStatus(v);
									}
								}
							});
				} else {
					String shareUrl = url;
					if (!MediaUtils.shareVideo(activity, v,
							shareUrl)) {
						fetchShareStatus(v);
					}
				}
			} else {
				// Not yet shareable: an upload in progress gets a wait message, and check 1 or a
				// missing valid vid offers the upload options. A valid vid still under review gets
				// a message to wait for approval.
				if (UserManager.getInstance().isUploading()
						|| v.isUploading()
						|| v.getId() == UserManager.getInstance()
								.getUploadingId()) {
					DialogUtils.showDialog(activity, "温馨提示",
							"请等待上传完成", "", null, "",
							null);
				} else if (v.getCheck() == 1) {
					showUploadOptions(v);
				} else {
					if (v.isValidVid()) {
						// 未照审

						DialogUtils.showDialog(
								activity,
								"温馨提示",
								"本视频刚刚上传成功,请等待视频审核通过！",
								"", null, "", null);
					} else {
						showUploadOptions(v);
					}
				}
			}
			// This tracking call runs for shareable and unshareable items alike.
			activity.trackPageEnd(featuredMode ? "快秀视频首页-分享"
					: "个人主页-分享");
		}
	}

	/**
	 * 全屏
	 */
	public final void toggleFullScreen() {
		// Does nothing without a current player. When isLandscape() is false the player moves to
		// the activity's content view at full size; when it is true the player moves back into
		// playerContainer with margins.
		if (player == null)
			return;
		if (!isLandscape()) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// The player is removed from one parent before being added to another, because a view
			// can have only one parent. prepareForDetach is called before each such move.
			player.prepareForDetach();
			player.setLayoutParams(lp);
			ViewGroup viewWrapper = (ViewGroup) MediaUtils
					.getContentView(activity);
			playerContainer.removeView(player);
			viewWrapper.addView(player);

			// fullScreen guards the window flags, so a second call neither sets them nor tracks
			// again.
			if (!fullScreen) {
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Hiding the navigation bar through setSystemUiVisibility needs API 14.
				if (MediaUtils.isIcsOrLater()) {
					MediaUtils.getContentView(activity)
							.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
				fullScreen = true;
				activity.trackPageEnd("切换全屏");
			}
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(margin, margin, margin, margin);

			player.prepareForDetach();
			player.setLayoutParams(lp);
			ViewGroup viewWrapper = (ViewGroup) MediaUtils
					.getContentView(activity);
			viewWrapper.removeView(player);
			if (playerContainer != null) {
				// Re-added at index 0, behind the row's other children, and only when the
				// container holds no inline player yet, so it is never added twice.
				if (playerContainer
						.findViewById(ResIds.ViewIds.inlinePlayer) == null)
					playerContainer.addView(player, 0);
			}
			if (fullScreen) {
				if (player != null) {
					// The full-screen flag is cleared 50 ms later through the player's message
					// queue, while the other flags and the system UI change at once.
					player.postDelayed(new Runnable() {

						@Override
						public void run() {
							activity.getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					}, 50);
				}

				if (MediaUtils.isIcsOrLater()) {
					MediaUtils.getContentView(activity)
							.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_VISIBLE);
				}
				fullScreen = false;
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	public final void onClick(final View v) {
		// Example: taps at 5000 and 5400 ms, and the second is dropped (interval 400).
		// lastClickTime stays 5000, so a tap at 6100 is accepted. An interval of 0 also passes,
		// since the guard needs interval > 0.
		long now = System.currentTimeMillis(); // 连续点击事件处理
		long interval = now - lastClickTime;
		if (0 < interval && interval < clickInterval) {
			return;
		}
		lastClickTime = now;
		// A tap on the inline player itself releases it. Every other view carries its row position
		// as an Integer tag.
		if (v.getId() == ResIds.ViewIds.inlinePlayer) {
			releasePlayer((TextureViewPlayer) v);
		} else {
			int position = (Integer) v.getTag();
			final VideoItem item = getVideoItem(position);
			if (item == null)
				return;
			if (v.getId() == ResIds.ViewIds.shareIcon
					|| v.getId() == ResIds.ViewIds.shareButton) {
				shareItem(item);
			} else if (v.getId() == ResIds.ViewIds.playButton) {
				// On published and favourite pages and in featured mode, play opens the detail
				// screen; other pages play inside the row.
				if (featuredMode
						|| (page != null && (page.getType() == 2 || page
								.getType() == 3))) {
					MediaUtils.openVideoDetailWithFlag(activity, item,
							false);
				} else {
					int networkType = AppInfo.getNetworkType(activity);
					if (1 == networkType && featuredMode
							|| (page != null && (page.getType() == 2 || page
									.getType() == 3))) {
						DialogUtils.showDialog(
								activity, null,
								"您现在使用的是移动数据网络，播放需要花费流量，是否继续？",
								"继续", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										playVideoInline(v);
									}
								}, "取消", null);
					} else if (2 == networkType
							|| !featuredMode
							|| (page != null && (page.getType() == 0 || page
									.getType() == 1))) {

						playVideoInline(v);
					}
				}
			} else if (v.getId() == ResIds.ViewIds.deleteButton) {
				// Local pages (types 0 and 1) stop and drop every player first. exist means
				// uploaded and approved, and only then is deleting from the server offered.
				if (page.getType() == 0 || page.getType() == 1) {
					releasePlayers(true);
					boolean exist = item.isValidVid()
							&& item.getCheck() == 2;
					int network = AppInfo.getNetworkType(activity);
					String msg = exist ? null : "是否删除该视频？";
					// Offline with an uploaded video, only local deletion is offered, with a
					// warning; clearing exist selects the plain confirm dialog.
					if (0 == network && exist) {
						msg = new StringBuilder()
								.append("无网络连接,已上传视频无法删除，您是否删除本地？\n")
								.append("注意：删除本地视频后，将无法删除已上传视频！").toString();
						exist = false;
					}
					if (exist) {
						final VideoItem target = item;
						DialogUtils
								.showListDialog(activity,
										"删除视频",
										new CharSequence[] { "仅删除网络视频",
												"仅删除本地视频", "删除网络和本地视频" },
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// which is 0 for server only, 1 for local only and 2
												// for both. Any other value returns without
												// tracking.
												switch (which) {
												case 0:
												case 2:
													if (target.isValidVid()) {
														// uploadPending travels in the broadcast as
														// isUpload: true for server deletions, and false
														// once a local-only deletion or resetUploading
														// clears it.
														uploadPending = true;
														final boolean localAlso = which == 2;
														BackgroundTask
																.execute(new BackgroundTask.TaskCallback() {
																	private JsonResponse response = null;

																	@Override
																	public void onPreExecute() {
																		DialogUtils
																				.showLoading(activity,
																						"删除中...");
																	}

																	@Override
																	public void doInBackground() {
																		// The request sends the file id with a token made of
																		// two nested hashes over "fdel_" plus the id, each
																		// lower-cased. A reply code of 0 means deleted.
																		String vid = target
																				.getFid();
																		String token = StringHasher.hash(
																				StringHasher.hash(
																						"fdel_"
																								+ vid)
																						.toLowerCase())
																				.toLowerCase();
																		String url = "http://video-api.example/openapi/upfile/deleteupload";
																		NameValuePair param = new BasicNameValuePair(
																				"fileid",
																				vid);
																		NameValuePair param2 = new BasicNameValuePair(
																				"token",
																				token);
																		String s = HttpPoster
																				.post(url,
																						param,
																						param2);
																		if (!TextUtils
																				.isEmpty(s)
																		) {
																			Logger.log(
																					"notifyServerDelete",
																					s);
																			try {
																				response = new JsonResponse(
																						s);
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}
																	}

																	@Override
																	public void onPostExecute() {
																		if (response != null) {
																			try {
																				int result = response
																						.getInt("code");
																				// Any other code clears response, which leads to the
																				// failure message below. Only a success records the
																				// deleted id in AppSettings.
																				if (result == 0) {
																					// Server and local: the item leaves storage and the
																					// list, then the new count is broadcast. Server
																					// only: the broadcast goes first, then the item's
																					// stored video info is reset.
																					if (localAlso) {
																						VideoListManager
																								.getInstance()
																								.deleteVideo(
																										target);
																						items.remove(target);
																						notifyDataSetChanged();
																						broadcastDelete(
																								target.getFid(),
																								false,
																								target.getPlatform(),
																								getCount());
																					} else {
																						broadcastDelete(
																								target.getFid(),
																								false,
																								target.getPlatform(),
																								getCount());
																						VideoListManager
																								.getInstance()
																								.resetVideoInfo(
																										target);
																						notifyDataSetChanged();
																					}
																				} else
																					response = null;
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}
																		// The loading dialog is dismissed on every path
																		// before the outcome is shown.
																		DialogUtils
																				.dismissLoading();
																		if (response == null) {
																			DialogUtils
																					.showMessage(activity,
																							"",
																							"删除视频失败！",
																							0);
																		} else {
																			AppSettings
																					.setDeletedVideoVid(target
																							.getFid());
																		}
																	}
																});
													}
													break;
												case 1:
													VideoListManager
															.getInstance()
															.deleteVideo(target);
													items.remove(target);
													notifyDataSetChanged();
													uploadPending = false;
													broadcastDelete(
															target.getFid(),
															false,
															target.getPlatform(),
															getCount());
													break;
												default:
													return;
												}
												activity.trackPageEnd("我的视频-删除");
											}
										});
					} else {
						final VideoItem target = item;
						DialogUtils.showDialog(activity, "我的视频", msg, "是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Local deletion without the server: resetUploading clears
										// uploadPending before the broadcast.
										resetUploading();
										VideoListManager.getInstance()
												.deleteVideo(target);
										items.remove(target);
										notifyDataSetChanged();
										broadcastDelete(target.getFid(), false,
												target.getPlatform(),
												getCount());
										activity.trackPageEnd("我的视频-删除");
									}
								}, "否", null);
					}
				} else if (page.getType() == 2
						|| page.getType() == 3) {
					stopAllPlayers();
					int state = AppInfo.getNetworkType(activity);
					if (state == 0) {
						DialogUtils.showMessage(activity, "快秀视频",
								"当前无网络连接！", 0);
					} else {
						String msg = "";
						if (page.getType() == 2) {
							msg = "是否删除已发布视频？";
						} else if (page.getType() == 3) {
							msg = "是否取消收藏该视频？";
						}
						String title = "";
						if (page.getType() == 2) {
							title = "已发布视频";
						} else if (page.getType() == 3) {
							title = "已收藏视频";
						}
						// In the confirm dialog, yes hands the item to deleteItem and no only
						// dismisses.
						final IVideoItemInfo info = item;
						DialogUtils.showDialog(activity, title, msg, "是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										deleteItem(info);
									}

								}, "否", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}

								});
					}
				}
			} else if (v.getId() == ResIds.ViewIds.shareCodeButton) {
				// Items still uploading cannot be shared by code.
				if (item.isUploading() || item.getId() == UserManager.getInstance().getUploadingId()) {
					DialogUtils.showDialog(activity, "温馨提示",
							"请等待上传完成", "", null, "",
							null);
				} else {
					// The trailing space makes the prefix match whole words. With prefix "T":
					// "abc" becomes "T abc", "T abc" stays as it is, an empty title becomes "T",
					// and "T" stays "T", since "T " starts with "T ".
					if (!TextUtils.isEmpty(this.titlePrefix)
							&& !(item.getTitle("") + " ").startsWith(this.titlePrefix + " ")) {
						String title = item.getTitle("");
						if (!TextUtils.isEmpty(title)) {
							item.setTitle(this.titlePrefix + " " + title);
						} else {
							item.setTitle(this.titlePrefix);
						}
					}
					VideoShareHelper.shareVideo(activity, item);
				}
			}
		}
	}

	/**
	 * Server-side removal for the published page (type 2) or the favourite page (any other type).
	 * doInBackground posts the vid to the matching endpoint, and onPostExecute parses the reply. A
	 * result of 1 removes the row and broadcasts the server's videocounts; for published videos it
	 * also resets the stored video info. Any other result, or a reply that fails to parse, shows
	 * the failure message.
	 */
	protected final void deleteItem(final IVideoItemInfo info) {

		BackgroundTask.execute(new BackgroundTask.TaskCallback() {

			private String result;

			@Override
			public void onPreExecute() {

				DialogUtils.showLoading(
						activity,
						page.getType() == 3 ? "取消收藏中..."
								: "删除中...");
			}

			@Override
			public void doInBackground() {
				// Type 2 uses the published-video endpoint and every other type the favourite one,
				// matching the loading and failure texts.
				String deleteurls = page.getType() == 2 ? "http://video-api.example/openapi/user/myvideodel"
						: "http://video-api.example/openapi/upfile/delfavorite";
				UserSession.init();
				UserSession.getUserId();
				String fid = info.getVid();
				info.getPlatform();
				result = VideoApi.deleteVideo(deleteurls, fid);
			}

			@Override
			public void onPostExecute() {
				try {
					JsonResponse json = new JsonResponse(result);

					if (json.getInt("result") == 1) {
						items.remove(info);
						notifyDataSetChanged();
						resetUploading();
						// true for onlyRemoveItem, and the count comes from the server rather than
						// from getCount().
						broadcastDelete(info.getFid(), true,
								info.getPlatform(),
								json.getInt("videocounts"));

						if (page.getType() == 2) {
							VideoListManager.getInstance()
									.resetVideoInfo(info);
						}
					} else {
						DialogUtils
								.showMessage(activity,
										"",
										page.getType() == 2 ? "删除我的视频失败！"
												: "取消收藏失败！", 0);
					}

					DialogUtils.dismissLoading();
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtils.dismissLoading();
					DialogUtils
							.showMessage(activity,
									"",
									page.getType() == 2 ? "删除我的视频失败！"
											: "取消收藏失败！", 0);
				}
			}

		});
	}

	/**
	 * The main layout's visibility is the panel state: visible or invisible opens the panel, and
	 * gone closes it. Opening inflates the panel into the main layout's parent below the title
	 * bar, stops all players and hides the main layout. Closing removes the panel and shows the
	 * main layout again. videoInfo must be set before opening.
	 */
	public final void toggleCommentPanel() {

		final RelativeLayout itemView = (RelativeLayout) activity
				.findViewById(ResIds.ViewIds.mainLayout);

		// Page tracking ends here and restarts once the switch finishes, after the animation when
		// one plays.
		activity.endPageTrack();

		CommentTotggleBaseActivity commentTACtivity = null;
		if (activity instanceof CommentTotggleBaseActivity) {
			commentTACtivity = (CommentTotggleBaseActivity) activity;
		}

		if (itemView.getVisibility() == View.VISIBLE
				|| itemView.getVisibility() == View.INVISIBLE) {
			if (commentTACtivity != null) {
				// The activity is handed this adapter on both open and close.
				commentTACtivity.setComment(this);
			}

			releasePlayers(true);

			commentPanelOpen = true;

			RelativeLayout commentPanel = (RelativeLayout) activity
					.getLayoutInflater().inflate(
							ResIds.LayoutIds.commentPanel, null);
			final RelativeLayout loadingLayout = (RelativeLayout) commentPanel
					.findViewById(ResIds.ViewIds.commentLoading);
			final RelativeLayout contentLayout = (RelativeLayout) commentPanel
					.findViewById(ResIds.ViewIds.commentEmpty);

			final TextView emptyView = (TextView) commentPanel
					.findViewById(ResIds.ViewIds.commentEmptyText);

			final EditText inputText = (EditText) commentPanel
					.findViewById(ResIds.ViewIds.commentInput);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.BELOW,
					ResIds.ViewIds.titleBar);

			ViewGroup parent = (ViewGroup) itemView.getParent();
			// The panel is a sibling of the main layout, so it needs that layout to have a
			// ViewGroup parent.
			parent.addView(commentPanel, layoutParams);

			final ListView listView = (ListView) commentPanel
					.findViewById(ResIds.ViewIds.commentList);
			View footer = activity.getLayoutInflater().inflate(
					ResIds.LayoutIds.commentFooter, null);

			listView.addFooterView(footer);

			if (useAnimation) {

				// The pivot comes from location, the array handleScroll last filled with a screen
				// position, shifted +30 in x and -20 in y. The 0.05 to 1.0 scale over 300 ms
				// matches the 300 ms delay before the main layout hides.
				ScaleAnimation scaleAnimation = new ScaleAnimation(0.05f, 1.0f,
						0.05f, 1.0f, Animation.ABSOLUTE, location[0] + 30,
						Animation.ABSOLUTE, location[1] - 20);
				scaleAnimation.setDuration(300);
				commentPanel.startAnimation(scaleAnimation);

				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						itemView.setVisibility(View.GONE);
						activity.startPageTrack();
					}
				}, 300);
			} else {
				itemView.setVisibility(View.GONE);
				activity.startPageTrack();
			}

			// Built from the video's vid and platform name; its listener fills in reply targets.
			commentAdapter = new CommentAdapter(activity,
					videoInfo.getVid(), videoInfo.getPlatform().toString(),
					new CommentAdapter.ItemListener() {
						@Override
						public void onReply(Comment comment) {
							// Only comments with a non-empty guid get a reply hint and the soft
							// keyboard. replyTarget is set either way, and the send button posts
							// its id as the parent.
							if (comment.getGuid() != null
									&& !"".equals(comment.getGuid())) {
								inputText.setHint("回复 @" + comment.getNickname());
								inputText.postDelayed(new Runnable() {

									@Override
									public void run() {
										InputMethodManager service = (InputMethodManager) inputText
												.getContext()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										// Posted 300 ms later; the 2 passed as hideFlags is
										// InputMethodManager.HIDE_NOT_ALWAYS.
										service.toggleSoftInput(0, 2);
										inputText.requestFocus();
									}
								}, 300);
							}
							replyTarget = comment;
						}

						@Override
						public void onItemClick(int position) {
							TextUtils.isEmpty(commentAdapter.getComment(position)
									.getGuid());
						}

						@Override
						public void cancel() {
							// Cancelling drops the reply target and the hint, so the next comment
							// is top-level.
							replyTarget = null;
							inputText.setHint("");
						}
					});
			// The loading view gives way to the list when comments load, or to the empty layout
			// when there are none or loading fails (with a failure text). A refresh hides the
			// empty layout again.
			commentListener = new CommentAdapter.LoadListener() {
				@Override
				public void onLoaded() {
					loadingLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onEmpty() {
					loadingLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadFailed() {
					loadingLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					emptyView.setText("评论数据加载失败！");
				}

				@Override
				public void onRefreshed() {
					if (contentLayout.getVisibility() == View.VISIBLE) {
						contentLayout.setVisibility(View.GONE);
					}
					listView.setVisibility(View.VISIBLE);
				}
			};
			commentAdapter.setLoadListener(commentListener);
			listView.setAdapter(commentAdapter);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						int lastVisiblePosition = view
								.getLastVisiblePosition();
						// When idle at the last row, a message shows only if the adapter reports
						// no more comments.
						if (lastVisiblePosition == view.getCount() - 1) {
							if (!commentAdapter.hasMore())
							{
								loadingLayout.setVisibility(View.GONE);
								DialogUtils
										.showMessage(activity, "评论", "没有更多的评论", 0);
							}
						}

						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int first, int count,
						int total) {
				}
			});

			ExtButton closeButton = (ExtButton) commentPanel
					.findViewById(ResIds.ViewIds.commentClose);
			closeButton.setStyle(0);
			closeButton.setOnClickListener(actionClickListener);

			final Button sendButton = (Button) commentPanel
					.findViewById(ResIds.ViewIds.commentSend);
			sendButton.setOnClickListener(actionClickListener);
			
			// Send starts disabled and is enabled only when the permission check for this vid
			// allows it; a denial shows its message and keeps it disabled.
			sendButton.setEnabled(false);
			AvatarUploader.checkCommentPermission(new CheckCallback() {
				
				@Override
				public void onAllowed() {
					sendButton.setEnabled(true);
				}
				
				@Override
				public void onDenied(String msg) {
					ShareUtils.showMessage(activity, msg);
					sendButton.setEnabled(false);
				}
			}, videoInfo.getVid());
			
			final ExtButton islandText = (ExtButton) commentPanel
					.findViewById(ResIds.ViewIds.wordCount);
			// The counter starts at the 95-word limit that updateWordCount, sendComment and the
			// send check share.
			islandText.setText(95 + " ");
			islandText.setOnClickListener(actionClickListener);

			inputText.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					updateWordCount(inputText, islandText);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			commentPanelOpen = false;

			// The panel is found through the main layout's parent by its id, and every later step
			// tolerates it being absent.
			final ViewGroup parentGroup = (ViewGroup) itemView.getParent();
			final RelativeLayout commentPanel = (RelativeLayout) parentGroup
					.findViewById(ResIds.ViewIds.commentPanel);

			InputMethodManager service = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (commentPanel != null)
				service.hideSoftInputFromWindow(commentPanel.getWindowToken(), 0);

			if (useAnimation) {
				// Reverse of the opening scale, 1.0 down to 1/20 = 0.05, around the same pivot.
				// The panel is removed after the 300 ms animation.
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f
						/ 20, 1.0f, 1.0f / 20, Animation.ABSOLUTE,
						location[0] + 30, Animation.ABSOLUTE, location[1] - 20);

				scaleAnimation.setDuration(300);
				if (commentPanel != null)
					commentPanel.startAnimation(scaleAnimation);

				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (commentPanel != null) {
							commentPanel.setVisibility(View.GONE);
							parentGroup.removeView(commentPanel);
						}
					}
				}, 300);
			} else if (commentPanel != null) {
				commentPanel.setVisibility(View.GONE);
				parentGroup.removeView(commentPanel);
			}

			itemView.setVisibility(View.VISIBLE);

			// With the adapter set to null, the send callback skips its refresh.
			commentAdapter = null;

			if (commentTACtivity != null) {
				commentTACtivity.setComment(this);
			}

			System.gc();
			activity.startPageTrack();
		}
	}

	/**
	 * Called from the word counter button. When the input holds text, it resets the counter to 95
	 * and clears the input; it posts nothing. The view passed must be the counter, whose parent
	 * holds the input.
	 */
	protected static void sendComment(View v) {

		RelativeLayout par = (RelativeLayout) v.getParent();

		EditText inputText = (EditText) par
				.findViewById(ResIds.ViewIds.commentInput);
		if (inputText.length() > 0) {
			ExtButton et = (ExtButton) v;
			et.setText(Integer.toString(95) + " ");
			inputText.setText("");
		}
	}

	protected static void updateWordCount(EditText inputText,
			ExtButton islandText) {
		final long wordCount = Numbers.countWords(inputText
				.getText().toString());
		// Example: 10 words leave "85 ", and 100 words give "-5 ", as nothing clamps the value.
		final long wordsRemaining = 95 - wordCount;
		islandText.setText(wordsRemaining + " ");
	}

	/**
	 * Sent as isUpload in every delete broadcast. Set true before a server deletion; false after a
	 * local-only one, in deleteItem and through resetUploading.
	 */
	private boolean uploadPending = false;

	/**
	 * Shared scratch array for getLocationOnScreen in handleScroll. The comment panel animations
	 * use whatever it last holds as their pivot.
	 */
	private int[] location = new int[2];

	private boolean useAnimation = true;

	/**
	 * Screen bounds used to decide which rows are fully visible. They stay -1 until handleScroll
	 * first measures, and are kept after that.
	 */
	private int visibleTop = -1, visibleBottom = -1;

	/**
	 * In this mode rows show shots and view counts, play opens the detail screen, delete is hidden
	 * and sharing uses the shots' cache path.
	 */
	private boolean featuredMode = false;

	/**
	 * 点击视频图标后直接播放
	 */
	private void playVideoInline(View v) {
		// Stops every player but keeps them in players, so this row can reuse its own player
		// below.
		releasePlayers(false);
		int position = (Integer) v.getTag();
		final VideoItem item = (VideoItem) items.get(position);
		// The play button's parent is the container the player goes into. Without it, or below
		// ICS, the video plays outside the list from its URL.
		playerContainer = (ViewGroup) v.getParent();
		final int current = position;
		final int duration = (int) item.getDuration();
		if (playerContainer == null || !MediaUtils.isIcsOrLater()) {
			MediaUtils.playVideo(v.getContext(), item.getVideoUrl());
			return;
		}
		playerControls = (LinearLayout) playerContainer
				.findViewById(ResIds.ViewIds.playerControls);

		playerControls.setVisibility(View.VISIBLE);
		final ImageView playButton = (ImageView) playerControls
				.findViewById(ResIds.ViewIds.playPause);
		// Toggles between pause and start with matching icons, acting on whichever player the
		// field holds at tap time.
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
					playButton.setImageResource(ResIds.DrawableIds.iconPlay);
				} else {
					player.start();
					playButton.setImageResource(ResIds.DrawableIds.iconPause);
				}
			}
		});

		View expandButton = playerControls
				.findViewById(ResIds.ViewIds.expand);
		// Opens the full player with the item's local path and size, read when the button is
		// tapped.
		expandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final VideoItem itemInfo = (VideoItem) items.get(current);
				Intent intent = new Intent(activity, PlayVideoActivity.class);
				intent.putExtra("localpath", itemInfo.getPath());
				intent.putExtra("width", itemInfo.getWidth());
				intent.putExtra("height", itemInfo.getHeight());
				activity.startActivity(intent);
			}
		});
		SeekBar seekBar = (SeekBar) playerControls
				.findViewById(ResIds.ViewIds.seekBar);
		// Starting a drag pauses, a move by the user seeks, and releasing resumes playback.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				player.start();
				playButton.setImageResource(ResIds.DrawableIds.iconPause);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (player.isPlaying()) {
					player.pause();
				}
				playButton.setImageResource(ResIds.DrawableIds.iconPlay);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					player.seekTo(progress);
				}
			}
		});

		if (player != null) {
			playButton.setImageResource(ResIds.DrawableIds.iconPlay);
			TextView timePlayed = (TextView) playerControls
					.findViewById(ResIds.ViewIds.timePlayed);
			timePlayed.setText(TimeFormat.formatTime(current));
			TextView timeRemain = (TextView) playerControls
					.findViewById(ResIds.ViewIds.timeRemaining);
			timeRemain.setText(TimeFormat
					.formatTime(-(duration - current)));
			seekBar.setMax(duration);
			seekBar.setProgress(current);
			player.seekTo(current);
		}

		// The cover hides, and the duration text and share-code button fade out; they are hidden
		// once the hide animation's duration has passed. The play button hides at once.
		playerContainer.findViewById(ResIds.ViewIds.coverLayout).setVisibility(
				View.GONE);
		final TextView title = (TextView) playerContainer
				.findViewById(ResIds.ViewIds.durationText);
		final ExtButton shareButton = (ExtButton) playerContainer
				.findViewById(ResIds.ViewIds.shareCodeButton);
		title.startAnimation(AnimationUtils.loadAnimation(activity,
				ResIds.AnimIds.hideAnim));
		shareButton.startAnimation(AnimationUtils.loadAnimation(activity,
				ResIds.AnimIds.hideAnim));
		title.postDelayed(new Runnable() {
			@Override
			public void run() {
				title.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
			}
		}, title.getAnimation().getDuration());
		v.setVisibility(View.GONE);
		// Players are kept per row: a new one is created and stored under the row position only
		// when none exists, and otherwise the row's player is reused.
		int index = players.indexOfKey(current);
		if (index < 0) {
			player = new TextureViewPlayer(v.getContext(), null);
			player.setId(ResIds.ViewIds.inlinePlayer);

			players.append(current, player);

			player.setPlaybackListener(new PlaybackListener() {
				@Override
				public void onProgress(TextureViewPlayer player, int current) {
					TextView timePlayed = (TextView) playerControls
							.findViewById(ResIds.ViewIds.timePlayed);
					timePlayed.setText(TimeFormat.formatTime(current));
					int dur = player != null ? player.getDuration() : 0;
					TextView timeRemain = (TextView) playerControls
							.findViewById(ResIds.ViewIds.timeRemaining);
					timeRemain.setText(TimeFormat.formatTime(-(dur - current)));
					((SeekBar) playerControls.findViewById(ResIds.ViewIds.seekBar)).setMax(dur);
					((SeekBar) playerControls.findViewById(ResIds.ViewIds.seekBar))
							.setProgress(current);
				}

				@Override
				public void setControlsVisible(boolean visible) {
					playerControls.setVisibility(visible ? View.VISIBLE
							: View.GONE);
				}

				// Errors end the same way as completion, by releasing the player, and false is
				// returned to the player.
				@Override
				public boolean onPlaybackError() {
					onPlaybackComplete();
					return false;
				}

				@Override
				public void onPlaybackComplete() {
					releasePlayer(player);
				}

				@Override
				public void setBuffering(boolean isBuffering) {
				}

				@Override
				public void onPrepared(TextureViewPlayer p) {
					boolean isPlaying = p.isPlaying();
					playerControls.setVisibility(View.VISIBLE);
					if (player.isPlaying())
						((ImageView) playerControls
								.findViewById(ResIds.ViewIds.playPause))
								.setImageResource(ResIds.DrawableIds.iconPause);
				}

				@Override
				public void onStateReset() {
				}
			});
		} else {
			player = players.get(current);
		}
		// Runs on every inline start, so each start goes through the full-screen switch that
		// isLandscape() picks.
		toggleFullScreen();
		player.setTag(current);
		// Tapping the playing view reaches onClick, which releases the player by its inlinePlayer
		// id.
		player.setOnClickListener(this);
		// Plays from the item's local path, whereas the fallback above uses its video URL.
		player.setDataSource(item.getPath());
		player.start();
		playerContainer.invalidate();
		playerContainer.requestLayout();
	}

	private boolean isLandscape() {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		Configuration cfg = activity.getResources().getConfiguration();
		return (((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				|| ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)));
	}

	/**
	 * 弹出上传方式选择，选中后进入分享
	 */
	private boolean showUploadOptions(final VideoItem item) {
		// Option 0 puts the topic before the title, using the same rule as the share-code button,
		// and shares with type 1. Option 1 shares with type 2 and leaves the title unchanged.
		DialogUtils.showListDialog(activity, null, new String[] {
				activity.getString(ResIds.StringIds.uploadOptionFirst),
				activity.getString(ResIds.StringIds.uploadOptionSecond), }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (!TextUtils.isEmpty(VideoListAdapter2.this.titlePrefix)
							&& !(item.getTitle("") + " ").startsWith(VideoListAdapter2.this.titlePrefix + " ")) {
						String title = item.getTitle("");
						if (!TextUtils.isEmpty(title)) {
							item.setTitle(VideoListAdapter2.this.titlePrefix + " " + title);
						} else {
							item.setTitle(VideoListAdapter2.this.titlePrefix);
						}
					}
					shareVideo(item, 1);
					break;
				case 1:
					shareVideo(item, 2);
					break;
				default:
					break;
				}

			}

		});
		// Always returns true.
		return true;
	}

	/**
	 * A null item only shows a message. Otherwise a loading dialog shows while the file check
	 * runs. A file that exists opens the share screen with the item bundle, its title, the
	 * new-mode flag and shareType. The loading dialog is dismissed after either outcome.
	 */
	protected final void shareVideo(final VideoItem item, final int shareType) {
		if (item == null) {
			DialogUtils.showMessage(activity,
					activity.getString(ResIds.StringIds.tipTitle),
					activity.getString(ResIds.StringIds.videoMissing), 2000);
			return;
		}
		DialogUtils.showLoading(activity,
				activity.getString(ResIds.StringIds.preparing));

		// 判断文件是否存在
		VideoShareHelper.checkVideoFileExists(item,
				new VideoShareHelper.FileExistsCallback() {
					@Override
					public void onFileChecked(boolean isExist) {
						if (isExist) {
							Intent intent = new Intent(activity,
									VideoShareActivity.class);
							intent.putExtra("video_info_key",
									item.toBundle());
							intent.putExtra("video_info_title",
									item.getTitle(""));
							intent.putExtra(VideoShareActivity.fromActivityKey,
									VideoShareActivity.MODE_NEW);
							intent.putExtra("shareType", shareType);
							activity.startActivity(intent);
							activity.overridePendingTransition(
									ResIds.AnimIds.enterAnim,
									ResIds.AnimIds.exitAnim);
						} else {
							DialogUtils.showMessage(
									activity,
									activity.getString(ResIds.StringIds.tipTitle),
									activity.getString(ResIds.StringIds.fileMissing), 2000);
						}
						DialogUtils.dismissLoading();
					}
				});
	}

	public final void resetUploading() {
		uploadPending = false;
	}

	/**
	 * Inline players keyed by row position. releasePlayers(false) leaves the entries in place,
	 * while releasePlayers(true) and handleScroll remove them.
	 */
	private SparseArray<TextureViewPlayer> players = new SparseArray<TextureViewPlayer>();

	/**
	 * The player most recently started, or null when there is none, which is what isPlaying
	 * reports.
	 */
	private TextureViewPlayer player;

	/**
	 * True while the window carries the flags that toggleFullScreen set for full screen.
	 */
	private boolean fullScreen;

	/**
	 * Row container of the last inline play. releasePlayer restores its views and toggleFullScreen
	 * moves the player back into it.
	 */
	private ViewGroup playerContainer;

	/**
	 * Comment being replied to, whose id goes out as the parent of the next comment. It is cleared
	 * when a send finishes or the reply is cancelled.
	 */
	Comment replyTarget;

	private CommentAdapter.LoadListener commentListener;

	/**
	 * Topic put before shared titles; null or empty means no prefix.
	 */
	private String titlePrefix = null;

	/**
	 * Stored with a pending share action when login is required.
	 */
	int shareMode = 0;

	private boolean checkable = false;

	/**
	 * Value passed to the uploading row's progress bar on each bind.
	 */
	private int mode;

	private boolean hideActions = false;

	/**
	 * Announces a deletion with the page type, vid, whether only the item went, platform, count
	 * and uploadPending as isUpload. page must be set. Callers pass getCount() after the removal,
	 * or the server's count.
	 */
	final void broadcastDelete(String videoId, boolean onlyRemoveItem,
			VideoPlatform platform, int count) {
		Intent i = new Intent("VideoListAdapter删除视频的action");
		i.putExtra("type", page.getType());
		i.putExtra("vid", videoId);
		i.putExtra("onlyself", onlyRemoveItem);
		i.putExtra("platform", platform);
		i.putExtra("count", count);
		i.putExtra("isUpload", uploadPending);
		activity.sendBroadcast(i);
	}

	private UploaderProgressBar uploadProgressBar = null;

	private String pendingStatus;

	/**
	 * 隐藏上传进度条并刷新列表
	 */
	public final void clearProgress() {
		// The bar is hidden and the status text cleared only when a bar is tracked; the list
		// refreshes either way.
		if (uploadProgressBar != null) {
			uploadProgressBar.setVisibility(View.GONE);
			uploadProgressBar = null;
			pendingStatus = "";
		}
		notifyDataSetChanged();
	}

	public final void setStatus(String pendingStatus) {
		this.pendingStatus = pendingStatus;
		notifyDataSetChanged();
	}

	/**
	 * 设置上传进度条的显示模式
	 */
	public final void setMode(int mode) {
		// Sets the value getView feeds to the uploading row's progress bar, then refreshes.
		this.mode = mode;
		this.pendingStatus = "";
		notifyDataSetChanged();
	}

	/**
	 * 上传成功后，请求分享短地址
	 */
	private void fetchShareStatus(final VideoItem item) {
		// Only items with a valid vid are checked. A runnable stored on the item marks a request
		// as pending or answered, so repeated calls from getView post no second one.
		if (item.isValidVid()) {
			if (item.getPlatform() == VideoPlatform.SIMI) {
				// SIMI items ask by vid. Any non-empty reply clears the runnable, so the next bind
				// may ask again, and the list refreshes either way.
				if (item.getRunnable() == null) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							String result = HttpPoster
									.post(
											"http://video-api.example/openapi/upfile/getlocalstatus",
											new NameValuePair[] { new BasicNameValuePair(
													"fileid", item.getVid()) });
							if (!TextUtils.isEmpty(result)) {
								item.clearRunnable();
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					};
					item.trySetRunnable(runnable);
					checkHandler.post(runnable);
				}
			} else {
				// Other platforms skip the request when a share URL is already known or a request
				// is already stored. The request goes by fid.
				if (!TextUtils.isEmpty(item.getShareUrlByVid())
						|| item.getRunnable() != null) {
				} else {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							String result = HttpPoster
									.post(
											"http://video-api.example/openapi/upfile/getlocalstatus",
											new NameValuePair[] { new BasicNameValuePair(
													"fileid", item.getFid()) });
							if (!TextUtils.isEmpty(result)) {
								boolean statusKnown = false;
								try {
									JsonResponse response = new JsonResponse(
											result);
									int code = response.getInt("code");
									if (code == 0) {
										JSONArray statusArray = response
												.getJSONArray("data");
										String shareUrl = null;
										String message = null;
										int status = -1;
										// Each data entry overwrites status, shareurl and message,
										// so the last entry holding a key wins. Without any status
										// key, status stays -1.
										for (int i = 0; i < statusArray.length(); i++) {
											JSONObject statusObj = statusArray
													.getJSONObject(i);
											if (statusObj.has("status")) {
												status = statusObj
														.getInt("status");
											}
											if (statusObj.has("shareurl")) {
												shareUrl = statusObj
														.getString("shareurl");
											}
											if (statusObj.has("message")) {
												message = statusObj
														.getString("message");
											}
										}
										// -1 resets the stored info and sets check 0 and an empty
										// vid. Values 1 to 8 keep the server message in extra for
										// the row's share text, and 0 stores the share URL. Any
										// other value changes nothing, and the runnable is
										// cleared.
										switch (status) {
										case -1: {
											VideoListManager.getInstance()
													.resetVideoInfo(item);
											item.setCheck(0);
											item.setVid("");
										}
											break;
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 6:
										case 7:
										case 8:
											item.extra = message;
											statusKnown = true;
											break;
										case 0:
											item.setVideoShareUrl(shareUrl);
											statusKnown = true;
											break;
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A known status keeps the runnable, so the redraw below does not
								// ask for it again.
								if (!statusKnown) {
									item.clearRunnable();
								}
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					};
					item.trySetRunnable(runnable);
					checkHandler.post(runnable);
				}
			}
		}
	}

	/**
	 * Shared by the comment panel's close, send and counter buttons. submitting belongs to this
	 * listener, so it persists across panel openings and blocks a second send until the callback's
	 * onFinish.
	 */
	private OnClickListener actionClickListener = new OnClickListener(){
		boolean submitting = false;
		@Override
		public void onClick(View v) {
			if (v.getId() == ResIds.ViewIds.wordCount) {
				sendComment(v);
			} else if (v.getId() == ResIds.ViewIds.commentSend) {
				ViewGroup parent = (ViewGroup) v.getParent();
				final EditText inputText = (EditText) parent
						.findViewById(ResIds.ViewIds.commentInput);
				String content = inputText.getText().toString();
				if (TextUtils.isEmpty(content)) {
					DialogUtils
							.showMessage(activity, "温馨提示", "你输入的评论为空!",
									0);
					return;
				}
				// Empty text is refused first; after that, anything over 95 words is refused.
				final long wordCount = Numbers
						.countWords(content);
				long exp = 95;
				if (wordCount > exp) {
					DialogUtils.showDialog(activity, "保存/分享",
							"字数超出限制", "", null, "", null);
					return;
				} else {
					if(submitting) return;
					submitting = true;
					final BaseActivity activity = VideoListAdapter2.this.activity;
					HttpCallback callback = new HttpCallback() {
						
						@Override
						public void onStart() {
							submitting = true;
						}
						@Override
						public void onSuccess(String rsp) {
							try {
								JsonResponse data = new JsonResponse(rsp);
								int result = data.getInt("result");
								// Result 1 raises the comment count, refreshes the panel's list
								// when it is open, shows a server note when "data" comes without
								// "value", and clears the input. Result 0 shows the server's data
								// message.
								if (1 == result) {
									videoInfo.setCmtCount(videoInfo.getCmtCount() + 1);
									if (commentAdapter != null)
										commentAdapter.refresh();
									notifyDataSetChanged();
									if (data.has("data") && !data.has("value")) {
										DialogUtils.showAlert(
												activity, "",
												data.getString("data"));
									}
									inputText.setText("");
								} else if (0 == result) {
									ShareUtils.showMessage(activity, data.getString("data"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A reply that cannot be parsed is reported as a failure.
								onFailure(e, null);
							}
						}
						@Override
						public void onFailure(Throwable error, String msg) {
							DialogUtils.showMessage(activity, "温馨提示",
									"提交评论失败，请重试!", 0);
						}
						@Override
						public void onFinish() {
							// Releases the send lock and drops the reply target, whatever the
							// outcome.
							super.onFinish();
							submitting = false;
							replyTarget = null;
						}
					};
					// Empty id when the comment is not a reply.
					String id = replyTarget==null?"":replyTarget.getId();
					CommentApi.postComment(callback, videoInfo.getPlatform(), videoInfo.getFid(),
							content, id);
				}
			} else if (v.getId() == ResIds.ViewIds.commentClose) {
				toggleCommentPanel();
			}
		}
	};

	/**
	 * Stops and releases every stored player. With removeAll it also drops the listener and the
	 * entry; removal shifts later entries down, so i-- makes the next pass read the same index
	 * again.
	 */
	private void releasePlayers(boolean removeAll) {
		for (int i = 0; i < players.size(); i++) {
			int key = players.keyAt(i);
			TextureViewPlayer player = players.get(key);
			if (player != null) {
				player.setOnClickListener(null);
				player.stopPlayback();
				releasePlayer(player);
			}
			if (removeAll) {
				player.setPlaybackListener(null);
				players.remove(key);
				i--;
			}
		}
	}

	public final void stopAllPlayers() {
		releasePlayers(true);
	}

	/**
	 * Acts only while the list is moving and isLandscape() holds. Rows fully inside the list's
	 * screen bounds turn their shots, and the last such row becomes playingPosition; the other
	 * rows stop. Players for rows outside the visible range are then stopped, released and
	 * removed.
	 */
	public final void handleScroll(AbsListView listView, int scrollState) {
		boolean scrolling = scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		if (isLandscape()) {
			if (scrolling) {
				// 触屏滚动
				final int start = listView.getFirstVisiblePosition() - 1;
				final int end = listView.getLastVisiblePosition() - 1;
				// Bounds are measured once. Example: a list top at y 200, height 1000 and
				// paddingTop 20 give visibleTop 180 and visibleBottom 1200.
				if (-1 == visibleBottom || -1 == visibleTop) {
					listView.getLocationOnScreen(location);
					int top = location[1];
					int bottom = top + listView.getHeight();
					visibleTop = top;
					visibleBottom = bottom;
					Resources resources = listView.getContext().getResources();
					int shadow = resources
							.getDimensionPixelSize(ResIds.DimenIds.paddingTop);
					visibleTop = top - shadow;
				}
				for (int i = 0; i <= listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
					if (child == null) {
						continue;
					}
					final ByTurnsImageView turnsView = (ByTurnsImageView) child
							.findViewById(ResIds.ViewIds.turnsImage);
					if (turnsView == null) {
						continue;
					}
					child.getLocationOnScreen(location);
					final int top = location[1];
					int bottom = top + child.getHeight();
					boolean toPlay = false;
					// With those bounds, a row at 300 with height 400 ends at 700 and turns; one
					// at 1000 with height 400 ends at 1400 and stops.
					if (top >= visibleTop && bottom < visibleBottom) {
						int position = (Integer) turnsView.getTag();
						toPlay = true;
						playingPosition = position;
					}
					final boolean finalToPlay = toPlay;
					// setTurning is posted to the view's own queue instead of being called
					// directly.
					turnsView.post(new Runnable() {
						@Override
						public void run() {
							turnsView.setTurning(finalToPlay);
						}
					});
				}
				int count = getCount();
				// start and end are the first and last visible positions minus one. Players keyed
				// by a row outside that range are dropped, on ICS or later only.
				for (int i = 0; i < count; i++) {
					if (MediaUtils.isIcsOrLater()) {
						if (i < start || i > end) {
							TextureViewPlayer toRenew = players.get(i);
							if (toRenew != null) {
								toRenew.stopPlayback();
								releasePlayer(toRenew);
								players.remove(i);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each item's zan flag is read from the local zan database before the items are appended, so
	 * every element must be a VideoItem.
	 */
	public final void addItems(ArrayList<IVideoItemInfo> arrs) {
		for (IVideoItemInfo arr : arrs) {
			((VideoItem)arr).setisAlreadyZan(ZanDatabaseManager.getInstance().isZanned((VideoItem)arr));
		}
		this.items.addAll(arrs);
		
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list with a fresh one and puts playingPosition back at 0. No refresh is
	 * triggered, so the caller notifies.
	 */
	public final void clearItems() {
		this.items.clear();
		this.items = new ArrayList<IVideoItemInfo>();
		this.playingPosition = 0;
	}

	/** The topic the user takes part in: its name goes before the title of a video edited or shared from the list. */
	public final void setTopic(String topic) {
		this.titlePrefix = topic;
	}

	/** Whether a tap on a row's avatar is handled. */
	public final void setSelectMode(boolean select) {
		this.checkable = select;
		notifyDataSetChanged();
	}

	/** The list shows another author's videos: the rows offer no delete. */
	public final void showAuthorVideos() {
		this.hideActions = true;
		notifyDataSetChanged();
	}

	/** The row whose shots turn. */
	public final void setCurrentPosition(int position) {
		this.playingPosition = position;
		notifyDataSetChanged();
	}

	/** Whether a video plays in the list. */
	public final boolean isPlaying() {
		return player != null;
	}

}
