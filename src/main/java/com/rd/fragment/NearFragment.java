/*
 * Shows nearby videos or nearby people in one pull-to-refresh list, switched by two tabs. A
 * LocationHelper started in onCreate stores the fix in latitude and longitude. Requests go to the
 * shared VideoLoader and PeopleLoader only after the locate button has set mode to 2. Those
 * loaders report through the two listener fields, registered in onCreate and cleared in onDestroy,
 * which fill the adapters and move the list between its loading, empty, error and finished states.
 * The pull handlers, tab handlers and location callback all branch on the same stored coordinates
 * and mode.
 */
package com.rd.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.image.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.location.LocationHelper;
import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.loader.PeopleLoader;
import com.rd.loader.VideoLoader;
import com.rd.adapters.DistanceUserAdapter;
import com.rd.kx.adapter.VideoListAdapter;
import com.rd.kx.modal.VideoItem;
import com.rd.model.DistanceUser;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ItemLoadListener;
import com.rd.model.NearLoader;
import com.rd.ui.ExtPullListView;
import com.landerix.lib.R;

import java.util.ArrayList;

/**
 * 附近大家发现的父容器
 */
@SuppressLint("NewApi")
public class NearFragment  extends Fragment
{
	View rootView;
	TextView videoTab;
	TextView peopleTab;
	ExtPullListView pullListView;
	protected BaseAdapter videoAdapter;
	/**
	 * Turns the video listener's batches into rows: GetData appends each item to the
	 * VideoListAdapter made in onCreate, and onClear empties it.
	 */
	NearLoader<IVideoItemInfo> videoNearLoader;
	DistanceUserAdapter peopleAdapter;
	protected ImageLoader videoController;
	protected ImageLoader peopleController;
	final int requestCode = 21;
	View emptyView;               //未开始定位时显示
	TextView locateButton;        //定位按钮
	LocationHelper locationHelper;  //定位
	boolean showingVideos = true;   //在显示视频还是人物
	int mode = 0;              // 0: 未开始定位    2: 已开始定位
	/**
	 * Both at -1 means no fix has arrived yet, either at 0 means the last fix failed, and any
	 * other pair is used for loading.
	 */
	double latitude = -1;
	double longitude = -1;
	
	/**
	 * Given to the list in onCreateView, so it takes effect only if assigned before the view is
	 * created.
	 */
	protected AbsListView.OnScrollListener scrollListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showingVideos = true;
		Logger.log("parent...", "onCreate " + toString());
		// The loaders are reached through getInstance and shared; onDestroy sets these listeners
		// back to null.
		VideoLoader.getInstance().setListener(videoListener);
		PeopleLoader.getInstance().setListener(peopleListener);
		peopleAdapter = new DistanceUserAdapter(getActivity());
		// the lists' picture loaders, and the video list that the loader's pages go to
		videoController = new ImageLoader(getActivity(), 512, 288);
		peopleController = new ImageLoader(getActivity(), 108, 108);
		final VideoListAdapter videos = new VideoListAdapter(getActivity(), videoController);
		videoAdapter = videos;
		videoNearLoader = new NearLoader<IVideoItemInfo>()
		{
			@Override
			public void GetData(ArrayList<IVideoItemInfo> items)
			{
				for (IVideoItemInfo item : items)
				{
					// Each item is cast to VideoItem, so the video loader must deliver that type
					// or the cast throws.
					videos.addVideo((VideoItem) item);
				}
				videos.notifyDataSetChanged();
			}

			@Override
			public void onClear()
			{
				videos.clearVideos();
				videos.notifyDataSetChanged();
			}
		};
		
		locationHelper = new LocationHelper(getActivity());
		locationHelper.setOnLocationListener(new LocationHelper.OnLocationListener() 
		{
			
			@Override
			public void onLocation(double latitude, double longitude, String addr) 
			{
				// start is true only while no fix has been stored; after a failure the stored 0
				// keeps it false, so a later good fix only updates the coordinates and loading
				// waits for a pull, tab tap or locate press.
				boolean start = (NearFragment.this.latitude == -1 && NearFragment.this.longitude == -1);
				// A fix is kept only if both coordinates are nonzero and an address came back;
				// otherwise both are stored as 0, so (31.2, 0, "road") becomes 0, 0.
				if(latitude != 0 && longitude != 0 &&
				   !TextUtils.isEmpty(addr))
				{
					NearFragment.this.latitude = latitude;
					NearFragment.this.longitude = longitude;
				}
				else
				{
					NearFragment.this.latitude = 0;
					NearFragment.this.longitude = 0;
				}
				
				// Loads here only when the locate button was pressed before the first fix came; if
				// the fix came first, the button handler loads with the stored values.
				if(start && mode == 2)
				{
					if(NearFragment.this.latitude == 0 || NearFragment.this.longitude == 0)
					{
						pullListView.onRefreshComplete();
						onLocationFailed();
					}
					else if(showingVideos)
					{
						VideoLoader.getInstance().load(NearFragment.this.latitude, NearFragment.this.longitude);
					}
					else
					{
						PeopleLoader.getInstance().load(NearFragment.this.latitude, NearFragment.this.longitude);
					}
				}
			}
		});
		// Locating begins at creation, before the user asks, so a fix may already be stored by the
		// time the locate button is pressed.
		locationHelper.start();
	}
	
	@Override
	public void onResume()
	{
		videoController.setPauseWork(false);
		peopleController.setPauseWork(false);
		Logger.log("parent...", "onResume " + toString());
		// Re-applies the chosen tab and adapter to the list, which matters after the view has been
		// recreated; until locate is pressed the placeholder view stays visible.
		if(mode == 2)
		{
			if(showingVideos)
			{
				emptyView.setVisibility(View.GONE);
				highlightVideoTab();
				pullListView.setAdapter(videoAdapter);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
				pullListView.setAdapter(peopleAdapter);
				highlightPeopleTab();
			}
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
		}

		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.log("parent...", "onCreateView  " + toString());
		rootView = inflater.inflate(R.layout.fragment_near, container,
				false);
		videoTab = (TextView)rootView.findViewById(R.id.near_video_tab);
		videoTab.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				highlightVideoTab();
				showingVideos = true;
				pullListView.onRefreshComplete();
				pullListView.setAdapter(videoAdapter);
				// Loads only once a fix is stored, the adapter is empty and no refresh is running,
				// so switching back keeps the rows already fetched; with no fix yet, the first fix
				// triggers the load.
				if(mode == 2)
				{
					if(latitude == -1 && longitude == -1)
					{
						pullListView.showLoading("加载中...");
					}
					else if(latitude == 0 || longitude == 0)
					{
						onLocationFailed();
					}
					else if(videoAdapter.getCount() == 0 && !pullListView.isRefreshing())
					{
						VideoLoader.getInstance().load(latitude, longitude);
					}
				}
			}
		});
		peopleTab = (TextView)rootView.findViewById(R.id.near_people_tab);
		peopleTab.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				highlightPeopleTab();
				pullListView.onRefreshComplete();
				showingVideos = false;
				pullListView.setAdapter(peopleAdapter);
				// Unlike the video tab, the waiting and failure states show even before mode is 2,
				// but a request still needs mode 2.
				if(latitude == -1 && longitude == -1)
				{
					pullListView.showLoading("加载中...");
				}
				else if(latitude == 0 || longitude == 0)
				{
					pullListView.onRefreshComplete();
					onLocationFailed();
				}
				else
				{
					if(mode == 2 && peopleAdapter.getCount() == 0 && !pullListView.isRefreshing())
					{
						PeopleLoader.getInstance().load(latitude, longitude);
					}
				}
			}
		});
		// Videos are the default tab, matching showingVideos set in onCreate.
		highlightVideoTab();
		emptyView = rootView.findViewById(R.id.near_empty_view);
		locateButton = (TextView)rootView.findViewById(R.id.near_locate_button);
		locateButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// mode is set to 2 only here and never back, which enables loads from the location
				// callback and the tab handlers.
				mode = 2;
				// Reset to BOTH because onFinish may have limited the list to pulling from the
				// start.
				pullListView.setMode(PullToRefreshBase.Mode.BOTH);
				if(latitude == -1 && longitude == -1)
				{
					pullListView.showLoading("加载中...");
				}
				else if(longitude == 0 || latitude == 0)
				{
					pullListView.onRefreshComplete();
					onLocationFailed();
				}
				else
				{
					if(showingVideos)
					{
						VideoLoader.getInstance().load(latitude, longitude);
					}
					else
					{
						PeopleLoader.getInstance().load(latitude, longitude);
					}
				}
				emptyView.setVisibility(View.GONE);
			}

		});
		// Found after the click listeners are set; they read it only when clicked, by which time
		// this assignment has run.
		pullListView = (ExtPullListView) rootView.findViewById(R.id.near_list_view);
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullListView.setAdapter(videoAdapter);
		// Pulling down calls load with the stored coordinates and pulling up calls loadMore. Both ignore calls
		// while the list is not refreshing, and both report failure on a zero coordinate.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				if(!pullListView.isRefreshing())
				{
					return;
				}
				
				// With no fix yet the pull just ends, and the first fix loads the list if mode is
				// 2.
				if(latitude == -1 && longitude == -1)
				{
					pullListView.onRefreshComplete();
					return;
				}
				if(longitude == 0 || latitude == 0)
				{
					pullListView.onRefreshComplete();
					onLocationFailed();
					return;
				}
				pullListView.setMode(PullToRefreshBase.Mode.BOTH);
				if(showingVideos)
				{
					VideoLoader.getInstance().load(latitude, longitude);
				}
				else
				{
					PeopleLoader.getInstance().load(latitude, longitude);
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				if(!pullListView.isRefreshing())
				{
					return;
				}
				if(longitude == 0 || latitude == 0)
				{
					pullListView.onRefreshComplete();
					onLocationFailed();
					return;
				}
				if(showingVideos)
				{
					VideoLoader.getInstance().loadMore();
				}
				else
				{
					PeopleLoader.getInstance().loadMore();
				}
			}
		});
		pullListView.setOnScrollListener(scrollListener);
		return rootView;
	}
	
	@Override
	public void onStart() 
	{
		Logger.log("parent...", "onStart " + toString());
		super.onStart();
	}
	
	@Override
	public void onDestroy()
	{
		Logger.log("parent...", "onDestroy " + toString());
		// Clearing the listeners means the shared loaders no longer hold this fragment's callbacks
		// after it is destroyed.
		videoController.closeCache();
		peopleController.closeCache();
		locationHelper.stop();
		VideoLoader.getInstance().setListener(null);
		PeopleLoader.getInstance().setListener(null);
		super.onDestroy();
	}
	
	@Override
	public void onStop() 
	{
		Logger.log("parent...", "onStop  " + toString());
		super.onStop();
	}
	@Override
	public void onDestroyView()
	{
		Logger.log("parent...", "onDestroyView  " + toString());
		super.onDestroyView();
	}
	
	
	@Override
	public void onPause()
	{
		// setPauseWork(true) here is undone by the setPauseWork(false) calls at the start of
		// onResume.
		videoController.setPauseWork(true);
		videoController.flushCache();
		peopleController.setPauseWork(true);
		peopleController.flushCache();
		super.onPause();
		Logger.log("parent...", "onPause " + toString());
	}

	/**
	 * The active tab gets the active text colour on the active background, and the other tab gets
	 * the same two colours swapped.
	 */
	final void highlightVideoTab()
	{
		Resources res = getResources();
		videoTab.setTextColor(res.getColor(R.color.tab_active_text));
		videoTab.setBackgroundColor(res.getColor(R.color.tab_active_background));
		peopleTab.setTextColor(res.getColor(R.color.tab_active_background));
		peopleTab.setBackgroundColor(res.getColor(R.color.tab_active_text));
	}
	
	final void highlightPeopleTab()
	{
		Resources res = getResources();
		peopleTab.setTextColor(res.getColor(R.color.tab_active_text));
		peopleTab.setBackgroundColor(res.getColor(R.color.tab_active_background));
		videoTab.setTextColor(res.getColor(R.color.tab_active_background));
		videoTab.setBackgroundColor(res.getColor(R.color.tab_active_text));
	}
	
	/**
	 * Shows the error in the list and starts the location helper again so that a new fix can
	 * replace the stored 0.
	 */
	final void onLocationFailed()
	{
		pullListView.showError("获取位置信息失败");
		locationHelper.start();
	}

	ItemLoadListener<IVideoItemInfo> videoListener = new ItemLoadListener<IVideoItemInfo>()
	{
		
		@Override
		public void onStart() 
		{
			// Loading is shown only on an empty list, so refreshing a filled list keeps its rows
			// visible.
			if(videoAdapter.getCount() == 0)
			{
				pullListView.showLoading("加载中...");
			}
		}
		
		@Override
		public void onRefreshItems(
				ArrayList<IVideoItemInfo> items) 
		{
			// Batches are appended through videoNearLoader, and rows leave the list only through
			// onClear.
			NearFragment.this.videoNearLoader.GetData(items);
		}
		
		@Override
		public void onFinish() 
		{
			pullListView.onRefreshComplete();
			// After the last page only pulling from the start is allowed; pulling down switches back to
			// BOTH.
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			
			DialogUtils.showMessage(getActivity(),null, "当前视频加载完毕", 1);
		}
		
		@Override
		public void getSize(int size) {
		}
		
		@Override
		public void onException(String ex) 
		{
			// An error replaces the list only when it is empty; otherwise the rows stay and only
			// the refresh indicator stops.
			if(videoAdapter.getCount() == 0)
			{
				pullListView.showError(ex);
			}
			pullListView.onRefreshComplete();
		}
		
		@Override
		public void onClear() 
		{
			videoNearLoader.onClear();
		}
		
		@Override
		public void onPageFinish() 
		{
			// An empty page switches the list to its empty state; in either case the refresh ends.
			if(videoAdapter.getCount() == 0)
			{
				pullListView.showEmpty();
			}
			pullListView.onRefreshComplete();
		}
	};
	
	ItemLoadListener<DistanceUser> peopleListener = new ItemLoadListener<DistanceUser>()
	{
		
		@Override
		public void onStart() 
		{
			if(peopleAdapter.getCount() == 0)
			{
				pullListView.showLoading("加载中...");
			}
		}
		
		@Override
		public void getSize(int size) {
		}
		
		@Override
		public void onRefreshItems(ArrayList<DistanceUser> items) 
		{
			// The people batch goes to the adapter in one setItems call, whereas video batches are
			// added item by item.
			peopleAdapter.setItems(items);
		}
		
		@Override
		public void onPageFinish()
		{
			if(peopleAdapter.getCount() == 0)
			{
				pullListView.showEmpty();
			}
			pullListView.onRefreshComplete();
		};
		
		@Override
		public void onFinish() 
		{
			// Unlike the video onFinish, this also shows the empty state when no people were
			// loaded.
			if(peopleAdapter.getCount() == 0)
			{
				pullListView.showEmpty();
			}
			pullListView.onRefreshComplete();
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			DialogUtils.showMessage(getActivity(), null, "附近的人加载完毕", 1);
		}

		@Override
		public void onException(String ex) 
		{
			if(peopleAdapter.getCount() == 0)
			{
				pullListView.showError(ex);
			}
			pullListView.onRefreshComplete();
		}

		@Override
		public void onClear()
		{
			peopleAdapter.clear();
		}
	};
}
