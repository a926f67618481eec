package com.rd.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.LruCache;

/**
 * The media store's own thumbnails of its pictures and videos, by item id, kept in a small memory
 * cache.
 */
public final class ThumbnailLoader {
	private static ThumbnailLoader instance;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 32)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private ThumbnailLoader() {
	}

	public static synchronized ThumbnailLoader getInstance() {
		if (instance == null) {
			instance = new ThumbnailLoader();
		}
		return instance;
	}

	/**
	 * @param id    the item's id in the media store
	 * @param kind  MediaStore's thumbnail kind (1 mini, 2 full screen, 3 micro)
	 * @param video whether the item is a video (else a picture)
	 * @return the thumbnail, null when the store has none
	 */
	public Bitmap loadThumbnail(ContentResolver resolver, long id, int kind, boolean video) {
		String key = (video ? "v" : "i") + id + "/" + kind;
		Bitmap bitmap = cache.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		bitmap = video ? MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, null)
				: MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kind, null);
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
		return bitmap;
	}
}
