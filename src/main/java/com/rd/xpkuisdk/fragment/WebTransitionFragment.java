/*
 * Shows a transition list in one web view whose JavaScript starts zip downloads and picks saved
 * transitions, and reports the results to the host activity through broadcasts. DownTranstion
 * stores a FileDownloader per id in downloadTasks, and its callbacks post messages to a
 * main-looper handler. On completion the handler unpacks the archive under the storage base path,
 * saves the entry in TransitionManager and broadcasts its description. The list is loaded in
 * onStart only while autoRefresh is true, and a back press with pending downloads asks before
 * cancelling.
 */
package com.rd.xpkuisdk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.rd.download.core.DownloadListener;
import com.rd.download.FileDownloader;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.manager.TransitionManager;
import com.rd.xpkuisdk.model.TransitionDownloadInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.xpkuisdk.web.IJSWebTransition;
import com.rd.xpkuisdk.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebTransitionFragment extends BaseV4Fragment {
    /**
     * Pending downloads by transition id. The map is concurrent because the JavaScript bridge and
     * the download callbacks change it off the UI thread. Its size controls pull-to-refresh and
     * the back dialog.
     */
    Map<Long, FileDownloader> downloadTasks;
    Handler handler;
    /**
     * When false, onStart neither loads the list nor installs the refresh listener, leaving the
     * page as it was.
     */
    public boolean autoRefresh = true;
    private View rootView;
    /**
     * Latest title of the web view, broadcast by handleBackPressed.
     */
    private String pageUrl = "";
    private RdWebView transitionWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new map and a new handler are made on every onCreateView call.
        downloadTasks = new ConcurrentHashMap<Long, FileDownloader>();
        // Message 2 carries the id and progress for the page's progress1 script; message 3 carries
        // a finished TransitionDownloadInfo.
        handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        transitionWebView.loadUrl("javascript:progress1('"+String.valueOf(msg.arg1) + "'," + String.valueOf(msg.arg2) + " )");
                        break;
                    case 3:
                        TransitionDownloadInfo data = (TransitionDownloadInfo) msg.obj;
                        if (data != null) {
                            File file = new File(data.getPath());
                            String name = data.getName() + ".png";
                            // If extraction throws, the entry keeps its archive path and is still
                            // saved below.
                            if (file.exists()) {
                                String dir = null;
                                try {
                                    // Unpacks into a folder named after the transition. With name
                                    // "fade", dir is the base path plus "/fade/", path becomes dir
                                    // plus "fade.png", and icon becomes dir plus "icon.png".
                                    dir = DownloadChecker.extract(file.getAbsolutePath(), extractDirFor(data.getName()));
                                    // The archive goes, and the paths move, once it is unpacked
                                    StoragePaths.deleteFile(data.getPath());
                                    data.setPath(dir + name);
                                    data.setIcon(dir + "icon.png");
                                    data.setDirectory(dir + data.getName() + "");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            transitionWebView.loadUrl("javascript:downend('" + String.valueOf(data.getId()) + "' )");
                            // Saved whether or not extraction ran, so that a later useTheTranstion
                            // lookup by this id finds it.
                            TransitionManager.getInstance().save(data);
                            downloadTasks.remove(data.getId());
                            Intent intent = new Intent("");
                            // While other downloads are pending the first branch runs; the last
                            // one to finish sends message 6.
                            if (downloadTasks.size() > 0) {
                                intent.putExtra("", "");
                            } else {
                                this.sendEmptyMessage(6);
                                intent.putExtra("", "");
                            }
                            if (getActivity() != null)
                                getActivity().sendBroadcast(intent);

                            // A non-empty description is broadcast as soon as the transition is
                            // saved.
                            String desc_url = data.getDescription();
                            if (!TextUtils.isEmpty(desc_url) && getActivity() != null) {
                                Intent desc_intent = new Intent("webtransitioninfo");
                                desc_intent.putExtra("checkTransDes", desc_url);
                                getActivity().sendBroadcast(desc_intent);
                            }
                        }
                        break;
                }
            }
        };

        // Views are inflated only when rootView is null; onDestroyView clears it, so the next view
        // gets a new web view.
        if (rootView == null) {
            rootView = inflater.inflate(ResourceIds.LayoutIds.fragment_web_transition, container, false);
            transitionWebView = (RdWebView) rootView.findViewById(ResourceIds.Ids.transition_webview);
            transitionWebView.setTitleListener(new RdWebView.TitleListener() {
                @Override
                public void onTitleChanged(String title) {
                    pageUrl = title;
                }
            });
        }

        // Registered on every onCreateView call, outside the inflate check.
        transitionWebView.addJsInterface(transitionBridge);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (autoRefresh) {

            // The saved transition ids from TransitionManager are appended to each load and each
            // refresh.
            transitionWebView.loadUrl(WebUtils.transitionlist() + "&transitidstr=" + TransitionManager.getInstance().getTransitIdStr());
            transitionWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull does nothing while any download is pending.
                    if (downloadTasks.size() <= 0) {
                        transitionWebView.loadUrl(WebUtils.transitionlist() + "&transitidstr=" + TransitionManager.getInstance().getTransitIdStr());
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        transitionWebView.onResume();
        super.onResume();
    }

    /**
     * Builds base/name/ and rejects any name whose canonical path leaves the base folder. "fade"
     * passes as base/fade/, while "../x" resolves beside the base and throws IOException, which
     * the completion handler catches.
     */
    private static String extractDirFor(String name) throws IOException {
        String base = StoragePaths.getBasePath() + "/";
        String target = base + name + "/";
        // Appending "." makes getCanonicalPath return the base without a trailing separator, so
        // the prefix test below compares like with like.
        String basePath = new File(base + ".").getCanonicalPath();
        String targetPath = new File(target).getCanonicalPath();
        // Requiring the separator after the base stops a name such as "../base2", which resolves
        // to a sibling folder, from passing as a plain prefix match.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid directory name: " + name);
        }
        return target;
    }

    @Override
    public void onPause() {
        if (transitionWebView != null) {
            transitionWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is released along with the view, and rootView is cleared so onCreateView
        // inflates again.
        transitionWebView.release();
        rootView = null;
    }


    private IJSWebTransition transitionBridge = new IJSWebTransition() {
        @JavascriptInterface
        public final void DownTranstion(String id, String name, String url, String desc_url) {
            // A non-numeric id throws NumberFormatException before any task starts.
            final long nid = Long.parseLong(id);
            final TransitionDownloadInfo data = new TransitionDownloadInfo();
            data.setDescription(desc_url);
            data.setName(name);
            data.setId(nid);
            data.setUrl(url);
            FileDownloader down = new FileDownloader(data.getId(), data.getUrl(), "zip");
            // Stored before start so that the callbacks can remove it by id.
            downloadTasks.put(data.getId(), down);
            down.start(new DownloadListener() {
                public void onProgress(long id, int progress) {
                    Message message = handler.obtainMessage(2, (int) id, progress);
                    handler.sendMessage(message);
                }

                public void onFailed(long id) {
                    if (downloadTasks != null) {
                        // Removing first means the size check below counts only the other
                        // downloads.
                        downloadTasks.remove(id);
                    }
                    Message message = handler.obtainMessage(4, String.valueOf(id));
                    handler.sendMessage(message);
                    Intent intent = new Intent("");
                    if (downloadTasks.size() > 0) {
                        intent.putExtra("", "");
                    } else {
                        handler.sendEmptyMessage(6);
                        intent.putExtra("", "");
                    }
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);

                }

                public void onCompleted(long id, String path) {
                    // Unpacking happens later on the main looper; this callback only records the
                    // archive path and posts message 3.
                    data.setPath(path);
                    try {
                        Message message = handler.obtainMessage(3, data);
                        handler.sendMessage(message);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onFailed(id);
                    }
                }
            });
            Intent intent = new Intent("");
            // The task was just added, so this normally takes the first branch.
            if (downloadTasks.size() > 0) {
                intent.putExtra("", "");
            } else {
                handler.sendEmptyMessage(6);
                intent.putExtra("", "");
            }
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
        }

        @Override
        @JavascriptInterface
        public void progress1(String code, String type) {
        }

        @JavascriptInterface
        public final void useTheTranstion(String id, String ids) {
            // Only saved transitions are found; an unknown id sends nothing.
            TransitionDownloadInfo data = TransitionManager.getInstance().findById(id);
            if (data != null) {
                Intent webintent = new Intent("checkTransEd");
                webintent.putExtra("checkTransDes", data.getDescription());
                getActivity().sendBroadcast(webintent);
            }
        }

    };

    /**
     * Returns false only when the cancel dialog is shown. Otherwise it returns true, also after
     * broadcasting the title and the loading flag, so the caller still performs its own back
     * action.
     */
    public boolean handleBackPressed() {
        if (transitionWebView.getVisibility() == View.VISIBLE) {
            if (downloadTasks.size() > 0) {
                // Confirming clears all tasks and calls this method again, which then takes the
                // branch for no pending downloads.
                DialogUtil.createDialog(getActivity(), "", "正在下载,是否取消", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        for (Iterator<Map.Entry<Long, FileDownloader>> it = downloadTasks.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, FileDownloader> entry = it.next();
                            entry.getValue();
                            FileDownloader.cancel();
                        }
                        downloadTasks.clear();
                        handleBackPressed();
                    }
                }, "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }, false).show();
            } else {
                transitionWebView.setVisibility(View.VISIBLE);
                String url = pageUrl;
                Intent infointent = new Intent("");
                infointent.putExtra("", url);
                getActivity().sendBroadcast(infointent);
                Boolean isShow = true;
                Intent loadingintent = new Intent("");
                loadingintent.putExtra("", isShow);
                getActivity().sendBroadcast(loadingintent);
                return true;
            }
            return false;
        }
        return true;
    }

}
