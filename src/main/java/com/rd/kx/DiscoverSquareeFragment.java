/*
 * Shows the square web page in an RdWebView and answers its JavaScript calls by opening native
 * screens. These are theme lists, theme videos, search, an in-app web page, category lists and
 * video detail, plus downloading or launching an app. Navigation is posted to the main thread
 * before an activity starts, since bridge calls arrive off the UI thread. An app download reports
 * through a listener that drives the progress bar via updateProgress and resetProgress. The web
 * view is built in onCreateView, paused and resumed with the fragment, and released in onDestroy.
 */
package com.rd.kx;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.activity.AdvertisHttpActivity;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.model.ApkDownloadConfiguration;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoTypeAdvertisItem;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.web.IJSFindSquaree;
import com.rd.web.WebUtils;

public class DiscoverSquareeFragment extends Fragment {

    private RdWebView webView;
    private ProgressBar progressBar;
    private LinearLayout container;
    private View rootView;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; WebUrlEventJump uses it to leave the bridge thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResIds.layout.kx_fragment_square, container, false);
        progressBar = (ProgressBar) rootView.findViewById(ResIds.id.diunan_progress_a);
        // The field is qualified because the parameter has the same name; onDestroy removes the
        // web view from this layout.
        this.container = (LinearLayout) rootView.findViewById(ResIds.id.square_container);
        webView = (RdWebView) rootView.findViewById(ResIds.id.square_sweb);
        // The bridge is added before the page loads so that its calls are available as soon as the
        // page script runs.
        webView.addJsInterface(jsInterface);
        webView.loadUrl(WebUtils.guangchang());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tear-down happens in onDestroy, not onDestroyView, so webView and container still hold
        // the views from the last onCreateView.
        if (webView != null) {
            container.removeView(webView);
            webView.removeAllViews();
            webView.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the bar and resets it to 0 of 100; called when a download succeeds or fails.
     */
    public final void resetProgress() {
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Looks the bar up again from rootView if the field is null, then shows size out of max; for
     * example size 512 and max 2048 fill a quarter of the bar.
     */
    public final void updateProgress(int size, int max) {
        if (progressBar == null)
            progressBar = (ProgressBar) rootView.findViewById(ResIds.id.diunan_progress_a);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(max);
        progressBar.setProgress(size);
    }

    private IJSFindSquaree jsInterface = new IJSFindSquaree() {

        @Override
        @JavascriptInterface
        public final void WebUrlEventJump(final String url) {
            // Posted through the fragment's handler because this call arrives on a WebView
            // background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page's url reaches KxspListThemeActivity as an extra under the key
                    // shown.
                    Intent intent = new Intent(getActivity(), KxspListThemeActivity.class);
                    intent.putExtra("listtheme....", url);
                    startActivity(intent);
                }
            });
        }

        @Override
        @JavascriptInterface
        public final void ListTheme(final String theme, final int themeID) {

            // Theme name and id travel as two extras to KxspVideoThemeActivty.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent();
                    intent.putExtra("theme....", theme);
                    intent.putExtra("theme.id...", themeID);
                    intent.setClass(getActivity(), KxspVideoThemeActivty.class);
                    startActivity(intent);

                }
            });
        }

        @Override
        @JavascriptInterface
        public final void FindVideo() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent it = new Intent();
                    it.setClass(getActivity(), KxspSearchActivity.class);
                    startActivity(it);
                }
            });
        }

        @Override
        @JavascriptInterface
        public final void WebUrlJump(final String url) {
            // The url is wrapped with an empty title, and the runnable reads both back as the
            // title and httpURL extras.
            final VideoTypeAdvertisItem videoTypeAdvertisItem = new VideoTypeAdvertisItem();
            videoTypeAdvertisItem.setBigTitle("");
            videoTypeAdvertisItem.setJumpUr(url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent httpintent = new Intent(getActivity(), AdvertisHttpActivity.class);
                    httpintent.putExtra("快秀", "1");
                    httpintent.putExtra("title", videoTypeAdvertisItem.getBigTitle());
                    httpintent.putExtra("httpURL", videoTypeAdvertisItem.getJumpUr());
                    startActivity(httpintent);
                }
            });
        }

        @Override
        @JavascriptInterface
        public final void ClassVideoList(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), KxspListVideoActivity.class);
                    intent.putExtra("类别url", url);
                    startActivity(intent);
                }
            });
        }

        @Override
        @JavascriptInterface
        public final void AppDown(final String apk_package, final String fileurl, final long filesize, final String appName) {
            // The four page arguments are packed into one item, because onOpenOrDownloadApp takes
            // a VideoTypeAdvertisItem.
            final VideoTypeAdvertisItem videoTypeAdvertisItem = new VideoTypeAdvertisItem();
            videoTypeAdvertisItem.setApk_package(apk_package);
            videoTypeAdvertisItem.setFileurl(fileurl);
            videoTypeAdvertisItem.setBigTitle(appName);
            videoTypeAdvertisItem.setFilesize(filesize);
            // Posts to the activity's main looper, so the download setup and its dialogs run on
            // the UI thread.
            new Handler(getActivity().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Logger.log("------->", "下载或者启动快秀");
                    ApkDownloadConfiguration apkDownloadConfiguration = ApkDownloadConfiguration.getInstance(getActivity());
                    // The listener is set before onOpenOrDownloadApp is called so that progress
                    // and result callbacks for this request reach this fragment's progress bar.
                    apkDownloadConfiguration.setOnApkDownloadListener(new ApkDownloadConfiguration.OnApkDownloadListener() {
                        @Override
                        public void downloadApkSuccess(String downloadUrl) {
                            resetProgress();
                        }

                        @Override
                        public void downloadApkProgress(int size, int max) {
                            Log.e("progres...." + size, "max..." + max);
                            // Each progress report moves the bar and makes it visible again.
                            updateProgress(size, max);
                        }

                        @Override
                        public void downloadApkFailed(String downloadUrl) {
                            // On failure the bar is hidden before the message dialog is shown.
                            resetProgress();
                            DialogUtils.showMessage(getActivity(), "", "该应用下载失败！", 0);
                        }
                    });
                    apkDownloadConfiguration.onOpenOrDownloadApp(videoTypeAdvertisItem);
                }
            });

        }

        @Override
        @JavascriptInterface
        public final void PlayVideo(final String param) {
            // Same path as on the nearby page: WebUtils resolves the parameter into an item and
            // the Loader opens its detail screen.
            WebUtils.onPlayVideo(getActivity(), param,
                    new WebUtils.Loader() {
                        @Override
                        public void onPlayVideo(IVideoItemInfo item) {
                            MediaUtils.openVideoDetail(getActivity(), item);
                        }
                    }
            );
        }
    };
}
