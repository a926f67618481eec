/*
 * Camera view that previews through OpenGL: a GLPreviewView draws with a GL2Renderer, and
 * startPreview feeds the camera into the renderer's SurfaceTexture. Each frame-available event
 * asks the preview view to redraw. onRender then hands the texture to the recorder while recording
 * and runs a pending snapshot. A snapshot is armed by finishSnapshot, becomes pending 300 ms
 * later, is captured on the next onRender, and is then rotated, re-saved and reported by
 * broadcast. The color-effect hooks here are used for numbered textures and zoom levels instead of
 * camera color effects.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Build;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.recorder.view.GLPreviewView;
import com.rd.recorder.util.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class GLCameraView extends CameraBaseView  implements SurfaceTexture.OnFrameAvailableListener {
	private GLPreviewView previewView;
	private GL2Renderer renderer;
	private TextureScreenShot snapshotSaver;
	private boolean pendingSnapshot = false;
	
	private ArrayList<String> zoomLevels;
	
	/**
	 * The preview view is initialized and configured before the renderer is attached, then added
	 * to fill this layout.
	 */
	public GLCameraView(Context context) {
		super(context);
		FrameLayout.LayoutParams mLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		previewView = new GLPreviewView(context);
		renderer = new GL2Renderer(this);
		previewView.init();
		previewView.configure();
		previewView.attachRenderer(renderer);
		addView(previewView, mLayout);
		
	}
	
	final GLPreviewView getPreviewView() {
		return previewView;
	}
	
	@Override
	protected final void prepareSurface(){
		
	}
	
	/**
	 * When the display is rotated by 90 or 270 degrees, width and height are swapped for the
	 * renderer; for example, a 1280x720 preview becomes 720x1280.
	 */
	@Override
	protected final void setupCamera() {
		super.setupCamera();
		int rotation = computeDisplayRotation();
		if((rotation%180) != 0){
			renderer.setPreviewSize(getSizeConfig().getPreviewHeight(), getSizeConfig().getPreviewWidth());
		}else{
			renderer.setPreviewSize(getSizeConfig().getPreviewWidth(), getSizeConfig().getPreviewHeight());
		}
		renderer.setFacingFrontCamera2(getSizeConfig().isEnabled());
	}
	
	@Override
	protected final boolean isCapturing() {
		return recording;
	}

	/**
	 * Returns the list built by buildZoomLevels, which is null until that method has been called.
	 */
	@Override
	public final List<String> getColorEffects() {
		return zoomLevels;
	}
	
	/**
	 * On the first call, or with force, the list is reset to "0" to "4"; every call then appends
	 * maxZoom. For example, maxZoom 10 gives [0,1,2,3,4,10], and a second call without force
	 * appends another "10".
	 */
	public final List<String> buildZoomLevels(int maxZoom, boolean force) {
		boolean addDefaults = true;
		if(zoomLevels == null){
			zoomLevels = new ArrayList<String>();
		}else{
			if(force){
				zoomLevels.clear();
			}else{
				addDefaults = false;
			}
		}
		if(addDefaults){
			zoomLevels.add("0");
			zoomLevels.add("1");
			zoomLevels.add("2");
			zoomLevels.add("3");
			zoomLevels.add("4");
		}
		zoomLevels.add(maxZoom+"");
		return zoomLevels;
	}
	
	/**
	 * The string is parsed as a texture index, and a non-numeric value falls back to 0. When
	 * CarRecorderManager is enabled, 259 is added as a second id; empty input changes nothing.
	 */
	@Override
	public final void setColorEffect(String effectApply) {
		if(!TextUtils.isEmpty(effectApply)){
			int idx = 0;
			try{
				idx = Integer.parseInt(effectApply);
			}catch(Exception ex){}
			int[] texIds = null;
			if(CarRecorderManager.isEnabled()){
				texIds = new int[]{idx, 259};
			}else{
				texIds = new int[]{idx};
			}
			if(renderer != null)
				renderer.setTextureIds(texIds);
		}
	}
	
	/**
	 * The surface is gone, so a snapshot still waiting for a frame is dropped with it.
	 */
	final void releaseSnapshotSaver() {
		pendingSnapshot = false;
		snapshotSaver = null;
	}
	
	@Override
	public final void release(){
		super.release();
		renderer.resetSize();
	}
	
	/**
	 * Runs on the view's thread. If the camera fails to open, nothing else happens, since
	 * openCamera has already broadcast the error. A failure while attaching the texture or
	 * starting preview is broadcast as -2 and the whole view is released.
	 */
	@SuppressLint("NewApi")
	final void startPreview(final SurfaceTexture surfaceTexture,
			final EGLContext eglContext) {
		this.post(new Runnable() {
			public final void run() {
				openCamera();
				if (camera != null) {
					surfaceTexture.setOnFrameAvailableListener(GLCameraView.this);
					try {
						camera.setPreviewTexture(surfaceTexture);
						camera.startPreview();
						CarRecorderManager.postStateTask("打开预览成功");
						recorder.enableRgbaFormat();
						recorder.setEglContext(eglContext);
					} catch (Exception ex) {
						RecorderException rex = new RecorderException(-2, ex.getMessage());
						CarRecorderManager.broadcastException(getContext(), rex);
						release();
					}
				}
			}
		});
	}
    
	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		previewView.requestFrame();
	}

	@Override
	protected final void finishSnapshot() {
		if(!isSnapshotEnabled())return;
		if(isAutoFocusPending()){
			snapshotSaver = new TextureScreenShot(new TextureScreenShot.ScreenShotCallback() {
				@Override
				public final void onFinished(boolean status, String path) {
					// A saved file is decoded, rotated 90 degrees and re-saved at quality 85 to
					// the same path. A decode or save failure turns the result into a failure.
					if (!TextUtils.isEmpty(path) && new File(path).exists()) {
						Bitmap bmBefore = BitmapFactory.decodeFile(path);
						if (bmBefore != null) {
							Bitmap bmAfter = BitmapUtil.rotateBitmap(bmBefore, 90);
							bmBefore.recycle();
							try {
								BitmapUtil.saveBitmap(bmAfter, 85, path);
							} catch (Exception ex) {
								status = false;
							}
						} else {
							status = false;
						}
					}
					// At most one broadcast per armed request: notifyOnStop is cleared after
					// sending code 1 with the path, or -1 with null.
					if(status){
						if(state.notifyOnStop){
							getContext().sendBroadcast( RecorderMessageReceiver.newResultIntent(1, path) );
							state.notifyOnStop = false;
						}
					}else{
						if(state.notifyOnStop){
							getContext().sendBroadcast( RecorderMessageReceiver.newResultIntent(-1, null) );
							state.notifyOnStop = false;
						}
					}
					state.quality = 80;
				}
			});
			this.postDelayed(new Runnable() {
					public void run() {
						if (snapshotSaver != null) {
							pendingSnapshot = true;
						}
					}
			}, 300);
		}
	}
	
	/**
	 * Pushes each frame to the recorder while recording. A pending snapshot is cleared before
	 * capture, so each request captures exactly one frame.
	 */
	public final void onRender(EGLContext eglContext,
			SurfaceTexture surfaceTexture, int textureId,
			float[] transformMatrix, int[] textureIds, int style) {
		if (recorder.isRecording()) {
			recorder.setTextureId(textureId);
			recorder.pushTextureFrame(surfaceTexture.getTimestamp(),
					transformMatrix, textureIds);
		}
		if (pendingSnapshot) {
			pendingSnapshot = false;
			
			snapshotSaver.startCapture(eglContext, state.height, state.width,
					style, surfaceTexture, state.outputPath, state.quality);
		}
	}
	
	@Override
	public final boolean switchCamera() {
		switching = true;
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		int newCameraId = (cameraId + 1) % getCameraCount();
		cameraId = newCameraId;
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			if (camera != null) {
				if(callback != null)
					callback.bindCamera(camera);
				applyPreviewSize();
				recorder.setOrientation(rotation);
				configureParameters();

				if(callback != null)
					callback.stopPreview();
				try {
					// The new camera reuses the renderer's existing SurfaceTexture, so the GL side
					// is not rebuilt.
					this.camera.setPreviewTexture(this.renderer.getSurfaceTexture());
				} catch (IOException ex) {
					return false;
				}
				camera.startPreview();
				this.invalidate();
				renderer.setFacingFrontCamera2(getSizeConfig().isEnabled());
				switching = false;
				requestAutoFocus();
				// The preview callback is restarted only when a recording was running through this
				// view.
				if (recording) {
					notifyCallback();
				}
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	protected final void applyFilter() {
		int[] texIds = null;
		if(CarRecorderManager.isEnabled()){
			texIds = new int[]{renderer.getTextureId(), 259};
		}else{
			texIds = new int[]{renderer.getTextureId()};
		}
		if(renderer != null)
			renderer.setTextureIds(texIds);
	}
}
