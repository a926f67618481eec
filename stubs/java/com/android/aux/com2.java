/*
 * Stand-in, not the real library (see con): an offscreen (pbuffer) EGL surface of a given size, made
 * current with its context, read back and written to a JPEG file.
 */
package com.android.aux;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class com2 {
	private final con core;
	private final int width;
	private final int height;
	private EGLSurface surface;

	public com2(con core, int width, int height) {
		this.core = core;
		this.width = width;
		this.height = height;
		surface = EGL14.eglCreatePbufferSurface(core.display, core.config,
				new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		if (surface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreatePbufferSurface failed");
		}
	}

	/** Makes this surface and the context current on the calling thread. */
	public void b() {
		if (!EGL14.eglMakeCurrent(core.display, surface, surface, core.context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
		GLES20.glViewport(0, 0, width, height);
	}

	/** Ends the frame drawn into the surface. */
	public boolean c() {
		return EGL14.eglSwapBuffers(core.display, surface);
	}

	public void a() {
		EGL14.eglDestroySurface(core.display, surface);
		surface = EGL14.EGL_NO_SURFACE;
	}

	/** Writes what the surface holds to file as a JPEG of the given quality. */
	public void a(File file, int quality) throws IOException {
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		// GL rows run bottom to top.
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
		bitmap.recycle();
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!upright.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("JPEG compression failed: " + file);
			}
		} finally {
			out.close();
			upright.recycle();
		}
	}
}
