/*
 * Holds one video's data, filled either from server fields through the setters or around a local
 * GalleryVideo given to the constructor or setSource. When a source is set, getters such as
 * getPath, getId, getDuration, getLatitude and getDate read it first and fall back to the item's
 * own fields, while getTitle, getVideoUrl and getDurationFormated copy its values into fields. The
 * item moves between screens as a Parcel, whose writeToParcel and CREATOR must keep the same field
 * order, or as a Bundle from toBundle. Frames from a local file become up to three shot images in
 * the app cache, which cleanUp deletes unless the cache is retained.
 */
package com.rd.kx.modal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.rd.common.AppCacheDir;
import com.rd.common.BitmapSaver;
import com.rd.common.Logger;
import com.rd.kx.utils.MediaUtils;
import com.rd.gallery.GalleryVideo;
import com.rd.lib.storage.AppInfo;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.EncodeConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 视频信息对象，可由服务器数据或本地视频文件（GalleryVideo）构建。
 */
@SuppressLint("DefaultLocale") public class VideoItem implements Parcelable,
		IVideoItemInfo, Cloneable {
	/**
	 * 时间
	 */
	private java.lang.String time;
	/**
	 * 发布时间
	 */
	private java.lang.String pubTime;

	/**
	 * 头像
	 */
	private java.lang.String head;

	/**
	 * 作者名字
	 */
	private java.lang.String author;
	/**
	 * 视频URL
	 */
	private java.lang.String videoUrl;

	private java.lang.String shareUrl;
	/**
	 * 时长，以毫秒为单位
	 */
	private long duration;

	/**
	 * 经度，纬度
	 */
	private double longitude;
	private double latitude;
	/**
	 * 视频标题
	 */
	private java.lang.String title;
	/**
	 * 视频详情
	 */
	private java.lang.String description;
	/**
	 * 点赞数
	 */
	private int zan = -1;

	/**
	 * 是否已点过赞
	 */
	private boolean alreadyZan;

	/**
	 * 踩
	 */
	private int cai;
	/**
	 * 喜欢数
	 */
	private int like;
	/**
	 * 评论数
	 */
	private int cmtCount = -1;

	/**
	 * Text forms of the coordinates; setCoordinates keeps them in step with the doubles, while
	 * setLon and setLat change only these strings.
	 */
	private String lon;

	private String lat;

	/**
	 * 距离
	 */
	private String distance;
	/**
	 * 收藏时间
	 */
	private String favoriteTime;

	private String thumbnail;

	/**
	 * An explicit date that getDate prefers over the source's date taken.
	 */
	private Date date;

	// 是否被隐藏
	private boolean hidden = false;

	private String location;

	/**
	 * Starts as "0"; isValidVid looks at fid, not at this value.
	 */
	private String vid = "0";

	private String videolabel;

	@Override
	public String getVideolabel() {
		return videolabel;
	}

	@Override
	public void setVideolabel(String videolabel) {
		this.videolabel = videolabel;
	}

	/**
	 * Written to a Parcel by its ordinal, so it must not be null when writeToParcel runs.
	 */
	private VideoPlatform platform = VideoPlatform.RD;

	/**
	 * createShots writes indexes 0 to 2, so any array given to setVideoShots must have at least
	 * three slots.
	 */
	private String[] videoShots = new String[3];

	private String videoTypeIds;

	private String videoTypes;

	private int width;

	private int height;

	/**
	 * Local path used when no source is set; createVideoShots reads this field directly.
	 */
	private String path = "";

	private boolean edited = false;

	private boolean recorded = false;

	public boolean selected;

	public String extra;

	public boolean marked;

	private final String tag = VideoItem.class.getSimpleName();

	/**
	 * While set, it overrides several of this item's own fields in the getters; cleanUp sets it
	 * back to null.
	 */
	private GalleryVideo source;

	/**
	 * 点赞状态，是否已赞过，true表示是；
	 */
	private boolean favorited;

	public final void setSource(GalleryVideo item) {
		this.source = item;
	}

	private Runnable runnable;

	/**
	 * Stores the runnable only when none is held and returns false otherwise, so a second caller
	 * cannot attach its own until clearRunnable runs.
	 */
	public final boolean trySetRunnable(Runnable runnable) {
		if (this.runnable != null)
			return false;
		this.runnable = runnable;
		return true;
	}

	public final Runnable getRunnable() {
		return runnable;
	}

	public final void clearRunnable() {
		if (runnable != null)
			runnable = null;
	}

	/**
	 * 是否选中
	 */
	private int check;

	// 格式化之前的发表时间
	private String formattime;
	// 格式化之后的评论数、播放数
	private String formatcount;
	// 关注状态 0 未关注 1关注
	private int idol;

	@Override
	public int getCheck() {
		return check;
	}

	@Override
	public void setCheck(int check) {
		this.check = check;
	}

	/**
	 * Duration in whole seconds when set explicitly; zero means getLDuration derives it from the
	 * millisecond duration.
	 */
	private int lDuration = 0;

	@Override
	public long getLDuration() {
		// Example: with lDuration 0 and getDuration() 65400 ms, integer division gives 65; any
		// nonzero lDuration is returned as is.
		return lDuration == 0 && getDuration() > 0 ? getDuration() / 1000
				: lDuration;
	}

	@Override
	public void setLDuration(int duration) {
		this.lDuration = duration;
	}

	/**
	 * Scans the shots in order and returns the first non-empty one that begins with "http", so a
	 * remote shot wins over the thumbnail field. Local file paths in the shots are skipped, and
	 * with none found the thumbnail field is returned, which may be null.
	 */
	@Override
	public String getValidThumbnailUrl() {
		String head = getThumbnail();
		String[] shots = getVideoShots();
		if (shots != null) {
			for (int i = 0; i < shots.length; i++) {
				if (!TextUtils.isEmpty(shots[i])
						&& shots[i].startsWith("http")) {
					return shots[i];
				}
			}
		}
		return head;
	}

	@Override
	public String getTitle(String emptyValue) {
		// Copies the source's title into the field the first time the field is empty, so later
		// calls keep returning it even after cleanUp drops the source.
		if ((title == null || title.equals("")) && source != null) {
			title = source.getTitle();
		}
		return !TextUtils.isEmpty(title) ? title : emptyValue;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDurationFormated() {
		// Refreshes the stored duration from the source as a side effect, so a later writeToParcel
		// carries the source's value.
		if (source != null) {
			duration = source.getDuration();
		}
		return MediaUtils.formatDuration(duration);
	}

	private long updateTime;

	@Override
	public long getUpdateTime() {
		return updateTime;
	}

	@Override
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getTime() {
		return time;
	}

	@Override
	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String getThumbnail() {
		return thumbnail;
	}

	@Override
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public String getVideoUrl() {
		// Filled once and cached: from the source's path when there is a source, otherwise "".
		// Setting null through setVideoUrl makes the next call fill it again.
		if (videoUrl == null) {
			if (source != null)
				videoUrl = source.getPath();
			else
				videoUrl = "";
		}
		return videoUrl;
	}

	@Override
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	@Override
	public String getVideoShareUrl() {
		return shareUrl;
	}

	@Override
	public void setVideoShareUrl(String str) {
		shareUrl = str;
	}

	private String guid;

	private String uploadStatus;

	private String fid;

	private long id = 0;

	@Override
	public long getId() {
		// A source's id takes precedence over the id set with setId.
		return source != null ? source.getId() : id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getFid() {
		return fid;
	}

	@Override
	public void setFid(String fid) {
		// Null and empty both become "", so once this setter has run getFid does not return null.
		if (TextUtils.isEmpty(fid))
			this.fid = "";
		else
			this.fid = fid;
	}

	@Override
	public String getUploadStatus() {
		return uploadStatus;
	}

	@Override
	public void setUploadStatus(String uploadStatus) {
		if (TextUtils.isEmpty(uploadStatus))
			this.uploadStatus = "";
		else
			this.uploadStatus = uploadStatus;
	}

	public final String getPath() {
		// The source's path takes precedence over the path set with setPath.
		return source != null ? source.getPath() : path;
	}

	private Bitmap thumbnailBitmap;

	public final Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public final void setThumbnailBitmap(Bitmap thumbnail) {
		this.thumbnailBitmap = thumbnail;
	}

	public final String getTitleOrEmpty() {
		return getTitle("");
	}

	public final String getFileName() {
		// Takes the last name segment of getPath; an empty path gives an empty name.
		return new File(getPath()).getName();
	}

	public final boolean isEdited() {
		return edited;
	}

	public final void setEdited(boolean edited) {
		this.edited = edited;
	}

	public final boolean isRecorded() {
		return recorded;
	}

	@Override
	public String toString() {
		return getPath();
	}

	public final void setRecorded(boolean recorded) {
		this.recorded = recorded;
	}

	public VideoItem() {

	}

	public VideoItem(GalleryVideo item) {
		this();
		source = item;
		// the time as the list of the user's videos keeps it: ms, as text
		time = String.valueOf(item.getDateTaken());
	}

	@Override
	public long getDuration() {
		return source != null ? source.getDuration() : duration;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 本地文件路径
	 * 
	 * @param path
	 */
	public final void setPath(String path) {
		this.path = path;
	}

	public final void setTitleLocal(String title) {
		this.title = title;
	}

	/**
	 * 时长，以毫秒为单位
	 * 
	 * @param duration
	 */
	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	public final Date getDate() {
		// Order of preference: the explicit date, then the source's date taken, then null;
		// getDateMillis turns the null case into 0.
		return date != null ? date
				: source != null ? new Date(source.getDateTaken()) : null;
	}

	public final void setDate(Date dt) {
		date = dt;
	}

	public final long getDateMillis() {
		Date dt = getDate();
		return dt != null ? dt.getTime() : 0;
	}

	@Override
	public String getAuthor() {
		// A null or empty author falls back to a fixed display name, so this never returns an
		// empty string.
		return (author == null || "".equals(author)) ? "秀友" : author;
	}

	@Override
	public void setAuthor(String mAuthor) {
		this.author = mAuthor;
	}

	public final String getLocationText() {
		return location;
	}

	public final double getLatitude() {
		return source != null ? source.getLatitude() : latitude;
	}

	public final double getLongitude() {
		return source != null ? source.getLongitude() : longitude;
	}

	/**
	 * Keeps the numeric and text forms of both coordinates in step; the doubles are what
	 * getLatitude and getLongitude return when no source is set.
	 */
	public final void setCoordinates(double lat, double lng) {
		latitude = lat;
		this.lat = Double.toString(lat);
		longitude = lng;
		this.lon = Double.toString(lng);
	}

	/**
	 * Reads through the getters, so a source's values win over the item's own fields. The date key
	 * is left out when getDate is null, and the captions and effects flag travel only in this
	 * Bundle, never in the Parcel.
	 */
	public final Bundle toBundle() {
		Bundle b = new Bundle();
		b.putLong("video_id", getId());
		b.putString("video_vid", getVid());
		// the upload's id, which tells an uploaded video (isValidVid) on the next screen
		b.putString("video_fid", getFid());
		b.putString("video_share_url", getVideoShareUrl());
		b.putSerializable("share_platform", getPlatform());
		b.putString("video_path", getPath());
		b.putString("video_title", getTitle(""));
		b.putString("video_author", getAuthor());
		Date date = getDate();
		if (date != null) {
			b.putLong("video_date", date.getTime());
		}
		b.putString("mTime", getTime());
		b.putString("video_location", location);
		b.putInt("video_width", getWidth());
		b.putInt("video_height", getHeight());
		b.putLong("video_duration", getDuration());
		b.putLong("video_lduration", this.getLDuration());
		b.putBoolean("edited_status", edited);
		b.putBoolean("record_status", recorded);
		b.putDouble("video_loc_latitude", getLatitude());
		b.putDouble("video_loc_longitude", getLongitude());
		b.putString("mguid", getGuid());
		b.putString("formattime", getFormattime());
		b.putParcelableArrayList("video_words", words);
		b.putBoolean("video_has_effects", hasEffects);
		return b;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so arrays, lists and the source stay shared;
		// copy() separates the ones it needs.
		return super.clone();
	}

	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
		@Override
		public VideoItem createFromParcel(Parcel source) {
			// Reads fields in exactly the order writeToParcel writes them; Parcel values carry no
			// names, so adding, removing or moving a field on one side only shifts every later
			// read. Fields such as path, date, source, edited and recorded are not carried, so an
			// unparceled item reports an empty path.
			VideoItem item = new VideoItem();
			item.time = source.readString();
			item.setPubTime(source.readString());
			item.head = source.readString();
			item.author = source.readString();
			item.videoUrl = source.readString();
			item.shareUrl = source.readString();
			item.duration = source.readLong();
			item.lon = source.readString();
			item.lat = source.readString();
			item.location = source.readString();
			item.title = source.readString();
			item.thumbnail = source.readString();
			item.description = source.readString();
			item.vid = source.readString();
			item.check = source.readInt();
			item.zan = source.readInt();
			item.cai = source.readInt();
			item.like = source.readInt();
			item.cmtCount = source.readInt();
			item.id = source.readLong();
			item.videoshotTimes = source.createLongArray();
			// Pairs with the ordinal that writeToParcel writes for the platform.
			item.platform = VideoPlatform.valueOf(source.readInt());
			item.videoShots = source.createStringArray();
			item.viewCount = source.readString();
			item.videoTypes = source.readString();
			item.updateTime = source.readLong();
			item.videoTypeIds = source.readString();
			item.lDuration = source.readInt();
			item.guid = source.readString();
			// Goes through the setters so a null fid or upload status becomes "".
			item.setFid(source.readString());
			item.setUploadStatus(source.readString());
			item.width = source.readInt();
			item.height = source.readInt();
			item.formattime = source.readString();// 发表时间
			return item;
		}

		@Override
		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes below must match createFromParcel field for field.
		dest.writeString(this.time);
		dest.writeString(this.pubTime);
		dest.writeString(this.head);
		dest.writeString(this.author);
		dest.writeString(this.videoUrl);
		dest.writeString(this.shareUrl);
		dest.writeLong(this.duration);
		dest.writeString(this.lon);
		dest.writeString(this.lat);
		dest.writeString(this.location);
		dest.writeString(this.title);
		dest.writeString(this.thumbnail);
		dest.writeString(this.description);
		dest.writeString(this.vid);
		dest.writeInt(this.check);
		dest.writeInt(this.zan);
		dest.writeInt(this.cai);
		dest.writeInt(this.like);
		dest.writeInt(this.cmtCount);
		dest.writeLong(this.id);
		dest.writeLongArray(this.videoshotTimes);
		dest.writeInt(this.platform.ordinal());
		dest.writeStringArray(this.videoShots);
		dest.writeString(this.viewCount);
		dest.writeString(this.videoTypes);
		dest.writeLong(this.updateTime);
		dest.writeString(this.videoTypeIds);
		dest.writeInt(this.lDuration);
		dest.writeString(this.guid);
		dest.writeString(this.fid);
		dest.writeString(this.uploadStatus);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeString(this.formattime);// 发表时间
	}

	@Override
	public boolean isValidVid() {
		// Checks fid, not vid: an item counts as uploaded when fid is non-empty and not "0".
		return !TextUtils.isEmpty(fid) && !fid.equals("0");
	}

	private String viewCount;

	@Override
	public String getViewCount() {
		return viewCount;
	}

	@Override
	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

	@Override
	public int getCmtCount() {

		return cmtCount;
	}

	@Override
	public void setCmtCount(int cmtCount) {

		this.cmtCount = cmtCount;
	}

	@Override
	public int getCai() {

		return cai;
	}

	@Override
	public void setCai(int cai) {

		this.cai = cai;
	}

	@Override
	public String getExistVideoShots() {
		// Unlike getValidThumbnailUrl, accepts any non-empty entry, local path or URL, and returns
		// null when every slot is empty.
		if (null != videoShots && videoShots.length > 0) {
			for (int i = 0; i < getVideoShots().length; i++) {
				if (!TextUtils.isEmpty(getVideoShots()[i])) {
					return getVideoShots()[i];
				}
			}
		}
		return null;
	}

	private boolean uploading;

	@Override
	public boolean isUploading() {
		return uploading;
	}

	@Override
	public void setIsUploading(boolean uploading) {
		this.uploading = uploading;
	}

	@Override
	public String getShareUrlByVid() {
		// Without a valid fid the result is ""; with one, the SIMI platform builds the link from
		// the fid and any other platform returns the stored share URL, which may be null.
		return isValidVid() ? getPlatform() == VideoPlatform.SIMI ? "http://share.example?i="
				+ getFid()
				: getVideoShareUrl() : "";
	}

	@Override
	public String getHead() {
		return head;
	}

	@Override
	public void setHead(String head) {
		this.head = head;
	}

	@Override
	public String[] getVideoShots() {

		return videoShots;
	}

	@Override
	public void setVideoShots(String[] videoShots) {

		this.videoShots = videoShots;
	}

	@Override
	public String getVideoTypes() {
		return videoTypes;
	}

	@Override
	public void setVideoTypes(String videoTypes) {
		this.videoTypes = videoTypes;
	}

	@Override
	public String getVideoTypeIds() {
		return videoTypeIds;
	}

	@Override
	public void setVideoTypeIds(String videoTypeIds) {
		this.videoTypeIds = videoTypeIds;
	}

	@Override
	public String getLocation(String emptyValue) {
		return !TextUtils.isEmpty(location) ? location : emptyValue;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getFormattedViewCount() {
		// 将观看次数转为#,###,###的格式
		String s = "0 次";
		// An empty or null viewCount gives "0 次"; a non-numeric one throws NumberFormatException
		// from parseInt.
		if (!TextUtils.isEmpty(viewCount)) {
			int count = Integer.parseInt(viewCount);
			// Counts of one million or more are shown in units of ten thousand with one truncated
			// decimal: 1234567 gives wan 123 and xiao 4, so "123.4 万次". Smaller counts use
			// thousands grouping, so 12345 gives "12,345 次".
			if (count >= 1000000) {
				int wan = count / 10000;
				int xiao = (count % 10000) / 1000;
				s = wan + "." + xiao + " 万次";
			} else {
				DecimalFormat df = new DecimalFormat("##,###,###");
				s = df.format(count) + " 次";
			}
		}
		return s;
	}

	private long[] videoshotTimes;

	@Override
	public void setVideoshotTimes(long[] videoShotTimes) {
		this.videoshotTimes = videoShotTimes;
	}

	@Override
	public void setVideoshotTimes(String videoshotTimes) {

		// Parses a comma-separated list such as "100,250" into {100, 250}. Any part that is not a
		// plain whole number, including one with spaces or an empty part between commas, drops the
		// whole array to null, and an empty or null input leaves the current array unchanged.
		if (!TextUtils.isEmpty(videoshotTimes)) {

			try {

				String[] t = videoshotTimes.split(",");

				this.videoshotTimes = new long[t.length];

				int index = 0;

				for (String s : t) {

					this.videoshotTimes[index++] = Long.parseLong(s);
				}

			} catch (Exception e) {

				this.videoshotTimes = null;
			}
		}
	}

	@Override
	public long[] getVideoshotTimes() {
		return videoshotTimes;
	}

	@Override
	public String getVideoshotTimesString() {

		// Inverse of the string setter: {100, 250} gives "100,250", and a null or empty array
		// gives "".
		String str = "";
		if (videoshotTimes != null && videoshotTimes.length > 0) {

			for (long t : videoshotTimes) {

				str += String.format("%d,", t);
			}

			// Drops the comma that the loop leaves after the last value.
			if (str.endsWith(",")) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	@Override
	public void createPhotoShots(String[] photopaths) {

	}

	@Override
	public void createVideoShots() {

		// Uses the local path field, not getPath(), so an item built from a GalleryVideo passes its
		// own path, which defaults to "".
		createShots(path);
	}

	public final void createShots(String videoPath) {

		// The step is a quarter of the duration, cast to int, and frames are taken at 0, 1 and 2
		// steps: duration 8000 gives step 2000, so frames at 0, 2000 and 4000. A duration of 0
		// takes all three at 0.
		int duration = (int) (this.duration / 4);

		for (int i = 0; i < 3; i++) {

			Bitmap b = loadFrame(videoPath, duration * i);

			// A slot whose frame could not be loaded keeps its previous value.
			if (b != null) {

				Bitmap newBitmap = BitmapSaver.toThumbnail(BitmapSaver.prepare(b));

				String shot = saveShot(newBitmap, i);

				videoShots[i] = shot;
			}
		}
	}

	/**
	 * Saves one frame at the given position to a temp jpg path from AppCacheDir and returns the
	 * path that BitmapSaver.save reports, or null when no frame could be loaded.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static String createThumbnail(String videoPath,
			int duration) {
		Bitmap b = loadFrame(videoPath, duration);
		if (b != null) {
			Bitmap newBitmap = BitmapSaver.toThumbnail(BitmapSaver.prepare(b));
			String path = AppCacheDir.getTempFilePath("KX_Video_Temp-diy", "jpg");
			path = BitmapSaver.save(newBitmap, path);
			return path;
		}
		return null;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void createVideoShots(String videoPath, int duration) {
		// The frame is always taken at 500, whatever the second argument; that argument serves
		// only as the slot index in videoShots and in the saved file names, so with the default
		// array it must be 0 to 2.
		int time = 500;
		Bitmap b = loadFrame(videoPath, time);
		if (b != null) {
			Bitmap newBitmap = BitmapSaver.toThumbnail(BitmapSaver
					.prepare(b));
			videoShots[duration] = saveShot(newBitmap, duration);
		}
		Logger.log("3张缩略图--", videoShots[duration]);
	}

	/**
	 * The editor is used only when getMediaInfo reports a positive length, and it fills a
	 * full-size ARGB_8888 bitmap. Any exception or non-positive length falls through to
	 * ThumbnailUtils, which returns a mini-size frame of its own choosing.
	 */
	private static Bitmap loadFrame(String videoPath, int duration) {
		Bitmap b = null;
		try {
			EncodeConfig config = new EncodeConfig();
			long dura = EnhanceVideoEditor
					.getMediaInfo(videoPath, config, null);
			// The bitmap below is sized from config after getMediaInfo has been given it.
			if (dura > 0) {
				b = Bitmap.createBitmap(config.getWidth(), config.getHeight(),
						Bitmap.Config.ARGB_8888);
				EnhanceVideoEditor.saveSnapshot(videoPath, b,
						duration, false);
				return b;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		b = ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Images.Thumbnails.MINI_KIND);
		return b;
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public static void copyFile(String oldPath, String newPath) {
		// A missing source file is a silent no-op, and any error is printed and swallowed, so
		// callers cannot tell whether the copy happened. The nested finally blocks close the
		// output before the input, and close the input even when opening the output fails.
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				try {
					FileOutputStream fs = new FileOutputStream(newPath);
					try {
						byte[] buffer = new byte[1444];
						while ((byteread = inStream.read(buffer)) != -1) {
							fs.write(buffer, 0, byteread);
						}
					} finally {
						fs.close();
					}
				} finally {
					inStream.close();
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	private static String saveShot(Bitmap thumbnail, int index) {
		// Saves the shot under a name built from index plus one (index 0 gives the -sl1 names),
		// copies it to a second -sl name in the same temp dir, and returns the first path.
		String dir = AppCacheDir.getTempDir();
		String sl_path = MediaUtils.buildFilePath(dir, "KX_Video_Temp-sl"
				+ (index + 1), "jpg");
		String path = BitmapSaver.save(thumbnail, sl_path);
		String rd_path = MediaUtils.buildFilePath(AppCacheDir.getTempDir(), "rd-sl" + (index + 1),
				"jpg");
		copyFile(path, rd_path);
		return path;
	}

	@Override
	public String getPubTime() {
		return null;
	}

	@Override
	public void setPubTime(String pubTime) {

	}

	@Override
	public VideoPlatform getPlatform() {
		return platform;
	}

	@Override
	public void setPlatform(VideoPlatform platform) {
		this.platform = platform;
	}

	@Override
	public int getZan() {
		return zan;
	}

	@Override
	public void setZan(int zan) {
		this.zan = zan;
	}

	@Override
	public String getVid() {
		return vid;
	}

	@Override
	public void setVid(String vid) {
		this.vid = vid;
	}

	@Override
	public String getAuthor(String emptyValue) {
		String s = getAuthor();
		// Since getAuthor() never returns an empty string, emptyValue is never returned here.
		return !TextUtils.isEmpty(s) ? s : emptyValue;
	}

	@Override
	public void fixPhotoShotsPath() {

	}

	@Override
	public String getLon() {

		return lon;
	}

	@Override
	public void setLon(String longitude) {

		this.lon = longitude;
	}

	@Override
	public String getLat() {

		return lat;
	}

	@Override
	public void setLat(String latitude) {

		this.lat = latitude;
	}

	@Override
	public String getTitle() {
		return getTitle("");
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void cleanUp() {
		// The isRecycled check and the null-out keep a second cleanUp from recycling the same
		// bitmap again.
		if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
			thumbnailBitmap.recycle();
			thumbnailBitmap = null;
		}
		// Dropping the source makes getPath, getId, getDuration and the coordinates fall back to
		// this item's own fields from now on.
		if (source != null) {
			source = null;
		}

		// When the cache is not retained, deletes the file named from fid plus -tx and each
		// non-empty shot path; the videoShots array still holds those paths afterwards.
		if (!AppInfo.isCacheRetained()) {
			File file = new File(MediaUtils.buildFilePath(AppCacheDir.getTempDir(), fid
					+ "-tx", "jpg"));
			if (file.exists()) {
				file.delete();
				Logger.log("VideoItem ", "clean up:" + file.getPath());
			}
			String[] shots = getVideoShots();
			if (shots != null) {
				for (String shot : shots) {
					if (shot != null && !"".equals(shot)) {
						File file2 = new File(shot);
						if (file2.exists()) {
							file2.delete();
							Logger.log("VideoItem ", "clean up:" + shot);
						}
					}
				}
			}
		}
	}

	@Override
	public String getGuid() {
		// A null guid is replaced by "" and kept, so callers never get null.
		if (guid == null) {
			guid = "";
		}

		return guid;
	}

	@Override
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * 设置收藏时间
	 */
	@Override
	public void setFavoriteTime(String time) {
		favoriteTime = time;
	}

	/**
	 * 获取收藏时间
	 */
	@Override
	public String getFavoriteTime() {
		return favoriteTime;
	}

	/**
	 * 设置是否赞过
	 */
	@Override
	public void setFavorited(boolean favorite) {
		favorited = favorite;
	}

	/**
	 * 获取是否赞过的状态
	 */
	@Override
	public boolean isFavorited() {
		return favorited;
	}

	@Override
	public boolean mp4IsEnable() {
		// Rejects an empty URL and the literal text "(null)"; each getVideoUrl call may fill the
		// field from the source as a side effect.
		return getVideoUrl() != null && !"".equals(getVideoUrl())
				&& !"(null)".equals(getVideoUrl());
	}

	/**
	 * 是否已赞过
	 */
	@Override
	public boolean getisAlreadyZan() {
		return alreadyZan;
	}

	@Override
	public void setisAlreadyZan(boolean alreadyZan) {
		this.alreadyZan = alreadyZan;
	}

	private int deleted = 0;

	/**
	 * 视频是否被删除,1表示删除，0表示没有
	 */
	@Override
	public int getdeleted() {

		return deleted;
	}

	@Override
	public void setdeleted(int deleted) {

		this.deleted = deleted;
	}

	/**
	 * 设置发表时间
	 */
	@Override
	public void setFormattime(String time) {
		formattime = time;
	}

	/**
	 * 获取发表时间
	 */
	@Override
	public String getFormattime() {
		return formattime;
	}

	/**
	 * 存储格式化之后的评论数，播放数
	 */
	@Override
	public void setFormatcount(String time) {
		formatcount = time;
	}

	/**
	 * 获取格式化之后的评论数，播放数
	 */
	@Override
	public String getFormatcount() {
		return formatcount;
	}

	/**
	 * 获取喜欢数
	 */
	@Override
	public int getlike() {
		return like;
	}

	/**
	 * 存储喜欢的数量
	 */
	@Override
	public void setlike(int like) {
		this.like = like;
	}

	/**
	 * 获取关注状态
	 */
	@Override
	public int getidol() {
		return idol;
	}

	/**
	 * 存储关注状态
	 */
	@Override
	public void setidol(int idol) {
		this.idol = idol;
	}

	/**
	 * 存储距离
	 * 
	 * @param str
	 */
	@Override
	public void setdistance(String str) {
		distance = str;
	}

	/**
	 * 获取距离
	 */
	@Override
	public String getdistance() {
		return distance;
	}

	/** 字幕 */
	private ArrayList<WordInfo> words;

	/** 是否加了特效 */
	private boolean hasEffects;

	/** 热度 */
	private int heat;

	@Override
	public void setHeat(int heat) {
		this.heat = heat;
	}

	/**
	 * A copy to change apart from this item: its own shot list and captions, no thumbnail bitmap
	 * and no pending runnable.
	 */
	public final VideoItem copy() {
		// The clone is shallow; the lines below give the copy its own shot array and caption list,
		// though the WordInfo objects are still shared, while videoshotTimes and the source remain
		// shared with this item.
		try {
			VideoItem item = (VideoItem) clone();
			item.videoShots = videoShots == null ? null : videoShots.clone();
			item.words = words == null ? null : new ArrayList<WordInfo>(words);
			item.thumbnailBitmap = null;
			item.runnable = null;
			return item;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/** 字幕，没有时为null */
	public final ArrayList<WordInfo> getSubtitles() {
		return words;
	}

	public final void setWords(ArrayList<WordInfo> words) {
		this.words = words;
	}

	public final boolean hasEffects() {
		return hasEffects;
	}

	public final void setHasEffects(boolean hasEffects) {
		this.hasEffects = hasEffects;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** 本程序拍摄或编辑的视频 */
	public final boolean isOwned() {
		// True when either flag is set; setOwned writes both flags at once.
		return recorded || edited;
	}

	public final void setOwned(boolean owned) {
		recorded = owned;
		edited = owned;
	}

	/** 已发布（有分享地址） */
	public final boolean isShared() {
		// Shared is stored in check as 2; setShared(false) writes 0, which also clears any other
		// check value.
		return check == 2;
	}

	public final void setShared(boolean shared) {
		check = shared ? 2 : 0;
	}

}
