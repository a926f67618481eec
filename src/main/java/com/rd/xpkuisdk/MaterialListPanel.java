/*
 * Shows a list of downloadable font materials and reports the chosen one's font path to a
 * listener. The constructor wires an image loader with a cache into the adapter and then calls
 * refresh. refresh fetches the list on a background thread, or reads the saved copy when offline,
 * and signals the handler, which fills the adapter and then loads images for the visible rows.
 * Tapping an item selects it when its file is already downloaded, or otherwise starts its download
 * inside the tapped row. pauseLoading and release stop pending image work, and release also closes
 * the cache and drops the loader.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.adapter.MaterialAdapter;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.model.MaterialItem;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.StoragePaths;

import java.util.ArrayList;

public final class MaterialListPanel {

    private ListView mListView;
    private MaterialSelectListener mCallback;
    private MaterialAdapter mListAdapter;
    private ImageLoader mImageLoader;
    private ArrayList<MaterialItem> mMaterials;
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MaterialItem m = mListAdapter.getItemAt(position);
            if (DownloadChecker.isDownloaded(m.fileName)) {
                // The listener gets the path ClipRegistry maps the file name to, not the item
                // itself.
                mCallback.onMaterialSelected(ClipRegistry.getInstance().getFontPath(m.fileName));
                mListAdapter.markSelected(position);
            } else {
                ImageView mFrameImage = (ImageView) view.findViewById(R.id.frame_image);
                CircleProgressBarView mProgressView = (CircleProgressBarView) view.findViewById(R.id.download_progress);
                // Both views must exist in the tapped row; if either lookup returns null, no
                // download starts and only a toast is shown.
                if (mFrameImage != null && mProgressView != null) {
                    mListAdapter.download(position, mFrameImage, mProgressView);
                } else {
                    ExitHelper.showToast(parent.getContext(), "无法下载字体");
                }
            }
        }
    };
    /**
     * Message code shared by refresh, which sends it, and the handler, which consumes it.
     */
    private final int downloadMessageWhat = 4;
    /**
     * Built with the default constructor, so it runs on the looper of the thread that created the
     * panel; the background fetch in refresh uses it to get back onto that thread before the
     * adapter changes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case downloadMessageWhat:
                    // The list is read from the field that the refresh branch just wrote, not from
                    // the message.
                    mListAdapter.setMaterials(mMaterials);
                    // Images for visible rows are requested 300 ms after the adapter gets its
                    // data, not in the same pass.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListAdapter.loadVisibleImages(mListView);
                        }
                    }, 300);
                    break;
                default:
                    break;
            }
        }


    };

    /**
     * Ends by calling refresh(false), so the first load shows no no-network toast.
     */
    public MaterialListPanel(final ListView lv, MaterialSelectListener cb) {
        Context context = lv.getContext();
        mCallback = cb;
        mListView = lv;
        ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(context, StoragePaths.getCachePath());
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageLoader = new ImageLoader(context, 220, 98);
        mImageLoader.addImageCache(context, cacheParams);
        mListAdapter = new MaterialAdapter(context, mImageLoader);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        refresh(false);
    }

    public final void cancelLoading() {
        if (mListAdapter != null) {
            mListAdapter.cancel();
        }
    }

    /**
     * 刷新表格
     *
     * @param showError 无网络时是否提示
     */
    public final void refresh(boolean showError) {
        // Unpauses the loader first, undoing an earlier pauseLoading.
        mImageLoader.setPauseWork(false);
        int count = mListAdapter.getCount();
        // Only an empty adapter or one with a single entry triggers a load; with two or more items
        // refresh does nothing beyond unpausing.
        if (count == 0 || count == 1) {
            // A network state of 0 takes the offline path: the saved list is loaded synchronously
            // and the handler is signalled without any fetch.
            if (AppInfo.getNetworkState(mListView.getContext()) == 0) {
                if (showError) {
                    ExitHelper.showToast(mListView.getContext(), "请打开网络连接!");
                }
                mMaterials = ClipRegistry.getInstance().loadMaterials();
                handler.sendEmptyMessage(downloadMessageWhat);
            } else {
                // A non-null fetch result is saved for later offline use, and a null result falls
                // back to the saved copy, so the handler is signalled in both cases.
                BackgroundTask.execute(new Runnable() {
                    public void run() {
                        mMaterials = ProcessCache.fetchMaterials();
                        if (mMaterials != null) {
                            ClipRegistry.getInstance().saveMaterials(mMaterials);
                        } else {
                            mMaterials = ClipRegistry.getInstance().loadMaterials();
                        }

                        handler.sendEmptyMessage(downloadMessageWhat);
                    }
                });
            }
        }
    }

    /**
     * The loader null check lets this run after release; the adapter is cancelled either way.
     */
    public final void pauseLoading() {
        if (mImageLoader != null) {
            mImageLoader.setPauseWork(true);
            mImageLoader.clearQueue();
        }
        mListAdapter.cancel();
    }

    /**
     * After this the loader is null, so refresh must not be called on this panel again.
     */
    public final void release() {
        pauseLoading();
        mImageLoader.closeCache();
        mImageLoader = null;
    }

    public interface MaterialSelectListener {
        void onMaterialSelected(String font);
    }
}
