/*
 * Shows device videos in a grid and tracks which ones the user picks. onStart scans the media
 * store once, keeping videos that exist, are non-empty, last at least 1500 and are supported, and
 * wraps each as a GalleryItem; later starts reuse that list. Taps toggle an item's selection in
 * selectedThumbs, keyed by media hash, and report each change to the host activity through
 * PhotoSelectFragment.PhotoSelectListener. An ImageLoader with its own cache fills the thumbnails
 * and is paused while the grid flings or the list is being built.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.rd.gallery.GalleryMedia;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.ImageManager;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.adapter.MediaGridAdapter;
import com.rd.xpkuisdk.model.GalleryItem;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.ui.LoadTask;
import com.rd.xpkuisdk.util.DialogUtil;

import java.io.File;
import java.util.ArrayList;

public class VideoSelectFragment extends BaseV4Fragment
{
    /**
     * The host activity, cast in onAttach; it is told of every selection change.
     */
    private PhotoSelectFragment.PhotoSelectListener          listener;
    private final String                 logTag                = "videoselectFragment";
    private ImageLoader                  imageLoader;
    /**
     * Selected media keyed by mediaHash; getSelectedThumbs returns this same live array.
     */
    private SparseArray<GalleryMedia>    selectedThumbs        = new SparseArray<GalleryMedia>();
    /**
     * Videos kept from the last scan; when non-empty, onStart skips the query.
     */
    private ArrayList<GalleryItem>       videos                = new ArrayList<GalleryItem>();
    /**
     * Open gallery query, closed before a new scan and in onDestroy.
     */
    private GalleryImageList             imageQuery;
    private AdapterView.OnItemClickListener itemClickListener     = new AdapterView.OnItemClickListener()
                                                             {
                                                                 @Override
                                                                 public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                                 {
                                                                     onItemClicked(view, position);
                                                                 }
                                                             };
    private BounceGridView               gridView;
    private MediaGridAdapter             adapter;
    private LoadTask loadTask;
    private RelativeLayout               emptyView;
    /**
     * Message code that makes the handler show the empty view when the adapter has no items.
     */
    private final int                    updateEmptyMessage    = 6;

    /**
     * Bound to the main looper, so the empty view is changed on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case updateEmptyMessage:
                {
                    emptyView.setVisibility(adapter.getCount()>0?View.GONE:View.VISIBLE);
                }
                    break;
            }
        }

    };
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (PhotoSelectFragment.PhotoSelectListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pageTitle = getString(ResourceIds.StringIds.videoTitle);


        // Thumbnail cache named video_thumbnails, with a memory-cache percent of 0.25.
        final ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "video_thumbnails");

        cacheConfig.setMemCacheSizePercent(0.25f);

        // Thumbnails are sized to the thumbWidth and thumbHeight dimensions.
        imageLoader = new ImageLoader(getActivity(), getResources().getDimensionPixelSize(ResourceIds.DimenIds.thumbWidth), getResources()
                .getDimensionPixelSize(ResourceIds.DimenIds.thumbHeight));

        imageLoader.initialize();
        imageLoader.addImageCache(getActivity(), cacheConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        adapter = new MediaGridAdapter(getActivity(), imageLoader);

        // A recreated view keeps the selection of the videos still kept, which the activity holds
        // too; without kept videos it starts with nothing selected.
        if (videos.isEmpty())
        {
            selectedThumbs.clear();
        }
        View rootView = inflater.inflate(ResourceIds.LayoutIds.fragmentVideoSelect, null);
        gridView = (BounceGridView) rootView.findViewById(ResourceIds.Ids.videoGrid);
        gridView.setOnItemClickListener(itemClickListener);
        // Thumbnail work is paused during a fling and resumed for every other scroll state.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    imageLoader.setPauseWork(true);
                }
                else
                {
                    imageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
        gridView.setAdapter(adapter);
        emptyView= ((RelativeLayout) rootView.findViewById(ResourceIds.Ids.emptyView));

        return rootView;
    }

    /**
     * Position 0 opens ExtPhotoActivity (request code 105, started from the activity) when
     * showExtPhotoEntry is set; any other tap toggles that item. The listener is called only when
     * selectedThumbs actually gains or loses the hash, so a repeated state gives no duplicate
     * callback.
     */
    protected final void onItemClicked(View view, int position)
    {
        if (position == 0 && SelectMediaActivity.showExtPhotoEntry)
        {
            getActivity().startActivityForResult(new Intent(getActivity(), ExtPhotoActivity.class), 105);
        }
        else if (adapter.getCount() > 0)
        {
            GalleryItem item = adapter.getItemAt(position);
            item.selected = !item.selected;
            MediaGridAdapter.bindSelection(view, item);
            if (item.selected)
            {
                if (selectedThumbs.get(item.mediaHash) == null)
                {
                    selectedThumbs.append(item.mediaHash, item.media);
                    listener.onPhotoSelected(item.mediaHash);
                }
            }
            else
            {
                if (selectedThumbs.get(item.mediaHash) != null)
                {
                    selectedThumbs.remove(item.mediaHash);
                    listener.onPhotoDeselected(item.mediaHash);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A kept list is shown again without a new query, so its selections persist.
        if (videos.size() > 0)
        {
            adapter.setItems(videos);
        }
        else
        {
            // Any earlier query and load task are closed and cancelled before a new scan starts.
            if (imageQuery != null)
            {
                imageQuery.close();
                imageQuery = null;
            }

            if (loadTask != null)
            {
                loadTask.cancel();
                loadTask = null;
            }
            ImageManager.ImageListParam param = ImageManager.createParam();
            imageQuery = ImageManager.makeImageList(getActivity().getContentResolver(), param);

            // The loading dialog cannot be cancelled, and thumbnail work stays paused until the
            // scan ends, on both the null-query path and the filled path.
            DialogUtil.showLoading(getActivity(),"正在加载中，请稍候...", false, null);
            videos.clear();
            imageLoader.setPauseWork(true);
            if (imageQuery == null)
            {
                imageLoader.setPauseWork(false);
                DialogUtil.dismissLoading();
            }
            else
            {
                GalleryVideo item;

                GalleryItem flItem;
                for (int index = 0; index < imageQuery.getCount(); index++)
                {
                    item = (GalleryVideo) imageQuery.getImageAt(index);
                    // Keeps only videos with a path, a positive size and a duration of at least
                    // 1500 whose file exists and that AppInfo accepts.
                    if (item != null && !TextUtils.isEmpty(item.getPath()) && item.getSize() > 0 && item.getDuration() >= 1500)
                    {
                        File file = new File(item.getPath());
                        if (file.exists())
                        {
                            if (AppInfo.isSupported(file.getAbsolutePath()))
                            {
                                flItem = new GalleryItem(item);
                                videos.add(flItem);
                                // Selection is restored from selectedThumbs; append on an existing
                                // key replaces the stored media with this scan's object.
                                flItem.selected = selectedThumbs.get(flItem.mediaHash) != null;
                                if (flItem.selected)
                                {
                                    selectedThumbs.append(flItem.mediaHash, flItem.media);
                                }
                            }
                        }
                    }
                }
                adapter.setItems(videos);
                imageLoader.setPauseWork(false);
                DialogUtil.dismissLoading();
                // Updates the empty view once the items are set.
                handler.sendEmptyMessage(updateEmptyMessage);
            }
        }
    }

    /**
     * Returns the live array, not a copy, so callers see later changes.
     */
    public final SparseArray<GalleryMedia> getSelectedThumbs()
    {
        return selectedThumbs;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Releases the query and the cache and nulls the loader, so no thumbnail work can follow.
        if (imageQuery != null)
        {
            imageQuery.close();
            imageQuery = null;
        }

        gridView.setAdapter(null);

        imageLoader.closeCache();
        imageLoader = null;
        super.onDestroy();
    }
}
