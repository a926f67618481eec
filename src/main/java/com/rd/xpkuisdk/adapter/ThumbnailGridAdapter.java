/*
 * Supplies a draggable grid of media thumbnails. Each bitmap is rendered off the UI thread by an
 * EnhanceVideoEditor snapshot and then cached under a key built from the clip. getView shows a
 * cached bitmap at once; otherwise it queues a job on a two-thread pool. The job posts message 6
 * with the target view, and the handler fills the view only if its tag still holds the same
 * position. moveItem reorders the shared mediaList for drag and drop, and the selected position
 * controls each view's highlight.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rd.util.StringHasher;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.util.SizeConfig;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.ExtListItemView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThumbnailGridAdapter extends BaseMediaAdapter implements DraggableGridView.DragAdapter {
    private Context context;
    /**
     * Keyed by buildCacheKey; every read and write happens under cacheLock because worker threads
     * fill it. The map is set to null by releaseCache.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private final Object cacheLock = new Object();
    private int selectedPosition = -1;

    private ExecutorService executor = null;

    private final int thumbnailWidth = 6, thumbnailHeight = 8;
    private final String adapterKey = "dragAdapter";

    /**
     * Shifts the items between the two positions by one and drops the moved item into the gap. For
     * example, with [A,B,C,D], moving 0 to 2 gives [B,C,A,D], and moving 3 to 1 gives [A,D,B,C].
     * Equal positions change nothing.
     */
    @Override
    public final void moveItem(int sourcePosition, int targetPosition) {

        int count = this.getCount();
        if (count > 0) {
            if (sourcePosition < targetPosition) {
                MediaObject mediaObject = mediaList.get(sourcePosition);
                int i = sourcePosition;
                while (i < targetPosition) {
                    if ((i + 1) < count) {
                        mediaList.set(i, mediaList.get(i + 1));
                    }
                    i++;
                }
                if (targetPosition < count) {
                    mediaList.set(targetPosition, mediaObject);
                }
            }
            if (targetPosition < sourcePosition) {
                MediaObject temp = mediaList.get(sourcePosition);
                int i = sourcePosition;
                while (i > targetPosition) {
                    if ((i - 1) >= targetPosition) {
                        mediaList.set(i, mediaList.get(i - 1));
                    }
                    i--;
                }
                if (targetPosition < count) {
                    mediaList.set(targetPosition, temp);
                }
            }
        }
    }

    public ThumbnailGridAdapter(Context context, LayoutInflater inflater) {
        super(inflater);
        this.context = context;
    }

    /**
     * Recycles every cached bitmap and sets the map to null. After that, cache lookups return
     * null, and workers recycle new snapshots instead of storing them.
     */
    public final void releaseCache() {
        synchronized (cacheLock) {
            if (this.bitmapCache != null && this.bitmapCache.size() > 0) {
                Set<Map.Entry<String, Bitmap>> mapEntrys = this.bitmapCache.entrySet();
                for (Map.Entry<String, Bitmap> entry : mapEntrys) {
                    Bitmap bmp = entry.getValue();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
                this.bitmapCache.clear();
                this.bitmapCache = null;
                mapEntrys.clear();
            }
        }
    }

    @Override
    public final void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = this.inflater.inflate(ResourceIds.LayoutIds.thumbnailItem, null);
        }
        if (mediaList == null || getCount() == 0)
            return convertView;
        final MediaObject object = (MediaObject) mediaList.get(position);

        final ExtListItemView iv = (ExtListItemView) convertView.findViewById(ResourceIds.Ids.thumbnailView);
        boolean isset = false;
        String key = buildCacheKey(object);
        Bitmap bmpContainer;
        synchronized (cacheLock) {
            bmpContainer = bitmapCache != null ? bitmapCache.get(key) : null;
        }
        // A bitmap recycled by releaseCache cannot be drawn, so it counts as a cache miss.
        if (bmpContainer != null && bmpContainer.isRecycled())
            bmpContainer = null;
        if (bmpContainer != null) {
            iv.setThumbnail(bmpContainer);
            isset = true;
        }
        if (!isset) {
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    try {
                        int time = getClampedDuration(object);
                        String key = buildCacheKey(object);
                        Bitmap bmp = null;
                        boolean cached;
                        // The cache is checked again on the worker thread, because another job for
                        // the same clip may have filled it since getView looked.
                        synchronized (cacheLock) {
                            cached = bitmapCache != null && bitmapCache.containsKey(key);
                        }
                        if (cached) {
                            handler.sendMessage(handler.obtainMessage(6, position, 0));
                        } else {
                            // Each job uses its own editor holding just this clip and releases it
                            // afterwards.
                            EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
                            editor.addMediaObject(object);
                            if (editor.prepare()) {
                                bmp = Bitmap.createBitmap(SizeConfig.thumbWidth, SizeConfig.thumbHeight,
                                        Bitmap.Config.ARGB_8888);
                                if (editor.getSnapshot(time, bmp)) {
                                    synchronized (cacheLock) {
                                        if (bitmapCache != null) {
                                            bitmapCache.put(key, bmp);
                                            handler.sendMessage(handler.obtainMessage(6, position, 0, iv));
                                        } else {
                                            bmp.recycle();
                                            bmp.recycle();
                                        }
                                    }
                                } else {
                                    if (bmp != null)
                                        bmp.recycle();
                                }
                            }
                            editor.release();
                        }
                        // The pause keeps this pool thread busy, so each of the two threads starts
                        // at most one new render every 200 ms.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        Log.e("ThumbnailGridAdapter", "Snapshot rendering failed", e);
                    }
                }
            });
        }
        // The tag records which position this view currently shows; the handler compares it so
        // that a recycled view ignores a result meant for another row.
        iv.setTag(position);
        iv.setSelected(selectedPosition == position);

        return convertView;
    }

    /**
     * Snapshot time is the clip's remaining duration capped at 1000. For example, 400 gives 400,
     * and 5000 gives 1000.
     */
    private static final int getClampedDuration(MediaObject object) {
        return Math.min(1000, object.getRemainingDuration());
    }

    /**
     * The key joins the hash of path, clip start and clip end with the snapshot time. Two clips of
     * the same file with different trims therefore get separate entries.
     */
    private static final String buildCacheKey(MediaObject m) {
        return StringHasher.hash(m.getPath() + m.getClipStart() + "..." + m.getClipEnd())
                + getClampedDuration(m);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    final ExtListItemView iv = (ExtListItemView) msg.obj;
                    if (iv != null && Integer.valueOf(msg.arg1).equals(iv.getTag())) {
                        final MediaObject object = getMediaObject(msg.arg1);
                        if (object != null) {

                            synchronized (cacheLock) {
                                if (bitmapCache != null) {
                                    iv.setThumbnail(bitmapCache.get(buildCacheKey(object)));
                                }
                            }
                            iv.setSelected(selectedPosition == msg.arg1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public final void selectPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * Builds the pool lazily on first use, with two threads, under a double-checked lock.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ExecutorService.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(2);
                }
            }
        }
        return executor;
    }
}
