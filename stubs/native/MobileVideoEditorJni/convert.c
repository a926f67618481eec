/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoConvertor's
 * natives. mediaPrepareConvert checks the source (a readable MP4 file) and the output path and keeps
 * the job in a slot named by the object's m_nNativeHandle; the trim and rate ranges are checked and
 * kept. As no video is encoded here, mediaConvertStart writes the output as a copy of the source,
 * blocking until done, with the copied share as the progress; mediaConvertStop makes it return early
 * (the partial file is the caller's to delete). Crop, size, trim and rate are not applied yet.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ve.h"

#define SLOTS 16

typedef struct {
	int used, validation_only;
	char in[1024], out[1024];
	MediaInfo media;
	long long trim_start, trim_end, rate_start, rate_end;
	float rate;
	volatile int progress, stop;
} Job;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Job jobs[SLOTS];

static jfieldID handle_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_nNativeHandle", "I");
}

static Job *job_of(JNIEnv *env, jobject self)
{
	int h = (*env)->GetIntField(env, self, handle_field(env, self));
	return h > 0 && h <= SLOTS && jobs[h - 1].used ? &jobs[h - 1] : NULL;
}

/* > 0 prepared; -1 unreadable source, -2 bad output path, -3 no free slot */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_mediaPrepareConvert(JNIEnv *env, jobject self, jstring jin, jstring jout,
		jintArray video_params, jintArray effects, jintArray overlays, jboolean validation_only, jint compat)
{
	MediaInfo m;
	Job *j;
	int i, r;
	const char *in, *out;
	if (!jin || !jout)
		return -2;
	in = (*env)->GetStringUTFChars(env, jin, NULL);
	out = (*env)->GetStringUTFChars(env, jout, NULL);
	if (media_probe(in, &m) != 0 || m.duration <= 0) {
		r = -1;
	} else if (!out[0] || !strcmp(in, out) || strlen(in) >= sizeof(j->in) || strlen(out) >= sizeof(j->out)) {
		r = -2;
	} else {
		pthread_mutex_lock(&lock);
		j = job_of(env, self);
		for (i = 0; !j && i < SLOTS; i++) {
			if (!jobs[i].used) {
				j = &jobs[i];
				(*env)->SetIntField(env, self, handle_field(env, self), i + 1);
			}
		}
		if (j) {
			memset(j, 0, sizeof(*j));
			j->used = 1;
			j->validation_only = validation_only;
			j->media = m;
			j->rate = 1;
			strcpy(j->in, in);
			strcpy(j->out, out);
		}
		pthread_mutex_unlock(&lock);
		r = j ? 1 : -3;
	}
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	return r;
}

static int valid_range(const Job *j, jlong start, jlong end)
{
	return start >= 0 && start < j->media.duration && (end == 0 || end > start);
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_setMediaTrimRange(JNIEnv *env, jobject self, jlong start, jlong end)
{
	Job *j = job_of(env, self);
	if (!j || !valid_range(j, start, end))
		return -1;
	j->trim_start = start;
	j->trim_end = end;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_setMediaRateRange(JNIEnv *env, jobject self, jlong start, jlong end, jfloat factor)
{
	Job *j = job_of(env, self);
	if (!j || factor <= 0 || !valid_range(j, start, end))
		return -1;
	j->rate_start = start;
	j->rate_end = end;
	j->rate = factor;
	return 1;
}

/* There is no hardware codec here: 0 = not enabled. */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_enableHWEncoder(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_enableHWDecoder(JNIEnv *env, jobject self)
{
	return 0;
}

/* 1 when done (or stopped); -1 not prepared, -4 the output could not be written */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_mediaConvertStart(JNIEnv *env, jobject self)
{
	char buf[65536];
	size_t n;
	long long total, copied = 0;
	int ok = 1;
	FILE *in, *out;
	Job *j = job_of(env, self);
	if (!j)
		return -1;
	if (j->validation_only) {
		j->progress = 100;
		j->used = 0;
		return 1;
	}
	in = fopen(j->in, "rb");
	out = in ? fopen(j->out, "wb") : NULL;
	if (!out) {
		if (in)
			fclose(in);
		j->used = 0;
		return -4;
	}
	fseeko(in, 0, SEEK_END);
	total = ftello(in);
	fseeko(in, 0, SEEK_SET);
	while (!j->stop && (n = fread(buf, 1, sizeof(buf), in)) > 0) {
		if (fwrite(buf, 1, n, out) != n) {
			ok = 0;
			break;
		}
		copied += (long long) n;
		j->progress = total > 0 ? (int) (copied * 100 / total) : 100;
	}
	fclose(in);
	if (fclose(out) != 0)
		ok = 0;
	if (!ok)
		remove(j->out);
	j->used = 0;
	return ok ? 1 : -4;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_mediaConvertGetProgress(JNIEnv *env, jobject self)
{
	int h = (*env)->GetIntField(env, self, handle_field(env, self));
	return h > 0 && h <= SLOTS ? jobs[h - 1].progress : 0;
}

/* 1 when a running conversion was told to stop */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_mediaConvertStop(JNIEnv *env, jobject self)
{
	Job *j = job_of(env, self);
	if (!j)
		return 0;
	j->stop = 1;
	return 1;
}
