/*
 * Uploads one video to a platform and then shares it. The item, the share text and the original
 * path are kept in singleton fields between asynchronous steps. uploadAndShare either uses SIMI
 * directly or asks the server which platform to use; RD items first go through a status request.
 * doUploadWhileForcePlatform then starts a PlatformUploader with this object as its listener. The
 * uploader reports back through onUploadAndSharePost, which stores the resulting video id, file id
 * and upload status through VideoListManager, shares the video and clears the fields. Because the
 * state lives in fields, starting a second upload before the first finishes overwrites it. init
 * must run first, since every step uses context.
 */
package com.rd.video.upload;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.common.FileUtils;
import com.rd.common.Logger;
import com.rd.common.UserManager;
import com.rd.net.HttpCallback;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.lib.storage.AppInfo;
import com.rd.model.VideoPlatform;
import com.rd.net.JsonResponse;
import com.rd.upload.AuthStore;
import com.rd.upload.PlatformUploader;
import com.web.api.VideoApi;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoUploader implements PlatformUploader.Listener {
	private static VideoUploader instance = null;
	private Platform sinaPlatform;
	/**
	 * The video being uploaded; set by uploadAndShare and set back to null when an upload ends or
	 * fails.
	 */
	private VideoItem videoItem;
	private String shareText;
	private String originalVideoPath;
	/**
	 * Applies to the next completed upload only; onUploadAndSharePost deletes the uploaded file
	 * and then resets this flag.
	 */
	private boolean deleteOnFinish;
	private Context context;

	public static VideoUploader getInstance() {
		if (null == instance)
			instance = new VideoUploader();
		return instance;
	}

	private VideoUploader() {
		PlatformUploader.setTag("uploading上传进度");
	}

	/**
	 * Keeps the application context so the singleton holds no activity. sinaPlatform stays null
	 * when ShareSDK lists no Sina Weibo entry; getUserName2 and getUserIcon2 then give their
	 * defaults when no user is logged in.
	 */
	public final VideoUploader init(Context context) {
		this.context = context.getApplicationContext();
		// Failures while listing ShareSDK platforms are only logged; if several entries carry the
		// Sina Weibo name, the last one is kept.
		try {
			for (Platform platform : ShareSDK
					.getPlatformList(this.context)) {
				if (platform.getName().equals(SinaWeibo.NAME))
					sinaPlatform = platform;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * For SIMI the result tells whether the upload started. For other platforms it is what
	 * setForceVideoPlatform returns before the server answers; the upload itself starts later, in
	 * onSuccess.
	 */
	public final boolean uploadAndShare(VideoItem item, String filePath,
			String shareText, String originalVideoPath) {
		videoItem = item;
		this.shareText = shareText;
		this.originalVideoPath = originalVideoPath;
		Logger.log(".uploadVideoAndShare." + item.getTitle() + " upfilepath:"
				+ filePath + "..." + FileUtils.getFileSizeMb(filePath)
				+ "..." + videoItem.getPlatform().toString()
				+ "strOriginVideoPath:" + originalVideoPath);
		boolean result = false;
		// SIMI skips the server query; if the upload does not start, the shared upload state is
		// set back to false.
		if (videoItem.getPlatform() == VideoPlatform.SIMI) {
			result = doUploadWhileForcePlatform();
			if (!result)
				UserManager.getInstance().setUploadState(false);
		} else {
			result = VideoApi.setForceVideoPlatform(new HttpCallback() {
						@Override
						public void onSuccess(String content) {
							Logger.log("UploadInfoHandler.setForceVideoPlatform->content"
											+ content);
							// An empty answer keeps the item's current platform; otherwise the
							// text is turned into a platform with VideoPlatform.valueBy.
							if (!TextUtils.isEmpty(content))
								videoItem.setPlatform(VideoPlatform
										.valueBy(content));
							if (videoItem.getPlatform() == VideoPlatform.RD)
								checkRdStatusThenUpload();
							else {
								boolean reUpload = doUploadWhileForcePlatform();
								Logger.log("setForceVideoPlatform->doUploadVideoWhileForcePlatform->"
												+ reUpload);
								if (!reUpload)
									UserManager.getInstance().setUploadState(false);
							}
						}

						@Override
						public void onFailure(Throwable error,
								String strMsg) {
							super.onFailure(error, strMsg);
							Logger.log("setForceVideoPlatform->onFailure "
									+ error.getMessage() + " content "
									+ strMsg);
							// On failure the item is marked with its current upload status, and
							// all per-upload fields are cleared before anything else can read
							// them.
							VideoListManager
									.getInstance()
									.markUploading(
											videoItem.getId() + "",
											videoItem.getUploadStatus());
							videoItem.cleanUp();
							videoItem = null;
							VideoUploader.this.shareText = null;
							VideoUploader.this.originalVideoPath = null;
						}
					});
		}

		return result;
	}

	/**
	 * Returns what getVideoStatus returns. The response body is not read; success only clears the
	 * upload status and starts the upload, so the upload_info parameter is sent empty.
	 */
	protected final boolean checkRdStatusThenUpload() {
		boolean doCheckStatus = VideoApi.getVideoStatus(
				videoItem.getFid(),
				new HttpCallback() {
					@Override
					public void onSuccess(String content) {
						videoItem.setUploadStatus("");
						boolean reUpload = doUploadWhileForcePlatform();
						if (!reUpload) {
							String errorInfo = getClass().getName()
									+ "doUploadVideoWhileForcePlatform()："
									+ "re=" + reUpload + videoItem.getPlatform();
							Logger.log("weibohandler.", errorInfo);
							Logger.log(errorInfo);
							// reUpload is false on this branch, so this sets the shared upload
							// state to false.
							UserManager.getInstance().setUploadState(reUpload);
						}
					}

					@Override
					public void onFailure(Throwable error, String strMsg) {
						super.onFailure(error, strMsg);
						Logger.log("doGetVideoStatusFormRD->onFailure");
						VideoListManager
								.getInstance()
								.markUploading(videoItem.getId() + "",
										videoItem.getUploadStatus());
						videoItem.cleanUp();
						videoItem = null;
					}
				});
		return doCheckStatus;
	}

	protected final boolean doUploadWhileForcePlatform() {
		boolean ret = false;
		String title = videoItem.getTitle();
		// A null, empty or whitespace-only title becomes the fixed placeholder title; any other
		// title is trimmed, e.g. "  Trip " becomes "Trip".
		if ((TextUtils.isEmpty(title))) {
			title = "无标题";
		} else {
			title = title.trim();
			if (title.length() == 0)
				title = "无标题";
		}
		videoItem.setTitle(title);
		// The upload is attributed to the logged-in user's id.
		videoItem.setGuid(UserSession.getUserId());
		PlatformUploader uploadVideo = PlatformUploader.create(context, videoItem.getPlatform());
		Logger.log("weibohandler->doUploadVideoWhileForcePlatform->"
				+ videoItem.getPlatform().toString());
		// With no uploader for this platform, the per-upload fields are cleared and false is
		// returned, so no listener callback will follow.
		if (uploadVideo != null) {
			uploadVideo.setListener(this);
		} else {
			Logger.log("weiboHandle->doUploadVideoWhileForcePlatform->uploadVide==null");
			videoItem.cleanUp();
			videoItem = null;
			shareText = null;
			originalVideoPath = null;
			return false;
		}
		String headPath = "";
		// headPath stays empty when no jpg path can be built.
		try {
			headPath = MediaUtils.getJpgPath("rd-tx");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shots are created from the original video path, not from the path being uploaded.
		videoItem.createShots(originalVideoPath);
		// The thumbnail is copied to a download path; the copied path is not put into the request
		// parameters.
		if (!TextUtils.isEmpty(videoItem.getThumbnail())) {
			String thumbnailPath = MediaUtils.buildDownloadPath("rd-sl1",
					"jpg");
			VideoItem.copyFile(videoItem.getThumbnail(), thumbnailPath);
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("guid", videoItem.getGuid());
		params.put("touxiang_url", videoItem.getHead());
		params.put("touxiang_parh", headPath);
		params.put("upload_info", videoItem.getUploadStatus());
		params.put("fileid", videoItem.getFid());
		// Duration in milliseconds becomes whole seconds by integer division, e.g. 65432 ms gives
		// "65".
		params.put("vtime", Long.toString(videoItem.getDuration() / 1000L));
		Logger.log("doUploadVideoWhileForcePlatform. uploader."
				+ uploadVideo.toString() + "网络...."
				+ AppInfo.getNetworkType(context));
		ret = uploadVideo.uploadVideo(params, videoItem.getPath(), videoItem.getId(),
				context.getString(ResIds.StringIds.defaultTitle),
				TextUtils.isEmpty(videoItem.getTitle()) ? context.getString(ResIds.StringIds.defaultTitle)
						: videoItem.getTitle(), shareText);
		// Only a started upload records its path in UserManager.
		if (ret)
			UserManager.getInstance().setUploadedPath(videoItem.getPath());
		else
			Logger.log("weiboHandle->doUploadVideoWhileForcePlatform->uploadVideo ->false");
		return ret;
	}

	/**
	 * The share uses the token saved in AuthStore and the share text stored by uploadAndShare.
	 */
	private void shareToPlatform(final VideoPlatform platform, String fid) {
		String token = (String) AuthStore.load(context).get(
				"token");
		VideoApi.shareVideo(platform, fid, shareText, token);
	}

	/**
	 * Returns the raw server response of VideoApi.addExtraInfo, built from the item's account,
	 * platform, ids, title, duration, shots and thumbnail; the caller parses it as JSON.
	 */
	private String addExtraInfo(VideoItem item) {
		ShareSDK.initSDK(context);
		AuthStore.load(context);
		try {
			@SuppressWarnings("unused")
			String fCachePath = MediaUtils.getJpgPath(videoItem.getFid()
					+ "-tx");
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserSession.getInstance();
		int user = UserSession.getAccountId();
		VideoPlatform platform = item.getPlatform();
		String vid = item.getVid();
		String fid = item.getFid();
		item.getAuthor();
		item.getHead();
		item.getLocation("");
		return VideoApi.addExtraInfo(context, user, platform, vid, fid,
				item.getTitle(""), String.valueOf(item.getLDuration()),
				videoItem.getVideoShots(), item.getThumbnail());
	}

	@Override
	public boolean onUploadAndSharePost(boolean isSuccess, String fidOrFmp4Url) {
		boolean result = true;
		VideoListManager.getInstance().initialize(context);
		// isNew is computed before the item changes: it is true only for an item that was neither
		// edited nor recorded.
		boolean isNew = !videoItem.isEdited() && !videoItem.isRecorded();
		if (isSuccess) {
			if ((TextUtils.isEmpty(fidOrFmp4Url))) {
				result = false;
				videoItem.setVid("");
				videoItem.setCheck(1);
			} else {
				videoItem.setCheck(0);
				if (fidOrFmp4Url.endsWith(".rd")) {
					// The id is the text before the first dot, e.g. "abc123.rd" gives "abc123" and
					// "a.b.rd" gives "a"; it is used as both the vid and the fid.
					String VideoId = fidOrFmp4Url.substring(0, fidOrFmp4Url.indexOf("."));
					videoItem.setVid(VideoId);
					videoItem.setFid(VideoId);
					JSONObject jSONObject = new JSONObject();
					try {
						jSONObject.put(("uploadFileid"),
								videoItem.getFid());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// The upload status is stored as JSON such as {"uploadFileid":"abc123"}.
					videoItem.setUploadStatus(jSONObject.toString());
					try {
						VideoListManager.getInstance().updateVidPlatform(videoItem.getId(), videoItem.getVid(), videoItem.getPlatform());
						VideoListManager.getInstance().updateAuthor(videoItem.getId(), videoItem.getAuthor(), videoItem.getHead());
						VideoListManager.getInstance().updateLocation(videoItem.getId(), videoItem.getLocation(""));
						VideoListManager.getInstance().updateUploadStatus(videoItem.getId(), videoItem.getUploadStatus());
					} catch (Exception e) {
						e.printStackTrace();
					}
					String fid = videoItem.getFid();
					videoItem.getPlatform();
					AvatarUploader.upload(context, fid);
					shareToPlatform(videoItem.getPlatform(), videoItem.getFid());
				} else {
					videoItem.setVid(fidOrFmp4Url);
					String resultStr = addExtraInfo(videoItem);
					try {
						String tag = "WeiboHandler";
						String msg = "onUploadAndSharePost addExtraInfoTo56Show result:"
								+ resultStr;
						Logger.log(tag, msg);
						JsonResponse jsonResponse = null;
						// An empty response is turned into a JSONException, so it takes the same
						// path as a response that cannot be parsed: result becomes false.
						if (!TextUtils.isEmpty(resultStr))
							jsonResponse = new JsonResponse(resultStr);
						else {
							Logger.log("WeiboHandler addExtraInfoTo56Show result:empty");
							throw new JSONException("empty string!");
						}
						int code = jsonResponse.getInt("code");
						Logger.log("WeiboHandler addExtraInfoTo56Show result:" + code);
						// Only code 0 stores the new fid and shares the video; any other code
						// returns false but keeps the vid set above.
						if (code == 0) {
							try {
								JSONObject data = jsonResponse.getJSONObject("data");
								videoItem.setFid(data.getString("fid"));
								JSONObject object = new JSONObject();
								try {
									object.put("uploadFileid", videoItem.getFid());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								videoItem.setUploadStatus(object.toString());
								VideoListManager.getInstance().updateVidPlatform(videoItem.getId(), videoItem.getVid(), videoItem.getPlatform());
								VideoListManager.getInstance().updateAuthor(videoItem.getId(), videoItem.getAuthor(), videoItem.getHead());
								VideoListManager.getInstance().updateLocation(videoItem.getId(), videoItem.getLocation(""));
								VideoListManager.getInstance().updateUploadStatus(videoItem.getId(), videoItem.getUploadStatus());
								// SIMI items are marked checked, with check value 2, both on the
								// item and in the list by their vid.
								if (videoItem.getPlatform() == VideoPlatform.SIMI) {
									videoItem.setCheck(2);
									VideoListManager.getInstance().markCheckedByVid(videoItem.getPlatform(), videoItem.getVid());
								}
								shareToPlatform(videoItem.getPlatform(), videoItem.getFid());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							result = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = false;
					}
				}
			}
		} else {
			result = false;
			videoItem.setVid("");
			videoItem.setCheck(1);
		}
		// Runs for every outcome, so failed uploads are saved too, with vid "" and check 1.
		VideoListManager.getInstance().updateItem(videoItem, videoItem.getId(), isNew, originalVideoPath);
		// The uploaded file is deleted once, and the flag is reset so the next upload keeps its
		// file.
		if (deleteOnFinish) {
			MediaUtils.deleteFile(videoItem.getPath());
			deleteOnFinish = false;
		}
		if (videoItem != null) {
			videoItem.cleanUp();
			videoItem = null;
		}
		return result;
	}

	/**
	 * Returns the session user name when logged in, else the Sina Weibo name when that platform is
	 * valid, and falls back to defaultName when the chosen name is empty.
	 */
	public final String getUserName2(String defaultName) {
		String name = "";
		UserSession.getInstance();
		if (UserSession.isLoggedIn()) {
			UserSession.getInstance();
			name = UserSession.getUserName();
		} else if (sinaPlatform != null && sinaPlatform.isValid())
			name = sinaPlatform.getDb().getUserName();
		if (!TextUtils.isEmpty(name))
			return name;
		else
			return defaultName;
	}

	/**
	 * Login is judged here by a non-empty user id rather than isLoggedIn; returns an empty string
	 * when neither the session nor Sina Weibo supplies an icon.
	 */
	public final String getUserIcon2() {
		String url = "";
		UserSession.getInstance();
		String userId = UserSession.getUserId();
		if (!"".equals(userId)) {
			url = UserSession.getAvatarUrl();
		} else {
			if (sinaPlatform != null && sinaPlatform.isValid())
				url = sinaPlatform.getDb().getUserIcon();
		}
		return url;
	}

	@Override
	public void onUploadStateChanged(boolean isStart) {
		UserManager.getInstance().setUploadState(isStart);
	}

	@Override
	public void onUploadProgress(long size) {
		UserManager.getInstance().setUploadProgress(size);
	}

	@Override
	public void onUploadStatusChanged(String vId, String object) {
		VideoListManager.getInstance().markUploading(vId, object);
	}

	@Override
	public void onLog(String log) {
		Logger.log(log);
	}

	/**
	 * Must be set before the upload completes to take effect; it applies to that completion only.
	 */
	public final void setDeleteOnFinish(boolean deleteOnFinish) {
		this.deleteOnFinish = deleteOnFinish;
	}
}
