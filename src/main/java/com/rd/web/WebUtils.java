/*
 * Builds URLs for the app's web pages by putting a fixed endpoint in front of a shared query
 * string. That string carries product, os, location, version name and push token, and most
 * builders also add the current user id as guid. init configures a WebView and stores its context
 * in a static field, which getBase reads for the version name and push token. If init has not run,
 * getBase fills that field from UserSession. onPlayVideo fetches file info for a URL, parses it
 * into a video item and passes the item to a Loader.
 */
package com.rd.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rd.account.UserSession;
import com.rd.common.DialogUtils;
import com.rd.common.FileInfoRequest;
import com.rd.location.LocationHelper;
import com.rd.net.JsonResponse;
import com.rd.lib.storage.AppInfo;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ParseJsonUtils;
import com.rd.net.HttpCallback;
import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONException;

public class WebUtils {
    /**
     * Shared by every builder; set by init, otherwise filled lazily in getBase, and also used by
     * init for the database and cache directories.
     */
    private static Context mcontext;
    private WebUtils() {
    }

    /**
     * The parameter hides the static field and is used only for the channel value. The query
     * starts with "?", so the result is "…/index?product=…&guid=…&channel=…".
     */
    public static String webIndex(Context mcontext) {
        String url = getBaseParam();
        url += "&channel=" + AppInfo.getChannel(mcontext);
        url = "https://api.example/app/openapi/webapp/index" + url;
        return url;
    }

    /**
     * The limit argument is sent as the theme parameter. With limit 3 and showShare true the URL
     * ends "…&guid=…&theme=3&share=1".
     */
    public static String themevideolist(Context mcontext, int limit, boolean showShare) {
        String url = getBaseParam();
        url += "&theme=" + limit;
        url = "https://api.example/app/openapi/webapp/themevideolist2" + url;
        if (showShare) {
            url += "&share=1";
        }
        return url;
    }

    public static void init(WebView webView, Context context) {
        // The context is stored first because the directory lookups below read the static field,
        // not the parameter.
        WebUtils.mcontext = context;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 是否支持js
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        int netType = AppInfo.getNetworkType(context);
        if (netType == 0) {
            // 没有网络
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            // 有网络时使用默认缓存策略
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        //打开自带设置
        webSettings.setBuiltInZoomControls(true);// 是否展示缩放控制器
        webSettings.setAllowFileAccess(true);// 允许文件访问
        // 开启缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // getDir creates the private directory if needed; its path is used as the WebView database
        // location.
        String dbPath = WebUtils.mcontext.getDir("rd_database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);
        String cacheDirPath = WebUtils.mcontext.getDir("rd_cache",
                Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(cacheDirPath);
        // 设置Application Caches 缓存最大容量8m
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCacheEnabled(true);

    }

    /**
     * Shared query plus the current user id as guid; the result still starts with "?", so callers
     * must put the endpoint in front.
     */
    private static String getBaseParam() {
        String url = getBase();
        UserSession.init();
        url += "&guid=" + UserSession.getUserId();
        return url;
    }

    /**
     * Reads the context stored by init (the application's context before any init), not any
     * context passed to the public builders.
     */
    private static String getBase() {
        UserSession.init();
        // Falls back to the session's context when init has not run yet.
        if (mcontext == null) {
            mcontext = UserSession.getContext();
        }
        // os is fixed at 2, and longitude and latitude are written with Double.toString at
        // whatever values LocationHelper holds now.
        String url = "?product=" + UserSession.getProductType() + "&os=2&longitude=" + Double.toString(LocationHelper.getLongitude()) + "&latitude=" + Double.toString(LocationHelper.getLatitude());
        url += "&versions=";
        url += AppInfo.getVersionName(mcontext);
        url += "&devicetoken=" + XGPushConfig.getToken(mcontext);
        return url;
    }


    /**
     * Like the other no-argument builders below, this one is the endpoint plus getBaseParam, so it
     * depends on the stored context, not on a caller's context.
     */
    public static String hotlist() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/hotlist2" + url;
        return url;
    }

    public static String guangchang() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/guangchang2" + url;
        return url;
    }


    public static String nearbylist() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/nearbylist3" + url;
        return url;
    }

    public static String dynamiclist() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/dynamiclist2" + url;
        return url;
    }

    public static String blacklist() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/blacklist" + url;
        return url;
    }

    /** The video search page (KxspSearchActivity). */
    public static String searchvideo() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/webapp/searchvideo" + url;
        return url;
    }

    /**
     * Uses the music path instead of webapp, but otherwise builds the same way.
     */
    public static String singerlist() {
        String url = getBaseParam();
        url = "https://api.example/app/openapi/music/singerlist" + url;
        return url;
    }

    /**
     * Uses getBase instead of getBaseParam, so guid is the viewed user's id and myguid is the
     * current user's; guid is not added twice.
     */
    public static String fanlist(String guid) {
        String url = getBase();
        UserSession.init();
        url = "https://api.example/app/openapi/webapp/fanslist" + url + "&guid=" + guid + "&myguid=" + UserSession.getUserId();
        return url;
    }

    public static String personal(String guid, int item) {
        String url = getBase();
        UserSession.init();
        // item is written as a decimal string, so item 2 gives "&item=2".
        url = "https://api.example/app/openapi/webapp/personal3" + url + "&guid=" + guid + "&myguid=" + UserSession.getUserId() + "&item=" + Integer.toString(item);
        UserSession.init();
        // The session token is added only when the viewed guid equals the current user id. A null
        // guid throws here.
        if (guid.equals(UserSession.getUserId())) {
            UserSession.init();
            url += "&token=" + UserSession.getToken();
        }
        return url;
    }

    public static String mvlist(String path) {
        String url = getBase();
        // path is appended as it is, as mvidstr; this URL carries no guid or myguid.
        url = "https://api.example/app/openapi/music/mvlist" + url + "&osstr=2&mvidstr=" + path;
        return url;
    }


    public static String messagelist(char type) {
        String url = getBaseParam();
        // A char is appended as its character, so type 'a' gives "&type=a", not a numeric code.
        url = "https://api.example/app/openapi/webapp/messagelist2" + url + "&type=" + type;
        return url;
    }

    /**
     * A loading dialog is shown on start and dismissed on finish. If the response is empty, the
     * JSON fails to parse, or no item results, the loader is never called.
     */
    public static void onPlayVideo(final Activity activity, String dataUrl, final Loader loader) {
        FileInfoRequest.fetchFileInfo(dataUrl, new HttpCallback() {
            @Override
            public void onStart() {
                DialogUtils.showLoading(activity, "加载中...");
            }

            @Override
            public void onFinish() {
                DialogUtils.dismissLoading();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JsonResponse helper = new JsonResponse(response);
                        IVideoItemInfo info = ParseJsonUtils.
                                ParseToVideoItem(helper.getJSONObject("data"));
                        if (info != null) {
                            // The loading dialog is dismissed before the loader runs, so whatever
                            // the loader opens is not covered by it.
                            DialogUtils.dismissLoading();
                            if (loader!=null){
                                loader.onPlayVideo(info);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Receives the item parsed from the response's "data" object.
     */
    public interface Loader {
        void onPlayVideo(IVideoItemInfo info);
    }
}
