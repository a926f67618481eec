package com.rd.kx.gl2view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The video view of a PlaybackView in display mode 2 when texture views are enabled: the
 * MediaPlayer draws into this view's texture, which is placed on the part of the frame that the
 * native player gives for the video. The texture coming and going is reported to the
 * PlaybackView, which releases it itself.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private final PlaybackView owner;
    private final SurfaceVideoView.VideoRenderer renderer;
    private final RectF videoRect = new RectF();
    private int frameWidth, frameHeight;
    private boolean rendering = true;

    public TextureVideoView(Context context, AttributeSet attrs, PlaybackView owner) {
        super(context, attrs);
        this.owner = owner;
        renderer = new SurfaceVideoView.VideoRenderer(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        }, owner);
        setSurfaceTextureListener(this);
    }

    public final SurfaceVideoView.VideoRenderer getRenderer() {
        return renderer;
    }

    /** The texture the video is drawn into; null until the view is shown. */
    public final SurfaceTexture getVideoTexture() {
        return getSurfaceTexture();
    }

    public final void pauseRendering() {
        rendering = false;
    }

    public final void resumeRendering() {
        rendering = true;
        requestRender();
    }

    /** A new frame is ready: the video's place is updated and the view drawn again. */
    public final void requestRender() {
        if (rendering) {
            owner.syncVideoRect();
            drawMainVideo();
        }
    }

    public final void drawMainVideo() {
        postInvalidate();
    }

    public final void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        applyTransform();
    }

    /**
     * @param rect where the video lies in the frame, in frame pixels
     */
    public final void setVideoRect(RectF rect) {
        videoRect.set(rect);
        applyTransform();
    }

    /** Scales the texture, which fills the view, down onto the video's part of the frame. */
    private void applyTransform() {
        post(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                if (frameWidth > 0 && frameHeight > 0 && !videoRect.isEmpty()) {
                    matrix.setScale(videoRect.width() / frameWidth, videoRect.height() / frameHeight);
                    matrix.postTranslate(videoRect.left * getWidth() / frameWidth,
                            videoRect.top * getHeight() / frameHeight);
                }
                setTransform(matrix);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        owner.attachSurface();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return owner.releaseSurfaceTexture(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
