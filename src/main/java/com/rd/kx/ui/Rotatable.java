package com.rd.kx.ui;

/**
 * 可旋转控件: a view that turns its content to follow the device orientation.
 */
public interface Rotatable {

    /**
     * @param degree the orientation in degrees (0, 90, 180 or 270)
     */
    void rotateTo(int degree);
}
