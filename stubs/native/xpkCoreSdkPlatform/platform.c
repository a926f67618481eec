/*
 * Stand-in for the editing engine's platform library (xpkCoreSdkPlatform), not the real thing: the
 * natives of ExSurfaceTexture and SurfaceRenderer. There is no GL here; each object keeps what the
 * Java side hands it (the texture's transform matrix; the renderer's viewport and the frames it
 * was asked to draw) until it is released.
 */
#include <stdint.h>
#include <stdlib.h>
#include <jni.h>

typedef struct {
	jobject weak;
	float matrix[16];
	int width, height, frames, mode;
} Context;

static Context *get(JNIEnv *env, jobject thiz)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "m_lNativeContext", "J");
	return (Context *) (intptr_t) (*env)->GetLongField(env, thiz, f);
}

static void setup(JNIEnv *env, jobject thiz, jobject weak)
{
	Context *c = calloc(1, sizeof(Context));
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "m_lNativeContext", "J");
	c->weak = (*env)->NewGlobalRef(env, weak);
	(*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) c);
}

static void release(JNIEnv *env, jobject thiz)
{
	Context *c = get(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "m_lNativeContext", "J");
	if (!c)
		return;
	(*env)->SetLongField(env, thiz, f, 0);
	(*env)->DeleteGlobalRef(env, c->weak);
	free(c);
}

#define TEXTURE(name) Java_com_rd_xpk_editor_ExSurfaceTexture_native_1##name
#define RENDERER(name) Java_com_rd_xpk_editor_SurfaceRenderer_native_1##name

JNIEXPORT void JNICALL TEXTURE(init)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL TEXTURE(setup)(JNIEnv *env, jobject thiz, jobject weak) { setup(env, thiz, weak); }
JNIEXPORT void JNICALL TEXTURE(release)(JNIEnv *env, jobject thiz) { release(env, thiz); }
JNIEXPORT void JNICALL TEXTURE(finalize)(JNIEnv *env, jobject thiz) { release(env, thiz); }

JNIEXPORT void JNICALL TEXTURE(setTransformMatrix)(JNIEnv *env, jobject thiz, jfloatArray matrix)
{
	Context *c = get(env, thiz);
	if (c && matrix && (*env)->GetArrayLength(env, matrix) >= 16)
		(*env)->GetFloatArrayRegion(env, matrix, 0, 16, c->matrix);
}

JNIEXPORT void JNICALL RENDERER(init)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL RENDERER(setup)(JNIEnv *env, jobject thiz, jobject weak) { setup(env, thiz, weak); }
JNIEXPORT void JNICALL RENDERER(release)(JNIEnv *env, jobject thiz) { release(env, thiz); }
JNIEXPORT void JNICALL RENDERER(finalize)(JNIEnv *env, jobject thiz) { release(env, thiz); }

/* mode 0 first sets the viewport up, mode 1 sets it up again */
JNIEXPORT void JNICALL RENDERER(initRenderer)(JNIEnv *env, jobject thiz, jint mode, jint width, jint height)
{
	Context *c = get(env, thiz);
	if (c) {
		c->mode = mode;
		c->width = width;
		c->height = height;
	}
}

JNIEXPORT void JNICALL RENDERER(viewDestroyed)(JNIEnv *env, jobject thiz)
{
	Context *c = get(env, thiz);
	if (c)
		c->width = c->height = 0;
}

JNIEXPORT void JNICALL RENDERER(renderFrame)(JNIEnv *env, jobject thiz)
{
	Context *c = get(env, thiz);
	if (c)
		c->frames++;
}

JNIEXPORT void JNICALL RENDERER(reset)(JNIEnv *env, jobject thiz)
{
	Context *c = get(env, thiz);
	if (c)
		c->frames = 0;
}
