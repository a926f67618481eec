package com.rd.recorder.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview surface: an OpenGL ES 2.0 context on its own render thread, whose events go to the
 * attached RendererCallback on that thread. While the renderer is not ready (state 1) it draws
 * continuously so that the renderer can finish its setup; while rendering (state 0) it draws once per
 * requestFrame.
 */
public class GLPreviewView extends GLSurfaceView {

	public interface RendererCallback {
		void onSurfaceCreated();

		void onSurfaceChanged(int width, int height);

		void onSurfaceDestroyed();

		void onDrawFrame();
	}

	private RendererCallback callback;
	private int state = 1;

	public GLPreviewView(Context context) {
		super(context);
	}

	public final void init() {
		setEGLContextClientVersion(2);
	}

	public final void configure() {
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	}

	public final void attachRenderer(final RendererCallback callback) {
		this.callback = callback;
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				callback.onSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				callback.onSurfaceChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				callback.onDrawFrame();
			}
		});
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public final void requestFrame() {
		requestRender();
	}

	/**
	 * 0: the renderer draws frames; 1: it is not ready yet.
	 */
	public final void setState(int state) {
		if (this.state != state) {
			this.state = state;
			setRenderMode(state == 0 ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Queued ahead of the surface's loss, so the renderer still has its context current.
		if (callback != null) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					callback.onSurfaceDestroyed();
				}
			});
		}
		super.surfaceDestroyed(holder);
	}
}
