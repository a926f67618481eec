/*
 * Shows the signed-in user's feed in a web view, or a login prompt when no one is signed in.
 * onCreate stores the host activity and builds one CommentPopup. onCreateView finds the views,
 * wires the login button and pull-to-refresh, and registers a bridge. The page's script uses that
 * bridge to open profiles, play or share videos, show comment and like lists, find friends and
 * post likes. Each onResume re-reads the session to choose between the hint and the feed. When
 * LocationHelper needs a fix, a request comes first, and the shared loginListener then loads the
 * feed or stops the spinner.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import com.rd.activity.CommentPopup;
import com.rd.common.DialogUtils;
import com.rd.location.LocationHelper;
import com.rd.common.ShareUtils;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.login.UserLogin;
import com.rd.model.IVideoItemInfo;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.rd.account.UserSession;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.web.IJSDynamic;
import com.rd.web.WebUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDynamicFragment extends Fragment  {

	/**
	 * Methods here are called by the page's JavaScript. Such calls arrive off the UI thread, so
	 * PingList and ZanList post their view work with runOnUiThread.
	 */
	private final class DynamicJsBridge implements IJSDynamic{
	    
        @Override
        @JavascriptInterface
        public void UserHome(final String url) {
            MediaUtils.openUserProfile(context, url);
        }

        @Override
        @JavascriptInterface
        public void ShareVideo(final String url) {  
            // WebUtils.onPlayVideo turns the url into an item and hands it to the loader. The cast
            // needs that item to be a VideoItem, or it throws ClassCastException.
            WebUtils.onPlayVideo(activity, url, new WebUtils.Loader() {
                
                @Override
                public void onPlayVideo(IVideoItemInfo item) {
                    VideoItem videoItem = (VideoItem) item;
                    MediaUtils.shareVideoItem(activity, videoItem,null);
                }
            });
        }
        
        @Override
        @JavascriptInterface
        public void PlayVideo(final String url) {
            // Same loading path as ShareVideo, but the item opens in the detail screen with a
            // false flag instead of being shared.
            WebUtils.onPlayVideo(getActivity(),url,new WebUtils.Loader() {
                
                @Override
                public void onPlayVideo(IVideoItemInfo item) {
                    VideoItem videoItem = (VideoItem) item;
                    MediaUtils.openVideoDetailWithFlag(context, videoItem, false);
                }
            });
        }
        
        @Override
        @JavascriptInterface
        public void PingList(final String pinglisturl){
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    // Loads the comment list into the single popup built in onCreate, with an
                    // empty second argument, then shows it.
                    activityHelper.load(pinglisturl, "");
                    activityHelper.show();
                }
            });
        }
        
        @Override
        @JavascriptInterface
        public void ZanList(final String zanlisturl){
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    // The like-list url travels to KxspZanListActivity under the "zanlisturl"
                    // extra.
                    Intent intent = new Intent(activity,KxspZanListActivity.class);
                    intent.putExtra("zanlisturl", zanlisturl);
                    startActivity(intent);
                }
            });
        }
        
        @Override
        @JavascriptInterface
        public void FindUser() {
            ShareUtils.openAddFriend(getActivity());
        }


        @Override
        @JavascriptInterface
        public void ZanVideo(String url) {
            // Posts to the page-given url. Only a response with code 0 that also carries a data
            // field is acted on, and its text appears as an alert only when non-empty. Any other
            // response does nothing, and a parse failure is only printed.
            HttpPoster.post(url, new HttpCallback() {
                
                @Override
                public void onSuccess(final String content) {
                    try {
                        JsonResponse response = new JsonResponse(content);
                        if (response.getInt("code") == 0 && response.has("data")) {
                            final String tips = response.getString("data");
                            if(!TextUtils.isEmpty(tips)){
                                DialogUtils.showAlert(getActivity(), "", tips);
                            }
                            // hand the raw response to the page as a quoted JS string
                            webView.loadUrl("javascript:getguid(" + JSONObject.quote(content) + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the activity attached at onCreate; the bridge, the login button and the
        // listeners all use them.
        context = getActivity();
        activity = getActivity();
        activityHelper = new CommentPopup(activity);
    }
    
    /**
     * Reports the popup's state, so it is valid only after onCreate has built the popup.
     */
    public boolean isAvailable()
    {
        return activityHelper.isAvailable();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(ResIds.LayoutIds.dynamicFragment, container, false);
		loginHintView = rootView.findViewById(ResIds.ViewIds.loginHint);
		webView = (RdWebView)rootView.findViewById(ResIds.ViewIds.dynamicWebView);
		loginButton = (Button) rootView.findViewById(ResIds.ViewIds.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // After login, the next onResume re-reads the session and switches from the hint
                // to the feed.
                Intent intent = new Intent(context,UserLogin.class);
                context.startActivity(intent);
            }
        });
		
		webView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // without a location fix, request one first; the listener reloads the list
                if (LocationHelper.needsLocation()) {
                    LocationHelper.requestLocation(loginListener);
                    // Keeps the spinner showing until loginListener either loads the list or
                    // clears it.
                    webView.setRefreshing(true);
                }else{
                    // Re-fetches whatever page the web view currently shows.
                    webView.reload();
                }                
            }
        });
		webView.addJsInterface(new DynamicJsBridge());
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
    }


    @Override
    public void onPause() {
        // The web view is paused before the fragment's own onPause runs.
        webView.onPause();
        super.onPause();
    }
    
    /**
     * Shared by the bridge and the listeners, and null until onCreateView has run.
     */
    RdWebView webView;

    @Override
	public void onResume() {
    	// The session is re-read on every resume, so a login finished elsewhere flips the views
    	// here.
    	UserSession.init();
		if (!UserSession.isLoggedIn()) {
		    loginHintView.setVisibility(View.VISIBLE);
		    webView.setVisibility(View.GONE);
            
        } else {
            loginHintView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // A pending location request takes priority over loading. The list loads directly only
            // when the web view has no current url, so a page already shown is kept on return.
            if (LocationHelper.needsLocation()) {
                LocationHelper.requestLocation(loginListener);
            }else if(TextUtils.isEmpty(webView.getCurrentUrl())){
                webView.loadUrl(WebUtils.dynamiclist());
            }
		}
		webView.onResume();
		super.onResume();
	}
    
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	private View rootView;
	Context context;
	private Activity activity;
	private View loginHintView;
    private Button loginButton;
	
	private CommentPopup activityHelper;
	
	  /**
	   * Ignores the coordinates it receives and asks LocationHelper again. If a fix is still
	   * needed, it shows a toast and stops the spinner; otherwise it loads the feed list. Both
	   * branches skip view work when webView was never set.
	   */
	  LocationHelper.OnLocationListener loginListener = new LocationHelper.OnLocationListener() {

	        @Override
	        public void onLocation(double latitude, double longitude, String address) {
	         if (LocationHelper.needsLocation()) {
	             ShareUtils.showToast(getActivity(), ResIds.StringIds.locateFailed);
	             if(webView!=null){
	                 webView.setRefreshing(false);
	             }
	         }else if(webView!=null){
                 webView.loadUrl(WebUtils.dynamiclist());
             }

	        }
         };
	
}
