/*
 * Drives a camera screen that previews and records video, streaming through a native layer or
 * writing a file, then hands a saved clip to the editor. onCreate wires each control to a small
 * listener class that calls back into this activity; onStart opens the camera and binds the
 * filters, and onResume restores the preview and control visibility. Start and stop run on a
 * background task under the activity's monitor, and their UI changes are posted with
 * runOnUiThread. A 500 ms handler loop drives the elapsed-time display and the blinking record
 * icon.
 */
package com.rd.kx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.DialogUtils;
import com.rd.xpkuisdk.util.StoragePaths;
import com.rd.common.ImageUtils;
import com.rd.common.Logger;
import com.rd.common.AppCacheDir;
import com.rd.gallery.ImageManager;
import com.rd.kx.util.PlayerUtils;
import com.rd.kx.utils.MediaUtils;
import com.rd.xpkuisdk.util.ExitHelper;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.kx.modal.EffectSettings;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.ui.HorizontalListView;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateImageView;
import com.rd.kx.ui.RotateRelativeLayout;

import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

public class LiveCameraActivity extends BaseActivity implements CameraCoderView.RecorderListener {
	/**
	 * Assigned on the UI thread by updateRecordingUi and also cleared at the end of stopRecording;
	 * the background task reads it under the activity lock to decide between start and stop.
	 */
	protected boolean recording;
	/**
	 * True while stream transmission is paused; the timer loop then holds the record icon steady
	 * instead of blinking.
	 */
	protected boolean paused;
	protected ExtButton recordButton;
	protected ExtButton pauseButton;
	/**
	 * 去本地列表或者切换画质 
	 */
	protected ExtButton blackScreenButton;
	protected ImageView trainingMessage;
	/**
	 * Flipped on each timer tick to alternate the record icon between two drawables; reset to
	 * false whenever the recording UI is updated.
	 */
	protected boolean blinkState;
	
	protected FrameLayout blackScreenLayout;
	protected GestureDetector gestureDetector;
	
	private OrientationListener orientationListener;
	
	CameraCoderView cameraView;
	FilterAdapter filterAdapter;
	private RotateImageView switchCameraButton;
	private RotateImageView helpButton;
	private RotateImageView flashButton;
	private Button filterListButton;
	private RotateRelativeLayout indicatorBar;
	
	protected HorizontalListView filterList;
	private boolean filterListExpanded;
	private String topic;
	private long recordStartTime;
	private long pauseStartTime;
	private ImageView topShutter;
	private ImageView bottomShutter;
	
	/**
	 * Last rounded sensor orientation, fed back into roundOrientation as the previous value;
	 * starts as unknown.
	 */
	private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Rounded sensor orientation plus display rotation; only a change calls applyRotation, and
	 * adjustRotation turns it into the recording rotation.
	 */
	private int displayRotation = 0;
	/**
	 * Toggled by onQualityClicked when not recording, and passed with fallbackMode to
	 * setRecordMode.
	 */
	private boolean highQuality = true;
	/**
	 * Set when high quality is unsupported; recording then writes a file through cameraView
	 * instead of native stream transmission, and the pause button stays hidden.
	 */
	protected boolean fallbackMode = false;
	private String outputPath;
	/**
	 * Last exact right angle seen by applyRotation; it selects which training image variant gets
	 * decoded.
	 */
	private int orientationDegrees;
	/**
	 * Recycled before each new decode in showTrainingImage and again in onDestroy.
	 */
	private Bitmap trainingBitmap;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = this.getString(R.string.activity_page_name_livecamera);
		// The topic comes from an intent extra, or else from the "theme" query parameter of the
		// intent's data URI; it later titles the saved clip and is forwarded to the video list.
		topic = getIntent().getStringExtra("参与话题..");
		if(TextUtils.isEmpty(topic)){
			Uri uri = getIntent().getData();
			if( null != uri){
				String year_topic =  uri.getQueryParameter("theme");
				if(!TextUtils.isEmpty(year_topic))
					topic = year_topic;
			}
		}
        setContentView(R.layout.main_camera);
        // Keeps the display awake while the camera screen is up.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		CameraController.getInstance().init(getApplicationContext());

		orientationListener = new OrientationListener(LiveCameraActivity.this);
		
		topShutter =  (ImageView) findViewById(R.id.ivOpenCamAnimTop);
		bottomShutter = (ImageView) findViewById(R.id.ivOpenCamAnimBottom);
		// Both shutter halves slide out with fill-after, so they stay off screen;
		// finishWithAnimation slides them back in.
		Animation mAnimation1 = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
		mAnimation1.setFillAfter(true);
		Animation mAnimation2 = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		mAnimation2.setFillAfter(true);
		topShutter.startAnimation(mAnimation1);
		bottomShutter.startAnimation(mAnimation2);
		
		cameraView = (CameraCoderView) findViewById(R.id.mvOverlay);
		
    	recordButton = (ExtButton)findViewById(R.id.btnRecord);
    	recordButton.setClickInterval(2500);
    	recordButton.setOnClickListener(new RecordClickListener(this));
    	 
		pauseButton = (ExtButton) findViewById(R.id.btnCloseOrPauseRecord);
		pauseButton.setOnClickListener(new PauseClickListener(this));
		
		flashButton = (RotateImageView) findViewById(R.id.btnFlashModeCtrl);
    	flashButton.setOnClickListener(new FlashClickListener(this));

    	indicatorBar = (RotateRelativeLayout) findViewById(R.id.rrlIndicatorBar);
    	
    	filterList = (HorizontalListView) findViewById(R.id.lvFilterList);
		
		switchCameraButton = (RotateImageView) findViewById(R.id.btnSwitchCamera);
		switchCameraButton.setOnClickListener(new SwitchCameraClickListener(this));

		helpButton = (RotateImageView) findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(new HelpClickListener(this));
		
		trainingMessage = (ImageView) findViewById(R.id.ivTraningMessage);
		trainingMessage.setOnClickListener(new TrainingMessageClickListener(this));	
        
		blackScreenButton = (ExtButton) findViewById(R.id.btnQualityOrBlackScreen);
		updateBlackScreenButton();
		blackScreenButton.setOnClickListener(new BlackScreenClickListener(this));
		
		filterListButton = (Button) findViewById(R.id.btnFilterListControl);
		filterListButton.setOnClickListener(new FilterListClickListener(this));
		
		blackScreenLayout = (FrameLayout) findViewById(R.id.flBlackScreen);
		// Touches on the black overlay are routed through this detector so that a double tap
		// dismisses the overlay.
		gestureDetector = new GestureDetector(this, new BlackScreenDoubleTapListener(this));
		blackScreenLayout.setOnTouchListener(new BlackScreenTouchListener(this));

		// Devices without high-quality support switch to fallback mode, where recording goes to a
		// file through cameraView.
		if(!PlayerUtils.supportsHighQuality()){
			fallbackMode = true;
			PlayerUtils.setHighQuality(false);
		}else{
			PlayerUtils.setHighQuality(true);
		}	
    }
    

    
    @Override
    protected void onStart() {
        super.onStart();
        // Without external storage, a non-cancelable dialog appears whose button finishes the
        // activity, and the camera is not started.
        if(!ImageManager.hasStorage()){
			Dialog dialog = DialogUtils.showDialog(
							LiveCameraActivity.this, R.string.app_name, R.string.record_no_external_storage, 
							android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}

									}, -1, null);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
        }else{
        	// The camera starts before the preview surface is attached; if attaching fails the
        	// screen falls back to MainActivity, yet open() is still called afterwards.
        	CameraController.getInstance().startCamera();
            try {
	        	cameraView.attach((SurfaceView)findViewById(R.id.svCameraPreview), this, this);
		    	// The adapter is created once and reused across restarts, while the item listener
		    	// and filter names are rebound on every start.
		    	if (null == filterAdapter) {
					filterAdapter = new FilterAdapter(LiveCameraActivity.this);
				}	
		    	filterList.setOnItemChangeListener(new FilterSelectListener(this));
	    	    filterAdapter.bind(filterList, cameraView.getFilterNames());
	    	    // A failure here is only logged, unlike an attach failure, which leaves the
	    	    // screen.
	    	    try{
	    	    	applyPreviewSettings();
	    	    }catch(Exception e){
	    	    	e.printStackTrace();
	    	    }
            } catch (Exception e) {
            	e.printStackTrace();
			    fallbackToMain();
            }
            cameraView.open();
        }
    }
    


	@Override
    protected void onStop() {
    	cameraView.close();
    	super.onStop();
    }

    @Override
    public void onPause() {
        orientationListener.disable();
        // Recording stops under the activity lock so that it cannot overlap the background
        // start/stop task.
        synchronized(this) {
	        if (recording) {
	        	stopRecording();
	        }
        }
        cameraView.pausePreview();
        super.onPause();
    }

    @Override
    protected void onResume() {
    	try{
        	// The black overlay starts out INVISIBLE and appears only through the black-screen
        	// button while recording.
        	blackScreenLayout.setVisibility(View.INVISIBLE);
    		cameraView.setFlashOn(CameraController.getInstance().isFlashOn());
        	switchCameraButton.setVisibility(CameraCoderView.hasMultipleCameras() ? RelativeLayout.VISIBLE : View.INVISIBLE);
        	flashButton.setVisibility(!cameraView.hasFlash() ? View.GONE : View.VISIBLE);
        	orientationListener.enable();
    		cameraView.resumePreview();
    		
    		// Posted so it runs after the list has laid out; it reselects the current item, or
    		// item 0 when nothing is selected.
    		filterList.post(new Runnable() {
				@Override
				public void run() {
					filterList.selectItem(filterList.getSelectedIndex() != ListView.INVALID_POSITION ? filterList.getSelectedIndex() : 0);
				}
			});
    		
    		// When the settings ask for it, the training overlay appears on resume and
    		// setTrainingShown(true) is recorded.
    		if (AppSettings.shouldShowTraining()) {
    			showTrainingImage(true);   			
    			AppSettings.setTrainingShown(true);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
	    }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
    	CameraController.getInstance().setFlashOn(false);
    	if (trainingBitmap != null && !trainingBitmap.isRecycled()) {
    		trainingBitmap.recycle();
    		trainingBitmap = null;
    	}
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While recording, back only stops the recording on a background task; otherwise the
        // screen closes after an 800 ms delay with the shutter animation.
        if (recording) {
			BackgroundTask.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (LiveCameraActivity.this) {
						// Checked again under the lock because another path may already have
						// stopped the recording.
						if (recording) {
							stopRecording();
						}
					}
				}
			});
        } else {
			cameraView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finishWithAnimation();
				}
			}, 800);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public final void onSwipeRight() {
		if (filterListButton.getVisibility() == View.VISIBLE && filterListButton.isEnabled()) {
			// Moves the selection one item back, clamped at 0, so index 0 stays at 0; this only
			// happens while the filter button is visible and enabled.
			int selection = filterList.getSelectedIndex() - 1;
			selection = selection < 0 ? 0 : selection;
			filterList.selectItem(selection);
		}
	}

	@Override
	public final void onSwipeLeft() {
		if (filterListButton.getVisibility() == View.VISIBLE && filterListButton.isEnabled()) {
			// Moves the selection one item forward, clamped at count - 1, so with 5 filters index
			// 4 stays at 4.
			int selection = filterList.getSelectedIndex() + 1;
			selection = selection >= filterList.getCount() ? filterList.getCount() - 1 : selection; 
			filterList.selectItem(selection);
		}
	}
    
    protected final void applyRotation(int degree) {
    	// Controls keep their orientation while recording. Angles that are not exact right angles
    	// still rotate the controls, but they leave orientationDegrees and the training image
    	// unchanged.
    	if(recording){
    		return;
    	}
	        indicatorBar.rotateTo(degree);
			pauseButton.rotateTo(degree);
			blackScreenButton.rotateTo(degree);
			if (degree == 0 || degree == 90 || degree == 180 || degree == 270) {
				orientationDegrees = degree;
				showTrainingImage(trainingMessage.getVisibility() == View.VISIBLE);
			}    }
    
    /**
     * Sends the fallback and quality modes to the view, sizes the preview frame to the inverse of
     * the video aspect ratio, then reapplies the camera parameters; for example, an aspect ratio
     * of 0.75 gives 1/0.75 ≈ 1.33.
     */
    private void applyPreviewSettings(){
    	cameraView.setRecordMode(this.fallbackMode, this.highQuality);
  
		PreviewFrameLayout f = (PreviewFrameLayout)findViewById(R.id.framePreview);
		if (null != f)
			f.setAspectRatio(1f/VideoInfo.getInstance().getAspectRatio());
		
		cameraView.reapplyParameters();
    }

    /**
     * Runs under the activity lock, normally from the background task. The previous output file is
     * deleted before a new path is chosen. Fallback mode records straight to the file; otherwise
     * the camera parameters and the path are joined with "|" for native transmission, and audio
     * must start as well. Any failure resets the UI and falls back to MainActivity.
     */
    final synchronized void startRecording() {
    	int current_ori = this.getRequestedOrientation();
    	// Only a portrait request leads adjustRotation to produce a nonzero rotation.
    	boolean is_portrait = current_ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    	MediaUtils.deleteFile(this.outputPath);
        this.outputPath = StoragePaths.newRecordPath();
    	if (this.fallbackMode){
   		     boolean value = cameraView.startRecordToFile(this.outputPath, adjustRotation(this.displayRotation, is_portrait));
		     if (!value) {
			     MediaUtils.deleteFile(this.outputPath);
		    	 updateRecordingUi(false);
		 		 updateTimerUi(false);
		         fallbackToMain();
		     }else{
		 		 updateRecordingUi(true);
		 		 updateTimerUi(true);
		      }
    	}else{
			final String output = String.format("%s|%s", CameraController.getInstance().getCameraParams(), this.outputPath);
    		LiveCameraJni.setStreamMode(adjustRotation(this.displayRotation, is_portrait));
			int value = LiveCameraJni.startStreamTransmission(output);
			if(value != 0 || !cameraView.startAudio()){
				// If transmission started but audio failed, transmission is stopped before the
				// error is shown; the toast includes the native return code.
				if(value == 0){
					LiveCameraJni.stopStreamTransmission();
				}
				DialogUtils.showToast(LiveCameraActivity.this, String.format(getString(R.string.livecamera_record_cannot_start) + ":%d", value), 0);
				updateRecordingUi(false);
				updateTimerUi(false);
			    fallbackToMain();
			}else{
				updateRecordingUi(true);
				updateTimerUi(true);
			}
    	}
    }

    /**
     * Landscape always yields 0. In portrait, right angles including 360 become (value + 90) mod
     * 360, and any other value gives 0; rotated video then turns odd quarter turns by 180. For
     * example, 0 gives 90, or 270 when the video is rotated, and 270 gives 0.
     */
    private static int adjustRotation(int display_rotation, boolean is_portrait){
    	int rotation = 0;
    	
        if (is_portrait) {
        	switch (display_rotation) {
			case 0:
			case 90:
			case 180:
			case 270:
			case 360:
				rotation = (display_rotation + 90)%360;
				break;
			default:
				break;
            }          	
            if (VideoInfo.getInstance().isRotated() && (rotation % 180 != 0)) {
            	rotation += 180;  
            	rotation %= 360;
            }
        }
        return rotation;
    }

    /**
     * Stops the timer and the recorder, then keeps the file only if the view stopped normally and
     * the media probe reports a positive duration; otherwise the file is deleted. In non-fallback
     * mode native transmission is stopped either way. A kept file goes to the editor as a
     * VideoItem with id -1, the probed duration and size, the current date and the optional topic
     * title; a discarded one falls back to MainActivity.
     */
    final synchronized void stopRecording() {
		updateTimerUi(false);
        boolean normal_conclude = cameraView.stopRecording();
    	updateRecordingUi(false);

    	// t first holds the time since the pause-adjusted start, for logging, and is then reused
    	// for the probed duration.
    	long t = SystemClock.uptimeMillis() - recordStartTime;
    	Logger.log("LiveCameraActivity","stopLiveOrRecordStream called use time:" + t + " result:" + (normal_conclude?"1":"0") );
    	

    	VideoInfo info = new VideoInfo();
    	boolean save_file = true;
    	if(normal_conclude){
        	EffectSettings effectSettings = new EffectSettings();
        	t = MobileVideoSnapshot.getMediaInfo(outputPath, info, effectSettings);

        	if( t <= 0){
        		save_file = false;
        	}
        	Logger.log("LiveCameraActivity", "record file time:" + t );
    	}else{
    		save_file = false;
    	}
    	if(!save_file){
    		MediaUtils.deleteFile(outputPath);
    	}
    	if(!this.fallbackMode){
    		LiveCameraJni.stopStreamTransmission();
    	}
    	
    	if(save_file){
    		int w = info.getWidth();
    		int h = info.getHeight();
    		
    		VideoItem item = new VideoItem();
    		item.setId(-1);
    		item.setDuration(t);
    		item.setPath(this.outputPath);
    		item.setWidth(w);
    		item.setHeight(h);
    		item.setDate(new Date());
    		if(!TextUtils.isEmpty(topic)){
    			item.setTitle(topic);
    		}
    		Intent intent = new Intent(this.getApplicationContext(), VideoEditorAcitivity.class);;
    		intent.putExtra(VideoShareActivity.EXTRA_SOURCE_TYPE, 2);
    		intent.putExtra("video_info_key", item.toBundle());
			intent.putExtra("video_title_activity_type_key", 1);
    		this.startActivity(intent);
    		finish();
    	}else{
    		fallbackToMain();
    	}
		// Cleared directly as well, because the assignment inside updateRecordingUi only happens
		// later on the UI thread.
		recording = false;
    }
    
	/**
	 * The real assignment of recording happens in the posted runnable, so a caller on the
	 * background thread does not see the new value at once.
	 */
	private synchronized void updateRecordingUi(final boolean recording) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LiveCameraActivity.this.recording = recording;
				if (LiveCameraActivity.this.recording) {
					recordButton.setIcon(R.drawable.btn_shutter_stop_record);
					blackScreenButton.setText(getString(R.string.livecamera_record_black_screen));
					blackScreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_camera_blackscreen_btn_back, 0, 0);
					blackScreenButton.setBackgroundResource(0);
					blackScreenButton.setVisibility(View.VISIBLE);
					pauseButton.setText(getString(R.string.pause));
					pauseButton.setBackgroundResource(R.drawable.main_camera_pause_btn_back);
					pauseButton.setVisibility(fallbackMode ? View.INVISIBLE : View.VISIBLE);
				} else {
					recordButton.setIcon(R.drawable.btn_shutter_stop_record);
					pauseButton.setText(getString(R.string.livecamera_record_stop_record));
					pauseButton.setBackgroundResource(R.drawable.main_camera_close_btn_back);
					blackScreenButton.setText(R.string.myvideos);
					blackScreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_camera_local_btn_back, 0, 0);
					pauseButton.setVisibility(View.VISIBLE);
				}
				blinkState = false;	
				recordButton.setEnabled(true);
				if (LiveCameraActivity.this.recording) {
					List<String> filterNames = cameraView.getFilterNames();
					// While recording, the filter button is enabled only in fallback mode with at
					// least two filters and filters enabled; a disabled button collapses an
					// expanded list, while a collapsed list makes the toggle return at once.
					filterListButton.setEnabled(fallbackMode && (null != filterNames && filterNames.size() >= 2) && PlayerUtils.isFilterEnabled());
					if(!filterListButton.isEnabled()) {
						toggleFilterList();
					}
					// While recording, flash is offered only if the camera has a flash and filters
					// are enabled.
					if(cameraView.hasFlash() && PlayerUtils.isFilterEnabled()){
						flashButton.setVisibility(View.VISIBLE);
					} else {
						flashButton.setVisibility(View.GONE);
					}
				} else {
					flashButton.setVisibility(!cameraView.hasFlash() ? View.GONE : View.VISIBLE);
					filterListButton.setEnabled(true);
				}	
			}
		});
	}

	/**
	 * A layout height of 0 marks the list as collapsed. Expanding first sets WRAP_CONTENT so the
	 * slide-up has a size to work with. Collapsing slides the list down by its own height and sets
	 * the height back to 0 only after the 800 ms animation ends.
	 */
	protected final void toggleFilterList() {
	    final LayoutParams lp = filterList.getLayoutParams();
	    if (lp.height == 0) {
	    	if (filterListButton.getVisibility() != View.VISIBLE || !filterListButton.isEnabled())
	    		return;
	    	lp.height = LayoutParams.WRAP_CONTENT; 
	    	filterList.setLayoutParams(lp);
	    	filterListExpanded = true;
		} else {
			filterListExpanded = false;
		}
	    
		TranslateAnimation animation = null;
		if (!filterListExpanded) {
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,1.0f);
		} else {
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF,0.0f);
		}
		
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Checked when the animation ends so that the list only gets height 0 if it is
				// still meant to be collapsed.
				if (!filterListExpanded) {
			    	lp.height = 0; 
			    	filterList.setLayoutParams(lp);
				}
			}
		});
		animation.setDuration(800);
		filterList.clearAnimation();    
		// Fill-after keeps the list at its final translated position after the animation.
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		filterList.startAnimation(animation);
	}
    
    /**
     * Disables the button until updateRecordingUi enables it again. Free space must exceed 200 in
     * AppCacheDir's units, or a message is shown and the button is re-enabled. The choice between
     * start and stop is made on the background task under the lock, using the state at that
     * moment.
     */
    final protected void onRecordClicked() {
		recordButton.setEnabled(false);
		boolean space_enough = AppCacheDir.getAvailableSize(StoragePaths.getRecordDir()) > 200;
		if (!space_enough) {
			DialogUtils.showMessage(LiveCameraActivity.this, "","内存空间不足，无法录制视频！", 0);
			recordButton.setEnabled(true);
			return;
		}
		synchronized (this) {
	        BackgroundTask.execute(new Runnable() {
				
				@Override
				public void run() {
					synchronized (LiveCameraActivity.this) {
				        if (!recording) {
				        	startRecording();
				        } else {
				        	stopRecording();
				        }						
					}
				}
			});		
		}		
    }

	protected final void onSwitchCameraClicked() {
		try {
			cameraView.switchCamera();
			flashButton.setVisibility(cameraView.hasFlash() ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	protected final void onFlashModeClicked() {
		// Inverts the view's current torch state and stores it in CameraController, which onResume
		// reads to restore the torch.
		boolean on = !cameraView.getTorchOn();
		cameraView.setFlashOn(on); 
		CameraController.getInstance().setFlashOn(on);
	}

	/**
	 * Showing resets the display, stamps recordStartTime and starts the tick loop with message 1;
	 * hiding removes pending ticks and brings back the switch-camera and help buttons.
	 */
	private void updateTimerUi(final Boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView timerView = (TextView) findViewById(R.id.tvTimer);
				if ((!show)) {
					timerView.setVisibility(View.INVISIBLE);
					switchCameraButton.setVisibility(CameraCoderView.hasMultipleCameras() ? RelativeLayout.VISIBLE : View.GONE);
					helpButton.setVisibility(RelativeLayout.VISIBLE);
					timerHandler.removeMessages(1);
				} else {
					timerView.setText("00:00:00");
					switchCameraButton.setVisibility(RelativeLayout.GONE);
					timerView.setVisibility(View.VISIBLE);
					helpButton.setVisibility(RelativeLayout.GONE);
					recordStartTime = SystemClock.uptimeMillis();
					timerHandler.sendEmptyMessage(1);
				}
			}
		});
	}
	
	/**
	 * Each tick shows the time since recordStartTime and schedules the next tick in 500 ms, so one
	 * full blink of the icon takes 1 s. The loop stops once the timer is hidden, recording ends or
	 * a different message arrives. While paused, the icon stays fixed.
	 */
	final Handler timerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			TextView timerView = (TextView) LiveCameraActivity.this.findViewById(R.id.tvTimer);
			if (msg.what != 1 || timerView.getVisibility() != View.VISIBLE || !recording)
				return true;	
			timerView.setText(TimeFormat.format(SystemClock.uptimeMillis() - recordStartTime,true));
			if(paused){
				recordButton.setIcon(R.drawable.btn_shutter_stop_record);
				blinkState = false;
			}else {
				if (blinkState) {
					recordButton.setIcon(R.drawable.btn_shutter_stop_record);
				} else {
					recordButton.setIcon(R.drawable.btn_shutter_stop_record_p);
				}
				blinkState = !blinkState;
			}
			timerHandler.sendEmptyMessageDelayed(1, 500);
			return true;
		}
	});
	
	/**
	 * While recording this shows the black overlay; otherwise it toggles highQuality, stores it in
	 * CameraController and reapplies the preview settings.
	 */
	protected final void onQualityClicked() {
		updateBlackScreenButton();
		if (recording)	{
			blackScreenLayout.setVisibility(View.VISIBLE);
			DialogUtils.showMessage(LiveCameraActivity.this, getString(R.string.app_name), getString(R.string.exit_black_screen), 2000);
		}else{
			if(highQuality){
				highQuality = false; 
				DialogUtils.showMessage(LiveCameraActivity.this, getString(R.string.app_name), getString(R.string.livecamera_record_changeto_narmal_quelity), 2000);
			}else{
				highQuality = true;
				DialogUtils.showMessage(LiveCameraActivity.this, getString(R.string.app_name), getString(R.string.livecamera_record_changeto_high_quelity), 2000);
			}
			CameraController.getInstance().setHighQuality(highQuality);
			applyPreviewSettings();
		}
	}

	protected final void onPauseClicked() {
		if(recording){
			if(paused) {
					// On resume, recordStartTime moves forward by the paused span so that the
					// timer leaves it out; starting at 10 000 ms, pausing at 15 000 and resuming
					// at 18 000 moves the start to 13 000, so the display continues from 5 s.
					paused = false;
					//修复record时间
					recordStartTime += SystemClock.uptimeMillis() - pauseStartTime;
					LiveCameraJni.continueStreamTransmission();
					pauseButton.setBackgroundResource(R.drawable.main_camera_pause_btn_back);
					pauseButton.setText(getString(R.string.pause));
			}else{
					paused = true;
					LiveCameraJni.pauseStreamTransmission();
					pauseStartTime = SystemClock.uptimeMillis();
					pauseButton.setBackgroundResource(R.drawable.main_camera_continue_btn_back);
					pauseButton.setText(getString(R.string.livecamera_record_continue));
				}
		}else{
			// When not recording, this button acts as close.
			finish();
		}
	}  

	@Override
	public void finish() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				finishWithAnimation();
			}
		});
		
	}
	
	/**
	 * Slides both shutter halves back over the screen over 400 ms, with the bottom half sized to
	 * half the screen height plus 100 px, then calls the real finish after 300 ms with no
	 * transition. A 1920 px screen, for example, gives a 1060 px bottom shutter moving from +960
	 * to 0.
	 */
	final void finishWithAnimation(){
		int height = this.getWindowManager().getDefaultDisplay().getHeight();//获取屏幕高度
		LayoutParams lp = bottomShutter.getLayoutParams();
		lp.height = height / 2 + 100;
		bottomShutter.setLayoutParams(lp);
		Animation mAnimation1 = new TranslateAnimation(0, 0, -height / 2, 0);
		mAnimation1.setDuration(400);
		Animation mAnimation2 = new TranslateAnimation(0, 0, height / 2, 0);
		mAnimation2.setDuration(400);
		mAnimation1.setFillAfter(true);
		mAnimation2.setFillAfter(true);
		topShutter.startAnimation(mAnimation1);
		bottomShutter.startAnimation(mAnimation2);
		bottomShutter.postDelayed(new Runnable() {
			@Override
			public void run() {
				LiveCameraActivity.super.finish();	
				LiveCameraActivity.this.overridePendingTransition(0, 0);
			}
		}, 300);
	}
	
	protected final void onHelpClicked() {
		showTrainingImage(true);
	}
	
	/**
	 * Sets the label and icon to match the current recording state: black screen while recording,
	 * my videos otherwise.
	 */
	private void updateBlackScreenButton() {
		if (recording) {
			blackScreenButton.setText(R.string.livecamera_record_black_screen);
			blackScreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_camera_blackscreen_btn_back, 0, 0);
		} else {
			blackScreenButton.setText(R.string.myvideos);
			blackScreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_camera_local_btn_back, 0, 0);
		}
	}
	
    /**
     * Sends a broadcast whose action is the activity's name and opens MainActivity, then runs
     * onBackPressed on the UI thread. That stops the recording if it is still flagged, or
     * otherwise closes the screen after the delayed shutter animation.
     */
    private void fallbackToMain(){
    	Intent it = new Intent();
        it.setAction("LiveCameraActivity");
        sendBroadcast(it);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    	Log.e("LiveCameraActivity", "onError called!");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onBackPressed();
			}
		});
    }

	private final class OrientationListener extends OrientationEventListener{	
		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int accelerometerOrientation) {
			// Unknown readings are ignored, so the last known rotation stays in effect.
			if(accelerometerOrientation == ORIENTATION_UNKNOWN) {
				return;
			}
			orientation = ExitHelper.roundOrientation(accelerometerOrientation, orientation);
			final int displayRotation = orientation + ExitHelper.getDisplayRotation(LiveCameraActivity.this);
			if(LiveCameraActivity.this.displayRotation != displayRotation){
				LiveCameraActivity.this.displayRotation = displayRotation;
				applyRotation(LiveCameraActivity.this.displayRotation);
			}
		}
	}

	@Override
	public final void onMaxFileSize() {
		synchronized (LiveCameraActivity.this) {
			if (recording) {
				stopRecording();
				DialogUtils.showMessage(LiveCameraActivity.this,
						getString(R.string.app_name),
						getString(R.string.record_video_not_enough_space), 2000);
			}
		}
	}
	
	@Override
	public final void onMaxDuration() {
		// Recorder callback for a duration limit; it is handled the same way as the size limit.
		synchronized (LiveCameraActivity.this) {
			if (recording) {
				stopRecording();
				DialogUtils.showMessage(LiveCameraActivity.this,
						getString(R.string.app_name),
						getString(R.string.record_video_duration_time), 2000);
			}
		}
	}
	
	/**
	 * Recycles the previous bitmap first. Each right angle decodes its own variant, the
	 * filter-help one when the list is expanded, and rotates it: 90 is rotated by 270, 180 by 180,
	 * 270 by 90, and 0 is left as is. A bitmap carrying nine-patch chunk data is wrapped as a
	 * NinePatchDrawable. Hiding sets a null drawable.
	 */
	private void showTrainingImage(boolean show){
		if (null != trainingBitmap && !trainingBitmap.isRecycled()) {
			trainingBitmap.recycle();
			trainingBitmap = null;
		}
		
		Drawable drawable = null;
		if (show) {
			switch (orientationDegrees) {
			case 0:
				trainingBitmap = BitmapFactory.decodeResource(getResources(),
						filterListExpanded ? R.drawable.camera_sliding_effects_help_image : R.drawable.capture_traning_image);
				break;
			case 90:
				trainingBitmap = BitmapFactory
						.decodeResource(
								getResources(),
								filterListExpanded ? R.drawable.camera_sliding_effects_help_rotate_image270
										: R.drawable.capture_traning_image_rotate270);
				trainingBitmap = ImageUtils.rotate(trainingBitmap, 270);
				break;
			case 180:
				trainingBitmap = BitmapFactory.decodeResource(getResources(),
						filterListExpanded ? R.drawable.camera_sliding_effects_help_image180 : R.drawable.capture_traning_image180);
				trainingBitmap = ImageUtils.rotate(trainingBitmap, 180);
				break;
			case 270:
				trainingBitmap = BitmapFactory
						.decodeResource(
								getResources(),
								filterListExpanded ? R.drawable.camera_sliding_effects_help_rotate_image90
										: R.drawable.capture_traning_image_rotate90);
				trainingBitmap = ImageUtils.rotate(trainingBitmap, 90);
				break;
			default:
				break;
			}
			if (null != trainingBitmap.getNinePatchChunk()) {
				NinePatch np = new NinePatch(trainingBitmap,trainingBitmap.getNinePatchChunk(), null);
				drawable = new NinePatchDrawable(getResources(), np);
			} else {
				drawable = new BitmapDrawable(getResources(), trainingBitmap);
			}
		}
		trainingMessage.setImageDrawable(drawable);
		trainingMessage.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Clear-top plus single-top reuses an existing MainActivity in the task; two boolean extras
	 * are sent, plus the topic when there is one.
	 */
	protected final void openMyVideos(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("gotomefragment,,刷新ui onactivityresult", true);
		intent.putExtra("fromlivecamera", true);
		if(!TextUtils.isEmpty(topic)){
			intent.putExtra("参与话题..", topic);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
}
