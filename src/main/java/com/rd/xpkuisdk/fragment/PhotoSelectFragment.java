/*
 * Shows device photos in a grid and tracks which ones the user has picked. Loading runs off the
 * main thread: loadMedia collects the album bucket ids, then loadAlbum reads each album into the
 * shared items list, sorts it newest first and posts a copy to the grid adapter on the main
 * thread. A stop flag set by onPause or cancelLoad ends a load between images. A load that was
 * stopped is redone at the next onStart, while a completed one is reused. Taps flip an item's
 * selection, update selectedMedia keyed by media hash and tell the host activity, which must
 * implement PhotoSelectListener.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.GalleryMedia;
import com.rd.gallery.ImageManager;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.adapter.MediaGridAdapter;
import com.rd.xpkuisdk.model.GalleryItem;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.GalleryConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class PhotoSelectFragment extends BaseV4Fragment {
    /**
     * 选中图片的接口
     */
    public interface PhotoSelectListener {
        void onPhotoSelected(int id);

        void onPhotoDeselected(int id);
    }

    /**
     * Keeps loadMedia to one run at a time; it is read and written only under the fragment's lock.
     */
    private boolean loading;
    /**
     * Set from the main thread by requestStop and polled by the loading thread after each image
     * and each album; volatile so the loading thread sees the change.
     */
    private volatile boolean stopRequested;
    /**
     * True only after loadMedia has gone through every album without a stop; onStart uses it to
     * choose between reusing items and reloading.
     */
    private volatile boolean loadComplete;
    private BounceGridView gridView;
    /**
     * Selected media keyed by mediaHash; it is kept across reloads so loadAlbum can mark matching
     * items as selected again.
     */
    private SparseArray<GalleryMedia> selectedMedia = new SparseArray<GalleryMedia>();
    private MediaGridAdapter gridAdapter;
    private ImageLoader thumbnailLoader;
    private View rootView;
    private PhotoSelectListener listener;
    /**
     * Filled by the loading thread and added to album after album; while loading, the adapter is
     * handed copies rather than this list.
     */
    private ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
    /**
     * Message code that the handler answers by showing emptyView.
     */
    private final int emptyWhat = 5;
    private RelativeLayout emptyView;
    /**
     * Bound to the main looper so loadMedia can show the empty view from its background thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case emptyWhat:
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PhotoSelectListener, or this cast throws
        // ClassCastException.
        listener = (PhotoSelectListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = getString(R.string.photo_title);
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(getActivity(), "video_thumbnails");
        config.setMemCacheSizePercent(0.25f);
        // Thumbnails are sized from the thumbnail_width and thumbnail_height dimensions;
        // initialize and addImageCache run before the adapter is given the loader.
        thumbnailLoader = new ImageLoader(getActivity(), getResources()
                .getDimensionPixelSize(R.dimen.thumbnail_width),
                getResources().getDimensionPixelSize(R.dimen.thumbnail_height));
        thumbnailLoader.initialize();
        thumbnailLoader.addImageCache(getActivity(), config);
        gridAdapter = new MediaGridAdapter(getActivity(), thumbnailLoader);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Selection is dropped only when the view is rebuilt with no items kept, so loadAlbum
        // finds nothing to restore.
        if (items.isEmpty()) {
            selectedMedia.clear();
        }
        rootView = inflater.inflate(R.layout.fragment_photo_select, null);
        gridView = (BounceGridView) rootView.findViewById(R.id.photo_grid);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    thumbnailLoader.setPauseWork(true);
                } else {
                    thumbnailLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        gridView.setAdapter(gridAdapter);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A list kept from an earlier complete load is reused as it is. Loading runs when that
        // list is empty or the earlier load was stopped.
        if (loadComplete && items.size() > 0) {
            gridAdapter.setItems(items);
        } else {
            // loadMedia queries the content resolver once for the buckets and again for each
            // album, so it runs off the main thread.
            BackgroundTask.execute(new Runnable() {

                @Override
                public void run() {
                    loadMedia();
                }
            });
        }
    }

    private void requestStop() {
        stopRequested = true;
    }

    /**
     * Returns at once if another load is running; otherwise it resets the stop and complete flags
     * and empties items, then reads albums in the order the bucket map iterates.
     */
    protected final void loadMedia() {
        synchronized (this) {
            if (loading)
                return;
            loading = true;
            stopRequested = false;
            loadComplete = false;
            items.clear();
        }
        // This first query only collects bucket ids, and its list is closed straight after; each
        // album is queried again in loadAlbum.
        ImageManager.ImageListParam param = ImageManager.getBucketsParam(GalleryConfig.getLocation());
        GalleryImageList result = ImageManager.makeImageList(
                getActivity().getContentResolver(), param);
        HashMap<String, String> m = result.getBucketIds();
        result.close();
        boolean stopped = false;
        Iterator<Entry<String, String>> iterator = m.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String bucketId = entry.getKey();
            if (bucketId == null)
                continue;
            loadAlbum(bucketId);
            // Checked after each album as well as inside loadAlbum, because loadAlbum's early
            // return on a stop does not by itself end this loop.
            synchronized (this) {
                if (stopRequested) {
                    stopped = true;
                    break;
                }
            }
        }
        synchronized (this) {
            loading = false;
            // A stop at any point leaves loadComplete false, so the next onStart reloads from
            // scratch instead of reusing a partial list.
            loadComplete = !stopped;
        }
        // When no album gave a valid image, the main-thread handler reveals the empty view; this
        // also happens after a load stopped before anything was added.
        if (items == null || items.size() == 0) {
            handler.sendEmptyMessage(PhotoSelectFragment.this.emptyWhat);
        }
    }

    /**
     * 按日期排序
     */
    private static Comparator<GalleryItem> dateComparator = new Comparator<GalleryItem>() {
        @Override
        public final int compare(GalleryItem o1, GalleryItem o2) {
            // Sorts by dateTaken in descending order, newest first: taken times 200 and 100 give
            // -1, so the 200 item goes ahead; equal times give 0, and Collections.sort is stable,
            // so such items keep their order.
            return (o1.media.getDateTaken() > o2.media.getDateTaken() ? -1
                    : (o1.media.getDateTaken() == o2.media.getDateTaken() ? 0 : 1));
        }

    };// 对系统数据进行排序算法

    /**
     * 加载专辑
     */
    private void loadAlbum(String bucketId) {
        // The whole album is read under the fragment's lock; requestStop does not take that lock,
        // so it never waits for this block.
        synchronized (this) {
            // This parameter lists images, narrowed to a single album by setting bucketId below.
            ImageManager.ImageListParam param = ImageManager.getImageListParam(GalleryConfig.getLocation());
            param.bucketId = bucketId;
            GalleryImageList albumList = ImageManager
                    .makeImageList(getActivity().getContentResolver(), param);
            for (int i = 0; i < albumList.getCount(); i++) {
                GalleryMedia image = albumList.getImageAt(i);
                GalleryItem c = new GalleryItem(image);
                // Invalid media are not added, but the loop still reaches the stop check below for
                // them.
                if (image.isValid()) {
                    items.add(c);
                    // Selection survives reloads: an item starts selected only when its mediaHash
                    // is already a key in selectedMedia.
                    c.selected = selectedMedia.get(c.mediaHash) != null;
                    if (c.selected) {
                        selectedMedia.append(c.mediaHash, c.media);
                    }
                }
                synchronized (this) {
                    // stopped: leave without sorting or refreshing
                    if (stopRequested) {
                        // items keeps the images read so far, unsorted; loadMedia then sees the
                        // same flag and breaks out.
                        albumList.close();
                        return;
                    }
                }
            }
            // items holds every album read so far, so each album re-sorts the whole list; after
            // albums with 3 and then 2 valid images, the second post carries all 5 in date order.
            Collections.sort(items, dateComparator);
            // The adapter is given a copy because the loading thread keeps adding to items while
            // the posted runnable waits for the main thread.
            final ArrayList<GalleryItem> snapshot = new ArrayList<GalleryItem>(items);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridAdapter.setItems(snapshot);
                }
            });
            albumList.close();
        }


    }

    /**
     * Public way to stop a running load; it takes effect at the next per-image or per-album check,
     * not at once.
     */
    public final void cancelLoad() {
        requestStop();
    }


    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // 刷新gridview
            gridAdapter.setItems(items);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Lets thumbnail tasks run normally again after onPause told the loader to exit them
        // early.
        thumbnailLoader.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a load that is still running when the fragment pauses, which leaves loadComplete
        // false so onStart reloads.
        requestStop();
        thumbnailLoader.setPauseWork(false);
        thumbnailLoader.setExitTasksEarly(true);
        thumbnailLoader.flushCache();
    }

    /**
     * Returns the live map, not a copy; its keys are the same mediaHash values passed to the
     * listener.
     */
    public final SparseArray<GalleryMedia> getSelectedMedia() {
        return selectedMedia;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the loader it draws with is closed and dropped.
        gridView.setAdapter(null);
        thumbnailLoader.closeCache();
        thumbnailLoader = null;
        super.onDestroy();
    }

    /**
     * When showExtPhotoEntry is set, position 0 opens the external photo screen; it is started
     * from the activity, so the activity receives its result under request code 105.
     */
    protected final void toggleSelection(View view, int position) {
        if (position == 0 && SelectMediaActivity.showExtPhotoEntry)
            getActivity().startActivityForResult(
                    new Intent(getActivity(), ExtPhotoActivity.class),
                    105);
        else if (gridAdapter.getCount() > 0) {
            GalleryItem c = gridAdapter.getItemAt(position);
            if (c != null) {
                // The item flag and its cell change first; selectedMedia and the listener change
                // only when the map actually gains or loses the key, so the listener is not told
                // twice about the same state.
                c.selected = !c.selected;
                MediaGridAdapter.bindSelection(view, c);
                if (c.selected) {
                    if (selectedMedia.get(c.mediaHash) == null) {
                        selectedMedia.append(c.mediaHash, c.media);
                        listener.onPhotoSelected(c.mediaHash);
                    }
                } else if (selectedMedia.get(c.mediaHash) != null) {
                    selectedMedia.remove(c.mediaHash);
                    listener.onPhotoDeselected(c.mediaHash);
                }
            }
        }
    }

    /**
     * Grid taps go to toggleSelection together with the tapped view, so only that cell is rebound.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            toggleSelection(view, position);
        }
    };

}
