package com.rd.kx.gl2view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.rd.kx.LiveCameraJni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera's preview frames on a GL view through the live camera library, which draws
 * each frame it is given; while encoding, each drawn frame is also encoded and sent.
 */
public class GlPreviewRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView view;
    private int previewWidth, previewHeight;
    private volatile boolean encoding;

    public GlPreviewRenderer(GLSurfaceView view) {
        this.view = view;
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /** The size of the frames pushed from now on. */
    public final void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public final void startEncoding() {
        encoding = true;
    }

    public final void stopEncoding() {
        encoding = false;
    }

    /**
     * Hands a preview frame (the camera's NV21 bytes, of the preview size) to the library and
     * asks for it to be drawn.
     */
    public final void pushFrame(byte[] data) {
        if (data == null || data.length < previewWidth * previewHeight * 3 / 2) {
            return;
        }
        LiveCameraJni.setCameraPreviewData(data);
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        LiveCameraJni.renderVideoFrame(true);
        if (encoding) {
            LiveCameraJni.videoEncodeAndTransmit();
        }
    }
}
