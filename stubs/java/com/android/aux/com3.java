/*
 * Stand-in, not the real library (see con): the shader program that draws an external (camera)
 * texture through its SurfaceTexture transform matrix.
 */
package com.android.aux;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class com3 {
	public enum aux_2 {
		TEXTURE_EXT
	}

	private static final String VERTEX = "uniform mat4 texMatrix;\n"
			+ "attribute vec4 position;\n"
			+ "attribute vec4 texCoord;\n"
			+ "varying vec2 coord;\n"
			+ "void main() {\n"
			+ "  gl_Position = position;\n"
			+ "  coord = (texMatrix * texCoord).xy;\n"
			+ "}\n";
	private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 coord;\n"
			+ "uniform samplerExternalOES frame;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(frame, coord);\n"
			+ "}\n";

	private int program;
	private final int position;
	private final int texCoord;
	private final int texMatrix;

	public com3(aux_2 type) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			throw new RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(program));
		}
		position = GLES20.glGetAttribLocation(program, "position");
		texCoord = GLES20.glGetAttribLocation(program, "texCoord");
		texMatrix = GLES20.glGetUniformLocation(program, "texMatrix");
	}

	private static int shader(int kind, String source) {
		int shader = GLES20.glCreateShader(kind);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			throw new RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	void draw(int texture, float[] matrix, FloatBuffer vertices, FloatBuffer coords) {
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		GLES20.glUniformMatrix4fv(texMatrix, 1, false, matrix, 0);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, coords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	void release() {
		GLES20.glDeleteProgram(program);
		program = 0;
	}
}
