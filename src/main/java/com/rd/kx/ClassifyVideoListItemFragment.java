/*
 * Lists the videos of one category, passed in as the "arg" parcelable, in a pull-to-refresh grid
 * with paging. A downward pull reloads from the first page, and an upward pull asks VideoItems for
 * the next page. Every load goes through loadVideos, which uses the loading flag to block
 * overlapping requests. A shared listener buffers arriving items and hands them to the adapter
 * when the page finishes. needsReload records that a load is owed, and the next onResume acts on
 * it; the failure panel shows when the device is offline or a load fails with nothing listed.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.image.ImageCache.ImageCacheConfig;
import com.rd.image.ImageLoader;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.gridview.HeaderGridView;
import com.rd.gridview.PullToRefreshGridView;
import com.rd.kx.adapter.VideoListAdapter2;
import com.rd.kx.videolist.ZanDatabaseManager;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoItems;
import com.rd.model.VideoTypeItem;
import com.rd.lib.storage.AppInfo;
import com.rd.kx.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ClassifyVideoListItemFragment extends Fragment{
	protected PullToRefreshGridView listView;
	protected VideoListAdapter2 adapter;
	VideoItems videoItems;
	ImageLoader imageLoader;
	ThumbnailLoader pauseListener;
	/**
	 * True from the start of a request until onFinish, onError or onGetPageFinish clears it; while
	 * true, new loads only close the spinner.
	 */
	protected boolean loading;
	/**
	 * Set on creation, on errors and when offline; onResume clears it and decides whether to load.
	 */
	boolean needsReload = false;
	public RelativeLayout loadFailureLayout;
	TextView tipText;
	private Button retryButton;
	private View rootView;
	private VideoTypeItem videoType;
	private VideoItems.VideoItemLoadListener loadListener;
	
	/**
	 * Must be called before onCreate, since the adapter receives the listener there, and before
	 * onCreateView, which otherwise restarts MainActivity.
	 */
	public final void setPauseListener(ThumbnailLoader pauseListener){
		this.pauseListener = pauseListener;
	}
	public final VideoListAdapter2 getAdapter() {
		return adapter;
	}

	public final void notifyPosition(int position) {
		if (adapter != null)
			adapter.setCurrentPosition(position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires arguments that hold a VideoTypeItem under "arg".
		videoType = getArguments().getParcelable("arg");
		ImageCacheConfig localImageCacheConfig = new ImageCacheConfig(getActivity(), "http_video_thumbnail");
		localImageCacheConfig.setMemCacheSizePercent(0.1F);
		imageLoader = new ImageLoader(getActivity(), 512, 288);
		imageLoader.setLoadingImage(R.drawable.loading_video);
		imageLoader.addImageCache(getActivity(), localImageCacheConfig);
		adapter = new VideoListAdapter2((BaseActivity) getActivity(),imageLoader,pauseListener);
		// Makes the first onResume trigger the initial load.
		needsReload = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a pause listener or a container, no view is built: MainActivity is started, this
		// activity finishes and null is returned.
		if (pauseListener != null && container != null) {
			rootView = inflater.inflate(R.layout.classify_video_list, container, false);
			listView = (PullToRefreshGridView) rootView.findViewById(R.id.lvVideoList);
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			((HeaderGridView)listView.getRefreshableView()).addHeaderView(new View(getActivity()));
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
					// The spinner is already showing after a pull, so the load is started directly
					// with refresh true.
					loadVideos(true);
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
					// When nextPage returns true, the spinner stays until the listener completes
					// the page; when it returns false, a toast says the category is exhausted;
					// during a load, the spinner is simply closed.
					if (!loading) {
						if (videoItems.nextPage())
							return;
						Toast.makeText(getActivity(), "当前分类加载完毕!", Toast.LENGTH_SHORT).show();
					}
					// Posted to the view's queue so it runs after this refresh callback returns.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Keeps the latest state so onScroll can pass it to the adapter too.
				private int scrollState;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.scrollState = scrollState;
					if (adapter != null)
						adapter.handleScroll((AbsListView) listView.getRefreshableView(), scrollState);
					// State 2 is a fling; before Honeycomb, both loaders pause during a fling and
					// resume on any other state.
					if ((scrollState == 2) && (!MediaUtils.supportsHoneycomb())) {
						imageLoader.setPauseWork(true);
						pauseListener.setPauseWork(true);
						return;
					}
					imageLoader.setPauseWork(false);
					pauseListener.setPauseWork(false);
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (adapter != null)
						adapter.handleScroll((AbsListView) listView.getRefreshableView(), scrollState);
				}
			});
			listView.setAdapter(adapter);
			loadFailureLayout = (RelativeLayout) rootView.findViewById(R.id.rlDataLoadFailure);
			tipText = (TextView) rootView.findViewById(R.id.tvDataLoadFailedTip);
			retryButton = (Button) rootView.findViewById(R.id.btnRefreash);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reload true: when the network is up, the list is shown and a load is
					// started.
					updateVisibility(true, false);
				}
			});
			return rootView;
		}
		Intent ite5 = new Intent(getActivity(),MainActivity.class);
		startActivity(ite5);
		getActivity().finish();
		return null;
	}
	
	@Override
	public void onPause() {
		if (imageLoader != null) {
			// Background image work is told to stop early and the caches are flushed; onResume
			// turns early exit off again.
			imageLoader.setExitTasksEarly(true);
			imageLoader.flushCache();
		}
		if (pauseListener != null) {
			pauseListener.setExitTasksEarly(true);
			pauseListener.flushCache();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (AppInfo.getNetworkType(getActivity()) == 0) {
			// Offline: the list is emptied and the panel shown silently, so the tip text is left
			// as it was.
			adapter.clearItems();
			updateVisibility(false, true);
		} else {
			if (needsReload) {
				needsReload = false;
				// Loads only when the list is empty; otherwise the grid is just made visible
				// again.
				updateVisibility((adapter != null) && (adapter.getCount() == 0), false);
			}
		}
		String vid = AppSettings.getDeletedVid();
		if (!TextUtils.isEmpty(vid)) {
			// drop the first item whose vid matches
			Iterator<IVideoItemInfo> iterator = adapter.items.iterator();
			while (iterator.hasNext()) {
				IVideoItemInfo info = iterator.next();
				if (info.getVid().equals(vid)) {
					adapter.items.remove(info);
					adapter.notifyDataSetChanged();
					// Stopping right after the removal keeps the iterator from advancing over the
					// changed list.
					break;
				}
			}
		}
		if (imageLoader != null) 
			imageLoader.setExitTasksEarly(false);
		if (pauseListener != null)
			pauseListener.setExitTasksEarly(false);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a load still running when the view was torn down does not block the next
		// load.
		loading = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.clearItems();
			// Later calls check adapter for null before using it.
			adapter = null;
		}
		if (imageLoader != null) {
			imageLoader.closeCache();
			imageLoader = null;
		}
		super.onDestroy();
	}

	public final void scrollToPosition(int position) {
		if ((listView != null) && (listView.getChildCount() > 1))
			((HeaderGridView) listView.getRefreshableView()).setSelection(position);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Called for every configuration change, not only orientation changes.
		adapter.toggleFullScreen();
		super.onConfigurationChanged(newConfig);
	}
	
	protected final void updateVisibility(boolean reload, boolean silent) {
		// Silent forces the failure panel even when online and leaves the tip text alone, so a
		// caller such as onError can set its own message first.
		if ((AppInfo.getNetworkType(getActivity()) == 0) || silent) {
			needsReload = true;
			loadFailureLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			if (!silent) {
				tipText.setText("请查看网络连接");
			}
		} else {
			loadFailureLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (reload)
				loadVideos(false);
		}
	}
	
	private void loadVideos(boolean refresh) {
		// Players are stopped before any load, including the delayed path.
		adapter.stopAllPlayers();
		// After 500 ms the spinner is shown and this method runs again with refresh true, so each
		// real request passes through the refresh branch.
		if (!refresh) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setRefreshing();
					// the library's setRefreshing shows the spinner without telling the listener
					loadVideos(true);
				}
			}, 500L);
			return;
		}
		
		if (loading) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			});
			return;
		}
		
		loading = true;
		// The listener is created once and reused, so pendingItems carries over between loads
		// until it is handed off or discarded.
		if (loadListener == null)
			loadListener = new VideoItems.VideoItemLoadListener() {
				ArrayList<IVideoItemInfo> pendingItems;
				@Override
				public void onStart() {
				}
				@Override
				public void onGotVideoItem(IVideoItemInfo video) {
					// Assumes every delivered item is a VideoItem; its zan flag is set from
					// ZanDatabaseManager before it is buffered.
					VideoItem videoInfo = (VideoItem)video;
					videoInfo.setisAlreadyZan(ZanDatabaseManager.getInstance().isZanned(videoInfo));
					if (pendingItems == null)
						pendingItems = new ArrayList<IVideoItemInfo>();
					pendingItems.add(video);
				}
				@Override
				public void onGetPageStart() {
				}
				@Override
				public void onFinish() {
					loading = false;
					listView.onRefreshComplete();
				}
				@SuppressLint("ShowToast") @Override
				public void onError(boolean showPlaceHolder) {
					// Any buffered items are discarded; a toast appears if the list still has
					// items, otherwise the failure panel is shown.
					needsReload = true;
					loading = false;
					listView.onRefreshComplete();
					if (showPlaceHolder)
						adapter.clearItems();
					if (pendingItems != null) {
						pendingItems.clear();
						pendingItems = null;
					}
					if (adapter.getCount() > 0)
						Toast.makeText(getActivity(), "加载数据失败！", Toast.LENGTH_SHORT).show();
					else {
						tipText.setText("数据加载失败");
						updateVisibility(false, true);
					}
				}
				@Override
				public void onGetPageFinish(boolean needsClear) {
					loading = false;
					listView.onRefreshComplete();
					if ((adapter != null)) {
						// needsClear replaces the current list with the buffered page; otherwise
						// the page is appended.
						if (needsClear)
							adapter.clearItems();
						if (pendingItems != null) {
							adapter.addItems(pendingItems);
							pendingItems.clear();
							pendingItems = null;
						}
					}
				}
			};

		if (videoItems == null)
			videoItems = new VideoItems();
		// Runs on every load, so the current activity and listener are bound again each time.
		videoItems.initlize(getActivity(), loadListener);
		// The category id must be a numeric string, or parseInt throws NumberFormatException.
		if (videoType != null) 
			videoItems.startGetPageVideos(Integer.parseInt(videoType.getId()), true, false);
	}
}
