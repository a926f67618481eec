/*
 * Connects an external GL texture to native code. The constructor builds a SurfaceTexture on the
 * given texture name and a Surface over it, which native code fetches with request 2 to render
 * into. onFrameAvailable sets a flag under frameLock; native request 1 waits on it, latches the
 * frame and passes the transform matrix to native code. Event 3 releases the surface, texture and
 * native side on the handler's looper.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

public final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener
{
	private Object frameLock = new Object();
	private SurfaceTexture surfaceTexture;
	private float[] transformMatrix;
	/**
	 * Guarded by frameLock: set by onFrameAvailable and cleared when awaitFrame consumes a frame.
	 */
	private boolean frameAvailable;
	private Surface surface;
	private long m_lNativeContext; // accessed by native methods
	private EventHandler eventHandler;
	static final native void native_init();

	private final native void native_setup(Object mediaeditor_this);

	private final native void native_finalize();

	private native void native_release();

	private native void native_setTransformMatrix(float[] matrix);

	public final void release()
	{
		// Clears each field after releasing it and detaches the frame listener before releasing
		// the texture.
		if (surface != null)
		{
			surface.release();
			surface = null;
		}
		if (surfaceTexture != null)
		{
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		native_release();
	}

	@Override
	protected final void finalize()
	{
		if (m_lNativeContext != 0)
		{
			release();
		}
	}

	public ExSurfaceTexture(int texName)
	{
		Looper looper;
		if ((looper = Looper.myLooper()) != null)
		{
			eventHandler = new EventHandler(this, looper);
		}
		else if ((looper = Looper.getMainLooper()) != null)
		{
			eventHandler = new EventHandler(this, looper);
		}
		else
		{
			eventHandler = null;
		}
		native_setup(new WeakReference<ExSurfaceTexture>(this));
		transformMatrix = new float[16];
		// All ones until the first latched frame overwrites the matrix.
		for (int i = 0; i < transformMatrix.length; i++)
			transformMatrix[i] = 1.0f;
		surfaceTexture = new SurfaceTexture(texName);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
	}

	// waits for a new frame, latches it and hands its transform matrix to native code
	private boolean awaitFrame(int milis)
	{
		boolean framAvaliable = false;
		synchronized (frameLock)
		{
			// With a timeout of 0 or less, it never waits: with no frame pending, it returns false
			// at once and without a warning. With a positive timeout, it waits once and returns
			// false if no frame has arrived.
			while (!frameAvailable)
			{
				try
				{
					if (milis > 0)
						frameLock.wait(milis);
					if (frameAvailable)
					{
						continue;
					}
					else
					{
						if (milis > 0)
							Log.w("ExSurfaceTexture", "Texture image not avaliable!");
						return false;
					}
				}
				catch (InterruptedException ie)
				{
					return false;
				}
			}
			frameAvailable = false;
		}
		// Called outside the lock, so onFrameAvailable can flag the next frame meanwhile.
		// updateTexImage needs this texture's GL context to be current on the calling thread.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(transformMatrix);
		native_setTransformMatrix(transformMatrix);
		framAvaliable = true;
		return framAvaliable;
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTextrue)
	{
		synchronized (frameLock)
		{
			// A second frame arriving before awaitFrame consumed the first is only logged; the
			// flag cannot count frames.
			if (frameAvailable)
			{
				Log.w("ExSurfaceTexture", " frame could be dropped");
			}
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

	@SuppressLint("HandlerLeak")
	private final class EventHandler extends Handler
	{
		private ExSurfaceTexture owner;

		public EventHandler(ExSurfaceTexture owner, Looper looper)
		{
			super(looper);
			this.owner = owner;
		}

		@Override
		public final void handleMessage(Message msg)
		{
			if (owner.m_lNativeContext == 0)
			{
				Log.w("ExSurfaceTexture", "mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what)
			{
				case 3:
					owner.release();
					break;
				default:
					Log.e("ExSurfaceTexture", "Unknown message type " + msg.what);
					return;
			}
		}
	}

	private static Object postEventFromNative(Object mediaeditor_ref, int what, int arg1,
	                                           int arg2, Object obj)
	{

		ExSurfaceTexture m_Context = (ExSurfaceTexture) ((WeakReference) mediaeditor_ref).get();
		if (m_Context == null)
		{
			return null;
		}

		// Request 1 blocks for up to arg1 ms; native code gets Boolean.TRUE when a frame was
		// latched, otherwise null.
		if (what == 1)
		{
			boolean frameavaliable = m_Context.awaitFrame(arg1);
			return frameavaliable ? Boolean.TRUE : null;
		}
		else if (what == 2)
		{
			return m_Context.surface;
		}

		if (m_Context.eventHandler != null)
		{
			Message m = m_Context.eventHandler.obtainMessage(what, arg1, arg2, obj);
			m_Context.eventHandler.sendMessage(m);
		}
		return null;
	}
}
