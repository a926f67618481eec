/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoEditorJNI's
 * player, as PlaybackView drives it. It decodes nothing: it reads the source's size and duration and
 * runs a clock. nativeSetSource opens the source and answers the view's onPlaybackPrepared with
 * VideoInfo's and EffectSettings' arrays (at once, or when nativeInitPlayback names the view);
 * start, pause, continue, stop and seek move the clock (playing and pausing as PlaybackView asks);
 * while it plays, a thread calls the view's onDrawFrameDataReady every 40 ms (one frame resource)
 * and onPlaybackCompletion at the end. No sound comes from here. setDebuggable writes the player's
 * steps to the log file it names.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include "ve.h"

#define FRAME_MS 40

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static jobject view;                 /* global reference, from nativeInitPlayback */
static pthread_t clock_thread;
static int clock_running, clock_quit;
static MediaInfo media;
static int opened, prepare_pending, frame_request;
static int playing, pausing;
static long long base_pos, base_time;  /* the position at base_time, while playing */
static int debuggable;
static char log_path[1024];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

void ve_log(const char *fmt, ...)
{
	FILE *f;
	va_list ap;
	if (!debuggable || !log_path[0] || !(f = fopen(log_path, "a")))
		return;
	va_start(ap, fmt);
	fputs("MobileVideoEditorJni: ", f);
	vfprintf(f, fmt, ap);
	fputc('\n', f);
	va_end(ap);
	fclose(f);
}

/* with the lock held */
static int position(void)
{
	long long p = playing ? base_pos + now_ms() - base_time : base_pos;
	return (int) (p < media.duration ? p : media.duration);
}

static void call_void(JNIEnv *env, jobject v, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), name, "()V");
	if (m)
		(*env)->CallVoidMethod(env, v, m);
}

static void call_prepared(JNIEnv *env, jobject v, const MediaInfo *m)
{
	jint vi[VI_SIZE], es[ES_SIZE];
	jintArray a = (*env)->NewIntArray(env, VI_SIZE), b = (*env)->NewIntArray(env, ES_SIZE);
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "onPlaybackPrepared", "([I[I)V");
	media_video_params(m, vi);
	media_effects(m, es);
	put_ints(env, a, vi, VI_SIZE);
	put_ints(env, b, es, ES_SIZE);
	if (cb)
		(*env)->CallVoidMethod(env, v, cb, a, b);
}

/* a frame is ready: one frame resource, the main video */
static void draw_frame(JNIEnv *env, jobject v)
{
	jfieldID size = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, v), "m_nCurrentFrameResourceSize", "I");
	if (size)
		(*env)->SetIntField(env, v, size, 1);
	else
		(*env)->ExceptionClear(env);
	call_void(env, v, "onDrawFrameDataReady");
}

static void *clock_main(void *arg)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	pthread_mutex_lock(&lock);
	while (!clock_quit) {
		int frame = frame_request, done = 0;
		jobject v;
		frame_request = 0;
		if (playing) {
			frame = 1;
			if (position() >= media.duration) {
				base_pos = media.duration;
				playing = 0;
				done = 1;
				ve_log("completed at %d ms", media.duration);
			}
		}
		v = (frame || done) && view ? (*env)->NewLocalRef(env, view) : NULL;
		pthread_mutex_unlock(&lock);
		if (v) {
			if (frame)
				draw_frame(env, v);
			if (done)
				call_void(env, v, "onPlaybackCompletion");
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			(*env)->DeleteLocalRef(env, v);
		}
		pthread_mutex_lock(&lock);
		if (clock_quit || frame_request)
			continue;
		if (playing) {
			struct timespec ts;
			clock_gettime(CLOCK_REALTIME, &ts);
			ts.tv_nsec += FRAME_MS * 1000000L;
			if (ts.tv_nsec >= 1000000000L) {
				ts.tv_sec++;
				ts.tv_nsec -= 1000000000L;
			}
			pthread_cond_timedwait(&wake, &lock, &ts);
		} else {
			pthread_cond_wait(&wake, &lock);
		}
	}
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_setDebuggable(JNIEnv *env, jclass cls, jboolean on, jstring file)
{
	const char *p = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
	pthread_mutex_lock(&lock);
	debuggable = on;
	snprintf(log_path, sizeof(log_path), "%s", p ? p : "");
	pthread_mutex_unlock(&lock);
	if (p)
		(*env)->ReleaseStringUTFChars(env, file, p);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_nativeInitPlayback(JNIEnv *env, jclass cls, jobject v)
{
	int pending;
	MediaInfo m;
	pthread_mutex_lock(&lock);
	if (view)
		(*env)->DeleteGlobalRef(env, view);
	view = (*env)->NewGlobalRef(env, v);
	if (!clock_running) {
		clock_quit = 0;
		clock_running = pthread_create(&clock_thread, NULL, clock_main, NULL) == 0;
	}
	pending = prepare_pending;
	prepare_pending = 0;
	m = media;
	pthread_mutex_unlock(&lock);
	if (pending)
		call_prepared(env, v, &m);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_nativeReleasePlayback(JNIEnv *env, jclass cls)
{
	int running;
	pthread_mutex_lock(&lock);
	clock_quit = 1;
	running = clock_running;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
	if (running)
		pthread_join(clock_thread, NULL);
	pthread_mutex_lock(&lock);
	clock_running = 0;
	if (view)
		(*env)->DeleteGlobalRef(env, view);
	view = NULL;
	playing = pausing = 0;
	base_pos = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_rd_kx_MobileVideoEditorJNI_nativeSetSource(JNIEnv *env, jclass cls, jstring jpath)
{
	MediaInfo m;
	jobject v = NULL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int ok = media_probe(path, &m) == 0 && m.has_video && m.width > 0 && m.height > 0 && m.duration > 0;
	ve_log("source %s: %s", path, ok ? "opened" : "unreadable");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!ok)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	media = m;
	opened = 1;
	playing = pausing = 0;
	base_pos = 0;
	if (view)
		v = (*env)->NewLocalRef(env, view);
	else
		prepare_pending = 1;
	pthread_mutex_unlock(&lock);
	if (v) {
		call_prepared(env, v, &m);
		(*env)->DeleteLocalRef(env, v);
	}
	return JNI_TRUE;
}

/* The view passes its frame size here; the clock starts from where it stands. */
JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_nativeStartPlayback(JNIEnv *env, jclass cls, jint frame_w, jint frame_h)
{
	pthread_mutex_lock(&lock);
	if (opened) {
		if (base_pos >= media.duration)
			base_pos = 0;
		base_time = now_ms();
		playing = 1;
		pausing = 0;
		ve_log("start at %lld ms, frame %dx%d", base_pos, frame_w, frame_h);
		pthread_cond_broadcast(&wake);
	}
	pthread_mutex_unlock(&lock);
}

/* asks the view to draw the first frame */
JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_preparePlayback(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	frame_request = opened;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_renderPlaybackVideoFrame(JNIEnv *env, jclass cls, jboolean force)
{
	pthread_mutex_lock(&lock);
	frame_request = opened;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_pausePlayback(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (playing) {
		base_pos = position();
		playing = 0;
		pausing = 1;
		ve_log("pause at %lld ms", base_pos);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_continuePlayback(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (pausing) {
		base_time = now_ms();
		playing = 1;
		pausing = 0;
		pthread_cond_broadcast(&wake);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rd_kx_MobileVideoEditorJNI_stopPlayback(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	playing = pausing = 0;
	base_pos = 0;
	ve_log("stop");
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_rd_kx_MobileVideoEditorJNI_isPlaying(JNIEnv *env, jclass cls)
{
	int r;
	pthread_mutex_lock(&lock);
	r = playing;
	pthread_mutex_unlock(&lock);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_rd_kx_MobileVideoEditorJNI_isPausing(JNIEnv *env, jclass cls)
{
	int r;
	pthread_mutex_lock(&lock);
	r = pausing;
	pthread_mutex_unlock(&lock);
	return r ? JNI_TRUE : JNI_FALSE;
}

/* the position reached (clamped to the source), -1 with no source */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_seekPlayback(JNIEnv *env, jclass cls, jint ms)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (opened) {
		base_pos = ms < 0 ? 0 : ms > media.duration ? media.duration : ms;
		base_time = now_ms();
		frame_request = 1;
		pthread_cond_broadcast(&wake);
		r = (int) base_pos;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_getPlaybackCurrentPosition(JNIEnv *env, jclass cls)
{
	int r;
	pthread_mutex_lock(&lock);
	r = opened ? position() : 0;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_getPlaybackDuration(JNIEnv *env, jclass cls)
{
	int r;
	pthread_mutex_lock(&lock);
	r = opened ? media.duration : 0;
	pthread_mutex_unlock(&lock);
	return r;
}

/* This player draws no video of its own while previewing; 1 = done. */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_setDisableVideoWhilePreview(JNIEnv *env, jclass cls)
{
	return 1;
}

/* There is no hardware decoder here: 0 = not enabled. */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_setEnableHWDecoder(JNIEnv *env, jclass cls)
{
	return 0;
}
