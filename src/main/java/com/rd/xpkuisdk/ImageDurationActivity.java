/*
 * Lets the user choose how long an image clip is shown, from five preset lengths, while previewing
 * it in an EnhancePlaybackView, and returns the updated VideoOb. onCreate takes the VideoOb from
 * the intent and finishes at once if its media is not an ImageObject. It then selects the preset
 * within 200 of the current duration and applies it. Each apply stops and clears the player,
 * rewrites the duration and clip range, re-adds the image and restarts playback. Confirm copies
 * the clip bounds into the VideoOb's timeline, trim and range fields before closing.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DragItemScrollView;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.util.TipHelper;

public class ImageDurationActivity extends BaseActivity{
	
	/**
	 * Index into durationOptions; stays 0 when no preset matches the current duration.
	 */
	int selectedIndex=0;
	private String titleText;
	private ImageObject imageObject;
	/**
	 * Presets in the same units as the image's duration.
	 */
	private int[] durationOptions={3000,4000,5000,6000,7000};

	TextView durationLabel;
	private DragItemScrollView durationScroll;
    SeekBar durationSeekBar;
	private ImageView playButton;
	EnhancePlaybackView playbackView;
	private VideoOb videoInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        titleText = getString(R.string.change_event_duration);
		setContentView(R.layout.activity_image_duration);

		videoInfo=getIntent().getParcelableExtra("video_info_key");

        // Any other media type ends the screen here; the return keeps later code from using a null
        // imageObject.
        imageObject = videoInfo.media instanceof ImageObject ? (ImageObject) videoInfo.media : null;
		if(imageObject==null){
			finish();
			return;
		}

		PreviewFrameLayout previewFrame = (PreviewFrameLayout) findViewById(R.id.durationPreviewFrame);
		previewFrame.setAspectRatio(1.149999976158142);
        durationLabel = (TextView) findViewById(R.id.durationLabel);
        playButton = (ImageView) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackView.isPlaying())
                    pausePlayback();
                else
                    startPlayback();
            }
        });
		durationScroll=(DragItemScrollView) findViewById(R.id.durationScroll);
        durationSeekBar = (SeekBar) findViewById(R.id.durationSeekBar);
        durationSeekBar.setMax(imageObject.getRemainingDuration());

		findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		TextView tv = (TextView) findViewById(R.id.topTitle);
		tv.setText(titleText);

        playbackView= (EnhancePlaybackView) findViewById(R.id.playbackView);
        // onStart resets the seek bar maximum and the label to the player's real duration and
        // matches the preview to the media size. onError shows a toast and returns true.
        // onComplete restores the play icon, and onProgress moves the seek bar.
        playbackView. setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            @Override
            public void onStart(EnhancePlaybackView v) {
                Log.e("onPlayerPrepared.","...."+v.getDuration()+"....");
                durationSeekBar.setMax(v.getDuration());
                durationLabel.setText(TimeFormat.format(v.getDuration(), true));
				setPreviewRatio(v.getVideoWidth(),v.getVideoHeight());
            }

            @Override
            public boolean onError(int what, int extra) {
                Log.e("onPlayerError","what.."+what+".....extra"+extra);
                DialogUtil.showToast(ImageDurationActivity.this,"","暂时无法预览，请重试！",0);

                return true;
            }

            @Override
            public void onComplete(EnhancePlaybackView v) {
                setImage(R.id.play, R.drawable.ic_play);
                setVisible(R.id.play, true);
            }

            @Override
            public void onProgress(EnhancePlaybackView v, int position) {

                durationSeekBar.setProgress(position);
            }
        });
        playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackView.isPlaying())
                    pausePlayback();
                else
                    startPlayback();
            }
        });
        playbackView.addMedia(imageObject);
		// Starts playback with the existing duration; it is replaced just below by the matched
		// preset.
		applyDuration(imageObject.getRemainingDuration());

        int duration=imageObject.getRemainingDuration();
		// A preset matches when it is within 200 either way. For example, 4150 matches 4000 (index
		// 1), while 5300 matches nothing and falls back to index 0, the first preset.
		for (int i=0;i<durationOptions.length;i++){
			if(durationOptions[i]+200>=duration&&duration>=durationOptions[i]-200) {
				selectedIndex = i;
				break;
			}
		}
		applyDuration(durationOptions[selectedIndex]);
		durationScroll.setOnItemSelectedListener(durationSelectListener);
        durationScroll.postDelayed(new Runnable() {
            @Override
            public void run(){
                durationScroll.setSelectedIndex(selectedIndex);
            }
        },200);

    }
	@Override
	protected void onPause() {

		pausePlayback();
		super.onPause();
	}
	
	/**
	 * Safe to call when already paused; the play icon is always shown again.
	 */
	final void pausePlayback(){
		if(playbackView.isPlaying())
			playbackView.pause();
		setImage(R.id.play, R.drawable.ic_play);
		playButton.setVisibility(View.VISIBLE);
		
	}
	final void startPlayback() {
		playbackView.play();
		setImage(R.id.play, R.drawable.ic_imagepause);
		TipHelper.fadeOut(this, playButton);
	}
    
	
	@Override
	protected void onDestroy() {

		// playbackView is nulled after teardown so a repeated destroy does nothing.
		if(playbackView!=null) {	
			playbackView.stop();
            playbackView.clear();
			playbackView =null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		playbackView.stop();
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(0, 0);
			}
		}, 300);
	}
	
	private DragItemScrollView.OnItemSelectedListener durationSelectListener = new DragItemScrollView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(int position) {
			applyDuration(durationOptions[position]);
		}
	};
	
	/**
	 * Stop and clear must come before the new duration and clip range are set, so the player picks
	 * up the changed image when it is re-added.
	 */
	private void applyDuration(int duration) {
		playbackView.stop();
        playbackView.clear();
		imageObject.setDuration(duration); 
		imageObject.setClipRange(0, duration);
        playbackView.addMedia(imageObject);

		startPlayback();
	}
	
	@Override
	public void clickView(View view){
		int id=view.getId();
		if(id==R.id.btn_cancel){
			setResult(RESULT_CANCELED);
			onBackPressed();
		}else if(id==R.id.btn_confirm){
			Intent intent=new Intent();
			// Timeline, trim and range bounds are all set to the same clip start and end.
			videoInfo.media = imageObject;
			videoInfo.timelineStart = imageObject.getClipStart();
			videoInfo.timelineEnd = imageObject.getClipEnd();
			videoInfo.trimStart = videoInfo.timelineStart;
			videoInfo.trimEnd = videoInfo.timelineEnd;
			videoInfo.rangeStart = videoInfo.timelineStart;
			videoInfo.rangeEnd = videoInfo.timelineEnd;
			intent.putExtra("extra_media_objects", videoInfo);
			setResult(RESULT_OK, intent);
			onBackPressed();
		}
	}
	
	protected final void setPreviewRatio(int w,int h) {
        PreviewFrameLayout previewFrame = (PreviewFrameLayout) findViewById(R.id.surface_container);
		// Aspect ratio is width divided by height, computed in double to avoid integer division.
		double d = (double) w / (double) h;
		previewFrame.setAspectRatio(d);
	}
}
