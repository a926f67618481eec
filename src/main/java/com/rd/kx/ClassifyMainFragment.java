/*
 * Shows a web page loaded from WebUtils.guangchang() inside a swipe-to-refresh layout, and swaps
 * in a failure panel when there is no network or the page reports an error. A WebViewClient keeps
 * links with the start page's scheme and host inside the view and sends all others to the system
 * as ACTION_VIEW intents. Page start and finish events drive the refresh spinner. Script on the
 * page calls back through a bridge registered as "android" to open activities, fetch and play a
 * video, or start an app download whose progress fills a bar.
 */
package com.rd.kx;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.text.TextUtils;

import com.rd.activity.AdvertisHttpActivity;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.ApkDownloadConfiguration;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ParseJsonUtils;
import com.rd.model.VideoTypeAdvertisItem;
import com.rd.common.DialogUtils;
import com.rd.lib.storage.AppInfo;
import com.web.api.VideoApi;
import com.rd.web.IJSSquareeBack;
import com.rd.web.WebUtils;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import org.json.JSONArray;

import org.json.JSONException;

public class ClassifyMainFragment extends Fragment{
	private static String TAG = "ClassifyMainFragment";
	/**
	 * Set in onCreateView; onResume and onPause forward to it, so both rely on the view having
	 * been created first.
	 */
	WebView webView;
	public RelativeLayout loadFailureLayout;
	private TextView loadFailedTip;
	private Button refreshButton;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View rootView;
	private ProgressBar downloadProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.new_squaree,container, false);
		webView = (WebView) rootView.findViewById(R.id.mnewmainweb);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		WebUtils.init(webView, getActivity());
		webView.loadUrl(WebUtils.guangchang());
		
		loadFailureLayout = (RelativeLayout) rootView.findViewById(R.id.rlDataLoadFailure);
		loadFailedTip = (TextView) rootView.findViewById(R.id.tvDataLoadFailedTip);
		refreshButton = (Button) rootView.findViewById(R.id.btnRefreash);
		downloadProgress = (ProgressBar) rootView.findViewById(R.id.diunan_progress_a);
		// Retry rechecks the network and, when connected, reloads the start page.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateLoadState();
			}
		});
		// Called after the failure views are looked up because it toggles their visibility.
		updateLoadState();
		// The spinner cycles through these four colour resources while refreshing.
		swipeRefreshLayout.setColorScheme(com.youku.player.ui.R.color.mainmaincolor, com.youku.player.ui.R.color.mainmaincolor,
				com.youku.player.ui.R.color.transparent, R.color.tab_selected);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull reloads the start URL rather than the current page, so any navigation
				// made inside the view is dropped.
				webView.loadUrl(WebUtils.guangchang());
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			// The failure panel stays up until the retry button calls updateLoadState.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("onerror....",errorCode+"..."+description+"............URL"+failingUrl);
				loadFailureLayout.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link with the same scheme and host but a different path or query stays in this
				// view.
				if (isSquareOrigin(url)) {
					view.loadUrl(url);	
					return true;
				}
				try {
					// Returning true in both branches means the WebView never navigates to an
					// outside link itself; with no app to handle the link, it is only logged.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "no handler for " + url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				swipeRefreshLayout.setRefreshing(false);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Set here for every page load, not only ones started by a pull, so the spinner
				// also shows for in-page navigation.
				swipeRefreshLayout.setRefreshing(true);
			}
		});
		// Page script reaches the bridge methods as window.android.
		webView.addJavascriptInterface(jsBridge, "android");
		return rootView;
	}

	/**
	 * Compares only scheme and host, ignoring letter case, path, query and port; a null url or a
	 * URL without a scheme is never treated as same origin.
	 */
	private boolean isSquareOrigin(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri square = Uri.parse(WebUtils.guangchang());
		String targetScheme = target.getScheme();
		String squareScheme = square.getScheme();
		String targetHost = target.getHost();
		String squareHost = square.getHost();
		return targetScheme != null && targetScheme.equalsIgnoreCase(squareScheme)
				&& (targetHost == null ? squareHost == null : targetHost.equalsIgnoreCase(squareHost));
	}

	/**
	 * Bridge methods are invoked on a WebView background thread, which is why several of them post
	 * their work to the main thread.
	 */
	IJSSquareeBack jsBridge = new IJSSquareeBack() {
		@Override
		@JavascriptInterface
		public void WebUrlJump(String url) {
			Log.d("WebUrlJump", "url=" + url);
			// The URL is wrapped with an empty title and handed on as intent extras.
			final VideoTypeAdvertisItem item = new VideoTypeAdvertisItem();
			item.setBigTitle("");
			item.setJumpUr(url);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(getActivity(),AdvertisHttpActivity.class);
					// Fixed marker extra with the value "1", sent alongside the title and URL.
					intent.putExtra("快秀", "1");
					intent.putExtra("title", item.getBigTitle());
					intent.putExtra("httpURL", item.getJumpUr());
					startActivity(intent);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void PlayVideo(String vid) {
			//参数：视频的vid
			Log.d("PlayVideo", "vid=" + vid);
			// The loading dialog is shown when the request starts and dismissed in onFinish
			// whatever the outcome.
			VideoApi.getVideoInfo(vid,new HttpCallback(){
				@Override
				public void onStart() {
					super.onStart();
					DialogUtils.showLoading(getActivity(), "加载中...");
				}
				@Override
				public void onFinish() {
					DialogUtils.dismissLoading();
				}
				@Override
				public void onSuccess(int statusCode, String content) {
					if (!TextUtils.isEmpty(content)) {
						try {
							// Only the first element of the normalized array is used; an empty
							// array, a null parse result or malformed JSON opens nothing.
							JSONArray jsonArray = new JSONArray(JsonResponse.normalize(content));
							if (jsonArray.length() > 0) {
								IVideoItemInfo item = ParseJsonUtils.ParseToVideoItem(jsonArray.getJSONObject(0));
								if (item != null) {
									// Dismissed here as well so the dialog is gone before the
									// detail screen opens.
									DialogUtils.dismissLoading();
									MediaUtils.openVideoDetail(getActivity(), item);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
		}

		@Override
		@JavascriptInterface
		public void ListVideo(int classid, final int index) {
			//参数：分类的id号
			// The category tabs that index named are gone from the main screen: the call is only logged.
			Log.d("ListVideo", "classid=" + classid+"......."+index);
		}

		@Override
		@JavascriptInterface
		public void ListTheme(String str, int themeid) {
			// 参数：主题的标题,主题的id号
			Log.d("ListTheme", "str=" + str+"....."+ themeid);
			// The title and theme id go to the theme screen under the extra keys shown.
			Intent intent = new Intent(getActivity(),KxspVideoThemeActivty.class);
			intent.putExtra("theme....", str);
			intent.putExtra("theme.id...", themeid);
			startActivity(intent);
		}

		@Override
		@JavascriptInterface
		public void AppDown(String apkPackage ,String url,long filesize,String appname) {
			//参数 ：静态app的包名 静态app的下载地址 静态app的文件大小 静态app的名字
			Log.d("AppDown", "url=" + url + apkPackage+".........."+filesize+"....."+appname);
			// The four script arguments are packed into one item for the download helper.
			final VideoTypeAdvertisItem item =  new VideoTypeAdvertisItem();
			item.setApk_package(apkPackage);
			item.setFileurl(url);
			item.setBigTitle(appname);
			item.setFilesize(filesize);
			// Posted on the main looper so the listener and the download start run on the UI
			// thread.
			Handler handler = new Handler(getActivity().getMainLooper());
			 handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("------->","下载或者启动快秀");
					ApkDownloadConfiguration instance = ApkDownloadConfiguration.getInstance(getActivity());
					// The listener is attached before onOpenOrDownloadApp so progress callbacks
					// from this download reach this fragment's bar.
					instance.setOnApkDownloadListener(new ApkDownloadConfiguration.OnApkDownloadListener() {
						@Override
						public void downloadApkSuccess(String filePath) {
							hideDownloadProgress();
						}
						@Override
						public void downloadApkProgress(int size, int max) {
							updateDownloadProgress(size, max);
						}
						@Override
						public void downloadApkFailed(String filePath) {
							// Success and failure both hide the bar; failure also shows a message
							// dialog.
							hideDownloadProgress();
							DialogUtils.showMessage(getActivity(), "", "该应用下载失败！", 0);
						}
					});
					instance.onOpenOrDownloadApp(item);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void WebUrlEventJump(final String url) {
			Log.d("WebUrlEventJump", "url=" + url);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The event URL is passed to the list screen as a single extra.
					Intent intent = new Intent(getActivity(),KxspListThemeActivity.class);
					intent.putExtra("listtheme....", url);
					startActivity(intent);					
				}
			});
		}
	};
	@Override
	public void onResume() {
		// Forwarded so the WebView resumes and pauses its work along with the fragment.
		webView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public final void updateLoadState() {
		// Network type 0 is treated as offline; any other value shows the page and reloads the
		// start URL.
		if (AppInfo.getNetworkType(getActivity()) == 0) {
			loadFailureLayout.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.GONE);
		} else {
			loadFailureLayout.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			webView.loadUrl(WebUtils.guangchang());
		}
	}

	/** The download's bar at the top of the page; size bytes of max. */
	private void updateDownloadProgress(int size, int max) {
		downloadProgress.setVisibility(View.VISIBLE);
		// Max is set before progress so the value is not clamped to the old max; with an old max
		// of 100, a new max of 1000 and size 500, setting progress first would give 100.
		downloadProgress.setMax(max);
		downloadProgress.setProgress(size);
	}

	private void hideDownloadProgress() {
		// GONE rather than INVISIBLE so the bar gives back its space.
		downloadProgress.setVisibility(View.GONE);
	}
}
