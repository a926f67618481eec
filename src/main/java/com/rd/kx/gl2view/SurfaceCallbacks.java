package com.rd.kx.gl2view;

/**
 * Told when a view's drawing surface becomes ready and when it is released.
 */
public interface SurfaceCallbacks {
    void onSurfaceReady();

    void onSurfaceReleased();
}
