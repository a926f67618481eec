/*
 * Base FrameLayout for a camera preview that can record. It opens a Camera, fits the preview size
 * and parameters to the shared VideoParams, and drives a Recorder with video settings plus PCM
 * audio read on its own AudioRecordThread. openCamera runs setupCamera, then the subclass's
 * prepareSurface, and only then binds the PreviewControl callback. startRecording copies the
 * preview size out of sizeConfig, so applyPreviewSize must have filled it before recording starts.
 * While recording, osdRunnable keeps drawing the OSD view into the stream. Snapshot settings live
 * in one CameraState that the view and its subclass share.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.recorder.config.AudioParams;
import com.rd.recorder.config.VideoParams;
import com.rd.recorder.util.FileLogger;
import com.rd.recorder.util.NetworkUtils;
import com.rd.recorder.util.StorageDirs;

import java.io.IOException;
import java.util.List;

abstract class CameraBaseView extends FrameLayout implements Handler.Callback {
	protected Camera camera;
	protected Recorder recorder;
	protected PreviewControl callback;
	protected boolean switching;
	/**
	 * Set only at the end of a successful startRecording and cleared in stopRecording;
	 * GLCameraView reports it from isCapturing.
	 */
	protected boolean recording;
	private final String logTag = "CameraCoderBaseView";
	protected int cameraId;
	private VideoParams sizeConfig;
	private AudioRecordThread audioThread;
	/**
	 * Torch and color effect are stored even with no open camera, so configureParameters applies
	 * them again after each open or switch.
	 */
	private boolean torchOn;
	private String colorEffect = Camera.Parameters.EFFECT_NONE;
	protected ViewCapturer viewCapturer;
	/**
	 * Orientation in degrees handed to the Recorder; it starts at 90 and setRotation changes it
	 * only while not recording.
	 */
	protected int rotation = 90;
	
	private View osdView;
	// Renders the OSD view into the recording and reschedules itself.
	private Runnable osdRunnable = new Runnable() {
		private Rect bounds = new Rect();
		@Override
		public final void run() {
			// The loop ends once release clears viewCapturer or sizeConfig, because the repost at
			// the end is then skipped.
			if(viewCapturer != null && sizeConfig != null){
				bounds.set(0,0, sizeConfig.getPreviewWidth(),sizeConfig.getPreviewHeight());
				// The view is captured on every pass, but the bitmap goes to the recorder only
				// while recording, placed at the bounds' left/top.
				Bitmap bitmap = viewCapturer.captureView(osdView, recorder.isRecording(), bounds);
				if(recorder.isRecording() && bitmap!=null){
					recorder.updateOSD(bitmap, bounds.left, bounds.top);
				}
				viewCapturer.postOnViewDelayed(osdView, osdRunnable);
			}
		}
	};
	
	public CameraBaseView(Context context) {
		super(context);
		// The Handler is created before the Recorder because the Recorder is built with it.
		handler = new Handler(this);
		recorder = new Recorder(context, handler);
		viewCapturer = CarRecorderManager.createViewInstance(getContext());
		if(viewCapturer != null)
			osdView = viewCapturer.attachTo(this);
		// With more than one camera the front-facing id (1) is opened first; otherwise the back id
		// (0) is used.
		if (getCameraCount() > 1) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}
	
	public final void setCallback(PreviewControl callback) {
		this.callback = callback;
	}
	
	public final boolean isRecording() {
		return recorder == null ? false : recorder.isRecording();
	}
	
	
	/**
	 * The enabled flag of VideoParams holds whether the current camera faces front, as set by
	 * applyPreviewSize. The config is loaded lazily, as in getSizeConfig.
	 */
	public final boolean isFrontCamera(){
		if (sizeConfig == null) 
			sizeConfig = CarRecorderManager.getConfig().getVideoParams();
		return sizeConfig.isEnabled();
	}
	
	protected final VideoParams getSizeConfig() {
		if (sizeConfig == null) {
			sizeConfig = CarRecorderManager.getConfig().getVideoParams();
		}
		return sizeConfig;
	}
	
	/**
	 * Camera.getNumberOfCameras exists from API 9 on; on FROYO and older, one camera is assumed.
	 */
	@TargetApi(9)
	public static int getCameraCount() {
		int count = 1;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			count = Camera.getNumberOfCameras();
		}
		return count;
	}
	
	/**
	 * Failures are not thrown. Any exception, including Camera.open failing because the camera is
	 * in use, is broadcast as RecorderException code -2, and camera may stay null.
	 */
	protected final void openCamera() {
		try {
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				this.camera = Camera.open(this.cameraId);
			} else {
				this.camera = Camera.open();
			}
			setupCamera();
			prepareSurface();
			
			if(callback != null) {
				callback.bindCamera(this.camera);
				callback.stopPreview();
			}
		} catch(Exception ex) {
			CarRecorderManager.broadcastException(getContext(), new RecorderException(-2, ex.getMessage()));
		}
	}
	
	/**
	 * Order matters: applyPreviewSize fills sizeConfig, which configureParameters then reads.
	 */
	protected void setupCamera() {
		applyPreviewSize();
		recorder.setAudioConfig(CarRecorderManager.getConfig().getAudioParams());
		configureParameters();
	}
	
	/**
	 * First tries the configured size as is. If the camera rejects it, the nearest supported size
	 * is chosen and written back into sizeConfig, so later users see the real preview size.
	 */
	protected final void applyPreviewSize() {
		sizeConfig = getSizeConfig();
		Camera cammeraInstance = this.camera;
		try {
			Camera.Parameters parameters = cammeraInstance.getParameters();
			parameters.setPreviewSize(sizeConfig.getPreviewWidth(), sizeConfig.getPreviewHeight());
			cammeraInstance.setParameters(parameters);
		} catch (Exception e) {
			// Camera.Size is an inner class, so the requested size is built through the camera and
			// then rewritten in place by matchPreviewSize.
			Camera.Size size = cammeraInstance.new Size(sizeConfig.getPreviewWidth(), sizeConfig.getPreviewHeight());
			Camera.Parameters parameters = cammeraInstance.getParameters();
			matchPreviewSize(size, parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(size.width, size.height);
			cammeraInstance.setParameters(parameters);
			sizeConfig.setPreviewSize(size.width, size.height);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);
			// Records whether this camera id faces front; isFrontCamera and the renderer read it
			// later.
			sizeConfig.setEnabled(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			sizeConfig.setEnabled(false);
		}
		CarRecorderManager.adjustPreviewPadding();
	}
	
	/**
	 * Example: for a requested 1280x720 (ratio 1.777…), an exact 1280x720 entry wins. Otherwise
	 * the first entry in list order with the same ratio and width ≥ 1280 wins, such as 1920x1080.
	 * If none matches, 640x480 is used.
	 */
	private static void matchPreviewSize(Camera.Size newSize, List<Camera.Size> choices) {
		float selectRatio = (float) newSize.width / newSize.height;
		int selectWidth = newSize.width;
		boolean matched = false;
		for(int i = 0; i < choices.size(); i++){
			Camera.Size s = choices.get(i);
			float r = (float) s.width / s.height;
			// The ratios are compared with exact float equality, so only sizes whose division
			// gives the same float count as the same shape.
			if (r == selectRatio && s.width == selectWidth) {
				newSize.width = s.width;
				newSize.height = s.height;
				matched = true;
				break;
			}
		}
		if(!matched){
			for(int i = 0; i < choices.size(); i++){
				Camera.Size s = choices.get(i);
				float r = (float) s.width / s.height;
				if (s.width >= selectWidth && r == selectRatio) {
					newSize.width = s.width;
					newSize.height = s.height;
					matched = true;
					break;
				}
			}
		}
		if(!matched){
			newSize.width = 640;
			newSize.height = 480;
		}
	}
	
	/**
	 * The checks run in this order: already recording (-4), invalid address (-9), no network (-6).
	 * All of them come before anything starts, so a throw here leaves the recorder idle.
	 */
	public final void startRecording(int recordType, String address) throws RecorderException {
		recorder.setRecordType(recordType);
		int callerType = recorder.getResultCode();
		if (recorder.isRecording()) {
			throw new RecorderException(-4, "录制进行中...");
		}
		// When the recorder's result code is 1, the address must be non-empty and start with
		// "rtmp".
		if(callerType == 1 && (TextUtils.isEmpty(address) || !address.startsWith("rtmp"))){
			throw new RecorderException(-9, "直播地址无效!");
		}
		recorder.setLiveId(address);
		
		if (recording || isCapturing()) {
		} else {
			recording = false;
		}

		if( callerType == 1 ){
			int networkType = NetworkUtils.getNetworkType(getContext());
			if(networkType == 0){
				throw new RecorderException(-6, "无网络连接!");
			}
		}
		
		// Recording settings go onto the shared config's VideoParams, with the size and facing
		// flag copied from this view's own sizeConfig.
		VideoParams sizeConfig = CarRecorderManager.getConfig().getVideoParams();
		sizeConfig.setPreviewSizeExt(this.sizeConfig.getPreviewWidth(), this.sizeConfig.getPreviewHeight(), true);
		sizeConfig.setEnabled(this.sizeConfig.isEnabled());
		recorder.setVideoConfig(sizeConfig);
		recorder.setAudioConfig(CarRecorderManager.getConfig().getAudioParams());
		recorder.setOrientation(rotation);
		recorder.startRecord();

		// Audio capture starts only when audio params exist and no capture thread is running. If
		// it fails, the AudioRecord is released and the already-started video recording is stopped
		// before throwing -3.
		if (CarRecorderManager.getConfig().getAudioParams() != null && audioThread == null) {
			try {
				audioThread = new AudioRecordThread();
				audioThread.configure(CarRecorderManager.getConfig().getAudioParams());
				audioThread.startCapture();
			} catch (Exception ex) {
				FileLogger.writeLog("audioRecorder.start() error!" + ex.getMessage());
				if (audioThread.audioRecord != null)
					audioThread.audioRecord.release();
				audioThread = null;
				recorder.stopRecord();
				throw new RecorderException(-3, "Audio recorder start failed!", ex);
			}
		}
		// Marked as recording only after both video and audio have started; then the OSD loop
		// begins.
		recording = true;
		if(viewCapturer != null)
			viewCapturer.postOnView(osdView, osdRunnable);
	}

	/**
	 * Reads PCM from the camcorder microphone on a dedicated thread and passes each buffer to the
	 * recorder. The start and stop calls block until the thread has actually started or left its
	 * loop.
	 */
	protected final class AudioRecordThread extends Thread {
		/**
		 * The running flag is read and written only through these two methods, which the capture
		 * loop and stopCapture share.
		 */
		private boolean isRunning() {
			synchronized (running) {
				return running;
			}
		}
		
		private void setRunning(Boolean val) {
			synchronized (running) {
				running = val;
			}
		}
		
		private AudioRecord audioRecord = null;
		private Boolean running = false;
		private int bufferSize = 0;

		/**
		 * Maps AudioParams onto AudioRecord constants: 8 bits gives PCM_8BIT and any other value
		 * 16-bit; 1 channel gives mono and any other count stereo. The buffer uses the minimum
		 * size for that format.
		 */
		public final void configure(AudioParams pcmConfig) {
			int audioBitWidth = AudioFormat.ENCODING_PCM_16BIT;
			int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
			if (pcmConfig.getBitsPerSample() == 8) {
				audioBitWidth = AudioFormat.ENCODING_PCM_8BIT;
			}
			if (pcmConfig.getChannels() == 1) {
				channelConfig = AudioFormat.CHANNEL_IN_MONO;
			}
			bufferSize = AudioRecord.getMinBufferSize(
					pcmConfig.getSampleRate(),
					channelConfig,
					audioBitWidth);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 
					pcmConfig.getSampleRate(), 
					channelConfig, 
					audioBitWidth, 
					bufferSize);
		}
		
		/**
		 * Starts the hardware recording first, then the thread, and returns only after run() has
		 * signalled that it is running.
		 */
		public final void startCapture() {
			this.setRunning(true);
			audioRecord.startRecording();
			// The monitor is taken before start(), so run() cannot call notifyAll until wait() has
			// released it, and the signal is never lost.
			synchronized (audioRecord) {
				start();
				try {
					audioRecord.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Clears the flag and waits for run() to leave its loop before stop/release, so release
		 * never happens during a read.
		 */
		public final void stopCapture() {
			if (this.isRunning()) {
				synchronized (audioRecord) {
					this.setRunning(false);
					try {
						audioRecord.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			if(audioRecord != null){
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
		
		@Override
		public final void run() {
			// Holds bufferSize shorts, and each read asks for that many.
			short[] audioBuf = new short[bufferSize];
			int result;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			synchronized (audioRecord) {
				audioRecord.notifyAll();
			}
			while (isRunning()) {
				result = audioRecord.read(audioBuf, 0, bufferSize);
				// A failed or empty read is logged and the loop goes on; only the running flag
				// ends it.
				if (result <= 0) {
					Log.e("AudioRecordThread", "Read PCM data failed! result = " + Integer.toString(result));
					continue;
				}
				// Audio keeps being read while the recorder is idle, but it is encoded only while
				// recording.
				if (recorder.isRecording()) {
					result = recorder.audioEncodeAndTransmit(audioBuf, result);
					if (result < 0)
						Log.e("AudioRecordThread.audioEncodeAndTransmit", "Pcm encode failed! result=" + Integer.toString(result));
				}
			}
			// Wakes stopCapture, which is waiting on the same monitor.
			synchronized (audioRecord) {
				audioRecord.notifyAll();
			}
		}
	}
	/**
	 * Field initializers run before the constructor body, so this null is replaced by the Handler
	 * created there.
	 */
	private Handler handler = null;

	/**
	 * Snapshot settings: output size and JPEG quality, output path, whether to broadcast the
	 * result once, the pending-frame flag and the enable switch.
	 */
	protected static final class CameraState {
		public int width = 0;
		public int height = 0;
		/**
		 * Default JPEG quality; applyDefaultSize raises it to 100, and GLCameraView sets it back
		 * to 80 after each snapshot.
		 */
		public int quality = 80;
		public String outputPath;
		public boolean notifyOnStop = false;
		/**
		 * Also serves as the snapshot-pending flag: prepareScreenshotFrame sets it, and
		 * finishSnapshot acts only while it is true.
		 */
		public boolean autoFocusPending;
		public boolean enabled;
		
		private boolean busy = false;
		public final void setBusy(boolean val) {
			synchronized (this) {
				busy = val;
			}
		}
		
		public final boolean isBusy() {
			synchronized (this) {
				return busy;
			}
		}
	}
	
	protected CameraState state = new CameraState();
	
	/**
	 * Returns false instead of throwing if the callback's startPreview fails, and true when there
	 * is no callback.
	 */
	protected final boolean notifyCallback() {
		try{
			if(callback != null){
				callback.startPreview();
			}
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	protected final boolean configureParameters() {
		if(this.camera == null) {
			Log.d(this.logTag, "The Camera is closed the time!");
			return false;
		}
		try {
			Camera.Parameters p = this.camera.getParameters();
			// A nonpositive size only resets sizeConfig to 640x480 here. Preview size, 30 fps and
			// stabilization are applied only when a valid size is set.
			if(sizeConfig.getPreviewWidth() <= 0 || sizeConfig.getPreviewHeight() <= 0){
				sizeConfig.setPreviewSize(640, 480);
			}else{
				p.setPreviewSize(sizeConfig.getPreviewWidth(), sizeConfig.getPreviewHeight());
				p.setPreviewFrameRate(30);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
						&& "true".equalsIgnoreCase(p
								.get("video-stabilization-supported"))) {
					p.set("video-stabilization", "true");
				}
			}

			// Prefers AUTO focus over CONTINUOUS_VIDEO; if neither is supported, the focus mode is
			// left as it is.
			List<String> supportedFocusModes = p.getSupportedFocusModes();
			if (containsOption(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else {
				if (containsOption(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
			p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			// Spot metering is requested on the front camera only when the driver's
			// auto-exposure-values string lists it.
			if (isFrontCamera()) {
				String metering = p.get("auto-exposure-values");
				if (metering != null && metering.indexOf("spot-metering") >= 0) {
					p.set("auto-exposure", "spot-metering");
				}
			}
			if (p.isZoomSupported() && this.callback != null) {
				// Zoom comes from callback.getOrientation(), within this camera's largest zoom.
				p.setZoom(Math.min(this.callback.getOrientation(), p.getMaxZoom()));
			}
			List<String> supportedColorEffects = p.getSupportedColorEffects();
			if (containsOption(colorEffect, supportedColorEffects)) {
				p.setColorEffect(colorEffect);
			} 
			// Flash always follows the stored torch flag, so a torch turned on before opening
			// takes effect here.
			p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			
			this.camera.setParameters(p);
			this.camera.getParameters();
			
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	protected abstract void prepareSurface() throws IOException;
	
	/**
	 * Stores the flag even without a camera, and changes the flash only if TORCH mode is
	 * supported. It returns true in every case, including errors.
	 */
	public final boolean setTorchEnabled(boolean val) {
		torchOn = val;
		Camera camera = this.camera;
		try {
			if (camera != null) {
				Camera.Parameters p = this.camera.getParameters();
				List<String> supportedFlashModes = p.getSupportedFlashModes();
				if (containsOption(Camera.Parameters.FLASH_MODE_TORCH, supportedFlashModes)) {
					p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					this.camera.setParameters(p);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public final boolean isTorchOn() {
		return torchOn;
	}
	
	/**
	 * A null option list, which Camera.Parameters returns for unsupported features, counts as not
	 * containing the value.
	 */
	private static boolean containsOption(String val, List<String> options) {
		return options != null && options.indexOf(val) >= 0;
	}
	
	public void setColorEffect(String effectApply) {
		this.colorEffect = effectApply;
		if (null == camera)
			return;
		try {
			Camera.Parameters mParams = camera.getParameters();
			List<String> supportedColorEffects = mParams.getSupportedColorEffects();
			
			if (containsOption(colorEffect, supportedColorEffects)) {
				Log.i("CameraCoderBaseView", "setColorEffect:"+colorEffect);
				mParams.setColorEffect(colorEffect);
			}
			// Parameters are written back even when the effect is not supported, in which case
			// they are unchanged.
			camera.setParameters(mParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Posted so that focusing runs on the view's thread after pending layout work.
	 */
	public final void requestAutoFocus() {
		this.post(new Runnable() {
			@Override
			public final void run() {
				float x = CameraBaseView.this.getWidth();
				float y = CameraBaseView.this.getHeight();
				doAutoFocus();
			}
		});
	}
	
	/**
	 * Only a camera that is not front-facing and is in AUTO focus mode starts autoFocus, and then
	 * it returns with the pending flag unchanged. Every other case, including an exception, clears
	 * state.autoFocusPending.
	 */
	protected final void doAutoFocus() {
		if (camera != null) {
			if (!sizeConfig.isEnabled()) {
				try {
					Camera.Parameters parameters = camera.getParameters();
					String focusMode = parameters.getFocusMode();
					if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						camera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public final void onAutoFocus(boolean success, Camera camera) {
							}
						});
						return;
					}
				} catch (Exception e) {
				}
			}
			state.autoFocusPending = false;
		}
	}
	
	/**
	 * Audio stops first, then the recorder and the camera. Clearing sizeConfig and viewCapturer
	 * also ends the OSD loop, which removeAndRecycle stops as well.
	 */
	public void release(){
		if (audioThread != null) {
			audioThread.stopCapture();
			audioThread = null;
		}
		if(recorder != null){
			recorder.release();
		}
		this.closeCamera();
		removeAllViews();
		sizeConfig = null;
		if(viewCapturer != null) {
			viewCapturer.removeAndRecycle(osdView, osdRunnable);
			osdView = null;
			viewCapturer = null;
		}
	}
	
	protected abstract void applyFilter();
	
	/**
	 * Stops the preview and detaches the buffer callback before release, then nulls the field so
	 * later calls see no camera.
	 */
	public final void closeCamera(){
		if(this.camera != null) {
			Camera cammeraInstance = this.camera;
			if(cammeraInstance != null) {
				cammeraInstance.stopPreview();
				cammeraInstance.setPreviewCallbackWithBuffer(null);
				cammeraInstance.release();
				cammeraInstance = null;
				this.camera = null;
			}
		}
	}
	
	protected abstract void finishSnapshot();
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = true;
		switch (msg.what) {
		case 1:
			if(!recorder.isRecording() && audioThread!=null){
				audioThread.stopCapture();
				audioThread = null;
			}
			break;
		default:
			processed = false;
		}
		return processed;
	}
	
	protected abstract boolean isCapturing();
    
	public abstract List<String> getColorEffects();
	
	/**
	 * Combines the display rotation with the camera's mounting orientation to get the clockwise
	 * degrees for the preview.
	 */
	final int computeDisplayRotation() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int degrees = 0;
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int degrees1 = 0;
		int cameraId = this.cameraId;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front example: orientation 270 and display 0 give (270+0)%360=270, which mirrors
				// to (360-270)%360=90.
				degrees1 = (info.orientation + degrees) % 360;
				degrees1 = (360 - degrees1) % 360; // compensate the mirror
			} else { // back-facing
				// Back example: orientation 90 and display ROTATION_90 give (90-90+360)%360=0.
				degrees1 = (info.orientation - degrees + 360) % 360;
			}
		} else {
			// Before API 9 there is no CameraInfo, so a back camera mounted at 90 degrees is
			// assumed.
			degrees1 = (90 - degrees + 360) % 360;
		}
		return degrees1;
	}

	protected abstract boolean switchCamera();
	
	public final String getOutputPath() {
		synchronized (this) {
			return state.outputPath;
		}
	}
	
	/**
	 * An empty or null path is replaced by a new .jpg file from StorageDirs.
	 */
	public final void setOutputPath(String val) {
		if(TextUtils.isEmpty(val)){
			state.outputPath = StorageDirs.newImageFile("jpg");
		}else{
			state.outputPath = val;
		}
	}
	
	/**
	 * Sets a 480x640 output at quality 100 and asks for one result broadcast when the snapshot
	 * finishes.
	 */
	public final void applyDefaultSize() {
		state.width = 480;
		state.height = 640;
		state.quality = 100;
		state.notifyOnStop = true;
	}
	
	public final boolean isAutoFocusPending() {
		return state.autoFocusPending;
	}
	
	public final void clearAutoFocusPending() {
		state.autoFocusPending = false;
	}
	
	/**
	 * Marks the frame that finishSnapshot waits for as pending; takeScreenshot calls it before
	 * finishSnapshot.
	 */
	public final void prepareScreenshotFrame() {
		state.autoFocusPending = true;
	}
	
	public final  boolean isSnapshotEnabled() {
		return state.enabled;
	}
	
	public final void setSnapshotEnabled(boolean enabled) {
		this.state.enabled = enabled;
	}

	/**
	 * Example: rotation 90 with display rotation 90 gives (90+90)%360=180. The call is ignored
	 * while recording, so the orientation stays fixed for a whole recording.
	 */
	public final void setRotation(int rotation) {
		if(!recorder.isRecording())
			this.rotation = (rotation + computeDisplayRotation()) % 360;
	}
	
	/**
	 * Returns false if nothing is recording; otherwise it returns the result of
	 * recorder.stopRecord. Audio capture stops before the recorder.
	 */
	public final boolean stopRecording() {
		boolean bool = false;
		if (recorder.isRecording()){
			if(audioThread != null){
				audioThread.stopCapture();
				audioThread = null;
			}
			if(camera != null)
				camera.addCallbackBuffer(null);
			recording = false;
			bool = recorder.stopRecord();
		}
		return bool;
	}
	
	public final boolean isStateBusy(){
		return state.isBusy();
	}
}
