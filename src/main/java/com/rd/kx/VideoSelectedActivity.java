/*
 * Shows a grid of device videos taken from a gallery query and lets the user open one for editing.
 * onCreate wires the three filter radio buttons, the grid's click and scroll listeners, and the
 * thumbnail loader. onStart attaches a fresh adapter. onResume rebuilds the gallery list and calls
 * loadVideos, which filters entries by listMode into allVideos or localVideos and hands the chosen
 * list to the adapter. listMode, both lists, imageList and thumbnailLoader are shared by all these
 * callbacks, so loadVideos must run only after onStart has created the adapter. onPause and
 * onDestroy stop thumbnail work and release the list, the adapter and the cache.
 */
package com.rd.kx;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.common.DialogUtils;
import com.rd.gallery.GalleryVideo;
import com.rd.gallery.GalleryImageList;
import com.rd.gallery.ImageManager;
import com.rd.kx.adapter.BaseGridAdapter;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoInfoBundle;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.utils.MediaUtils;
import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.model.IVideoItemInfo;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.ui.CancelableTask;
import com.rd.kx.ui.RotateImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频选择Activity
 */
public class VideoSelectedActivity extends BaseActivity {
    /**
     * 显示所有视频
     */

    public static boolean showAllVideos = true;
    /**
     * 视频列表
     */
    private BounceGridView gridVideos;
    /**
     * 视频列表适配器
     */
    VideoGridAdapter adapter;
    /**
     * 加载图像
     */
    protected ThumbnailLoader thumbnailLoader;
    /**
     * 取消器
     */
    private CancelableTask loadTask;
    /**
     * 相册列表
     */
    private GalleryImageList imageList;

    /**
     * Shown when no gallery list can be made, or when filtering leaves the adapter with no items.
     */
    private RelativeLayout noVideosLayout;
    private BroadcastReceiver receiver = null;
    /**
     * 我的视频 本地视频 所有视频按钮
     */
    RadioButton myVideosRadio, localVideosRadio, allVideosRadio;
    //视频列表模式   0所有视频  1本地视频  2我的视频
    int listMode = 0;
    private ImageView backButton;
    //所有视频列表
    private ArrayList<IVideoItemInfo> allVideos = new ArrayList<IVideoItemInfo>();
    //本地视频列表
    private ArrayList<IVideoItemInfo> localVideos = new ArrayList<IVideoItemInfo>();

    /**
     * Only views, listeners and the loader are set up here. No videos are loaded, because the
     * adapter does not exist until onStart and the grid is filled from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_selected);

        // The video list is opened once, before the grid is loaded.
        VideoListManager.getInstance().initialize(this);

        ImageCache.ImageCacheConfig loaderConfig = new ImageCache.ImageCacheConfig(this,
                "video_thumbnails");
        // Gives the in-memory thumbnail cache a 0.25 share, as the config's size percentage.
        loaderConfig.setMemCacheSizePercent(0.25f);

        thumbnailLoader = new ThumbnailLoader(this,
                getResources().getDimensionPixelSize(R.dimen.thumbnail_width),
                getResources().getDimensionPixelSize(R.dimen.thumbnail_height));
        // The loader is initialized before its cache is attached. Thumbnails are sized from the
        // thumbnail_width and thumbnail_height dimensions.
        thumbnailLoader.initialize();
        thumbnailLoader.addImageCache(this, loaderConfig);

        allVideosRadio = (RadioButton) findViewById(R.id.rbAllVideoList);
        allVideosRadio.setOnClickListener(new View.OnClickListener() {

                // Each button has its own listener, so the other two are unchecked by hand to keep
                // exactly one checked. listMode is set before loadVideos(false) because loadVideos
                // reads it, and false skips the loading dialog.
                public final void onClick(View view) {
                    localVideosRadio.setChecked(false);
                    myVideosRadio.setChecked(false);
                    allVideosRadio.setChecked(true);
                    listMode = 0;
                    loadVideos(false);
                }
            }
        );
        localVideosRadio = (RadioButton) findViewById(R.id.rbLocalVideoList);
        localVideosRadio.setOnClickListener(
                new View.OnClickListener() {

                    // Same pattern for mode 1, the list built from gallery entries that
                    // VideoListManager does not match.
                    public final void onClick(View view) {
                        allVideosRadio.setChecked(false);
                        myVideosRadio.setChecked(false);
                        localVideosRadio.setChecked(true);
                        listMode = 1;
                        loadVideos(false);
                    }
                }
        );
        myVideosRadio = (RadioButton) findViewById(R.id.rbMyVideoList);
        myVideosRadio.setOnClickListener(
                new View.OnClickListener() {

                    // Mode 2 keeps only matched entries that are owned or shared.
                    public final void onClick(View view) {
                        allVideosRadio.setChecked(false);
                        localVideosRadio.setChecked(false);
                        myVideosRadio.setChecked(true);
                        listMode = 2;
                        loadVideos(false);

                    }
                }
        );

        // -------------------------------------------------
        gridVideos = (BounceGridView) findViewById(R.id.gridVideosSelector);
        gridVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Example: a 720x480 clip has width over 640 and goes to VideoInfoBundle.open. A
            // 480x480 clip of 200 goes on to the duration check, then to the free-space check, and
            // opens the editor when space is available.
            public final void onItemClick(AdapterView<?> grid, View item, int position, long id) {
                VideoItem clip = adapter.getVideoItem(position);
                VideoInfo info = new VideoInfo();
                MobileVideoSnapshot.getMediaInfo(clip.getPath(), info, new EffectSettings());
                //不超过640*640且短于5分钟的视频直接进入编辑
                if (info.getWidth() > 640 || info.getHeight() > 640) {
                    VideoInfoBundle.open(VideoSelectedActivity.this, clip);
                } else {
                    // getLDuration is multiplied by 1000 so it can be compared with 300000 ms,
                    // which is five minutes. A value of 200 gives 200000, which is under the
                    // limit. A value of 300 gives exactly 300000 and goes to VideoInfoBundle.open.
                    long durationMs = clip.getLDuration() * 1000L;
                    AppSettings.init(VideoSelectedActivity.this);
                    if (durationMs >= 300000L) {
                        VideoInfoBundle.open(VideoSelectedActivity.this, clip);
                    } else if (!MainActivity.hasFreeSpace) {
                        DialogUtils.showMessage(VideoSelectedActivity.this, getString(R.string.app_name), getString(R.string.disk_space_insufficient), 1);
                    } else {
                        Intent intent = new Intent(VideoSelectedActivity.this, VideoEditorAcitivity.class);
                        // The editor receives the clip as a bundle under "video_info_key", with
                        // source type 0.
                        intent.putExtra("video_info_key", clip.toBundle());
                        intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 0);
                        startActivity(intent);
                    }
                }
            }
        });
        // -------------------------------------------------
        gridVideos.setOnScrollListener(new AbsListView.OnScrollListener() {
                                           public final void onScrollStateChanged(AbsListView view, int scrollState) {
                                               // During a fling, thumbnail work is paused and the
                                               // filter buttons are disabled so the list cannot be
                                               // reloaded mid-fling. Any other scroll state resumes
                                               // both.
                                               if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                                                   thumbnailLoader.setPauseWork(true);
                                                   allVideosRadio.setEnabled(false);
                                                   localVideosRadio.setEnabled(false);
                                                   myVideosRadio.setEnabled(false);

                                               } else {
                                                   thumbnailLoader.setPauseWork(false);
                                                   allVideosRadio.setEnabled(true);
                                                   localVideosRadio.setEnabled(true);
                                                   myVideosRadio.setEnabled(true);
                                               }
                                           }

                                           public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                           }
                                       }
        );
        noVideosLayout = (RelativeLayout) findViewById(R.id.rlNoVideos);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back starts MainActivity explicitly and finishes this activity.
                Intent intent = new Intent(VideoSelectedActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        // The adapter is replaced on every start. The old one is released first so its resources
        // are not left held.
        if (adapter != null) {
            adapter.release();
        }
        adapter = new VideoGridAdapter(getLayoutInflater());
        gridVideos.setAdapter(adapter);
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Unregisters only when a receiver is set, and clears the field so a later pause does not
        // unregister it again.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // Clears any fling pause before telling pending loads to quit early. The cache is then
        // flushed while the screen is hidden.
        thumbnailLoader.setPauseWork(false);
        thumbnailLoader.setExitTasksEarly(true);
        thumbnailLoader.flushCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order is: release and drop the adapter, close the gallery list, detach the
        // grid's adapter, then close the thumbnail cache. thumbnailLoader is nulled afterwards.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (imageList != null) {
            imageList.close();
            imageList = null;
        }
        gridVideos.setAdapter(null);
        thumbnailLoader.closeCache();
        thumbnailLoader = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list and task from a previous resume are closed or cancelled before a new query
        // runs, so at most one gallery list stays open.
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }

        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        //-----------------------------------------------
        ImageManager.ImageListParam lp = ImageManager.createParam(showAllVideos);
        imageList = ImageManager.makeImageList(getContentResolver(), lp);
        // true makes loadVideos show the loading dialog. The loader is re-enabled afterwards
        // because onPause set it to exit early, and loadVideos leaves that setting in place when
        // no list can be made.
        loadVideos(true);
        thumbnailLoader.setExitTasksEarly(false);
    }

    /**
     * 加载视频
     */
    final void loadVideos(boolean isFirst) {
        // Only the resume-time load shows, and later dismisses, the loading dialog. Filter-button
        // reloads run without it.
        if (isFirst) {
            DialogUtils.showLoading(this, "正在加载中，请稍候...");
        }
        // Both lists are cleared so entries from the previous mode do not carry over.
        allVideos.clear();
        localVideos.clear();
        thumbnailLoader.setPauseWork(true);
        //-----------------------------------------------
        for (; ; ) {
            // Items are removed one at a time from the head until getCount reports zero. The
            // adapter must be non-null here, and onStart creates it before onResume calls this.
            int count = adapter.getCount();
            if (count > 0) {
                adapter.removeAt(0);
            } else {
                break;
            }
        }
        //-----------------------------------------------
        thumbnailLoader.setExitTasksEarly(true);
        //-----------------------------------------------
        // 没有取到视频，重新取一遍
        if (imageList == null) {
            // If the resume query returned null, it is tried once more here. A second null
            // dismisses the dialog if one was shown and displays the empty layout.
            imageList = ImageManager.makeImageList(getContentResolver(), ImageManager.createParam(showAllVideos));
        }
        if (imageList == null) {
            if (isFirst) {
                DialogUtils.dismissLoading();
            }
            noVideosLayout.setVisibility(View.VISIBLE);
        } else {
            // loadItems runs before the loop because matchItem below looks entries up in
            // VideoListManager.
            VideoListManager.getInstance().loadItems();
            int count = imageList.getCount();
            for (int i = 0; i < count; i++) {
                GalleryVideo imageEntry = (GalleryVideo) imageList.getImageAt(i);
                // An entry is skipped when it is null, has an empty path, has id 0 or less, has
                // getDuration under 1000, has no file on disk, or is rejected by
                // AppInfo.isSupported.
                if (imageEntry == null || TextUtils.isEmpty(imageEntry.getPath())) {
                    continue;
                }

                VideoItem item = new VideoItem(imageEntry);
                if (item.getId() <= 0 || item.getDuration() < 1000) {
                    continue;
                }

                File file = new File(imageEntry.getPath());

                if (!file.exists() || !AppInfo.isSupported(file.getAbsolutePath())) {
                    continue;
                }

                // Mode 0 adds every entry that passed the filters. Mode 2 adds the manager's
                // matched item rather than the gallery one, and only when it is owned or shared.
                // Mode 1 adds only unmatched entries, as fresh items with vid "0", check 0, and
                // owned and shared cleared. Matched entries are dropped in mode 1, and matched
                // entries that are neither owned nor shared are dropped in mode 2.
                if (listMode == 0) {
                    //所有本地视频
                    allVideos.add(item);
                } else {
                    VideoItem videoItem = VideoListManager.getInstance().matchItem(imageEntry);
                    if (listMode == 2 && videoItem != null && (videoItem.isOwned() || videoItem.isShared())) {
                        //我的视频列表
                        allVideos.add(videoItem);
                    } else if (listMode == 1 && videoItem == null) {
                        //本地视频列表
                        VideoItem localVideoItem = new VideoItem(imageEntry);
                        localVideoItem.setVid("0");
                        localVideoItem.setCheck(0);
                        localVideoItem.setOwned(false);
                        localVideoItem.setShared(false);
                        localVideos.add(localVideoItem);
                    }
                }

            }    //-----------------------------------------------

            // collectItems receives the storage flag and allVideos. In mode 1, allVideos is still
            // empty here, while the adapter is given localVideos.
            VideoListManager.getInstance().collectItems(ImageManager.hasStorage(), allVideos);
            ArrayList<IVideoItemInfo> list;
            if (listMode == 1) {
                list = localVideos;
            } else {
                list = allVideos;
            }
            // Items are set and the selection reset before notifyDataSetChanged. The empty layout
            // is chosen from the adapter's count afterwards, so a filter that leaves nothing still
            // shows it.
            adapter.setItems(list);
            adapter.resetSelection();
            thumbnailLoader.setExitTasksEarly(false);
            if (isFirst) {
                DialogUtils.dismissLoading();
            }
            adapter.notifyDataSetChanged();
            noVideosLayout.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 编辑视频列表适配器
     *
     */
    private final class VideoGridAdapter extends BaseGridAdapter
            implements DraggableGridView.DraggableItemListener {
        private boolean multiSelect = true;

        VideoGridAdapter(LayoutInflater layoutInflater) {
            super(layoutInflater);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.video_list_grid_item, null);
            }

            VideoItem videoItem = items.get(position);

            // The plain duration label is hidden, and the owner label always shows the formatted
            // duration. Its background marks videos that are recorded, owned or shared.
            TextView tvItemDuration = (TextView) convertView.findViewById(R.id.tvItemDuration);
            tvItemDuration.setVisibility(View.GONE);
            String duration = MediaUtils.formatDuration(videoItem.getDuration());
            TextView tvOwnerItemDuration = (TextView) convertView.findViewById(R.id.tvOwnerItemDuration);
            tvOwnerItemDuration.setVisibility(View.VISIBLE);
            if (videoItem.isRecorded() || videoItem.isOwned() || videoItem.isShared()) {
                tvOwnerItemDuration.setBackgroundResource(R.drawable.video_gridview_owner_duration_back);
            } else {
                tvOwnerItemDuration.setBackgroundResource(R.drawable.video_gridview_duration_back);
            }
            tvOwnerItemDuration.setText(duration);

            RotateImageView ivThumbnail = null;
            // Any exception while finding, setting up or loading the thumbnail is ignored, so the
            // cell is still returned, possibly without an image.
            try {
                ivThumbnail = (RotateImageView) convertView.findViewById(R.id.ivThumbnail);
                ivThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivThumbnail.setRotatable(true);
                thumbnailLoader.loadImage(videoItem, ivThumbnail);
            } catch (Exception e) {
                // 忽略缩略图加载异常
            }
            return convertView;
        }

        @Override
        public final void onSelectionRangeChanged(int startIndex, int endIndex) {
        }

        @Override
        protected final void updateSelection(View view, VideoItem item) {
            View ivSelectedOrClose = view.findViewById(R.id.ivSelectedOrClose);
            // The marker view is shown for selected items and removed from the layout otherwise.
            boolean selected = item.isSelected();
            int visibility;
            if (selected) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            ivSelectedOrClose.setVisibility(visibility);
        }
    }
}
