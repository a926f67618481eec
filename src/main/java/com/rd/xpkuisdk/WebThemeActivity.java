/*
 * Hosts a web page that lists themes and lets the page start theme downloads through a JavaScript
 * bridge. Each DownTheme call creates a FileDownloader keyed by its numeric id, stores it in
 * downloadTasks and starts it with a ThemeDownloadListener. That listener posts messages back to
 * the handler here. The handler turns those messages into JavaScript calls on the page, and a
 * successful download marks the theme list as changed. Leaving the screen with downloads still in
 * the map asks for confirmation and cancels them. Otherwise the activity closes, reporting
 * RESULT_OK when any theme was installed.
 */
package com.rd.xpkuisdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.rd.download.FileDownloader;
import com.rd.lib.ui.ExtButton;
import com.rd.xpkuisdk.manager.ThemeManager;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.web.IJSTheme;
import com.rd.xpkuisdk.web.WebUtils;

import java.util.HashMap;
import java.util.Map;

public class WebThemeActivity extends BaseActivity {
    private RdWebView webView;
    private TextView titleView;
    private boolean themeChanged = false;
    /**
     * Active downloads by id. It is shared with ThemeDownloadListener, and the listener removes an
     * entry when that download ends. Writes and bulk changes are made while holding the map's own
     * lock.
     */
    HashMap<Long, FileDownloader> downloadTasks = new HashMap<>();
    private IJSTheme themeBridge =
            new IJSTheme() {
                @Override
                @JavascriptInterface
                public void DownTheme(String id, String name, String url) {
                    // The id must be a decimal long, or parseLong throws. The same value keys the
                    // map and is reported back in every handler message.
                    long longId = Long.parseLong(id);
                    FileDownloader m = new FileDownloader(longId, url, archiveType);
                    synchronized (downloadTasks) {
                        downloadTasks.put(longId, m);
                    }
                    m.start(new ThemeDownloadListener(WebThemeActivity.this));
                }

            };
    private final String archiveType = "zip";
    private final int progressMsg = 2;
    private final int finishMsg = 3;
    private final int failMsg = 4;
    /**
     * These cases match the codes sent by ThemeDownloadListener. For example, what=2 with arg1=7
     * and arg2=40 loads "javascript:progress1('7',40 )".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case progressMsg:
                    webView.loadUrl("javascript:progress1('" + String.valueOf(msg.arg1) + "'," + msg.arg2
                            + " )");
                    break;
                case finishMsg:
                    webView.loadUrl("javascript:downend('" + msg.obj.toString() + "' )");
                    // Any successful install marks the list as changed, and onBackPressed reports
                    // that with RESULT_OK.
                    themeChanged = true;
                    break;
                case failMsg:
                    webView.loadUrl("javascript:downfailed('" + msg.obj.toString() + "' )");
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_activity);
        downloadTasks.clear();
        findViewById(R.id.preview_back).setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.preview_title);
        webView = (RdWebView) findViewById(R.id.web_view);
        webView.setTitleListener(new RdWebView.TitleListener() {
            @Override
            public void onTitleChanged(String title) {
                titleView.setText(title);
            }
        });
        ExtButton rightBtn = (ExtButton) findViewById(R.id.btn_preview_right);
        rightBtn.setBackgroundResource(0);
        rightBtn.setText(R.string.ok);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With downloads still running, the user must confirm before leaving. Confirming cancels
        // every task, empties the map and calls onBackPressed again, which then takes the exit
        // branch.
        if (downloadTasks.size() > 0) {
            DialogUtil.createDialog(
                    this,
                    "温馨提示",
                    "有主题正在下载,是否取消",
                    "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            synchronized (downloadTasks) {
                                for (Map.Entry<Long, FileDownloader> entry : downloadTasks.entrySet()) {
                                    entry.getValue().cancel();
                                }
                                downloadTasks.clear();
                            }
                            onBackPressed();
                        }
                    },
                    "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, false)
                    .show();

        } else {
            if (themeChanged) {
                setResult(RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.addJsInterface(themeBridge);
        webView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads the list only when no download is running, so in-page
                // progress is not lost.
                if (downloadTasks.size() <= 0)
                    webView.loadUrl(WebUtils
                            .themelist(ThemeManager.getInstance().getThemes()));
            }
        });
        // The list URL is built from the themes ThemeManager currently holds, so themes installed
        // since the last load are reflected after each restart.
        webView.loadUrl(WebUtils.themelist(ThemeManager.getInstance().getThemes()));
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        webView.release();
        super.onDestroy();
    }
}
