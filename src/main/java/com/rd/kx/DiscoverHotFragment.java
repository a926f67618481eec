/*
 * Shows a hot-content web page in an RdWebView and exposes a JavaScript bridge through which the
 * page can open a user profile, play a video or open search. onCreateView sets context before
 * loading the page, and the bridge callbacks rely on it. The web view's pause and resume follow
 * the fragment's, and it is released in onDestroy.
 */
package com.rd.kx;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.rd.kx.res.ResIds.LayoutIds;
import com.rd.kx.res.ResIds.ViewIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.IVideoItemInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.web.IJSFindHot;
import com.rd.web.WebUtils;

public class DiscoverHotFragment extends Fragment {
    Context context;
    private RdWebView webView;
    private IJSFindHot jsBridge = new IJSFindHot() {
        @Override
        @JavascriptInterface
        public void UserHome(String userid) {
            MediaUtils.openUserProfile(context, userid);
        }

        @Override
        @JavascriptInterface
        public void PlayVideo(String jsonStr) {
            // WebUtils parses the JSON from the page and calls back with the video info, which
            // opens the detail screen.
            WebUtils.onPlayVideo(getActivity(), jsonStr, new WebUtils.Loader() {
                @Override
                public void onPlayVideo(IVideoItemInfo info) {
                    MediaUtils.openVideoDetail(context, info);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void FindVideo() {
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), KxspSearchActivity.class);
                    startActivity(intent);
                }
            });
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before loadUrl, because the bridge and the video loader both use this
        // context.
        context = getActivity();
        View rootView = inflater.inflate(LayoutIds.fragment_discover_hot, container, false);
        webView = (RdWebView) rootView.findViewById(ViewIds.hot_web_view);
        webView.addJsInterface(jsBridge);
        webView.loadUrl(WebUtils.hotlist());
        return rootView;
    }

    @Override
    public void onResume() {
        // Resumes the web view together with the fragment, so page timers and media restart only
        // while it is visible.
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
        // webView is assigned in onCreateView, so release runs only after a view has been created.
        webView.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
