package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rd.download.FileDownloader;
import com.rd.download.core.DownloadListener;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.manager.AppState;
import com.rd.xpkuisdk.manager.DataRegistry;
import com.rd.xpkuisdk.manager.LayoutRegistry;
import com.rd.xpkuisdk.manager.SessionRegistry;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.PreviewSizer;
import com.rd.xpkuisdk.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The grid of caption styles (subtitle) or of sticker styles. A style not yet downloaded shows
 * faded; download() fetches its archive (the style's code is its address), unpacks it, keeps it
 * in the session's and the kept list, and broadcasts "sub_downLoaded" or "special_downLoaded"
 * with its "position".
 */
public final class StyleAdapter extends BaseAdapter {

    private final Context context;
    private final boolean subtitle;
    private final ImageLoader imageLoader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<StyleInfo> styles = new ArrayList<StyleInfo>();
    /** Downloads under way, by position. */
    private final SparseArray<FileDownloader> downloads = new SparseArray<FileDownloader>();
    private int checked = -1;

    /**
     * @param subtitle caption styles; else sticker styles
     */
    public StyleAdapter(Context context, boolean subtitle) {
        this.context = context;
        this.subtitle = subtitle;
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(context, StoragePaths.getStylePath());
        config.compressFormat = Bitmap.CompressFormat.PNG;
        int size = context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.style_icon_size);
        imageLoader = new ImageLoader(context, size, size);
        imageLoader.addImageCache(context, config);
    }

    /** Takes the styles, from any thread; the grid shows them once the main thread has them. */
    public void setStyles(final ArrayList<StyleInfo> list) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                styles = new ArrayList<StyleInfo>(list);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return styles.size();
    }

    @Override
    public Object getItem(int position) {
        return getStyle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The style at that position, or null. */
    public StyleInfo getStyle(int position) {
        return position >= 0 && position < styles.size() ? styles.get(position) : null;
    }

    /** The position of the style of that id, or -1. */
    public int indexOfStyle(int pid) {
        for (int i = 0; i < styles.size(); i++) {
            if (styles.get(i).pid == pid) {
                return i;
            }
        }
        return -1;
    }

    /** Marks the style at that position as the chosen one; -1 for none. */
    public void selectStyle(int position) {
        checked = position;
        notifyDataSetChanged();
    }

    /** The chosen position, or the first while none is chosen. */
    public int selectedIndex() {
        return Math.max(checked, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(subtitle ? ResourceIds.LayoutIds.style_item
                    : ResourceIds.LayoutIds.special_item, parent, false);
        }
        StyleInfo info = styles.get(position);
        ImageView icon = (ImageView) view.findViewById(subtitle ? ResourceIds.Ids.style_icon : ResourceIds.Ids.imgPreview);
        View progress = view.findViewById(subtitle ? ResourceIds.Ids.style_progress : ResourceIds.Ids.progressBar1);
        imageLoader.loadImage(info.icon, icon);
        icon.setAlpha(info.isDownloaded ? 1f : 0.5f);
        progress.setVisibility(downloads.get(position) != null ? View.VISIBLE : View.GONE);
        view.setBackgroundColor(position == checked ? context.getResources().getColor(ResourceIds.ColorIds.theme_selected)
                : Color.TRANSPARENT);
        return view;
    }

    /** Binds the grid's rows on screen again. */
    public void refreshVisible(AbsListView grid) {
        int first = grid.getFirstVisiblePosition();
        for (int i = 0; i < grid.getChildCount() && first + i < styles.size(); i++) {
            getView(first + i, grid.getChildAt(i), grid);
        }
    }

    /**
     * Downloads the style at that position, showing its progress in the row's views; nothing
     * happens for a downloaded style or one already downloading.
     */
    public void download(final int position, ImageView icon, final CircleProgressBarView progress) {
        final StyleInfo info = getStyle(position);
        if (info == null || info.isDownloaded || downloads.get(position) != null) {
            return;
        }
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        FileDownloader downloader = new FileDownloader(info.pid, info.code, "zip");
        downloads.put(position, downloader);
        downloader.start(new DownloadListener() {
            @Override
            public void onProgress(long id, final int value) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(value);
                    }
                });
            }

            @Override
            public void onFailed(long id) {
                finish(position, false);
            }

            @Override
            public void onCompleted(long id, String path) {
                finish(position, install(info, path));
            }
        });
    }

    /** Unpacks the archive into the style's folder and keeps the style as downloaded. */
    private boolean install(StyleInfo info, String archive) {
        try {
            String folder = DownloadChecker.unzip(archive, StoragePaths.getStylePath() + "/" + info.pid);
            info.localPath = folder;
            info.isDownloaded = true;
            PreviewSizer.loadConfig(new File(folder), info);
        } catch (IOException e) {
            return false;
        } finally {
            new File(archive).delete();
        }
        if (subtitle) {
            AppState.addStyle(info);
            SessionRegistry.getInstance().setStyles(AppState.getStyles());
        } else {
            LayoutRegistry.saveStyle(info);
            DataRegistry.getInstance().setStyles(LayoutRegistry.getStyles());
        }
        return true;
    }

    private void finish(final int position, final boolean done) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloads.remove(position);
                notifyDataSetChanged();
                if (done) {
                    Intent intent = new Intent(subtitle ? "sub_downLoaded" : "special_downLoaded");
                    intent.putExtra("position", position);
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /** Stops loading icons while the page is away. */
    public void pause() {
        imageLoader.setPauseWork(true);
    }

    public void resume() {
        imageLoader.setPauseWork(false);
    }

    /** Cancels the downloads and drops the icons in memory. */
    public void release() {
        if (downloads.size() > 0) {
            FileDownloader.cancel();
            downloads.clear();
        }
        imageLoader.closeCache();
    }
}
