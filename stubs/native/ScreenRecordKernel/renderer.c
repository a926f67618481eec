/*
 * Stand-in, not the real library: libScreenRecordKernel, the natives of com.rd.recorder.GL2Renderer,
 * called on the preview's GL thread. initilize makes the camera's external texture (through
 * android.opengl.GLES20, as this library links no GL of its own); filters and the configuration are
 * kept; the preview is drawn as a cleared (black) frame, with no camera picture or filter.
 * One renderer at a time, as the recorder has one preview.
 */
#include <jni.h>
#include <string.h>

#define GL_TEXTURE_EXTERNAL_OES 0x8D65
#define GL_COLOR_BUFFER_BIT 0x4000

static struct {
	int texture;
	int front;
	int filters;
	jint config[20];
} renderer;

static jclass gles(JNIEnv *env) {
	return (*env)->FindClass(env, "android/opengl/GLES20");
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilize(JNIEnv *env, jobject self) {
	jclass gl = gles(env);
	jintArray names = (*env)->NewIntArray(env, 1);
	(*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glGenTextures", "(I[II)V"), 1, names, 0);
	jint name = 0;
	(*env)->GetIntArrayRegion(env, names, 0, 1, &name);
	(*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glBindTexture", "(II)V"),
			GL_TEXTURE_EXTERNAL_OES, name);
	memset(&renderer, 0, sizeof renderer);
	renderer.texture = name;
	return name;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_setFacingFrontCamera(JNIEnv *env, jobject self, jboolean front) {
	renderer.front = front;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilizeFilter(JNIEnv *env, jobject self, jint grade,
		jbyteArray bytes) {
	if (bytes == NULL || (*env)->GetArrayLength(env, bytes) == 0)
		return -1;
	return renderer.filters++;
}

/* configs: [1,2] surface size, [7,8] preview size. -1 until all four are known. */
JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilizeConfiguration(JNIEnv *env, jobject self,
		jintArray configs) {
	jsize n = configs ? (*env)->GetArrayLength(env, configs) : 0;
	if (n < 9)
		return -1;
	(*env)->GetIntArrayRegion(env, configs, 0, n > 20 ? 20 : n, renderer.config);
	if (renderer.config[1] <= 0 || renderer.config[2] <= 0 || renderer.config[7] <= 0 || renderer.config[8] <= 0)
		return -1;
	/* The frames to encode are the camera texture's. */
	return renderer.texture;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_renderPreivewData(JNIEnv *env, jobject self, jintArray textures,
		jfloatArray matrix) {
	jclass gl = gles(env);
	(*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glClear", "(I)V"), GL_COLOR_BUFFER_BIT);
	return 0;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_release(JNIEnv *env, jobject self) {
	memset(&renderer, 0, sizeof renderer);
}
