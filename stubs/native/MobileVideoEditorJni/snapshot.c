/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoSnapshot's
 * natives. nativeGetMediaInfo reads an MP4 file (mp4.c) into VideoInfo's and EffectSettings' arrays
 * and answers its duration in ms (-1 when unreadable). A snapshot handle keeps an open file's facts;
 * as no video is decoded here, a snapshot is a plain picture of where the time lies in the video:
 * a dark frame with a bar along its foot as long as the time is far into the video.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "ve.h"

#define SLOTS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	int used;
	MediaInfo media;
} slots[SLOTS];

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoSnapshot_nativeGetMediaInfo(JNIEnv *env, jclass cls, jstring jpath, jintArray video_params, jintArray effects)
{
	MediaInfo m;
	jint vi[VI_SIZE], es[ES_SIZE];
	const char *path;
	int ok;
	if (!jpath)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = media_probe(path, &m) == 0;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!ok)
		return -1;
	media_video_params(&m, vi);
	media_effects(&m, es);
	put_ints(env, video_params, vi, VI_SIZE);
	put_ints(env, effects, es, ES_SIZE);
	return m.duration;
}

/* a handle (> 0) on the video, 0 when it cannot be read */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoSnapshot_startSnapshot(JNIEnv *env, jclass cls, jstring jpath)
{
	MediaInfo m;
	int i, ok;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = media_probe(path, &m) == 0 && m.has_video;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!ok)
		return 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < SLOTS && slots[i].used; i++)
		;
	if (i < SLOTS) {
		slots[i].used = 1;
		slots[i].media = m;
	}
	pthread_mutex_unlock(&lock);
	return i < SLOTS ? i + 1 : 0;
}

static int bitmap_int(JNIEnv *env, jobject bmp, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	return (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, name, "()I"));
}

JNIEXPORT jboolean JNICALL Java_com_rd_kx_MobileVideoSnapshot_getSnapshot(JNIEnv *env, jclass cls, jint handle, jlong ms, jobject bmp, jboolean preview)
{
	int duration = 0, w, h, x, y, bar;
	jint *px;
	jintArray arr;
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= SLOTS && slots[handle - 1].used)
		duration = slots[handle - 1].media.duration;
	pthread_mutex_unlock(&lock);
	if (duration <= 0 || !bmp || ms < 0 || ms > duration)
		return JNI_FALSE;
	w = bitmap_int(env, bmp, "getWidth");
	h = bitmap_int(env, bmp, "getHeight");
	if (w <= 0 || h <= 0)
		return JNI_FALSE;
	px = malloc(sizeof(jint) * w * h);
	bar = (int) (ms * w / duration);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			px[y * w + x] = y >= h - (h + 7) / 8 && x < bar ? (jint) 0xff3a8ee6 : (jint) 0xff202020;
	arr = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	free(px);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "setPixels", "([IIIIIII)V"),
	                       arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_rd_kx_MobileVideoSnapshot_endSnapShot(JNIEnv *env, jclass cls, jint handle)
{
	int ok = 0;
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= SLOTS && slots[handle - 1].used) {
		slots[handle - 1].used = 0;
		ok = 1;
	}
	pthread_mutex_unlock(&lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}
