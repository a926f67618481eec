/*
 * Shows a web page of nearby items in an RdWebView and connects the page's JavaScript calls to
 * native screens, sharing, likes and comments. Loading the list depends on LocationHelper: while
 * needsLocation() is true, a location is requested first and loginCallback loads the list once it
 * arrives, and pull-to-refresh repeats the same check. Share, like and comment calls store their
 * target in videoUrl. Each then runs at once for a logged-in UserSession, or records a pending
 * ActionInfo and shows a login dialog. onActivityResult replays that pending action when the login
 * screen returns.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import com.rd.activity.CommentPopup;
import com.rd.common.ActionType;
import com.rd.common.DialogUtils;
import com.rd.location.LocationHelper;
import com.rd.common.ShareUtils;
import com.rd.common.UserManager;
import com.rd.account.UserSession;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.modal.VideoItem;
import com.rd.model.ActionInfo;
import com.rd.model.IVideoItemInfo;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import com.rd.net.VideoRequests;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.web.IJSFindNear;
import com.rd.web.WebUtils;

import org.json.JSONException;

public class DiscoverNearFragment extends Fragment {

    /**
     * Set together with hostActivity from getActivity() in onCreate. The bridge callbacks use it
     * to open the video detail and user profile screens.
     */
    Context context;
    private RdWebView webView;
    private Activity hostActivity;
    /**
     * Built in onCreate, so it exists before the view; showComments fills it with videoUrl and
     * shows it.
     */
    private CommentPopup commentHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        hostActivity = getActivity();
        commentHelper = new CommentPopup(hostActivity);
    }

    /**
     * Login state here comes from commentHelper.isAvailable(), not from the UserSession check that
     * the bridge methods use.
     */
    public final boolean isLoggedIn() {
        return commentHelper.isAvailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResIds.layout.kx_fragment_circle_hz, container, false);
        webView = (RdWebView) rootView.findViewById(ResIds.id.circle_hz_swipe_webview);
        webView.addJsInterface(jsInterface);
        // Refresh repeats the initial load rule in onCreateView, so a refresh can wait on a new
        // location request before reloading.
        webView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When a location is still needed, nothing loads here; loginCallback loads the
                // list or stops the spinner.
                if (LocationHelper.needsLocation()) {
                    LocationHelper.requestLocation(loginCallback);
                } else {
                    webView.loadUrl(WebUtils.nearbylist());
                }
            }
        });
        if (LocationHelper.needsLocation()) {
            LocationHelper.requestLocation(loginCallback);
        } else {
            webView.loadUrl(WebUtils.nearbylist());
        }
        return rootView;
    }

    /**
     * The coordinates and address are not read here. Instead needsLocation() is checked again: if
     * still true, the location counts as failed, a message is shown and the refresh spinner is
     * stopped; otherwise the list is loaded. The null checks cover a callback that arrives after
     * onDestroyView has cleared webView.
     */
    private LocationHelper.OnLocationListener loginCallback = new LocationHelper.OnLocationListener() {
        @Override
        public void onLocation(double latitude, double longitude, String address) {
            if (LocationHelper.needsLocation()) {
                ShareUtils.showMessage(getActivity(), ResIds.string.location_failed);
                if (webView != null) {
                    webView.setRefreshing(false);
                }
            } else {
                if (webView != null) {
                    webView.loadUrl(WebUtils.nearbylist());
                }
            }

        }
    };
    /**
     * Shared target of the last ShareVideo, ZanVideo or PingList call, read later by openVideo,
     * requestZan and showComments, including after a login round trip through onActivityResult.
     * Empty until the page calls one of them.
     */
    String videoUrl = "";
    private IJSFindNear jsInterface = new IJSFindNear() {

        @Override
        @JavascriptInterface
        public final void PlayVideo(final String url) {
            // WebUtils.onPlayVideo turns the page's url into an IVideoItemInfo and hands it to the
            // Loader, which opens the detail screen.
            WebUtils.onPlayVideo(getActivity(), url,
                    new WebUtils.Loader() {
                        @Override
                        public void onPlayVideo(IVideoItemInfo item) {
                            MediaUtils.openVideoDetail(context, item);
                        }
                    }
            );
        }

        @Override
        @JavascriptInterface
        public final void ZanList(final String url) {
            // JavaScript interface methods are called on a WebView background thread, so starting
            // the activity is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(hostActivity, KxspZanListActivity.class);
                    intent.putExtra("zanlisturl", url);
                    startActivity(intent);
                }
            });
        }

        @Override
        @JavascriptInterface
        public final void ShareVideo(final String vid) {
            // Stored before the login check so that the action can still find its video after
            // login, whether through the dialog listener or onActivityResult.
            videoUrl = vid;
            UserSession.init();
            if (UserSession.isLoggedIn()) {
                openVideo();
            } else {

                // Marks sharing as pending so onActivityResult calls openVideo when the login
                // screen returns with code 20.
                UserManager.setPendingAction(new ActionInfo(ActionType.SHARE, null, -1));
                DialogUtils.showLoginDialog(getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openVideo();
                            }
                        });
            }
        }

        @Override
        @JavascriptInterface
        public final void ZanVideo(final String vid) {
            videoUrl = vid;
            UserSession.init();
            if (UserSession.isLoggedIn()) {
                requestZan(videoUrl);
            } else {
                // Marks a like as pending; onActivityResult then calls requestZan with the stored
                // videoUrl.
                UserManager.setPendingAction(new ActionInfo(ActionType.ZAN, null, -1));
                DialogUtils.showLoginDialog(getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestZan(videoUrl);
                            }
                        });
            }
        }

        @Override
        @JavascriptInterface
        public final void PingList(final String url) {
            // The comment list url goes into the same videoUrl field, which showComments passes to
            // commentHelper.load.
            videoUrl = url;
            UserSession.init();
            if (UserSession.isLoggedIn()) {
                showComments();
            } else {
                UserManager.setPendingAction(new ActionInfo(ActionType.CMT, null, -1));
                DialogUtils.showLoginDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showComments();
                    }
                });
            }
        }

        @Override
        @JavascriptInterface
        public final void UserHome(final String uid) {
            MediaUtils.openUserProfile(context, uid);
        }
    };

    /**
     * Sends a like request for vid and parses the reply as JSON. Only when code is 0 and a data
     * field exists does it show data as an alert (if non-empty) and pass the full reply text to
     * the page's getguid function. A non-zero code is ignored, and a parse error is printed and
     * dropped.
     */
    final void requestZan(String vid) {
        VideoRequests.zanVideo(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonResponse res = new JsonResponse(result);
                    if (res.getInt("code") == 0) {
                        if (res.has("data")) {
                            String shareStr = res.getString("data");
                            if (!TextUtils.isEmpty(shareStr)) {
                                DialogUtils.showAlert(getActivity(), "", shareStr);
                            }
                            if (webView != null) {
                                webView.loadUrl("javascript:getguid('" + result + "')");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, vid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from login: carry out the action that was waiting for it
        if (requestCode == 20 && resultCode == 20) {
            // The pending action is the one recorded by ShareVideo, ZanVideo or PingList before
            // the login dialog. Both the request and result codes must be 20 to reach this point.
            ActionInfo actionInfo = UserManager.getPendingAction();
            switch (actionInfo.getAction()) {
                case CMT:
                    showComments();
                    break;
                case ZAN:
                    requestZan(videoUrl);
                    break;
                case SHARE:
                    openVideo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Never reassigned in this class, so showComments always passes an empty string as the second
     * argument to load.
     */
    private String commend = "";

    final void showComments() {
        // Called from bridge methods off the UI thread, so the popup is loaded and shown on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentHelper.load(videoUrl, commend);
                commentHelper.show();
            }
        });
    }

    final void openVideo() {
        // The loader casts the item to VideoItem, so WebUtils must supply that type here or
        // sharing throws ClassCastException.
        WebUtils.onPlayVideo(hostActivity, videoUrl, new WebUtils.Loader() {
            @Override
            public void onPlayVideo(IVideoItemInfo item) {
                MediaUtils.shareVideoItem(hostActivity, (VideoItem) item, null);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so that later location and like callbacks skip the web view
        // through their null checks.
        webView = null;
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
