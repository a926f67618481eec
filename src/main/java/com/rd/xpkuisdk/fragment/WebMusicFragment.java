/*
 * Shows a singer list and a per-singer music page in two web views, lets their JavaScript start
 * music downloads, and reports downloads and selections to the host activity through broadcasts.
 * The singer page calls PersonalMusic, which swaps in the music page; the music page calls
 * SelectedMusic and DowningMusic. Each download runs in a FileDownloader kept in downloadTasks by
 * id. Its listener callbacks post numbered messages to a main-looper handler, which drives the
 * page's JavaScript, records finished files in MusicManager and enables or disables the music
 * page. While any download is pending the music page stays disabled, and a back press asks before
 * cancelling.
 */
package com.rd.xpkuisdk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import com.rd.download.core.DownloadListener;
import com.rd.download.FileDownloader;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.manager.MusicManager;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.AudioMusicSource;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.web.IJSSinger;
import com.rd.xpkuisdk.web.IJSWebMusic;
import com.rd.xpkuisdk.web.WebUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebMusicFragment extends BaseV4Fragment {

    /**
     * Pending downloads keyed by music id. Entries are added from the JavaScript bridge and
     * removed from download callbacks and the handler, hence a concurrent map. Its size decides
     * whether the music page is enabled, whether pull-to-refresh reloads and whether back shows
     * the cancel dialog.
     */
    Map<Long, FileDownloader> downloadTasks;

    RdWebView musicWebView;
    Handler handler;
    /**
     * Base address of the music page given by PersonalMusic; each load and refresh appends the
     * current midstr from MusicManager.
     */
    String selectedMusicUrl;


    private View rootView;
    private RdWebView singerWebView;
    /**
     * Last title reported by the singer page, replayed by handleBackPressed when the singer page
     * is shown again.
     */
    private String lastUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new map and a new handler are made on every onCreateView call, while the views below
        // are inflated only once and kept in rootView.
        downloadTasks = new ConcurrentHashMap<Long, FileDownloader>();
        // Runs on the main looper because WebView calls must happen on the UI thread, so callbacks
        // and bridge methods post here instead of touching views. Message 2 carries the id in arg1
        // and progress in arg2, 3 a finished AudioMusicSource, 4 a failed id as text, and 7 an
        // enable flag in arg1, where 1 enables.
        handler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        musicWebView.loadUrl("javascript:progress('"+String.valueOf(msg.arg1) + "'," + msg.arg2 + " )");
                        break;
                    case 6:
                        musicWebView.loadUrl("javascript:recover()");
                        break;
                    case 3:
                        AudioMusicSource data = (AudioMusicSource) msg.obj;
                        musicWebView.loadUrl("javascript:downend('" + String.valueOf(data.getId()) + "' )");
                        // Records the finished file so that later SelectedMusic lookups by id and
                        // the midstr sent to the page include it.
                        MusicManager.getInstance().save(data.getId(), data.getUrl(), data.getPath(), data.getSinger(), data.getName(), data.getDuration());
                        if (getActivity() != null)
                            getActivity().sendBroadcast(new Intent(""));
                        downloadTasks.remove(data.getId());
                        Intent intent = new Intent("");
                        // Other downloads still running keep the page disabled; the last one to
                        // finish sends message 6 and re-enables it.
                        if (downloadTasks.size() > 0) {
                            intent.putExtra("", "");
                            musicWebView.setEnabled(false);
                        } else {
                            this.sendEmptyMessage(6);
                            intent.putExtra("", "");
                            musicWebView.setEnabled(true);
                        }
                        if (getActivity() != null)
                            getActivity().sendBroadcast(intent);
                        Intent webintent = new Intent("webmusicinfo");
                        // The duration is narrowed from long to int for AudioMusicInfo.
                        webintent.putExtra("", new AudioMusicInfo(data.getPath(), data.getName(), 0, (int) data.getDuration()));
                        if (getActivity() != null)
                            getActivity().sendBroadcast(webintent);
                        break;
                    case 7:
                        musicWebView.setEnabled(msg.arg1 == 1);
                        break;
                    case 4:
                        String id = msg.obj.toString();
                        musicWebView.loadUrl("javascript:downfailed('"+id + "' )");
                        break;
                }
            }
        };

        // Inflating only when rootView is null lets a recreated view reuse the same web views and
        // their loaded pages.
        if (rootView == null) {
            rootView = inflater.inflate(ResourceIds.LayoutIds.fragment_web_music, container, false);
            singerWebView = (RdWebView) rootView.findViewById(ResourceIds.Ids.singer_webview);
            singerWebView.setTitleListener(new RdWebView.TitleListener() {
                public void onTitleChanged(String title) {
                    lastUrl = title;
                    broadcastPlayPath(title);
                }
            });

            musicWebView = ((RdWebView) rootView.findViewById(ResourceIds.Ids.music_webview));
            musicWebView.setTitleListener(new RdWebView.TitleListener() {
                public void onTitleChanged(String title) {
                    broadcastPlayPath(title);
                }
            });
            // The music page gets singerBridge, whose methods handle track selection and
            // downloads.
            musicWebView.addJsInterface(singerBridge);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The singer page gets webMusicBridge, through which it opens a singer's music page; the
        // singer list is reloaded on every start.
        singerWebView.addJsInterface(webMusicBridge);
        singerWebView.loadUrl(WebUtils.singerlist());
    }

    @Override
    public void onResume() {
        musicWebView.onResume();
        singerWebView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (musicWebView != null)
            musicWebView.onPause();
        if (singerWebView != null)
            singerWebView.onPause();
        // Tells the music page's script to close the music when the fragment pauses while that
        // page is shown.
        if (musicWebView != null && musicWebView.getVisibility() == View.VISIBLE)
            musicWebView.loadUrl("javascript:closemusic()");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both web views exist once onCreateView has run; they are released here at the end of the
        // fragment's life.
        singerWebView.release();
        musicWebView.release();
        super.onDestroy();
    }


    /**
     * js 中获取数据
     */
    private IJSWebMusic webMusicBridge = new IJSWebMusic() {
        @JavascriptInterface
        public final void PersonalMusic(final String url1) {
            // JavaScript interface methods run off the UI thread, so the view changes are posted
            // to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectedMusicUrl = url1;
                    singerWebView.setVisibility(View.GONE);
                    musicWebView.startAnimation(AnimationUtils.loadAnimation(getActivity(), ResourceIds.AnimIds.view_enter));
                    musicWebView.setVisibility(View.VISIBLE);
                    // Broadcasts the loading flag as false while the music page is shown;
                    // handleBackPressed broadcasts true when the singer page returns.
                    sendLoadingState(false);
                    musicWebView.loadUrl(selectedMusicUrl + "&midstr=" + MusicManager.getInstance().getMidStr());
                    musicWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A pull while any download is pending does nothing, so the page keeps
                            // showing its download state.
                            if (downloadTasks.size() <= 0) {
                                musicWebView.loadUrl(selectedMusicUrl + "&midstr=" + MusicManager.getInstance().getMidStr());
                            }
                        }
                    });
                }
            });
        }
    };


    /**
     * 歌手页面 js中获取数据
     */
    private IJSSinger singerBridge = new IJSSinger() {

        @JavascriptInterface
        public final void SelectedMusic(String id, String ids) {

            // Looks the chosen track up among saved downloads. An id not yet downloaded sends no
            // track info but still updates the page's enabled state.
            AudioMusicSource data = MusicManager.getInstance().findById(id);
            if (data != null) {
                Intent webintent = new Intent("webmusicinfo");
                webintent.putExtra("", new AudioMusicInfo(data.getPath(), data.getName(), 0, (int) data.getDuration()));
                getActivity().sendBroadcast(webintent);
            }

            Intent intent = new Intent("");
            // The same pending-count check appears in each download path: disable the page while
            // any task is pending, otherwise send message 6 and enable it.
            if (downloadTasks.size() > 0) {
                intent.putExtra("", "");
                handler.obtainMessage(7, 0, 0).sendToTarget();
            } else {
                handler.sendEmptyMessage(6);
                intent.putExtra("", "");
                handler.obtainMessage(7, 1, 0).sendToTarget();
            }
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);


        }

        @JavascriptInterface
        public final void FansListJump(String usermark) {
        }

        @JavascriptInterface
        public final void DetailsInfo(String url) {
        }

        @JavascriptInterface
        public final void DowningMusic(String url, String id, long size, String name, String path) {
            // A non-numeric id throws NumberFormatException here, before any task is created.
            final long nid = Long.parseLong(id);
            final AudioMusicSource data = new AudioMusicSource();
            data.setPath(path);
            data.setName(name);
            data.setId(nid);
            data.setUrl(url);
            FileDownloader down = new FileDownloader(data.getId(), data.getUrl(), "mp3");
            // The task is stored before start so that callbacks removing it by id find it.
            downloadTasks.put(data.getId(), down);
            down.start(new DownloadListener() {
                public void onProgress(long id, int progress) {
                    // The id is narrowed to int to fit arg1.
                    Message message = handler.obtainMessage(2, (int) id, progress);
                    handler.sendMessage(message);
                }

                public void onFailed(long id) {
                    if (downloadTasks != null) {
                        // Removing first means the size check below counts only the other pending
                        // downloads.
                        downloadTasks.remove((long) id);
                    }
                    Message message = handler.obtainMessage(4, String.valueOf(id));
                    handler.sendMessage(message);
                    Intent intent = new Intent("");
                    if (downloadTasks.size() > 0) {
                        intent.putExtra("", "");
                        handler.obtainMessage(7, 0, 0).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(6);
                        intent.putExtra("", "");
                        handler.obtainMessage(7, 1, 0).sendToTarget();
                    }
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);
                }

                public void onCompleted(long id, String path) {
                    data.setPath(path);
                    try {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(data.getPath());
                        // The duration comes from the file's metadata. A missing value makes
                        // parseLong throw, and any exception here goes to onFailed, so the page is
                        // told of a failure instead of a completion.
                        long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        data.setDuration(duration);
                        Message message = handler.obtainMessage(3, data);
                        handler.sendMessage(message);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onFailed(id);
                    }
                }
            });
            Intent intent = new Intent("");
            // The new task was just added, so this normally disables the page until the downloads
            // finish.
            if (downloadTasks.size() > 0) {
                intent.putExtra("", "");
                handler.obtainMessage(7, 0, 0).sendToTarget();
            } else {
                handler.sendEmptyMessage(6);
                intent.putExtra("", "");
                handler.obtainMessage(7, 1, 0).sendToTarget();
            }
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
        }
    };

    /**
     * Broadcasts whether loading should be shown, as a Boolean extra.
     */
    private void sendLoadingState(Boolean isShow) {
        Intent infointent = new Intent("");
        infointent.putExtra("", isShow);
        getActivity().sendBroadcast(infointent);
    }

    /**
     * Returns false when the press was handled here and true when the music page is not shown, so
     * the caller can do its default back action.
     */
    public boolean handleBackPressed() {
        if (musicWebView.getVisibility() == View.VISIBLE) {
            if (downloadTasks.size() > 0) {
                // With downloads pending, the press only opens a dialog. Confirming clears the
                // tasks and calls this method again, which then closes the music page.
                DialogUtil.createDialog(getActivity(), "", "有音乐正在下载,是否取消", "", new DialogInterface.OnClickListener() {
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
                musicWebView.loadUrl("javascript:closemusic()");
                musicWebView.startAnimation(AnimationUtils.loadAnimation(getActivity(), com.rd.xpkuisdk.ResourceIds.AnimIds.view_exit));
                musicWebView.setVisibility(View.GONE);
                musicWebView.reset();
                singerWebView.setVisibility(View.VISIBLE);
                // Replays the singer page's last title, because the music page's title listener
                // broadcast its own titles while it was shown.
                broadcastPlayPath(lastUrl);
                sendLoadingState(true);
            }
            return false;
        }
        return true;
    }

    /**
     * Broadcasts a page title as a string extra; both web views' title listeners and the back path
     * use it.
     */
    private void broadcastPlayPath(String title) {
        Intent intent = new Intent("");
        intent.putExtra("", title);
        getActivity().sendBroadcast(intent);
    }
}
