package com.rd.kx.gl2view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The see-through GL layer of a PlaybackView in display mode 2: the native player draws its
 * effects here, over the video that the MediaPlayer shows below.
 */
public class GLSurfaceVideoView extends GL2ViewBase {
    private SurfaceVideoView.VideoRenderer renderer;

    public GLSurfaceVideoView(Context context, AttributeSet attrs, PlaybackView owner) {
        super(context, attrs);
        if (renderer != null) {
            renderer.setOwner(owner);
        }
    }

    /**
     * Always with an alpha channel, so the video below shows through.
     */
    @Override
    protected void configure(boolean translucent, int depth, int stencil) {
        super.configure(true, depth, stencil);
    }

    /**
     * Runs from the base constructor, before this class's own fields are set.
     */
    @Override
    protected void initRenderer() {
        renderer = new SurfaceVideoView.VideoRenderer(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        }, null);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public final SurfaceVideoView.VideoRenderer getRenderer() {
        return renderer;
    }
}
