package com.rd.kx.util;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * What the camera and the recorder of this system offer, and the ways into the recorder and the
 * square from the local screens.
 */
public final class CameraUtils {

	private CameraUtils() {
	}

	/** Several cameras, chosen by id (Android 2.3). */
	public static boolean supportsCameraIds() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** Camcorder profiles per camera id (Android 2.3). */
	public static boolean supportsCamcorderProfiles() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** The AAC audio encoder in MediaRecorder (Android 2.3.3); AMR otherwise. */
	public static boolean supportsAac() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/** Camera.Parameters.setRecordingHint (Android 4.0). */
	public static boolean supportsRecordingHint() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** The recording hint set on the preview: the preview is for video. */
	public static boolean getRecordingHint() {
		return true;
	}

	/**
	 * The angle to turn the camera's preview by so that it shows upright on a display turned by
	 * displayRotation degrees; a front camera's preview is mirrored, so it turns the other way.
	 */
	public static int getDisplayOrientation(int displayRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + displayRotation) % 360) % 360;
		}
		return (info.orientation - displayRotation + 360) % 360;
	}

	/**
	 * Rewrites size in place with the preview size to use: the supported size of the same shape
	 * and width, else the first of the same shape at least as wide (1280x720 can become
	 * 1920x1080), else 640x480.
	 */
	public static void matchPreviewSize(Camera.Size size, List<Camera.Size> supported) {
		float ratio = (float) size.width / size.height;
		Camera.Size match = null;
		for (Camera.Size s : supported) {
			if ((float) s.width / s.height == ratio && s.width == size.width) {
				match = s;
				break;
			}
		}
		if (match == null) {
			for (Camera.Size s : supported) {
				if ((float) s.width / s.height == ratio && s.width >= size.width) {
					match = s;
					break;
				}
			}
		}
		size.width = match != null ? match.width : 640;
		size.height = match != null ? match.height : 480;
	}

	/** Whether the camera's list of supported values (null when it has none) holds the value. */
	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.contains(value);
	}

	/** Opens the main screen on its discover (square) tab. */
	public static void openSquare(Activity activity) {
		Intent intent = new Intent();
		intent.setClassName(activity, "com.rd.kx.MainActivity");
		intent.putExtra("返回到发现", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	/** Opens the recorder to make a new video. */
	public static void startCreate(Activity activity) {
		Intent intent = new Intent();
		intent.setClassName(activity, "com.rd.kx.LiveCameraActivity");
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}
}
