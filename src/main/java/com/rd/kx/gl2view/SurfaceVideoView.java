package com.rd.kx.gl2view;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.rd.kx.MobileVideoEditorJNI;

/**
 * The video surface of a PlaybackView. In display mode 1 the native player draws each frame into
 * it with OpenGL ES 2.0; in the other modes it is a plain surface that the MediaPlayer draws on.
 * Its surface coming and going is reported to the PlaybackView.
 */
public class SurfaceVideoView extends GL2ViewBase {

    /**
     * Read when a view is made: only views made in mode 1 draw with GL.
     */
    private static int displayMode = 0;

    public static void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /**
     * Draws the native player's frames on a GL view, when asked for a frame. It needs no GL
     * arguments, so any of the playback views can drive it.
     */
    public static final class VideoRenderer implements GL2ViewBase.RendererCallback {
        private final Runnable frameRequest;
        private PlaybackView owner;
        private volatile boolean prepared;
        private volatile boolean forceRender = true;

        /**
         * @param frameRequest asks the view for a frame; null when the view draws no GL
         */
        VideoRenderer(Runnable frameRequest, PlaybackView owner) {
            this.frameRequest = frameRequest;
            this.owner = owner;
        }

        void setOwner(PlaybackView owner) {
            this.owner = owner;
        }

        @Override
        public void onSurfaceCreated() {
            forceRender = true;
            MobileVideoEditorJNI.setPlaybackViewReady();
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            forceRender = true;
        }

        @Override
        public void onDrawFrame() {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (prepared) {
                MobileVideoEditorJNI.renderPlaybackVideoFrame(forceRender);
                forceRender = false;
                if (owner != null) {
                    owner.syncVideoRect();
                }
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            forceRender = true;
        }

        /** Draws the current frame again. */
        public void requestFrame() {
            if (frameRequest != null) {
                frameRequest.run();
            }
        }

        /** A new video is ready: its frames may be drawn from now on. */
        public void onVideoPrepared() {
            prepared = true;
            forceRender = true;
            requestFrame();
        }
    }

    private VideoRenderer renderer;
    private boolean drawsGl;
    private final PlaybackView owner;

    public SurfaceVideoView(Context context, AttributeSet attrs, PlaybackView owner) {
        super(context, attrs);
        this.owner = owner;
        if (renderer != null) {
            renderer.setOwner(owner);
        }
    }

    /**
     * Runs from the base constructor, before this class's own fields are set.
     */
    @Override
    protected void initRenderer() {
        drawsGl = displayMode == 1;
        renderer = new VideoRenderer(drawsGl ? new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        } : null, null);
        if (drawsGl) {
            setRenderer(renderer);
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
    }

    public final VideoRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (drawsGl) {
            super.surfaceCreated(holder);
        }
        onSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (drawsGl) {
            super.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceReleased();
        if (drawsGl) {
            super.surfaceDestroyed(holder);
        }
    }

    @Override
    public void onSurfaceReady() {
        if (owner != null) {
            owner.attachSurface();
        }
    }

    @Override
    public void onSurfaceReleased() {
        if (owner != null) {
            owner.clearSurface();
        }
    }

    @Override
    public void onPause() {
        if (drawsGl) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (drawsGl) {
            super.onResume();
        }
    }
}
