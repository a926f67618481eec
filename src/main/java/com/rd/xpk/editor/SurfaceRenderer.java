/*
 * Drives a native renderer from the GL view's callbacks through a small state machine:
 * onSurfaceCreated and onSurfaceChanged lower the state, and each onDrawFrame call advances it.
 * Native code reports back through postEventFromNative. That method either creates an
 * ExSurfaceTexture kept in the textures list, or posts a message to RenderHandler on a looper
 * picked when the renderer is built. The handler's messages push the state back to READY or
 * RENDERING and request another frame. The state and needsReinit are shared between GL callbacks
 * and the handler, so both touch them under the renderer's lock.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rd.kx.gl2view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SurfaceRenderer implements GL2ViewBase.RendererCallback {

    private GL2ViewBase view;

    private ArrayList<ExSurfaceTexture> textures;

    private RenderHandler handler;

    /**
     * Never assigned in Java; while it is zero, handleMessage drops events and finalize skips
     * native_finalize.
     */
    private long m_lNativeContext;

    private int state = 0;

    protected int width = 0, height = 0;

    /**
     * Set by message 3 when the state has not passed READY; the next INITIALIZED frame then also
     * runs the mode-1 init and clears it.
     */
    private boolean needsReinit;

    public SurfaceRenderer(GL2ViewBase view) {
        this.view = view;

        textures = new ArrayList<ExSurfaceTexture>();

        // Prefers the calling thread's looper so messages run there, falling back to the main
        // looper; with neither, native events other than what == 2 are dropped.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new RenderHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new RenderHandler(this, looper);
        } else {
            handler = null;
        }

        // A weak reference lets native callbacks reach this renderer without keeping it alive;
        // postEventFromNative returns null once it is collected.
        native_setup(new WeakReference(this));
    }

    /*
     * Render states; onDrawFrame() moves one step up per call,
     * the callbacks and native events may move back down.
     */
    private static final int
            UNINITIALIZED = 0,
            VIEWPORT_SET = 1,
            INITIALIZED = 2,
            READY = 3,
            RENDERING = 4,
            SURFACE_DETROYED = 5;

    /* <native methods> */
    private final native void native_setup(Object /*<WeakReference>*/weakReferenceToThis);

    private final native void native_initRenderer(int mode, int width, int height);

    private final native void native_viewDestroyed();

    private final native void native_renderFrame();

    private native void native_release();

    private final native void native_reset();

    private final native void native_finalize();

    private static final native void native_init();

    static {
        native_init();
    }

    /* </native methods> */

    @SuppressLint("HandlerLeak")
    private final class RenderHandler extends Handler {

        private SurfaceRenderer renderer;

        public RenderHandler(SurfaceRenderer renderer, Looper looper) {
            super(looper);
            this.renderer = renderer;
        }

        @Override
        public final void handleMessage(Message paramMessage) {
            // Events arriving after the native context is gone are only logged.
            if (renderer.m_lNativeContext == 0) {
                Log.w("EnhanceSurfaceRenderer", "mediaplayer went away with unhandled events");
            } else {
                switch (paramMessage.what) {
                    // Message 3: if rendering has begun, step back to READY so the next frame
                    // reruns the mode-1 init; otherwise remember that it is needed once
                    // INITIALIZED is reached.
                    case 3:
                        boolean redraw;
                        synchronized (SurfaceRenderer.this) {
                            redraw = SurfaceRenderer.this.state > READY;
                            if (redraw) {
                                SurfaceRenderer.this.state = READY;
                            } else {
                                //需要重绑
                                SurfaceRenderer.this.needsReinit = true;
                            }
                        }
                        // The redraw is requested outside the lock; only the SURFACE_DETROYED
                        // frame sets render mode 0, and this sets 1 again.
                        if (redraw) {
                            view.updateRenderMode(1);
                            renderer.requestRedraw();
                        }
                        break;
                    // Drops only SURFACE_DETROYED back to RENDERING, so the next frame calls
                    // native_reset before native rendering resumes.
                    case 4:
                        synchronized (SurfaceRenderer.this) {
                            if (SurfaceRenderer.this.state > RENDERING) {
                                SurfaceRenderer.this.state = RENDERING;
                            }
                        }
                        view.updateRenderMode(1);
                        renderer.requestRedraw();

                        break;
                    case 1:
                        renderer.requestRedraw();
                        break;
                    default:
                        Log.e("EnhanceSurfaceRenderer", "Unknown message type " + paramMessage.what);
                }
            }
        }
    }

	/**
	 * what == 2 creates an ExSurfaceTexture for the id, keeps it for onSurfaceDestroyed to release
	 * and returns it to native code. Any other event becomes a Message with id and unused as arg1
	 * and arg2, and null is returned.
	 */
	private static Object postEventFromNative(Object textureReference, int what, int id, int unused, Object obj) {
        SurfaceRenderer renderer = ((WeakReference<SurfaceRenderer>) textureReference).get();
		
        if (renderer == null) return null;
		
        ExSurfaceTexture texture_ = null;
		
        if (what == 2) {//使用SurfaceTexture
            texture_ = new ExSurfaceTexture(id);
            
            renderer. textures.add(texture_);
        } else {
            if (renderer.handler != null) {
                Message message_ =
                    	renderer.handler. obtainMessage(what, id, unused, obj);
				
                renderer.handler.sendMessage(message_);
            }
        }
		
        return texture_;
    }

    /**
     * Restarts at VIEWPORT_SET, so native_initRenderer runs on the second frame after this, once a
     * nonzero size is known.
     */
    @Override
    public final synchronized void onSurfaceCreated() {
        state = VIEWPORT_SET;
        view.updateRenderMode(1);
    }

    @Override
    public final synchronized void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        // Only READY or later drops to INITIALIZED, so the next frame reruns the mode-0 init with
        // the new size.
        if (state > INITIALIZED) {
            state = INITIALIZED;
        }
        view.updateRenderMode(1);
    }

    @Override
    public final synchronized void onDrawFrame() {
        // Example after onSurfaceCreated and a 1280x720 onSurfaceChanged: frame 1 goes to
        // INITIALIZED, frame 2 runs the mode-0 init, frame 3 calls native_reset, and every later
        // frame calls native_renderFrame.
        switch (state) {
            case UNINITIALIZED:
                break;

            case VIEWPORT_SET:
                state = INITIALIZED;
                break;
            case INITIALIZED:
                // With no size yet the state stays INITIALIZED and is retried each frame.
                if (width == 0 || height == 0)
                    break;
                native_initRenderer(0, width, height);
                if (needsReinit) {
                    native_initRenderer(1, width, height);
                    needsReinit = false;
                }
                state = SurfaceRenderer.RENDERING;
                break;
            case READY:
                // Reached only after message 3 sets READY.
                native_initRenderer(1, width, height);
                state = SurfaceRenderer.RENDERING;
                break;
            case RENDERING:
                state = SURFACE_DETROYED;
                native_reset();
                break;
            case SURFACE_DETROYED:
                view.updateRenderMode(0);
                native_renderFrame();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSurfaceDestroyed() {
        // Textures are released before the native view is torn down; clearing the list keeps a
        // later destroy from releasing them twice.
        for(ExSurfaceTexture texture : textures) {
  			texture.release();
        }
        textures.clear();
        native_viewDestroyed();
    }

    public final void release() {
        native_release();
    }

    /**
     * Forces this {@link SurfaceRenderer} to redraw itself in the viewport.
     */
    protected final void requestRedraw() {
    	view.requestFrame();
    }

    @Override
    protected void finalize() {
        if (m_lNativeContext != 0)
            native_finalize();
    }
}
