/*
 * Renders the camera preview on a GL surface through native calls, driven by a small state machine
 * in the frame callback. Surface creation initialises native code, wraps the returned texture in a
 * SurfaceTexture, loads the filter assets and starts the camera preview. Each frame, state 1 moves
 * to 2. State 2 waits until both the preview and surface sizes are known, then configures native
 * rendering. State 3 updates the texture, renders it and hands the frame to the camera view. Size
 * changes drop state 3 back to 2 so that configuration runs again. notifyState reports 1 while not
 * rendering and 0 on each rendered frame.
 */
package com.rd.recorder;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import com.rd.recorder.config.VideoParams;
import com.rd.recorder.view.GLPreviewView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 相机预览渲染器
 * 
 */
class GL2Renderer implements GLPreviewView.RendererCallback {
	/**
	 * 日志标示
	 */
	private static String TAG = "GL2Renderer";

	private native void release();

	private native int initilize();

	/**
	 * 设置默认摄像头
	 * 
	 * @param isFront
	 */
	private native void setFacingFrontCamera(boolean isFront);

	/**
	 * 初始化滤镜
	 * 
	 * @param grade
	 * @param bytes
	 * @return 小于0表示失败
	 */
	private native int initilizeFilter(int grade, byte[] bytes);

	/**
	 * 初始化预览配置
	 * 
	 * @param configs
	 *            配置参数
	 */
	private native int initilizeConfiguration(int[] configs);

	/**
	 * 预览数据输出
	 * 
	 * @param arrays
	 *            纹理数组
	 * @param stMatrix
	 *            变换矩阵
	 */
	private native int renderPreivewData(int[] arrays, float[] stMatrix);

	/**
	 * This 4x4 matrix is refilled from the SurfaceTexture on every rendered frame and passed both
	 * to native rendering and to onRender.
	 */
	private final float[] transformMatrix;

	/**
	 * 原生层使用的句柄
	 */
	private int m_nNativeHandle;

	private GLCameraView recorderConfig;
	private SurfaceTexture surfaceTexture;
	private int cameraTextureId;
	/**
	 * The state starts at 0, which onDrawFrame ignores, so nothing is drawn before
	 * onSurfaceCreated sets it to 1. Value 2 means waiting for configuration and 3 means
	 * rendering.
	 */
	private int state;
	private int surfaceWidth;
	private int surfaceHeight;
	private int previewHeight;
	private int previewWidth;
	/**
	 * This holds the result of initilizeConfiguration; -1 keeps the renderer in state 2, so
	 * configuration is retried on the next frame.
	 */
	private int filterHandle;
	private int[] textureIds;
	private boolean isFront;

	public final void setTextureIds(int[] textureIds) {
		this.textureIds = textureIds;
	}

	/**
	 * 返回视频纹理Id
	 */
	public final int getTextureId() {
		// When CarRecorderManager is enabled, textureIds is configArray, so this returns its first
		// element, 0; with no array it also returns 0.
		return textureIds != null ? textureIds[0] : 0;
	}

	/**
	 * 获取渲染使用的SurfaceTexture
	 */
	public final SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * 前置摄像头
	 * 
	 * @param isFront
	 */
	public final void setFacingFrontCamera2(boolean isFront) {
		this.isFront = isFront;
		setFacingFrontCamera(this.isFront);
	}

	/**
	 * 设置预览宽高
	 * 
	 * @param width
	 * @param height
	 */
	public final void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
		// Only a renderer past configuration is sent back to state 2, so the next frame rebuilds
		// native configuration with the new preview size.
		if (state > 2) {
			state = 2;
			notifyState(1);
		}
	}

	private void notifyState(int state) {
		recorderConfig.getPreviewView().setState(state);
	}

	public GL2Renderer(GLCameraView recorderConfig) {
		transformMatrix = new float[16];
		this.recorderConfig = recorderConfig;
		// Field initializers run before this constructor body, so configArray is already filled
		// here even though it is declared further down.
		textureIds = CarRecorderManager.isEnabled() ? configArray : null;
	}

	private final int[] configArray = { 0, 0x103 };

	/**
	 * 重置预览尺寸
	 */
	public final void resetSize() {
		synchronized (this) {
			// Setting both sizes to -1 makes state 2 skip configuration until setPreviewSize
			// supplies positive sizes. The lock is the same monitor that guards onRender in
			// onDrawFrame.
			previewHeight = previewWidth = -1;
		}
	}

	/**
	 * 创建视频渲染Surface
	 */
	@Override
	public final void onSurfaceCreated() {
		// Native initialisation returns the camera texture id that the SurfaceTexture wraps.
		// Filters are then loaded on this GL thread before the preview starts with the current EGL
		// context.
		cameraTextureId = initilize();
		surfaceTexture = new SurfaceTexture(cameraTextureId);
		state = 1;
		loadFilters();
		recorderConfig.startPreview(surfaceTexture, EGL14.eglGetCurrentContext());
		notifyState(1);
	}

	/**
	 * 视频渲染Surface尺寸变化
	 */
	@Override
	public final void onSurfaceChanged(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		if (state > 2) {
			state = 2;
		}
		notifyState(1);
	}

	@Override
	public final void onSurfaceDestroyed() {
		// The camera and snapshot saver are shut down first, then the SurfaceTexture listener is
		// cleared and the texture released, and native resources are released last.
		recorderConfig.closeCamera();
		recorderConfig.releaseSnapshotSaver();
		if (surfaceTexture != null) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		notifyState(1);
		release();
	}

	@Override
	public final void onDrawFrame() {
		switch (state) {
		// A fresh surface spends one frame here, so configuration can happen at the earliest on
		// the second frame.
		case 1:
			state = 2;
			break;
		case 2:
			// A size that is still 0 or -1 (after resetSize) skips this frame, and the check
			// repeats on the next frame until all four sizes are positive.
			if (previewWidth <= 0 || previewHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
				break;
			}
			VideoParams videoParams = new VideoParams();
			videoParams.setEncodeSize(surfaceWidth, surfaceHeight);
			videoParams.setPreviewSize(previewWidth, previewHeight);
			videoParams.setEnabled(isFront);
			filterHandle = initilizeConfiguration(videoParams.getValues());
			if (-1 != filterHandle) {
				GLES20.glClearColor(0, 0, 0, 0);
				state = 3;
			}
			break;
		case 3:
			notifyState(0);
			// updateTexImage latches the newest camera frame, and the transform matrix is read for
			// that same frame before rendering.
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transformMatrix);
			renderPreivewData(textureIds, transformMatrix);
			synchronized (this) {
				recorderConfig.onRender(EGL14.eglGetCurrentContext(), surfaceTexture, filterHandle, transformMatrix, textureIds,
						cameraTextureId);
			}
			break;
		default:
			break;
		}
	}

	private void loadFilters() {
		Resources resources = recorderConfig.getResources();
		AssetManager assetManager = resources.getAssets();
		try {
			// Every file in the "filter" asset folder must start with an integer before its first
			// "-"; for example, "3-name" loads with grade 3. A name that does not parse is skipped
			// silently.
			String[] filterArray = assetManager.list("filter");
			if (filterArray != null) {
				// Only the first file that parses and passes buildZoomLevels gets true; every
				// later file gets false.
				boolean effect = true;
				for (int i = 0; i < filterArray.length; i++) {
					try {
						String filename = filterArray[i];
						String[] split = filename.split("-");
						if (split != null && split.length > 0) {
							int format = Integer.parseInt(split[0]);
							recorderConfig.buildZoomLevels(format, effect);
							loadFilter(format, "filter/" + filename);
							effect = false;
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (IOException e) {
		}

	}

	/**
	 * Reads the whole asset into an array sized by available(). It returns true only if opening or
	 * reading threw, because a native filter failure only logs.
	 */
	private boolean loadFilter(int grade, String path) {
		boolean isOK = false;
		try {
			AssetManager assets = recorderConfig.getResources().getAssets();
			InputStream open = assets.open(path);
			int available = open.available();
			byte[] bytes = new byte[available];
			open.read(bytes);
			open.close();
			if (0 > initilizeFilter(grade, bytes)) {
				Log.e(TAG, "Initilize camera filter failed!");
			}
			isOK = true;
		} catch (Exception e) {
		}
		return !isOK;
	}
}
