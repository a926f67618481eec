/*
 * A custom View that drives an android.hardware.Camera in one of two modes: file mode, where a
 * MediaRecorder takes over the unlocked camera and writes a file, and live mode, where preview
 * frames arrive in onPreviewFrame through one reused buffer and go to a GlPreviewRenderer or to
 * LiveCameraJni, while an AudioRecordThread reads PCM blocks and hands them to LiveCameraJni.
 * attach opens the camera and registers the SurfaceHolder callbacks, setRecordMode sizes the
 * preview through configurePreview and fills the shared VideoConfig and AudioConfig, and the
 * surface callbacks bind and start the preview. Touches go to TouchController first and fall
 * through to a GestureDetector that turns flings into listener swipes and taps into auto-focus,
 * which FocusIndicator draws on this view. The fields camera, fileMode, recording and
 * previewBuffer are shared by these paths, and several of them re-register previewBuffer with the
 * camera.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rd.common.Logger;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.kx.util.CameraUtils;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.kx.gl2view.GlPreviewRenderer;
import com.rd.kx.modal.AudioConfig;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CameraCoderView extends View implements Camera.PreviewCallback, SurfaceHolder.Callback {
  private final String logTag = "CameraCoderView";

  /**
   * Callbacks for fling direction and for MediaRecorder limits: the swipe methods come from
   * CameraGestureHandler.onFling, the other two from the recorder's OnInfoListener.
   */
  public interface RecorderListener {
    void onSwipeLeft();
    void onSwipeRight();
    void onMaxDuration();
    void onMaxFileSize();
  }

  private Activity activity;
  
  protected RecorderListener listener;
  
  /**
   * Preview size picked by configurePreview from the camera's supported sizes;
   * applyCameraParameters only applies it once both are positive.
   */
  private int previewWidth, previewHeight;
  
  /**
   * Set in surfaceCreated and cleared in surfaceDestroyed; resumePreview, open and
   * reapplyParameters touch the preview only while it is true.
   */
  private boolean surfaceReady;
  
  private Camera camera;

  /**
   * Requested capture size: setRecordMode seeds it, and configurePreview replaces it with the
   * profile's size and then the matched preview size.
   */
  private int videoWidth;

  private int videoHeight;

  private boolean torchOn;

  private String colorEffect;

  /**
   * Index passed to Camera.open on API 9 and later; switchCamera cycles it modulo the camera
   * count.
   */
  private int cameraId;

  private AudioConfig audioConfig;
  
  /**
   * fileMode true means MediaRecorder writes the file; false means frames go through previewBuffer
   * and the preview callback. highQuality picks the larger seed size and bit rate.
   */
  private boolean fileMode, highQuality;
  
  // the size depends on the preview size
  private byte[] previewBuffer;

  private MediaRecorder mediaRecorder = null;

  /**
   * Created only by startAudio in live mode and stopped and dropped by stopRecording.
   */
  private AudioRecordThread audioRecordThread;

  /**
   * When non-null, preview frames and encoding start and stop are routed to it instead of
   * LiveCameraJni.
   */
  private GlPreviewRenderer glRenderer;

  private TouchController touchController;
  
  /**
   * Read by stopRecorder to decide whether MediaRecorder.stop may be called, and by switchCamera
   * to restart capture on the new camera.
   */
  private boolean recording;

  /**
   * While true, onDraw paints the view black so the camera swap is hidden.
   */
  private boolean switching;
	  
  private SurfaceHolder surfaceHolder;
  
  /**
   * Null when no profile could be obtained; startRecordToFile then uses explicit MPEG-4 settings
   * from VideoConfig.
   */
  private CamcorderProfile camcorderProfile;
  
  private GestureDetector gestureDetector;
  
  private FocusIndicator focusIndicator;
  
  private SurfaceView surfaceView;

  /**
   * Keeps TouchController and the recording field in step, so every state change goes through
   * here.
   */
  private void setRecordingState(boolean recording) {
    touchController.setRecording(recording);
    this.recording = recording;
  }
  
  /**
   * Both camera-id support and more than one camera are needed; below API 9 getCameraCount reports
   * one.
   */
  public static boolean hasMultipleCameras() {
    return CameraUtils.supportsCameraIds() && getCameraCount() > 1;
  }

  /**
   * A null holder is enough because surfaceCreated binds the stored surfaceHolder field, not its
   * argument.
   */
  public final void resumePreview() {
    if (surfaceReady) {
      surfaceCreated(null);
    }
  }
  
  public final void disableTouchControl() {
    touchController.disable();
  }

  @TargetApi(9)
  private static int getCameraCount() {
    // Camera.getNumberOfCameras exists only from API 9, so older devices count as having a single
    // camera.
    return Build.VERSION.SDK_INT > 8 ? Camera.getNumberOfCameras() : 1;
  }
  
  /**
   * Must run before setRecordMode, because configurePreview dereferences the camera opened here;
   * if Camera.open returns null the touch controller gets no camera.
   */
  public final void attach(final SurfaceView surfaceView, final Activity activity, final RecorderListener listener) {
    this.activity = activity;
    this.surfaceView = surfaceView;
    this.surfaceHolder = this.surfaceView.getHolder();
    this.surfaceHolder.addCallback(this);
    // Push-buffer surfaces were required for camera preview before Honeycomb; later platforms set
    // the type themselves.
    this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	this.cameraId = 0;
    this.glRenderer = null;
    this.listener = listener;
    if (Build.VERSION.SDK_INT > 8) {
      this.camera = Camera.open(cameraId);
    } else {
      this.camera = Camera.open();
    }
    if (camera != null) {
    	touchController.setCamera(camera);
    }
  }
  
  public final void pausePreview() {
	// Only resets touch state; the camera keeps previewing.
	touchController.reset();
  }

  /**
   * Pairs with close: when the surface outlived the stop, no surface callback comes again, so the
   * camera that attach opened is bound to it and previews here.
   */
  public final void open() {
    if (surfaceReady && camera != null) {
      surfaceCreated(surfaceHolder);
      surfaceChanged(surfaceHolder, 0, 0, 0);
    }
  }

  /**
   * Releases the camera when the screen stops, so that the next attach can open it again.
   */
  public final void close() {
    if (camera != null) {
      camera.stopPreview();
      camera.setPreviewCallbackWithBuffer(null);
      camera.release();
      camera = null;
    }
  }
  
  /**
   * The focus drawables are loaded here, so FocusIndicator is ready before any tap; colorEffect
   * starts at "none" and is applied only where the camera lists it.
   */
  public CameraCoderView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    colorEffect = "none";
    touchController = new TouchController(context);
    setLongClickable(true);
    this.gestureDetector = new GestureDetector(context, new CameraGestureHandler());
    focusIndicator = new FocusIndicator(context.getResources());
  }
  
  @Override
  public void onWindowFocusChanged(final boolean hasWindowFocus) {
	// focusAtCenter posts its work, so the center is measured after layout; failures only log.
	if (hasWindowFocus) {
	  try {
		focusAtCenter();
	  } catch (Exception e) {
		Log.e(logTag, e.getMessage());
	  }
	}
	super.onWindowFocusChanged(hasWindowFocus);
  }
    
  /**
   * Tries QUALITY_480P, then QUALITY_HIGH, per camera id where ids are supported and otherwise
   * through the id-less API; each lookup's exception is swallowed, so a device without profiles
   * just leaves camcorderProfile null and keeps the sizes setRecordMode seeded. It then matches a
   * supported preview size, rebuilds previewBuffer, fills VideoConfig and, in live mode without a
   * GL renderer, initializes LiveCameraJni.
   */
  private void configurePreview() {
	camcorderProfile = null;
	if (CameraUtils.supportsCameraIds()) {
      try {
	    camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
	  } catch (Exception e) {
	    // ignored
	  }
	  if (camcorderProfile == null) {
	    try {
		  camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		} catch (Exception e) {
	      // ignored
	    }
      }
    } else if (CameraUtils.supportsCamcorderProfiles()) {
      try {
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
	  } catch (Exception e) {
	    // ignored
	  }
	  if (camcorderProfile == null) {
	    try {
	      camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
	    } catch (Exception e) {
		  // ignored
	    }
	  }
	}
	if (camcorderProfile != null) {
	  videoWidth = camcorderProfile.videoFrameWidth;
	  videoHeight = camcorderProfile.videoFrameHeight;
      // A large profile on a narrow screen is cut back: a 1920x1080 profile on a display 1080
      // pixels wide has max 1920 >= 1280 and 1080 <= min 1080, so the request drops to 640x480.
      final int DESIRE_PREVIEW_SIZE = 1280;
      if (Math.max(videoWidth, videoHeight) >= DESIRE_PREVIEW_SIZE
          && getResources().getDisplayMetrics().widthPixels <= Math.min(videoWidth, videoHeight) ) {
        videoWidth = 640;
        videoHeight = 480;
      }
	}
	// Constructing the inner Size class needs a live camera instance, so this throws if attach
	// failed to open one.
	final Camera.Size desiredPreviewSize = camera.new Size(videoWidth, videoHeight);
	final List<Camera.Size> availablePreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            
	CameraUtils.matchPreviewSize(desiredPreviewSize, availablePreviewSizes);

	final VideoConfig videoConfig = VideoConfig.getInstance();
	// The preview size is read back from desiredPreviewSize after matchPreviewSize has been handed
	// it together with the supported list.
	previewWidth = desiredPreviewSize.width;
	previewHeight = desiredPreviewSize.height;
	
	if (camcorderProfile != null) {
	  // Overwriting the profile's frame size makes MediaRecorder record at exactly the preview
	  // size.
	  if (videoWidth != previewWidth || videoHeight != previewHeight) {
        videoWidth = previewWidth;
        videoHeight = previewHeight;
      }
	  
      camcorderProfile.videoFrameWidth =  videoWidth;
	  camcorderProfile.videoFrameHeight = videoHeight;

	  videoConfig.setBitRate(camcorderProfile.videoBitRate);
	}
	
	if (!fileMode) {
      // Sized at 12 bits per pixel, the default NV21 preview format: 640x480 gives 460800 bytes.
      previewBuffer = new byte[(int) (((previewWidth * previewHeight * 12.0) / 8.0))];
    }
	videoConfig.setPreviewSize(previewWidth, previewHeight);
	
	if (CameraUtils.supportsCamcorderProfiles()) {
      final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
      // Only queried where camcorder profiles are supported; otherwise the camera is reported as
      // not front-facing.
      final boolean bNeedRotate = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
      videoConfig.setFrontCamera(bNeedRotate);
	} else {
	  videoConfig.setFrontCamera(false);
	}
    // Low-quality live mode always encodes at 320x240 whatever the preview size; every other case
    // encodes at the preview size.
    if (!highQuality && !fileMode) {
	  videoConfig.setEncodeSize(320, 240);
    } else {
      videoConfig.setEncodeSize(previewWidth, previewHeight);
    }
	
	if (!fileMode) {
	  if (glRenderer != null) {
        glRenderer.setPreviewSize(previewWidth, previewHeight);
      } else if (LiveCameraJni.initialize(3, VideoConfig.getInstance().getEncoderParams()) != 0) {
	    Log.e(logTag, getContext().getString(R.string.camera_coder_error_video_config));
	  }
	}
  }
  
  /**
   * Call after attach. The bit rate set here stands only when no profile is found, since
   * configurePreview replaces it with the profile's videoBitRate.
   */
  public final void setRecordMode(boolean fileMode, boolean high) {
	this.fileMode = fileMode;
	this.highQuality = high;
	
	final VideoConfig videoConfig = VideoConfig.getInstance();
	if (!fileMode) {
      LiveCameraJni.initialize(6, null);
    }
	if (high) {
	  videoWidth = 640;
	  videoHeight = 480;
	} else {
	  videoWidth = 320;
	  videoHeight = 240;
	}
	videoConfig.setFrameRate(30);
    videoConfig.setBitRate(highQuality ? 3000000 : 1000000);
	
    configurePreview();
 
	// The first call builds a config with 8000 Hz defaults, then every call overwrites rate and
	// bit rate to 44100 Hz and 96 * 1024 = 98304, applying each value after setting it.
	if (audioConfig == null) {
      audioConfig = new AudioConfig();
	  audioConfig.setSampleRate(8000);
	  audioConfig.setBitRate(16384);
	  audioConfig.initChannels();
	  audioConfig.applyBitRate();
	  audioConfig.applySampleRate();
	  audioConfig.initSampleFormat();
	}
    audioConfig.setSampleRate(44100);
	audioConfig.applySampleRate();
	audioConfig.setBitRate(96 * 1024);
	audioConfig.applyBitRate();
	
	// A failed native audio initialization nulls audioConfig, which makes startAudio return false
	// until setRecordMode runs again.
	if (!fileMode && LiveCameraJni.initialize(2, audioConfig.getEncoderParams()) != 0) {
      audioConfig = null;
      Log.e(logTag, getContext().getString(R.string.camera_coder_error_audio_config));
	}
  }

  /**
   * Returns false without touching MediaRecorder if parameters cannot be applied. Preview is
   * stopped and the camera unlocked before setCamera, and sources, output format, size and
   * encoders are set in the order MediaRecorder's state machine requires.
   */
  public final Boolean startRecordToFile(final String recordFilePath, final int angle) {
	if (!startVideoCapture()) {
	  setRecordingState(false);
	  return false;
	}
	
	final VideoConfig videoConfig = VideoConfig.getInstance();
	// A leftover recorder is torn down first; if its stop throws, this waits a second before
	// building the new one.
	if(mediaRecorder != null) {
	  try {
		stopRecorder();
	  } catch (Exception e) {
	    try {
	      Thread.sleep(1000);
	    } catch (InterruptedException e1) {
        // Ignored.
      }
	  }
	  
	}
	try {
      mediaRecorder = new MediaRecorder();
      camera.stopPreview();
      camera.unlock();
      mediaRecorder.setCamera(camera);
      mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      // Hitting this limit reaches the OnInfoListener below and so listener.onMaxDuration.
      mediaRecorder.setMaxDuration(AppSettings.getMaxDuration());
      if (camcorderProfile == null) {
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    mediaRecorder.setVideoSize(videoConfig.getEncodeWidth(), videoConfig.getEncodeHeight());
        mediaRecorder.setVideoFrameRate(videoConfig.getFrameRate());
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
	  } else {
		mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
		mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
        mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
	  }
	  // Without AAC support audio drops to 8000 Hz mono AMR_NB; the bit rate still comes from
	  // audioConfig.
	  mediaRecorder.setAudioSamplingRate(!CameraUtils.supportsAac() ? 8000 : audioConfig.getSampleRate());
	  mediaRecorder.setAudioChannels(!CameraUtils.supportsAac() ? 1 : audioConfig.getChannels());
      mediaRecorder.setAudioEncodingBitRate(audioConfig.getBitRate());
	  mediaRecorder.setAudioEncoder(!CameraUtils.supportsAac() ? MediaRecorder.AudioEncoder.AMR_NB : MediaRecorder.AudioEncoder.AAC);
	  mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				
	    @Override
        public void onError(MediaRecorder mr, final int what, final int extra) {
          String msg = "onError:what:" + what + "extra:" + extra;
          Log.e(logTag, msg); 
        }
      });
	  mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

		@Override
        public void onInfo(MediaRecorder mr, final int what, final int extra) {
		  if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
		    listener.onMaxDuration();
		  } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
		    listener.onMaxFileSize();
		  }
		}
	  });
	  // The hint rotates playback only; MediaRecorder accepts 0, 90, 180 or 270 degrees.
	  mediaRecorder.setOrientationHint(angle);
	  mediaRecorder.setOutputFile(recordFilePath);
	  mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());
	  mediaRecorder.prepare();
	  mediaRecorder.start();
      setRecordingState(true);
      focusIndicator.clear();
    } catch (Exception e) {
      final String msg = "recordAsFile error!" + e.toString();
      ErrorLog.log(msg);
      setRecordingState(false);
      stopRecorder();
      return false;
    }
	return true;
  }
  
  /**
   * Returns false in file mode, when capture cannot start, or when audioConfig was nulled by a
   * failed initialization; true only after the audio thread is running.
   */
  public final boolean startAudio() {
    if (!fileMode) {
      if (!startVideoCapture()) {
		setRecordingState(false);
		return false;
	  }
      
      if (audioConfig != null) {
        try {
	      audioRecordThread = new AudioRecordThread();
		  audioRecordThread.configure(audioConfig);
		  audioRecordThread.startCapture();
	    } catch (Exception e) {
	      final String msg = "audioRecorder.start() error!" + e.getMessage();
		  ErrorLog.log(msg);
		  Log.e(logTag, msg);
		  setRecordingState(false);
		  return false;
	    }
	    if (glRenderer != null) {
          glRenderer.startEncoding();
        }
	    setRecordingState(true);
	    return true;
      }
    }
    return false;
  }
  
  /**
   * In file mode returns false when MediaRecorder.stop threw, which stopRecorder rethrows after
   * cleanup. In live mode the audio thread is joined before the preview callback is detached.
   */
  public final boolean stopRecording() {
    boolean stopped = true;
    if (fileMode) {
      try {
        stopRecorder();
      } catch(Exception e) {
        stopped = false;
      }
    } else {
      if (audioRecordThread != null) {
        audioRecordThread.stopCapture();
        audioRecordThread = null;
      }
 
      if (glRenderer != null) {
        glRenderer.stopEncoding();
      } else {
        camera.setPreviewCallbackWithBuffer(null);
      }
    }
    setRecordingState(false);
    return stopped;
  }
  
  /**
   * Releases the current camera, opens the next index and repeats the setup attach, setRecordMode
   * and the surface callbacks did, because a new Camera object carries none of the old parameters,
   * display binding or callback buffer.
   */
  @SuppressLint("NewApi")
  public final void switchCamera() {
	switching = true;
	invalidate();
	if (camera != null) {
      camera.stopPreview();
      camera.setPreviewCallbackWithBuffer(null);
      camera.release();
      camera = null;
    }
	// With two cameras the index goes 0, 1, 0; with one it stays 0.
	cameraId = (cameraId + 1) % getCameraCount();
	if (Build.VERSION.SDK_INT > 8) {
      camera = Camera.open(cameraId);
    } else {
      camera = Camera.open();
    }
	if (camera != null) {
      touchController.setCamera(camera);
      configurePreview();
      applyCameraParameters();
      surfaceCreated(surfaceHolder);
      surfaceChanged(surfaceHolder, 0, 0, 0);
      touchController.reset();
      invalidate();
      switching = false;
      // While recording, the callback buffer is queued again so live frames resume from the new
      // camera.
      if (recording) {
        startVideoCapture();
      } else {
        try {
  	      focusAtCenter();
  		} catch (Exception e) {
  		  Log.e(logTag, e.getMessage());
  		}
      }
    } else {
      Log.e(logTag, "Switch camera failed!");
    }
  }
  
  /**
   * Only an exception makes this return false; applyCameraParameters' own false result is not
   * checked. In live mode the buffer is queued before the callback is set so the first frame has
   * somewhere to land.
   */
  private boolean startVideoCapture() {
    try {
      applyCameraParameters();
      touchController.onCaptureStarted();
      if (!fileMode) {
        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(this);
      }
	} catch (Exception e) {
	  final String msg = "doStartVideoRecord error!" + e.toString();
	  ErrorLog.log(msg);
      Log.e(logTag, "doStartVideoRecord error!");
      return false;
	}
	return true;
  }
  
  /**
   * MediaRecorder.stop is called only while recording, because stopping a recorder that never
   * started throws. The stop error is held until reset, release, camera.lock and startPreview have
   * run, then rethrown to the caller.
   */
  private void stopRecorder() {
    RuntimeException stopError = null;
    try {
	  if (mediaRecorder != null) {
	    if (recording) {
          try {
            mediaRecorder.stop();
          } catch (RuntimeException e) {
            stopError = e;
          }
        }
	    mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        camera.lock();
        camera.startPreview();
	  }
	} catch (Exception e) {
	  // ignored.
	}
    // Cleared again in case an exception skipped the assignment inside the block.
    mediaRecorder = null;
    if (stopError != null) {
      throw stopError;
    }
  }
  
  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    try {
      surfaceReady = true;
	  if (camera != null) {
		camera.setPreviewDisplay(this.surfaceHolder);
	  }
    } catch (Exception e) {
      // ignored.
    }
  }

  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	if (camera != null) {
	  try {
        final int angle = CameraUtils.getDisplayOrientation(ExitHelper.getDisplayRotation(activity), cameraId);
        if (!fileMode) {
          camera.addCallbackBuffer(previewBuffer);
          camera.setPreviewCallbackWithBuffer(this);
        }
        camera.setDisplayOrientation(angle);
        camera.startPreview();
      } catch (Exception e) {
        Log.e(logTag, e.getMessage());
      }
    }
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
	if (camera != null) {
	  if (!fileMode) {
        camera.setPreviewCallbackWithBuffer(null);
      }
      camera.release();
      camera = null;
	}
	surfaceReady = false;
  }
  
  @Override
  public void onPreviewFrame(final byte[] data, final Camera camera) {
	  if (this.camera != null) {
	    if( glRenderer != null) {
	      glRenderer.pushFrame(data);
	    } else {
          LiveCameraJni.setCameraPreviewData(data);
          LiveCameraJni.videoEncodeAndTransmit();
        }
	    this.camera.addCallbackBuffer(previewBuffer);
	  }
	}
  
  /**
   * The preference is kept even when torch mode is unsupported or the camera is closed, so
   * applyCameraParameters reapplies it later; always returns true.
   */
  public final boolean setFlashOn(final boolean enable) {
    this.torchOn = enable;
    final Camera cam = camera;
    try {
  	  if (cam != null) {
        final Camera.Parameters params = camera.getParameters();
        if (CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes())) {
  	      params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
          camera.setParameters(params);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }
  
  public final boolean hasFlash() {
    final Camera cam = camera;
	if (cam != null) {
	  try {
		final Camera.Parameters params = cam.getParameters();
		if (params != null) {
		  return CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes());
		}
	  } catch (Exception e) {
	    e.printStackTrace();
	  }
	}
	return false;
  }
  
  public final boolean getTorchOn() {
    return torchOn;
  }
  
  /**
   * In file mode the preview is stopped around the change and restarted through surfaceChanged,
   * which also resets the display orientation.
   */
  public final void reapplyParameters() {
    if (fileMode) {
      if (surfaceReady) {
        camera.stopPreview();
      }
      applyCameraParameters();
      if (surfaceReady) {
        surfaceChanged(null, 0, 0, 0);
      }
      return;
    }
    applyCameraParameters();
  }
  
  /**
   * Rebuilds every parameter from the fields: preview size and 30 fps once sizes are known, auto
   * white balance, auto focus in preference to continuous video, TouchController's zoom,
   * colorEffect and torch where supported. Returns false if the camera is closed or setParameters
   * throws.
   */
  private boolean applyCameraParameters() {
	try {
      final Camera cam = camera;
      if (cam == null) {
        Logger.info(logTag, "The Camera is closed the time!");
		return false;
      }
      final Camera.Parameters param = cam.getParameters();
      if (this.previewWidth > 0 && this.previewHeight > 0) {
        param.setPreviewSize(previewWidth, previewHeight);
        param.setPreviewFrameRate(30);
	    if (CameraUtils.supportsRecordingHint()) {
	      param.setRecordingHint(CameraUtils.getRecordingHint());
	      // Stabilization is turned on only when the camera reports it through this raw parameter
	      // key.
	      if ("true".equalsIgnoreCase(param.get("video-stabilization-supported"))) {
            param.set("video-stabilization", "true");
          }
	    }
      }
      param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
      final List<String> faFocusModes = param.getSupportedFocusModes();
      if (CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, faFocusModes)) {
        param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      } else if (CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,faFocusModes)) {
        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      if (param.isZoomSupported()) {
        param.setZoom(touchController.getZoom());
      }
      final List<String> effects = param.getSupportedColorEffects();
      if (CameraUtils.isSupported(colorEffect, effects)) {
        Logger.log(logTag, "setColorEffect:" + colorEffect);
        param.setColorEffect(colorEffect);
	  }
      Logger.log(logTag, "m_bFlashMode:" + torchOn);
      if (CameraUtils.isSupported(Camera.Parameters.FLASH_MODE_TORCH, param.getSupportedFlashModes())) {
        param.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
      }
	  camera.setParameters(param);
	  // Parameters are read back so the log shows what the camera actually accepted.
	  final Camera.Parameters param1 = camera.getParameters();
	  Logger.log(logTag, "param.getFlashMode():" + param1.getFlashMode());
	  Logger.log(logTag, "param.getColorEffect():" + param1.getColorEffect());
	} catch (Exception e) {
      Log.e(logTag, "setCameraParameters error!");
	  return false;
	}
	return true;
  }
    
  /**
   * Returns null when the camera is closed or its parameters cannot be read.
   */
  public final List<String> getFilterNames() {
    try {
      final Camera.Parameters p = camera.getParameters();
      if (p != null) {
        return p.getSupportedColorEffects();
      }
    } catch (Exception e) {
      // ignored
    }
    return null;
  }
 
  /**
   * Stored even with no camera open, so the next applyCameraParameters picks it up.
   */
  public final void setColorEffect(final String colorEffect) {
	this.colorEffect = colorEffect;
	if (camera != null) {
      try {
		final Camera.Parameters p = camera.getParameters();
		final List<String> effects = p.getSupportedColorEffects();
		if (CameraUtils.isSupported(this.colorEffect, effects)) {
		  Logger.log(logTag, "setColorEffect:" + this.colorEffect);
		  p.setColorEffect(this.colorEffect);
		}
		camera.setParameters(p);
		return;
      } catch(Exception e) {
        e.printStackTrace();
      }
	}
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent evt) {
    // TouchController gets first look; the gesture detector only sees events it declines.
    // Returning true keeps the rest of each gesture coming to this view.
    if (!touchController.handleTouch(evt)) {
      gestureDetector.onTouchEvent(evt);
    }
    return true;
  }
  
  /**
   * Posted so getWidth and getHeight are read after layout.
   */
  private void focusAtCenter() {
	post(new Runnable() {

	  @Override
	  public void run() {
		focusAt(getWidth() / 2, getHeight() / 2);
	  }
	});
  }
  
  /**
   * Does nothing when auto-focus is disabled in VideoConfig or the focus mode is not
   * FOCUS_MODE_AUTO, so continuous-video focus never shows the indicator. The focusing icon
   * appears at the touch point and the callback swaps in the result.
   */
  protected final void focusAt(final float touchX, final float touchY) {
	if (camera != null) {
      if (!VideoConfig.getInstance().isAutoFocusDisabled()) {
	    try {
		  String focusMode = camera.getParameters().getFocusMode();
		  if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
		    camera.autoFocus(new Camera.AutoFocusCallback() {
		      @Override
		      public void onAutoFocus(boolean success, Camera camera) {
				focusIndicator.showResult(success);
		      }
		    });
			focusIndicator.showAt(touchX, touchY);
		  }
		} catch (Exception e) {
		  // ignored
		}
      }
	}
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (switching) {
      canvas.drawColor(Color.BLACK);
    } else {
      focusIndicator.drawIndicator(canvas);
    }
  }
  
  final private class CameraGestureHandler extends GestureDetector.SimpleOnGestureListener {

	@Override
    public void onLongPress(MotionEvent e) {
      Logger.info(logTag, "onLongPress");
      super.onLongPress(e);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
      if (listener != null) {
        // Direction comes only from start and end x; equal positions count as a left swipe.
        if (e1.getX() < e2.getX()) {
          listener.onSwipeRight();
        } else {
          listener.onSwipeLeft();
        }
      }
      return super.onFling(e1, e2, velocityX, velocityY);
    }

	@Override
    public boolean onSingleTapUp(final MotionEvent e) {
	  focusAt(e.getX(), e.getY());
	  return super.onSingleTapUp(e);
    }  
  }
  
  /**
   * Shows a focusing icon at the touch point, swaps it for a success or failure icon when
   * auto-focus reports, and hides it two seconds later from a Timer thread.
   */
  final class FocusIndicator {
	
	private float focusX = 0;
	private float focusY = 0;

    private Drawable focusingDrawable;
	private Drawable focusedDrawable;
	private Drawable focusFailedDrawable;
	
	Drawable currentDrawable;
	
	private Timer timer;
	TimerTask hideTask;
	Object lock = new Object();
	
	  public FocusIndicator(final Resources resource) {
		focusingDrawable = resource.getDrawable(R.drawable.focus_focusing);
		focusingDrawable.setBounds(0, 0, focusingDrawable.getMinimumWidth(), focusingDrawable.getMinimumHeight());
		
		focusFailedDrawable = resource.getDrawable(R.drawable.focus_focus_failed);
		focusFailedDrawable.setBounds(0, 0, focusFailedDrawable.getMinimumWidth(), focusFailedDrawable.getMinimumHeight());
		
		focusedDrawable = resource.getDrawable(R.drawable.focus_focused);
		focusedDrawable.setBounds(0, 0, focusedDrawable.getMinimumWidth(), focusedDrawable.getMinimumHeight());
		
		timer = new Timer();
	  }
	  
	  public final void drawIndicator(final Canvas canvas) {
		if (currentDrawable != null) {
		  final int count = canvas.save();
		  final int width = currentDrawable.getBounds().width();
		  final int height = currentDrawable.getBounds().height();
		  
		  final int viewWidth = CameraCoderView.this.getWidth();
		  final int viewHeight = CameraCoderView.this.getHeight();
		  // Centers the icon on the focus point and then clamps it inside the view: a 100-pixel
		  // icon at x 1050 in a 1080-wide view starts at 1000, but 1050 + 50 > 1080 so it moves to
		  // 980.
		  float left = focusX - width / 2;
		  float top = focusY - height / 2;
		  left = left < 0 ? 0 : left;
		  top = top < 0 ? 0: top;
		  
		  if (focusX + width / 2 > viewWidth) {
		    left = viewWidth - width;
		  }
		  if (focusY + height / 2 > viewHeight) {
		    top = viewHeight - height;
		  }
		  
		  canvas.translate(left, top);
		  currentDrawable.draw(canvas);
		  canvas.restoreToCount(count);
		}
	  }

	  public final void showAt(float focusX, float focusY) {
		this.focusX = focusX;
		this.focusY = focusY;
		synchronized (lock) {
	      currentDrawable = focusingDrawable;
	    }
	    // Cancels a pending hide so an earlier result's timer cannot clear this new focusing icon.
	    if (hideTask != null) {
		  hideTask.cancel();
		}
	    invalidate();
	  }

	  public final void showResult(final boolean success) {
		synchronized (lock) {
		  if (success) {
		    currentDrawable = focusedDrawable;
		  } else {
		    currentDrawable = focusFailedDrawable;
		  }
	    }
		invalidate();
	    // hides the indicator again and redraws on the UI thread
	    hideTask = new TimerTask() {
	      @Override
	      public void run() {
	        synchronized (lock) {
	          currentDrawable = null;
	        }
	        // The timer runs off the UI thread, so the redraw is posted back to it.
	        post(new Runnable() {
	          @Override
	          public void run() {
	            CameraCoderView.this.invalidate();
	          }
	        });
	      }
	    };
		timer.schedule(hideTask, 2 * 1000);
	  }
	  
	  /**
	   * postInvalidate is usable from any thread.
	   */
	  public final void clear() {
		currentDrawable = null;
        postInvalidate();
	  }
  }

  /**
   * One instance per capture: configure, then startCapture, then stopCapture, since a Thread can
   * be started only once.
   */
  private final class AudioRecordThread extends Thread {

    @SuppressWarnings("boxing")
    class RecordingState {
      private Boolean recording = false;
      private void setRecording(final Boolean isRecording) {
        synchronized (this.recording) {
          this.recording = isRecording;
        }
      }
      private boolean isRecording() {
        synchronized (this.recording) {
          return this.recording;
        }
      }
    }
    
    private RecordingState recordingState = new RecordingState();
    private AudioRecord audioRecord = null;
    private int bufferSize = 0;
      
    public final void configure(final AudioConfig audioConfig) {
	  final int audioFormat = (audioConfig.getBitsPerSample() == 8) 
		    ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
      final int channelFormat = 
		    (audioConfig.getChannels() == 1) ? AudioFormat.CHANNEL_IN_MONO
                                   : AudioFormat.CHANNEL_IN_STEREO; 
      // bufferSize is the platform's minimum for this rate and format, and run reads blocks of
      // exactly that many samples.
      bufferSize = AudioRecord.getMinBufferSize(audioConfig.getSampleRate(), channelFormat, audioFormat);
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, audioConfig.getSampleRate(), channelFormat, audioFormat, bufferSize);
	}
      
    public final void startCapture() {
      // Set before start so run's loop does not exit on its first check; on failure it is cleared
      // and the AudioRecord released before rethrowing.
      recordingState.setRecording(true);
      try {
        audioRecord.startRecording();
        start();
      } catch (RuntimeException e) {
        recordingState.setRecording(false);
        audioRecord.release();
        audioRecord = null;
        throw e;
      }
	}
      
	public final void stopCapture() {
	  recordingState.setRecording(false);
	  try {
  	    // Waits for run to leave its loop so AudioRecord is not stopped and released under a
  	    // pending read.
  	    this.join();
  	  } catch (InterruptedException e) {
  	    Log.e("AudioRecordThread.stopRecord", e.getMessage());
  	  }
      audioRecord.stop();
      audioRecord.release();
      audioRecord = null;
    }
        
	@Override
	public final void run() {
      short samples[] = new short[bufferSize];
      int readLen = 0;
      // Urgent-audio priority lowers the risk of the recorder's buffer overrunning between reads.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      while (recordingState.isRecording()) {
        int unWriteLen = bufferSize;
        while (unWriteLen > 0) {
          // Partial reads accumulate: with bufferSize 4096, a 1024-sample read leaves the next
          // read at offset 1024 with 3072 to go. A failed read is logged and retried until capture
          // stops.
          readLen = audioRecord.read(samples, bufferSize - unWriteLen, unWriteLen);
          if (readLen > 0) {
            unWriteLen -= readLen;
          } else {
            final String msg = "Read PCM data failed! result = " + Integer.toString(readLen);
            Log.e("AudioRecordThread", msg);
            if (!recordingState.isRecording()) {
              return;
            }
          }
        }

        // Each filled block is handed over whole; a negative result is only logged and capture
        // continues.
        int result = LiveCameraJni.audioEncodeAndTransmit(samples);
        if (result < 0) {
          final String msg = "Pcm encode failed! result=" + Integer.toString(result);
          Log.e("AudioRecordThread.audioEncodeAndTransmit", msg);
        }
      }
    }
  }

}
