package com.rd.upload;

import android.content.Context;
import android.content.Intent;

import com.rd.common.UserManager;
import com.rd.model.VideoPlatform;
import com.rd.net.HttpUploader;
import com.rd.net.JsonResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a video file, on a worker thread, to the video server for the platform that will host
 * it. The progress goes out as the broadcast named by {@link #setTag(String)} (String extra
 * "progress": "准备上传", "上传中 n%", "上传完成" or "上传失败"; int extra "progressint": n), and
 * the end as the broadcast "上传完成后刷新适配器数据" (boolean extra "pro": whether it went well).
 */
public final class PlatformUploader {

	private static final String UPLOAD_URL = "http://video-api.example/openapi/upfile/upload";

	/** Told how an upload goes; the hooks are called on the upload's worker thread. */
	public interface Listener {
		/**
		 * The upload ended.
		 * 
		 * @param fidOrUrl on success, the file id followed by ".rd" for the RD platform, else
		 *            the video's id on its platform
		 * @return whether the video was registered afterwards
		 */
		boolean onUploadAndSharePost(boolean isSuccess, String fidOrUrl);

		void onUploadStateChanged(boolean isStart);

		void onUploadProgress(long size);

		void onUploadStatusChanged(String vId, String object);

		void onLog(String log);
	}

	private static String tag = "uploading上传进度";

	private final Context context;
	private final VideoPlatform platform;
	private Listener listener;

	private PlatformUploader(Context context, VideoPlatform platform) {
		this.context = context;
		this.platform = platform;
	}

	/** The action of the progress broadcast. */
	public static void setTag(String action) {
		tag = action;
	}

	/**
	 * @return the uploader for the platform, or null when videos cannot go there
	 */
	public static PlatformUploader create(Context context, VideoPlatform platform) {
		if (platform == null) {
			return null;
		}
		return new PlatformUploader(context, platform);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Starts sending the file.
	 * 
	 * @param params the fields sent with it (guid, touxiang_url, touxiang_parh, upload_info,
	 *            fileid, vtime)
	 * @param id the video's local id
	 * @return false when there is no such file
	 */
	public boolean uploadVideo(HashMap<String, String> params, final String path, final long id,
			String defaultTitle, String title, String shareText) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		final List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			fields.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
		}
		fields.add(new BasicNameValuePair("platform", platform.toString()));
		fields.add(new BasicNameValuePair("title", title == null || title.length() == 0 ? defaultTitle : title));
		fields.add(new BasicNameValuePair("sharetext", shareText == null ? "" : shareText));
		final String uploadInfo = params.get("upload_info");
		UserManager.getInstance().setUploadingId(id);
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(fields, path, id, uploadInfo);
			}
		}, "PlatformUploader").start();
		return true;
	}

	void upload(List<NameValuePair> fields, String path, long id, String uploadInfo) {
		if (listener != null) {
			listener.onUploadStateChanged(true);
			listener.onUploadStatusChanged(Long.toString(id), uploadInfo == null ? "" : uploadInfo);
			listener.onLog("upload " + path + " to " + platform);
		}
		broadcastProgress("准备上传", 0);
		List<NameValuePair> files = new ArrayList<NameValuePair>();
		files.add(new BasicNameValuePair("file", path));
		String content = HttpUploader.upload(UPLOAD_URL, files,
				fields.toArray(new NameValuePair[fields.size()]), new HttpUploader.ProgressListener() {
					private int lastPercent = -1;

					@Override
					public void onProgress(long sent, long total) {
						int percent = total > 0 ? (int) (sent * 100 / total) : 0;
						if (percent != lastPercent) {
							lastPercent = percent;
							if (listener != null) {
								listener.onUploadProgress(sent);
							}
							broadcastProgress("上传中 " + percent + "%", percent);
						}
					}
				});
		String result = null;
		if (content != null) {
			try {
				JsonResponse response = new JsonResponse(content);
				if (response.getInt("code") == 0) {
					JSONObject data = response.getJSONObject("data");
					result = platform == VideoPlatform.RD ? data.getString("fid") + ".rd" : data
							.getString("vid");
				} else if (listener != null) {
					listener.onLog("upload refused: " + response.optString("message"));
				}
			} catch (JSONException e) {
				if (listener != null) {
					listener.onLog("upload reply unreadable: " + content);
				}
			}
		}
		boolean ok = result != null;
		boolean registered = false;
		if (listener != null) {
			registered = listener.onUploadAndSharePost(ok, result);
			listener.onUploadStateChanged(false);
		}
		broadcastProgress(ok ? "上传完成" : "上传失败", ok ? 100 : 0);
		if (context != null) {
			Intent done = new Intent("上传完成后刷新适配器数据");
			done.putExtra("pro", registered);
			context.sendBroadcast(done);
		}
	}

	void broadcastProgress(String progress, int percent) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(tag);
		intent.putExtra("progress", progress);
		intent.putExtra("progressint", percent);
		context.sendBroadcast(intent);
	}
}
