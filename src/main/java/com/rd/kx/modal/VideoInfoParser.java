package com.rd.kx.modal;

import android.content.Context;
import android.os.Bundle;

import com.rd.kx.MobileVideoSnapshot;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ParseJsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds video records: from the "video_info_key" Bundle a screen hands on, from the server's
 * JSON list, and (prepareVideo) probes a record's file before it is edited or shared.
 */
public final class VideoInfoParser {

	/** Told on a worker thread whether the video can be used. */
	public interface OnVideoReadyListener {
		void onVideoReady(boolean ready);
	}

	private VideoInfoParser() {
	}

	/** The record the Bundle holds, or null without one. */
	public static VideoInfo fromBundle(Bundle bundle) {
		return bundle == null ? null : new VideoInfo(bundle);
	}

	/** The videos of a server reply, in its order; entries that are not objects are skipped. */
	public static ArrayList<IVideoItemInfo> parse(Context context, JSONArray array) {
		ArrayList<IVideoItemInfo> videos = new ArrayList<IVideoItemInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				videos.add(ParseJsonUtils.ParseToVideoItem(json));
			}
		}
		return videos;
	}

	/**
	 * Reads the video's media parameters on a worker thread: ready when its file exists and the
	 * editor can open it.
	 */
	public static void prepareVideo(final VideoInfo video, final OnVideoReadyListener listener) {
		new Thread("prepareVideo") {
			@Override
			public void run() {
				boolean ready = video.getPath() != null && new File(video.getPath()).isFile()
						&& MobileVideoSnapshot.getMediaInfo(video.getPath(), video, new EffectSettings()) > 0;
				listener.onVideoReady(ready);
			}
		}.start();
	}

	/** The same for a video record (MainEntryActivity's lists): its file is probed. */
	public static void prepareVideo(VideoItem video, OnVideoReadyListener listener) {
		VideoInfo info = new VideoInfo();
		info.setPath(video.getPath());
		prepareVideo(info, listener);
	}
}
