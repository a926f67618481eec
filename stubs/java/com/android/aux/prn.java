/*
 * Stand-in, not the real library (see con): a rectangle that fills the current surface, drawn with a
 * com3 program.
 */
package com.android.aux;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class prn {
	private static final FloatBuffer VERTICES = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private static final FloatBuffer COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

	private com3 program;

	public prn(com3 program) {
		this.program = program;
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public void a() {
		if (program != null) {
			program.release();
			program = null;
		}
	}

	/** Draws the external texture through its transform matrix. */
	public void a(int texture, float[] matrix) {
		program.draw(texture, matrix, VERTICES, COORDS);
	}
}
