/*
 * Lets the user pick a frame of a local video as its cover. The path and duration arrive as intent
 * extras, and the player loads the video; once it is prepared, the seek bar fills with thumbnails.
 * Dragging the seek bar previews frames, and a final selection is recorded in selectedPosition.
 * The done button builds the thumbnail at that position on a background task, then on the UI
 * thread either shows an error or goes back. onBackPressed returns the thumbnail path as the
 * result only when one was made.
 */
package com.rd.kx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.rd.common.DialogUtils;
import com.rd.common.Logger;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.res.ResIds;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.player.TextureViewPlayer;
import com.rd.kx.thumbnail.ExtVideoThumbSuperRangeSeekBar;
import com.rd.lib.ui.ExtTextView;
import com.rd.kx.ui.PreviewFrameLayout;

/**
 * 设置封面
 */
public class VideoThumbnailActivity extends BaseActivity {

    private PreviewFrameLayout previewLayout;
    ExtVideoThumbSuperRangeSeekBar seekBar;
    /**
     * Last position chosen on the seek bar; if the user never picks one it stays 0 and done uses
     * that.
     */
    long selectedPosition = 0;
    VideoItem videoItem;
    /**
     * Written on the background task and read in onBackPressed; stays null until a thumbnail is
     * made.
     */
    String thumbnailPath = null;

    TextureViewPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResIds.LayoutIds.videoThumbnail);
        videoItem = new VideoItem();
        Intent intent = getIntent();
        videoItem.setPath(intent.getStringExtra("设置封面.本地路径"));
        // Defaults to 0 when the extra is missing; this value is also what the seek bar gets for
        // its thumbnail range.
        videoItem.setDuration(intent.getLongExtra("设置封面...视频持续时间ms",0));

        View leftview = findViewById(ResIds.ViewIds.titleLeft);
        leftview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView)findViewById(ResIds.ViewIds.titleText);
        title.setText("设置封面");

        ExtTextView rightview = (ExtTextView)findViewById(ResIds.ViewIds.titleRight);
        rightview.setVisibility(View.VISIBLE);
        rightview.setTextColor(getResources().getColor(ResIds.ColorIds.titleRightText));
        rightview.setText("完成");
        rightview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        rightview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showLoading(VideoThumbnailActivity.this, "生成...");
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // selectedPosition is cast to int before it is passed on.
                        thumbnailPath = VideoItem.createThumbnail(videoItem.getPath(), (int) selectedPosition);
                        // An empty or null result means failure: the loading dialog is closed and
                        // the user stays on this screen to try again.
                        if (TextUtils.isEmpty(thumbnailPath)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissLoading();
                                    ShareUtils.showMessage(VideoThumbnailActivity.this, "截取缩略图失败");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissLoading();
                                    // Going back here lets onBackPressed deliver the new
                                    // thumbnailPath.
                                    onBackPressed();
                                }
                            });
                        }
                    }
                });
            }
        });

        previewLayout = (PreviewFrameLayout) findViewById(ResIds.ViewIds.previewFrame);
        // A ratio of 1.0 makes the preview frame square.
        previewLayout.setAspectRatio(1.0);

        seekBar = (ExtVideoThumbSuperRangeSeekBar) findViewById(ResIds.ViewIds.thumbSeekBar);
        seekBar.prepare();
        seekBar.applyDefaults();
        seekBar.setHorizontalFadingEdgeEnabled(false);
        seekBar.setSeekListener(seekListener);

        player = (TextureViewPlayer) findViewById(ResIds.ViewIds.videoPlayer);
        player.setPlaybackListener(new TextureViewPlayer.PlaybackListener() {
            @Override
            public void setBuffering(boolean buffering) {
            }

            @Override
            public void onStateReset() {
            }

            @Override
            public void onPrepared(TextureViewPlayer tvp) {
                // Shows the first frame, and the thumbnail strip is only loaded once the video is
                // ready.
                player.seekTo(0);
                seekBar.loadThumbnails(videoItem.getPath(), videoItem.getDuration());
            }

            @Override
            public void onProgress(TextureViewPlayer tvp, int n) {

            }

            @Override
            public boolean onPlaybackError() {
                DialogUtils.showMessage(VideoThumbnailActivity.this, "", "暂时无法预览，请重试！", 0);
                return true;
            }

            @Override
            public void setControlsVisible(boolean b) {

            }

            @Override
            public void onPlaybackComplete() {
                Logger.log("--播放器--->", "播放完成");
            }
        });
        player.setDataSource(videoItem.getPath());
    }

    private ExtVideoThumbSuperRangeSeekBar.OnSeekListener seekListener = new ExtVideoThumbSuperRangeSeekBar.OnSeekListener() {
        @Override
        public void onPositionSelected(long value) {
            // Only a final selection is kept for the thumbnail; onPositionChanged below just
            // previews frames while dragging.
            selectedPosition = value;
            player.seekTo((int)value);
        }

        @Override
        public void onPositionChanged(long value) {
            player.seekTo((int) value);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        seekBar.recycle();
        // Stops playback before dropping the reference.
        player.stopPlayback();
        player = null;
    }

    @Override
    public void onBackPressed() {
        if(!TextUtils.isEmpty(thumbnailPath)){
            Intent i = new Intent();
            i.putExtra("data",thumbnailPath);
            // Result code 56 with the path under "data"; if no thumbnail was made no result is
            // set, so the caller gets the default result.
            setResult(56,i);
        }
        super.onBackPressed();
    }
}
