package com.rd.kx;

import android.content.Context;
import android.util.Log;

/**
 * What the camera screen keeps across its sessions: the flash and quality choices, and the
 * camera part of the string that starts the native stream (LiveCameraJni), whose library it
 * loads.
 */
public final class CameraController {

	private static CameraController instance;

	private boolean libraryLoaded;
	private boolean flashOn;
	private boolean highQuality = true;
	private int session;

	private CameraController() {
	}

	public static synchronized CameraController getInstance() {
		if (instance == null) {
			instance = new CameraController();
		}
		return instance;
	}

	/**
	 * Loads the native stream library once; LiveCameraJni loads none itself, and its natives are
	 * first called when the screen starts the camera.
	 */
	public synchronized void init(Context context) {
		if (!libraryLoaded) {
			try {
				System.loadLibrary("MobileVE");
				libraryLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.e("CameraController", "loadLibrary MobileVE failed: " + e.getMessage());
			}
		}
	}

	/** A camera session starts: the streams it records carry its number. */
	public synchronized void startCamera() {
		session++;
	}

	public synchronized boolean isFlashOn() {
		return flashOn;
	}

	public synchronized void setFlashOn(boolean on) {
		flashOn = on;
	}

	public synchronized void setHighQuality(boolean high) {
		highQuality = high;
	}

	/**
	 * The camera part of the native stream's start string, before the output path: the session
	 * number and the quality (1 high, 0 normal), joined by '|'.
	 */
	public synchronized String getCameraParams() {
		return session + "|" + (highQuality ? 1 : 0);
	}
}
