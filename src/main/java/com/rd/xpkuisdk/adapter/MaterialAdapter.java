/*
 * Backs the font list: getView binds each row's picture, fades it and shows the progress view
 * while its position is in downloads, and highlights the selected row. download() registers a
 * FileDownloader under the row's position and relays progress to the main thread through handler.
 * When the file arrives, move() copies it to the font path from ClipRegistry, and finish() then
 * clears the position, selects the row on success and rebinds. cancel() stops the downloads and
 * clears the map.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.rd.image.ImageLoader;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.model.MaterialItem;
import com.rd.xpkuisdk.ui.CircleProgressBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The list of downloadable fonts, each row showing the font's picture. download() fetches a font
 * into the fonts folder and broadcasts "TTF_downLoaded" with the font file as "ttf".
 */
public final class MaterialAdapter extends BaseAdapter {

    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * Bound to the main looper so that the download callbacks change views, the downloads map and
     * selected on the main thread, whichever thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<MaterialItem> materials = new ArrayList<MaterialItem>();
    /** Downloads under way, by position. */
    private final SparseArray<FileDownloader> downloads = new SparseArray<FileDownloader>();
    /**
     * -1 highlights no row; markSelected and a successful download both set it.
     */
    private int selected = -1;

    public MaterialAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setMaterials(ArrayList<MaterialItem> list) {
        // The list is copied so that later changes to the caller's list do not alter rows behind
        // the adapter's back; null gives an empty list.
        materials = list != null ? new ArrayList<MaterialItem>(list) : new ArrayList<MaterialItem>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public MaterialItem getItemAt(int position) {
        return materials.get(position);
    }

    /** Marks the font at that position as the one in use. */
    public void markSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.material_item, parent, false);
        }
        // Whether a row is downloading is read from the map by position, not from the view, so a
        // recycled convertView from another row still shows the right state.
        boolean downloading = downloads.get(position) != null;
        ImageView image = (ImageView) view.findViewById(ResourceIds.Ids.frame_image);
        imageLoader.loadImage(materials.get(position).icon, image);
        image.setAlpha(downloading ? 0.5f : 1f);
        view.findViewById(ResourceIds.Ids.download_progress).setVisibility(downloading ? View.VISIBLE : View.GONE);
        view.setBackgroundColor(position == selected ? context.getResources().getColor(ResourceIds.ColorIds.theme_selected)
                : Color.TRANSPARENT);
        return view;
    }

    /** Binds the list's rows on screen again, so that their pictures load. */
    public void loadVisibleImages(AbsListView list) {
        int first = list.getFirstVisiblePosition();
        // Both bounds are needed: with first 10, five children and 12 materials, only rows 10 and
        // 11 are bound and the other three children are left alone.
        for (int i = 0; i < list.getChildCount() && first + i < materials.size(); i++) {
            getView(first + i, list.getChildAt(i), list);
        }
    }

    /**
     * Downloads the font at that position, showing its progress in the row's views.
     */
    public void download(final int position, ImageView image, final CircleProgressBarView progress) {
        final MaterialItem item = materials.get(position);
        // A second tap on a row already downloading does nothing. The item is looked up before
        // this check, so a position out of range throws here.
        if (downloads.get(position) != null) {
            return;
        }
        image.setAlpha(0.5f);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        String name = item.fileName;
        // The extension is the text after the last dot, e.g. "a.ttf" gives "ttf"; a name without a
        // dot gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
        FileDownloader downloader = new FileDownloader(position, item.url, name.substring(name.lastIndexOf('.') + 1));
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
                finish(position, null);
            }

            @Override
            public void onCompleted(long id, String path) {
                // The font's final path is asked of ClipRegistry by its file name; null is passed
                // on only when the copy fails.
                String font = ClipRegistry.getInstance().getFontPath(item.fileName);
                finish(position, move(path, font) ? font : null);
            }
        });
    }

    /**
     * Copies rather than renames. The downloaded source is deleted in the finally block whether
     * the copy worked or not; on an IOException a partial target is deleted too and false is
     * returned.
     */
    private static boolean move(String from, String to) {
        File source = new File(from);
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            new File(to).delete();
            return false;
        } finally {
            source.delete();
        }
    }

    private void finish(final int position, final String font) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The position is removed before the rebind so the row loses its progress view and
                // fade.
                downloads.remove(position);
                if (font != null) {
                    // A successful download also becomes the selected row, so its highlight shows
                    // after the rebind below.
                    selected = position;
                    Intent intent = new Intent("TTF_downLoaded");
                    intent.putExtra("ttf", font);
                    context.sendBroadcast(intent);
                }
                notifyDataSetChanged();
            }
        });
    }

    /** Cancels the downloads under way. */
    public void cancel() {
        // FileDownloader.cancel() is static and takes no position, so every download is stopped at
        // once; the map is cleared to match and the rows are rebound.
        if (downloads.size() > 0) {
            FileDownloader.cancel();
            downloads.clear();
            notifyDataSetChanged();
        }
    }
}
