/*
 * A GLSurfaceView base that sets up an OpenGL ES 2.0 context and picks the EGL config whose color
 * sizes come closest to the ones requested. Subclasses then install their renderer in
 * initRenderer. The constructor calls configure, which installs the context factory and config
 * chooser before it calls initRenderer. GLSurfaceView rejects chooser changes once a renderer is
 * set, so that order must stay. setRenderer wraps a RendererCallback that takes no GL arguments in
 * a GLSurfaceView.Renderer, and keeps it so surfaceDestroyed can notify it before the surface is
 * torn down.
 */
package com.rd.kx.gl2view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public abstract class GL2ViewBase extends GLSurfaceView implements SurfaceCallbacks {
    protected static String LOG_TAG = "GL2View/PlaybackView(Java)";

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout editors draw the view without a GL thread, so EGL setup is skipped there.
        if (isInEditMode())
            return;

        // The default is an opaque 5-6-5 color target with depth and stencil minimums of 0, so any
        // depth or stencil size is accepted.
        configure(false, 0, 0);
    }

    /**
     * translucent selects an 8-8-8-8 target so the surface has an alpha channel; depth and stencil
     * are minimum sizes, not exact ones.
     */
    protected void configure(boolean translucent, int depth, int stencil) {
        setEGLContextFactory(new ContextFactory());
        if (translucent)
            setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
        else
            setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
        // initRenderer runs after the factory and chooser are installed, because
        // setEGLConfigChooser throws once a renderer has been set.
        initRenderer();
    }

    protected abstract void initRenderer();

    /**
     * Kept only so surfaceDestroyed can forward teardown; it stays null until setRenderer is
     * called.
     */
    private RendererCallback rendererCallback;

    /**
     * A renderer that needs no GL arguments. All but onSurfaceDestroyed run on the GL thread;
     * onSurfaceDestroyed runs on the UI thread before the surface goes.
     */
    public interface RendererCallback {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onSurfaceDestroyed();
    }

    /**
     * Overloads GLSurfaceView.setRenderer, which accepts one renderer per view, so this method can
     * also succeed only once per view.
     */
    public void setRenderer(final RendererCallback callback) {
        rendererCallback = callback;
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
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check covers a surface destroyed before any renderer was set.
        if (rendererCallback != null)
            rendererCallback.onSurfaceDestroyed();
        // The callback runs before super so it still sees a live surface.
        super.surfaceDestroyed(holder);
    }

    /**
     * 1 draws continuously, 0 only when a frame is requested.
     */
    public void updateRenderMode(int mode) {
        // The value goes straight to GLSurfaceView.setRenderMode, which throws
        // IllegalArgumentException for anything outside its two modes.
        setRenderMode(mode);
    }

    public void requestFrame() {
        // Has a visible effect only in the on-request mode; the continuous mode draws every frame
        // anyway.
        requestRender();
    }

    /**
     * SurfaceCallbacks hooks are left empty here so subclasses override only the ones they use.
     */
    @Override
    public void onSurfaceReady() {
    }

    @Override
    public void onSurfaceReleased() {
    }

    /**
     * Asks EGL for every ES2-renderable config with at least 4 bits per color channel, then scores
     * the results itself against the requested sizes.
     */
    private static final class ConfigChooser implements EGLConfigChooser {

        private static int GLES2_RENDERABLE_BIT = 4;
        /**
         * Loose minimums make eglChooseConfig return a broad list, and selectBestConfig matches
         * exact sizes; the list ends with EGL_NONE as the EGL attribute format requires.
         */
        private static int[] configSpec = new int[] {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, GLES2_RENDERABLE_BIT,
                EGL10.EGL_NONE
        };

        protected int depthSize;
        protected int stencilSize;
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;

        /**
         * Scratch out-parameter that every getConfigAttrib call on this instance reuses.
         */
        private int[] attribValue = new int[1];

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            this.redSize = r;
            this.greenSize = g;
            this.blueSize = b;
            this.alphaSize = a;
            this.depthSize = depth;
            this.stencilSize = stencil;
        }

        @Override
        public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfigs = new int[1];
            // The first call passes a null array, so it only counts the matches into numConfigs.
            egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);

            int bestConfigCount = numConfigs[0];
            if (bestConfigCount <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            // The second call fills an array sized to that count.
            EGLConfig configs[] = new EGLConfig[bestConfigCount];
            egl.eglChooseConfig(display, configSpec, configs, bestConfigCount, numConfigs);
            // This can return null when no config meets the depth and stencil minimums.
            return selectBestConfig(egl, display, configs);
        }

        // Picks the config that satisfies depth/stencil and is closest to the requested color sizes
        private EGLConfig selectBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig bestConfig = null;
            // The start value of 1000 is above any score the four channel differences can produce,
            // so the first qualifying config always replaces it.
            int bestScore = 1000;
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                    // Sum of absolute channel differences. For a 5,6,5,0 request, an 8,8,8,8
                    // config scores 3+2+3+8=16 and a 5,6,5,0 config scores 0 and wins; ties keep
                    // the earlier config because the comparison is strict.
                    int score = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize) + Math.abs(a - alphaSize);

                    if (score < bestScore) {
                        bestScore = score;
                        bestConfig = config;
                    }
                }
            }
            return bestConfig;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            // A failed query reads as 0, so a missing attribute counts as a zero-sized channel or
            // buffer.
            return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ? attribValue[0] : 0;
        }
    }

    private static final class ContextFactory implements GLSurfaceView.EGLContextFactory {

        /**
         * Attribute key that is paired with the value 2 in attribList to request a client version
         * 2 context.
         */
        private static int CONTEXT_CLIENT_VERSION = 12440;

        @Override
        public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            Log.w(LOG_TAG, "creating OpenGL ES 2.0 context");

            // Drain and log any pending EGL errors
            int error = 0;
            // Reading an error clears it, so this loop empties the queue and leaves only errors
            // raised by eglCreateContext for the check that follows.
            while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                Log.e(LOG_TAG, String.format("%s: EGL error: 0x%x", "Before eglCreateContext", error));
            }

            int[] attribList = {
                    CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            // EGL_NO_CONTEXT as the share argument means no context is shared. On failure the
            // result is returned unchanged and the errors are only logged.
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);

            while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                Log.e(LOG_TAG, String.format("%s: EGL error: 0x%x", "After eglCreateContext", error));
            }
            return context;
        }

        @Override
        public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // Called by GLSurfaceView when it tears down the GL context.
            egl.eglDestroyContext(display, context);
        }

    }

}
