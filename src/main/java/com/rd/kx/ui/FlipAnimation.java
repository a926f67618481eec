/*
 * Turns a view about its vertical axis while moving it in depth, each eased linearly between its
 * start and end values. initialize makes the Camera that each frame of applyTransformation draws
 * through, and the turn pivots on the given centre.
 */
package com.rd.kx.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis, from one angle to another (degrees), around a centre
 * point, while it moves from one depth to another.
 */
public class FlipAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float fromDepth;
	private final float toDepth;
	private Camera camera;

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float fromDepth, float toDepth) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.fromDepth = fromDepth;
		this.toDepth = toDepth;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Halfway through, turning from 0 to 180 degrees gives 90.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		float depth = fromDepth + (toDepth - fromDepth) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's turn and depth from adding to the previous frame's.
		camera.save();
		camera.translate(0.0f, 0.0f, depth);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot from the view's top-left corner to the given centre.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
