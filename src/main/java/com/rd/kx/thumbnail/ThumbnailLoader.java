package com.rd.kx.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.rd.image.ImageLoader;
import com.rd.kx.modal.DraftItem;
import com.rd.kx.modal.VideoItem;

import java.io.File;

/**
 * Loads the thumbnails of videos into image views, with the lifecycle of the image loader
 * (caches, pause while a list flings, early exit, flush and close). The data is a video item (its
 * local file's first frame, else its thumbnail address), a path or address, or, once a video is
 * set with setVideoPath, a position in that video in milliseconds (the frame there). A draft
 * shows its file: a video's first frame, a GIF's first picture.
 */
public class ThumbnailLoader extends ImageLoader {

	/** The size of a list thumbnail, when none is given. */
	private static final int DEFAULT_WIDTH = 512, DEFAULT_HEIGHT = 288;

	private String videoPath;

	public ThumbnailLoader(Context context, int width, int height) {
		super(context, width, height);
	}

	/** Square thumbnails of this size. */
	public ThumbnailLoader(Context context, int size) {
		this(context, size, size);
	}

	public ThumbnailLoader(Context context) {
		this(context, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/** The video whose frames are loaded for positions given as numbers. */
	public void setVideoPath(String path) {
		videoPath = path;
	}

	@Override
	protected String keyOf(Object data) {
		if (data instanceof VideoItem) {
			return super.keyOf(sourceOf((VideoItem) data));
		}
		if (data instanceof DraftItem) {
			return super.keyOf(String.valueOf(((DraftItem) data).getFile()));
		}
		if (data instanceof Number && videoPath != null) {
			return videoPath + "#" + ((Number) data).longValue();
		}
		return super.keyOf(data);
	}

	@Override
	protected Bitmap produce(Object data, File download) {
		if (data instanceof VideoItem) {
			return super.produce(sourceOf((VideoItem) data), download);
		}
		if (data instanceof DraftItem) {
			return super.produce(String.valueOf(((DraftItem) data).getFile()), download);
		}
		if (data instanceof Number && videoPath != null) {
			Bitmap frame = videoFrame(videoPath, ((Number) data).longValue() * 1000L);
			return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return super.produce(data, download);
	}

	/** The item's local file, or its thumbnail's address when it has no file here. */
	private static String sourceOf(VideoItem item) {
		String path = item.getPath();
		if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
			return path;
		}
		String thumbnail = item.getThumbnail();
		return TextUtils.isEmpty(thumbnail) ? String.valueOf(path) : thumbnail;
	}
}
