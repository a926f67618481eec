/*
 * Stand-in, not the real library: libLiveRecorder, the natives of com.rd.recorder.Recorder.
 * Its key check answers as an unlicensed library does: check/checkAppkey grant nothing, enable() and
 * enableLac() say no, and getLiveRtmp answers Recorder.getJniRtmp with a refusal.
 * Past the check it keeps the Java side's contracts: initialize stores the settings; a recording to a
 * file writes an MP4 (ftyp, an empty mdat, and a moov, by the box writer common/mp4box.c, whose video
 * track of the video size and orientation lasts the recorded time and holds no pictures) at the output
 * path; every frame is accepted (> 0); getLiveUploadedTime is the recorded time in ms, less pauses. It
 * encodes no pictures or sound, and has no RTMP client: a live push fails to connect.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include "mp4box.h"

/* Error codes as the Java side decodes them: -(line << 16 | error number). */
#define FAIL(no) (-((__LINE__ << 16) | (no)))
#define ERR_CONNECT 2
#define ERR_VIDEO_ENCODE 8
#define ERR_INVALID 14

#define SLOTS 16

struct recorder {
	int used;
	int debug, muted, orientation;
	jint video[20], audio[7];
	FILE *out;
	int recording;
	long long started, paused, pausedTotal, countdown;
	long long frames, samples, lastFrameBytes;
};

static struct recorder slots[SLOTS];

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Each Recorder holds its slot number + 1 in m_nNativeHandle. */
static struct recorder *get(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	int handle = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I"));
	return handle > 0 && handle <= SLOTS && slots[handle - 1].used ? &slots[handle - 1] : NULL;
}

static struct recorder *attach(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	for (int i = 0; r == NULL && i < SLOTS; i++) {
		if (!slots[i].used) {
			r = &slots[i];
			memset(r, 0, sizeof *r);
			r->used = 1;
			jclass cls = (*env)->GetObjectClass(env, self);
			(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "m_nNativeHandle", "I"), i + 1);
		}
	}
	return r;
}

static long long elapsed(struct recorder *r) {
	long long end = r->paused ? r->paused : now_ms();
	return r->recording ? end - r->started - r->pausedTotal : 0;
}

static int write_header(FILE *f) {
	Boxes b = { 0 };
	mp4_head(&b);
	return mp4_write(f, &b);
}

static int write_moov(struct recorder *r, FILE *f) {
	unsigned duration = (unsigned) elapsed(r);
	int width = r->video[5] > 0 ? r->video[5] : r->video[7];
	int height = r->video[6] > 0 ? r->video[6] : r->video[8];
	Boxes b = { 0 };
	size_t moov = mp4_moov(&b, duration, 1);
	mp4_video_track(&b, 1, width, height, r->orientation, duration, 0, NULL, NULL);
	box_close(&b, moov);
	return mp4_write(f, &b);
}

/* Ends a recording; 0 when its file is complete. */
static int finish(struct recorder *r) {
	int result = 0;
	if (r->out) {
		result = write_moov(r, r->out);
		if (fclose(r->out) != 0)
			result = -1;
		r->out = NULL;
	}
	r->recording = 0;
	r->paused = r->pausedTotal = 0;
	return result;
}

/* --- key check: unlicensed --- */

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_check(JNIEnv *env, jclass cls, jstring tag, jstring appName,
		jstring pkg, jstring apkSize) {
	/* The key is not verified here: nothing is granted. */
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_checkAppkey(JNIEnv *env, jclass cls, jstring tag, jstring appKey,
		jstring appName, jstring pkg, jstring auth, jstring secret) {
	/* No secret is granted, so Recorder.saveData is never called. */
}

JNIEXPORT jboolean JNICALL Java_com_rd_recorder_Recorder_enable(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_rd_recorder_Recorder_enableLac(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_getLiveRtmp(JNIEnv *env, jclass cls, jstring extra) {
	jmethodID answer = (*env)->GetStaticMethodID(env, cls, "getJniRtmp", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, answer,
			(*env)->NewStringUTF(env, "{\"code\":403,\"message\":\"appkey未授权\"}"));
}

/* --- recorder --- */

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_initialize(JNIEnv *env, jobject self, jint type, jintArray data) {
	struct recorder *r = type == 7 ? attach(env, self) : get(env, self);
	if (r == NULL)
		return -1;
	jint values[20] = { 0 };
	jsize n = 0;
	if (data != NULL) {
		n = (*env)->GetArrayLength(env, data);
		n = n > 20 ? 20 : n;
		(*env)->GetIntArrayRegion(env, data, 0, n, values);
	}
	switch (type) {
	case 2: /* audio: [1] sample rate, [2] channels, [5] bitrate, [6] bits per sample */
		if (n < 7)
			return -1;
		memcpy(r->audio, values, sizeof r->audio);
		return 0;
	case 3: /* video: [1,2] encode size, [3] bitrate, [4] fps, [5,6] video size, [7,8] preview size */
		if (n < 9)
			return -1;
		memcpy(r->video, values, sizeof r->video);
		return 0;
	case 5:
		if (n < 1)
			return -1;
		r->orientation = ((values[0] % 360) + 360) % 360;
		return 0;
	case 6:
		if (n < 1)
			return -1;
		r->muted = values[0];
		return 0;
	case 7:
		r->debug = n > 0 ? values[0] : 0;
		return 0;
	case 8:
		finish(r);
		r->used = 0;
		return 0;
	}
	return -1;
}

/* args: "streamId|appKey|address|duration" */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_startStreamTransmission(JNIEnv *env, jobject self, jstring args,
		jint colorspace, jlong glContext, jlong picture, jint cpuCount) {
	struct recorder *r = get(env, self);
	if (r == NULL || args == NULL)
		return FAIL(ERR_INVALID);
	const char *text = (*env)->GetStringUTFChars(env, args, NULL);
	char address[1024] = "";
	const char *from = strchr(text, '|');
	from = from ? strchr(from + 1, '|') : NULL;
	if (from) {
		const char *to = strrchr(text, '|');
		size_t len = to > from ? (size_t) (to - from - 1) : 0;
		if (len < sizeof address) {
			memcpy(address, from + 1, len);
			address[len] = 0;
		}
	}
	(*env)->ReleaseStringUTFChars(env, args, text);
	if (address[0] == 0)
		return FAIL(ERR_INVALID);
	if (strncmp(address, "rtmp", 4) == 0)
		return FAIL(ERR_CONNECT);
	FILE *f = fopen(address, "wb");
	if (f == NULL)
		return FAIL(ERR_INVALID);
	if (write_header(f) != 0) {
		fclose(f);
		return FAIL(ERR_INVALID);
	}
	r->out = f;
	r->recording = 1;
	r->started = now_ms();
	r->paused = r->pausedTotal = 0;
	r->frames = r->samples = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setCameraPreviewData(JNIEnv *env, jobject self, jbyteArray data) {
	struct recorder *r = get(env, self);
	if (r != NULL)
		r->lastFrameBytes = data ? (*env)->GetArrayLength(env, data) : 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoEncodeAndTransmit(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	if (r == NULL || !r->recording || r->lastFrameBytes <= 0)
		return FAIL(ERR_VIDEO_ENCODE);
	r->frames++;
	return (jint) r->lastFrameBytes;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoTextureEncodeAndTransmit(JNIEnv *env, jobject self,
		jboolean isBackCamera, jint texture, jlong time, jfloatArray matrix, jintArray filters) {
	struct recorder *r = get(env, self);
	if (r == NULL || !r->recording)
		return FAIL(ERR_VIDEO_ENCODE);
	return (jint) ++r->frames;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getLiveUploadedTime(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	return r == NULL ? 0 : (jint) elapsed(r);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_audioEncodeAndTransmit(JNIEnv *env, jobject self, jshortArray data,
		jint size) {
	struct recorder *r = get(env, self);
	if (r == NULL || !r->recording)
		return -1;
	r->samples += size;
	return size;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_stopStreamTransmission(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	if (r == NULL)
		return FAIL(ERR_INVALID);
	return finish(r) == 0 ? 0 : FAIL(ERR_VIDEO_ENCODE);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_pauseStreamTransmission(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	if (r == NULL || !r->recording)
		return -1;
	if (!r->paused)
		r->paused = now_ms();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_continueStreamTransmission(JNIEnv *env, jobject self) {
	struct recorder *r = get(env, self);
	if (r == NULL || !r->recording)
		return -1;
	if (r->paused) {
		r->pausedTotal += now_ms() - r->paused;
		r->paused = 0;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_updateOSD(JNIEnv *env, jobject self, jobject bitmap, jint x, jint y) {
	return get(env, self) == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_setAudioMute(JNIEnv *env, jobject self, jboolean mute) {
	struct recorder *r = get(env, self);
	if (r == NULL)
		return -1;
	r->muted = mute;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_setCountdownTime(JNIEnv *env, jobject self, jlong millis) {
	struct recorder *r = get(env, self);
	if (r == NULL)
		return -1;
	r->countdown = millis;
	return 0;
}
