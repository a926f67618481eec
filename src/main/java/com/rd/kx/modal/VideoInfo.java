package com.rd.kx.modal;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A video's media parameters, shared with the native side, together with the record the app keeps
 * of a video (path, title, author, place, date, id, file size).
 * <p>
 * The parameters are one int array, filled in place by MobileVideoSnapshot.getMediaInfo and passed
 * as it is to onPlaybackPrepared and to the converter:
 * <pre>
 * [0] width, [1] height     as displayed (the turn applied)
 * [2] duration              ms
 * [3] bitrate               bits per second
 * [4] frame rate            frames per second
 * [5] rotation              degrees the file asks the picture to be turned (0, 90, 180, 270)
 * [6] output width, [7] output height    size a conversion writes, 0 keeps the source's
 * [8] display width, [9] display height  size the player shows
 * [10] audio                1 when the file has sound
 * [11] sample rate          Hz
 * [12] channels
 * </pre>
 */
public class VideoInfo {

	private static final int WIDTH = 0, HEIGHT = 1, DURATION = 2, BITRATE = 3, ROTATION = 5,
			OUT_WIDTH = 6, OUT_HEIGHT = 7, DISPLAY_WIDTH = 8, DISPLAY_HEIGHT = 9;
	private static final int PARAMS = 13;

	/** The video the camera records: a 480x480 square until the recorder sets another size. */
	private static final VideoInfo recording = new VideoInfo();

	static {
		recording.setVideoSize(480, 480);
	}

	private final int[] params = new int[PARAMS];
	private String path;
	private String title;
	private String author;
	private String location;
	private double longitude, latitude;
	private Date date;
	private long id;
	private long length;
	/** The rest of the bundle the record was read from (the video's upload state...), handed on. */
	private Bundle extras;

	public VideoInfo() {
	}

	/** A copy of the given parameters. */
	public VideoInfo(int[] params) {
		if (params != null) {
			System.arraycopy(params, 0, this.params, 0, Math.min(params.length, PARAMS));
		}
	}

	public VideoInfo(VideoInfo other) {
		this(other.params);
		path = other.path;
		title = other.title;
		author = other.author;
		location = other.location;
		longitude = other.longitude;
		latitude = other.latitude;
		date = other.date;
		id = other.id;
		length = other.length;
		extras = other.extras;
	}

	/** The video that toBundle, or VideoItem.toBundle (the same keys), wrote. */
	public VideoInfo(Bundle bundle) {
		this(bundle.getIntArray("params"));
		setVideoSize(bundle.getInt("video_width"), bundle.getInt("video_height"));
		setDuration(bundle.getLong("video_duration"));
		path = bundle.getString("video_path");
		title = bundle.getString("video_title");
		author = bundle.getString("video_author");
		location = bundle.getString("video_location");
		longitude = bundle.getDouble("video_loc_longitude");
		latitude = bundle.getDouble("video_loc_latitude");
		date = bundle.containsKey("video_date") ? new Date(bundle.getLong("video_date")) : null;
		id = bundle.getLong("video_id");
		length = bundle.getLong("length");
		extras = new Bundle(bundle);
	}

	public static VideoInfo getInstance() {
		return recording;
	}

	/** The array the native side fills. */
	public int[] getVideoParams() {
		return params;
	}

	/** A copy of the parameters as they are now. */
	public int[] getNativeInfo() {
		return params.clone();
	}

	public int getWidth() {
		return params[WIDTH];
	}

	public int getHeight() {
		return params[HEIGHT];
	}

	/** Width over height, 1 while the size is unknown. */
	public float getAspectRatio() {
		return params[WIDTH] > 0 && params[HEIGHT] > 0 ? (float) params[WIDTH] / params[HEIGHT] : 1f;
	}

	public boolean isRotated() {
		return params[ROTATION] % 180 != 0;
	}

	public int getBitrate() {
		return params[BITRATE];
	}

	public void setBitrate(int bitrate) {
		params[BITRATE] = bitrate;
	}

	public long getDuration() {
		return params[DURATION];
	}

	public void setDuration(long ms) {
		params[DURATION] = (int) ms;
	}

	public void setVideoSize(int width, int height) {
		params[WIDTH] = width;
		params[HEIGHT] = height;
	}

	public void setOutputSize(int width, int height) {
		params[OUT_WIDTH] = width;
		params[OUT_HEIGHT] = height;
	}

	public void setDisplaySize(int width, int height) {
		params[DISPLAY_WIDTH] = width;
		params[DISPLAY_HEIGHT] = height;
	}

	/** Whether both hold the same media parameters. */
	public boolean isSameAs(VideoInfo other) {
		return other != null && Arrays.equals(params, other.params);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle(String emptyValue) {
		return TextUtils.isEmpty(title) ? emptyValue : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getLocation(String emptyValue) {
		return TextUtils.isEmpty(location) ? emptyValue : location;
	}

	public String getLocationName() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCoordinates(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/** The date as text; without one, the file's last change, or "" when there is no file. */
	public String getTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		if (date != null) {
			return format.format(date);
		}
		File file = path == null ? null : new File(path);
		return file != null && file.exists() ? format.format(new Date(file.lastModified())) : "";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** The saved file's size in bytes. */
	public void setLength(long bytes) {
		length = bytes;
	}

	public Bundle toBundle() {
		Bundle b = extras != null ? new Bundle(extras) : new Bundle();
		b.putIntArray("params", params.clone());
		b.putInt("video_width", getWidth());
		b.putInt("video_height", getHeight());
		b.putLong("video_duration", getDuration());
		b.putString("video_path", path);
		b.putString("video_title", title);
		b.putString("video_author", author);
		b.putString("video_location", location);
		b.putDouble("video_loc_longitude", longitude);
		b.putDouble("video_loc_latitude", latitude);
		if (date != null) {
			b.putLong("video_date", date.getTime());
		}
		b.putLong("video_id", id);
		b.putLong("length", length);
		return b;
	}
}
