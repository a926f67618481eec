/*
 * Builds its content in code: a FrameLayout holding a WebView and a hidden error page with a
 * message and a retry button, added as the refresh layout's child. A page start turns the refresh
 * spinner on; a finish or an error turns it off, and an error also swaps the web view for the
 * error page. Links to the host of the address last passed to loadUrl load in place, and others go
 * to an outside activity. After release the web view is null: loadUrl, reload, getCurrentUrl and
 * onTouchEvent check for that, while onResume, onPause, reset and addJsInterface require the web
 * view to still exist.
 */
package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds.ColorIds;
import com.rd.xpkuisdk.ResourceIds.DrawableIds;
import com.rd.xpkuisdk.ResourceIds.StringIds;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.xpkuisdk.web.WebUtils;

import java.lang.reflect.Method;

/**
 * A web page under pull-to-refresh, with a retry page when loading fails, the page's title and
 * progress handed to listeners, and Java objects bridged to its script as "android".
 */
public class RdWebView extends SwipeRefreshLayout {
    /**
     * Fed 0 on page start, each progress change, and 100 on page finish.
     */
    private ProgressListener progressListener;
    private WebView webView;
    /**
     * The address last given to loadUrl, used for the same-host test and by the retry button.
     */
    private String url;
    private Context context;
    private FrameLayout container;
    private LinearLayout errorView;
    private TextView errorText;
    private int touchSlop;
    /**
     * The x of the last down event seen while intercepting, the base for the sideways distance.
     */
    private float downX;
    private TitleListener titleListener;
    private OnMessageListener messageListener;

    private void showMessage(String message) {
        DialogUtil.showToast(getContext(), "", message, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction is not masked, but ACTION_DOWN and ACTION_MOVE carry no pointer index, so both
        // match as written.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a move goes sideways more than touchSlop plus 60 px from the down point,
                // the layout stops intercepting and the page gets the drag. With touchSlop 0,
                // moving from x 100 to x 170 returns false.
                if (Math.abs(ev.getX() - downX) > touchSlop + 60) {
                    return false;
                }
                break;

        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 设置WebView进度条监听
     *
     * @param progressListener ProgressListener
     */
    final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public RdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        container = new FrameLayout(this.context);
        webView = new WebView(this.context);
        LinearLayout.LayoutParams pgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 4);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Full-size parameters for the error page, which lies over the web view in the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lpWeb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lpWeb);
        container.addView(webView);
        WebUtils.init(webView, context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner shows during any page load, not only one started by pulling.
                setRefreshing(true);
                if (progressListener != null) {
                    progressListener.onProgress(0);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressListener != null) {
                    progressListener.onProgress(100);
                }
                setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the failed load and blanks the view before the error page is shown.
                view.stopLoading();
                view.clearView();
                ErrorLog.log("rdwebview--" + description + "errorcode" + errorCode + " failingUrl " + failingUrl);
                // A network type of 0 selects the network error text; any other value selects the
                // load error text.
                if (AppInfo.getNetworkType(context) == 0) {
                    errorText.setText(StringIds.networkErrorText);
                } else {
                    errorText.setText(StringIds.loadErrorText);
                }
                setRefreshing(false);
                errorView.setVisibility(VISIBLE);
                // Stays hidden until retry or reload makes it visible again.
                webView.setVisibility(GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads in place only when both hosts exist and are equal, ignoring case. A link
                // with no host, or one before any loadUrl, goes to an outside activity.
                String host = Uri.parse(url).getHost();
                if (host != null && RdWebView.this.url != null
                        && host.equalsIgnoreCase(Uri.parse(RdWebView.this.url).getHost())) {
                    view.loadUrl(url);
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Lets startActivity work from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    RdWebView.this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ErrorLog.log("rdwebview-- no activity for " + url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // A page's messages go to the listener when one is set, instead of a dialog.
                if (messageListener != null) {
                    messageListener.onMessage(message);
                    // Confirming releases the script that waits on the alert.
                    result.confirm();
                    return true;
                }
                // The dialog's button dismisses it, closes any loading dialog and then confirms,
                // so the script resumes only after the tap.
                Dialog alert = DialogUtil.createDialog(context,
                        getResources().getString(StringIds.alertTitle), message, "确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DialogUtil.dismissLoading();
                                result.confirm();
                            }
                        }, null, null, false);
                alert.show();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) {
                    titleListener.onTitleChanged(title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsTimeout() {

                // Shows a short notice and then leaves the decision to the default handling.
                showMessage(getResources().getString(StringIds.jsTimeoutText));
                return super.onJsTimeout();
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressListener != null) {
                    progressListener.onProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }


        });

        // The error page: a vertical, centred column with the icon above the text, then the retry
        // button.
        errorView = new LinearLayout(this.context);
        errorView.setLayoutParams(lp);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorText = new TextView(this.context);
        errorText.setCompoundDrawablesWithIntrinsicBounds(0, DrawableIds.errorIcon, 0, 0);
        errorText.setGravity(Gravity.CENTER);
        errorView.addView(errorText);
        Button btRetry = new Button(this.context);
        btRetry.setText(StringIds.retryLabel);
        btRetry.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        btRetry.setGravity(Gravity.CENTER);
        btRetry.setTextColor(getResources().getColor(DrawableIds.retryTextColor));
        btRetry.setBackgroundResource(DrawableIds.retryBackground);
        btRetry.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        btRetry.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Retry works only with a network type other than 0; otherwise it shows the
                // network message and keeps the error page.
                if (AppInfo.getNetworkType(context) != 0) {
                    webView.clearView();
                    webView.removeAllViews();
                    errorView.setVisibility(View.GONE);
                    webView.setVisibility(VISIBLE);
                    // Loads the stored address again, through the same path as the first load.
                    loadUrl(url);
                } else {
                    showMessage(getResources().getString(StringIds.networkErrorText));
                }
            }
        });
        errorView.addView(btRetry);
        errorView.setVisibility(View.GONE);
        container.addView(errorView);
        addView(container);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // getMethod looks for a public setColorScheme(int, int, int, int) on this class or its
        // supertypes; any failure is swallowed and the spinner keeps its default colours.
        try {
            Method m = getClass().getMethod("setColorScheme", new Class[]{int.class, int.class, int.class, int.class});
            if (m != null) {
                // All four slots get the same colour resource id.
                m.invoke(this, new Object[]{ColorIds.colorSchemeAccent, ColorIds.colorSchemeAccent, ColorIds.colorSchemeAccent, ColorIds.colorSchemeAccent});
            }
        } catch (Exception e) {

        }
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A pull reloads the current page through reload, which also hides the error page.
        setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    interface ProgressListener {
        /**
         * 接收WebView进度条
         *
         * @param progress 进度
         */
        void onProgress(int progress);
    }

    /**
     * 网页标题监听
     */
    public interface TitleListener {
        void onTitleChanged(String title);
    }

    /**
     * 网页消息监听: receives what the page's script alerts.
     */
    public interface OnMessageListener {
        void onMessage(String message);
    }

    public final void setOnMessageListener(OnMessageListener listener) {
        messageListener = listener;
    }

    /**
     * @return the address of the page shown, or null before any page is loaded
     */
    public final String getCurrentUrl() {
        // Null after release, and null from the web view before any page has loaded.
        return webView == null ? null : webView.getUrl();
    }

    /**
     * 设置WebView接收Title监听
     *
     * @param titleListener TitleListener
     */
    public final void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * 添加WebView js接口，可以让js调用android方法
     *
     * @param obj java Object
     */
    public final void addJsInterface(Object obj) {
        // Every object is registered under the one script name "android".
        webView.addJavascriptInterface(obj, "android");

    }

    /**
     * WebView.onResume()
     */
    public final void onResume() {
        webView.onResume();
    }

    /**
     * WebView.onPause()
     */
    public final void onPause() {
        // Stops the load before pausing and hides the spinner so it is not left spinning while
        // paused.
        webView.stopLoading();
        webView.onPause();
        setRefreshing(false);
    }

    /**
     * 释放WebView
     */
    public final void release() {
        // The web view is stopped and destroyed before the references are dropped.
        webView.stopLoading();
        webView.destroy();
        webView = null;
        errorView = null;
        errorText = null;
        url = null;
        System.gc();
    }

    /**
     * 停止加载
     */
    public final void reset() {
        setRefreshing(false);
        webView.stopLoading();
        webView.clearView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the page is scrolled down by more than 1 px, the layout declines the touch, so a
        // pull does not refresh.
        if (webView != null && webView.getScrollY() > 1) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 加载Url
     *
     * @param url url
     */
    public final void loadUrl(String url) {
        this.url = url;
        // The address is stored even without a web view, but nothing loads.
        if (webView != null)
            webView.loadUrl(this.url);
    }


    /**
     * 重新加载
     */
    public final void reload() {
        if (webView != null) {
            // errorView is null only after release, when webView is null as well, so the guard
            // above covers it.
            errorView.setVisibility(View.GONE);
            webView.setVisibility(VISIBLE);
            webView.reload();
        }
    }
}
