package com.rd.kx.modal;

import android.graphics.Rect;

/**
 * How a conversion crops and turns the picture, handed to the native converter as one int array:
 * <pre>
 * [0] left, [1] top, [2] right, [3] bottom   the crop's distance from each edge of the source, in pixels
 * [4] rotation                               degrees to turn the picture (0, 90, 180, 270)
 * </pre>
 */
public class CropParams {

	private static final int ROTATION = 4;

	private final int[] params = new int[5];

	/** @param insets the distances from the left, top, right and bottom edges */
	public void setCropRect(Rect insets) {
		params[0] = insets.left;
		params[1] = insets.top;
		params[2] = insets.right;
		params[3] = insets.bottom;
	}

	public void setRotation(int degrees) {
		params[ROTATION] = degrees;
	}

	public int getRotation() {
		return params[ROTATION];
	}

	public int[] getParams() {
		return params;
	}
}
