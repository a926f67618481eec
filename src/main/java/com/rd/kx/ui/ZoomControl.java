/*
 * Abstract zoom widget with in and out buttons and a handle, which a subclass must assign before
 * onRelease or setActivated runs. Requests go through applyZoom. In continuous mode it reports
 * only a step direction through onZoomStepped and leaves zoomLevel unchanged. Otherwise it clamps
 * the target to 0..maxZoom, reports it through onZoomChanged and stores it. repeatRunnable
 * performs the action in repeatAction and, outside continuous mode, reposts itself until onRelease
 * removes it.
 */
package com.rd.kx.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;


public abstract class ZoomControl extends RelativeLayout implements Rotatable {
    protected ImageView zoomInButton;
    protected ImageView zoomOutButton;
    protected ImageView zoomHandle;
    protected int maxZoom;
    protected int zoomLevel;
    protected int orientation;
    protected final Runnable repeatRunnable = new Runnable() {
        public final void run() {
            int action = ZoomControl.this.repeatAction;
            int previousAction = ZoomControl.this.repeatAction;
            ZoomControl.this.repeatAction = action;
            // 0 zooms in and 1 zooms out, each by zoomStep and only away from its limit; 2 only
            // reports a release.
            switch (action) {
                case 0:
                    if (zoomLevel != maxZoom) {
                        applyZoom(zoomLevel + zoomStep);
                    }
                    break;
                case 1:
                    if (zoomLevel != 0) {
                        applyZoom(zoomLevel - zoomStep);
                    }
                    break;
                case 2:
                    notifyRelease();
            }

            // The repeat rate scales with the range, for example every 100 ms when maxZoom is 10,
            // so maxZoom must be positive.
            if (!continuous) {
                handler.postDelayed(this, (long) (1000 / maxZoom));
            }

        }
    };
    private ZoomControl.ZoomListener listener;
    private int zoomStep = 1;
    private int repeatAction;
    private boolean continuous;
    private Handler handler = new Handler();

    public ZoomControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Clears the handle's pressed look, reports the release in continuous mode, and stops
     * repeating otherwise.
     */
    public final void onRelease() {
        this.zoomHandle.setPressed(false);
        this.notifyRelease();
        if (!this.continuous) {
            this.handler.removeCallbacks(this.repeatRunnable);
        }

    }

    public final void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        this.requestLayout();
    }

    public final void setZoomListener(ZoomControl.ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the stored level and redraws, without telling the listener; values outside
     * 0..maxZoom throw.
     */
    public void setZoomLevel(int zoomLevel) {
        if (zoomLevel < 0 || zoomLevel > this.maxZoom) {
            throw new IllegalArgumentException("Invalid zoom value:" + zoomLevel);
        } else {
            this.zoomLevel = zoomLevel;
            this.invalidate();
        }
    }

    public final void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /**
     * Only continuous mode reports a release, as step 2.
     */
    private void notifyRelease() {
        if (this.continuous && this.listener != null) {
            this.listener.onZoomStepped(2);
        }

    }

    /**
     * Truncates, so maxZoom 10 at ratio 0.37 gives level 3; an unchanged level is not reported
     * again.
     */
    protected final void zoomToRatio(double ratio) {
        int level = (int) ((double) this.maxZoom * ratio);
        if (this.zoomLevel != level) {
            this.applyZoom(level);
        }

    }

    /**
     * With no listener nothing happens and zoomLevel stays. The result is true on every path.
     */
    private boolean applyZoom(int zoom) {
        boolean result = true;
        if (this.listener != null) {
            int _zoom;
            if (this.continuous) {
                if (zoom < this.zoomLevel) {
                    _zoom = 1;
                } else {
                    _zoom = 0;
                }

                // A step is not reported when the level already sits at the limit in that
                // direction.
                if (_zoom == 0 && this.zoomLevel != this.maxZoom || _zoom == 1 && this.zoomLevel != 0) {
                    this.listener.onZoomStepped(_zoom);
                }

                return result;
            }

            // For example, with maxZoom 10, a request for 12 reports and stores 10, and one for -1
            // stores 0.
            _zoom = zoom;
            if (zoom > this.maxZoom) {
                _zoom = this.maxZoom;
            }

            if (_zoom < 0) {
                _zoom = 0;
            }

            this.listener.onZoomChanged(_zoom);
            this.zoomLevel = _zoom;
        }

        return result;
    }

    /**
     * Forwards the orientation only to children that are RotateImageView.
     */
    @Override
    public void rotateTo(int orientation) {
        this.orientation = orientation;
        int count = this.getChildCount();

        for (int i = 0; i < count; ++i) {
            View view = this.getChildAt(i);
            if (view instanceof RotateImageView) {
                ((RotateImageView) view).rotateTo(orientation);
            }
        }

    }

    /**
     * Before level 11 the call does nothing at all, not even for this view's own state.
     */
    @SuppressLint({"NewApi"})
    public void setActivated(boolean activated) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.setActivated(activated);
            this.zoomInButton.setActivated(activated);
            this.zoomOutButton.setActivated(activated);
        }

    }

    public interface ZoomListener {
        void onZoomChanged(int zoom);

        void onZoomStepped(int step);
    }
}
