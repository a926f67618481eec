/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoConvertor's
 * natives. mediaPrepareConvert checks the source (a readable MP4 file) and the output path and keeps
 * the job, with VideoInfo's output size and CropParams' turn and crop, in a slot named by the
 * object's m_nNativeHandle; the trim and rate ranges are checked and kept. mediaConvertStart writes
 * the output, blocking until done, with the share of pictures written as the progress: each
 * picture of the source within the trim range, as the file shows it (its own turn applied), turned
 * clockwise by CropParams' rotation, cut to its crop (distances from the edges of the turned
 * picture, taken modulo its size) and scaled to the output size (0 keeps the cut's size); within
 * the rate range each picture lasts its time divided by the factor. Only uncompressed RGB video is
 * decoded here ('raw ', what the stand-ins write): a source of other pictures is refused (-5), one
 * with none (a recording's header) gives a file of the converted length with none. No sound is
 * written. mediaConvertStop makes it return early (the partial file is the caller's to delete).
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
	int out_w, out_h, crop[4], rotation;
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
	jint vi[VI_SIZE] = { 0 }, ov[5] = { 0 };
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
			if (video_params && (*env)->GetArrayLength(env, video_params) >= VI_SIZE)
				(*env)->GetIntArrayRegion(env, video_params, 0, VI_SIZE, vi);
			if (overlays && (*env)->GetArrayLength(env, overlays) >= 5)
				(*env)->GetIntArrayRegion(env, overlays, 0, 5, ov);
			j->out_w = vi[VI_OUT_WIDTH] > 0 ? vi[VI_OUT_WIDTH] : 0;
			j->out_h = vi[VI_OUT_HEIGHT] > 0 ? vi[VI_OUT_HEIGHT] : 0;
			memcpy(j->crop, ov, sizeof(j->crop));
			j->rotation = ov[4];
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

/* where a time of the source falls in the output, ms: from the trim start on, the part within the
 * rate range lasting its length divided by the factor */
static long long out_time(const Job *j, long long t)
{
	long long re = j->rate_end > 0 ? j->rate_end : j->media.duration;
	long long from = j->rate_start > j->trim_start ? j->rate_start : j->trim_start, to = re < t ? re : t;
	long long in = to > from ? to - from : 0;
	return t - j->trim_start - in + (long long) (in / j->rate + 0.5);
}

/* the cut of a w x h picture: x, y, width, height within it */
static void crop_of(const Job *j, int w, int h, int *c)
{
	int l = ((j->crop[0] % w) + w) % w, t = ((j->crop[1] % h) + h) % h;
	int r = ((j->crop[2] % w) + w) % w, b = ((j->crop[3] % h) + h) % h;
	c[0] = l;
	c[1] = t;
	c[2] = w - l - r > 0 ? w - l - r : w;
	c[3] = h - t - b > 0 ? h - t - b : h;
	if (c[2] == w)
		c[0] = 0;
	if (c[3] == h)
		c[1] = 0;
}

/* 1 when done (or stopped); -1 not prepared, -4 the output could not be written, -5 pictures that
 * cannot be decoded here */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoConvertor_mediaConvertStart(JNIEnv *env, jobject self)
{
	Frames v;
	Writer *wr = NULL;
	FILE *in = NULL;
	uint32_t *px = NULL, *out = NULL;
	long long start, end, written = 0;
	int i, ok = 1, r = 1, cw, ch, c[4], total, turn;
	Job *j = job_of(env, self);
	if (!j)
		return -1;
	if (j->validation_only) {
		j->progress = 100;
		j->used = 0;
		return 1;
	}
	if (media_frames(j->in, &v) != 0 || (v.count > 0 && !v.raw)) {
		frames_free(&v);
		j->used = 0;
		return v.count > 0 ? -5 : -1;
	}
	start = j->trim_start;
	end = j->trim_end > 0 && j->trim_end < v.media.duration ? j->trim_end : v.media.duration;
	/* the picture as shown (the file's turn), turned as asked, then cut and scaled */
	turn = v.media.rotation + j->rotation;
	cw = turn % 180 ? v.media.coded_h : v.media.coded_w;
	ch = turn % 180 ? v.media.coded_w : v.media.coded_h;
	crop_of(j, cw, ch, c);
	wr = writer_open(j->out, j->out_w > 0 ? j->out_w : c[2], j->out_h > 0 ? j->out_h : c[3]);
	if (wr && v.count > 0)
		in = fopen(j->in, "rb");
	if (!wr || (v.count > 0 && !in)) {
		if (wr)
			writer_close(wr, 0, 0);
		frames_free(&v);
		j->used = 0;
		return -4;
	}
	total = v.count;
	if (v.count > 0) {
		px = malloc(sizeof(uint32_t) * v.media.coded_w * v.media.coded_h);
		out = malloc(sizeof(uint32_t) * (size_t) (j->out_w > 0 ? j->out_w : c[2]) * (j->out_h > 0 ? j->out_h : c[3]));
	}
	for (i = 0; ok && !j->stop && i < v.count; i++) {
		long long a = v.time[i], b = i + 1 < v.count ? v.time[i + 1] : v.media.duration, from, to;
		a = a < start ? start : a;
		b = b > end ? end : b;
		if (b > a) {
			from = out_time(j, a);
			to = out_time(j, b);
			if (to > written) {
				int tw, th;
				uint32_t *turned;
				if (frames_read(in, &v, i, px) != 0) {
					ok = 0;
					r = -1;
					break;
				}
				turned = picture_turn(px, v.media.coded_w, v.media.coded_h, turn, &tw, &th);
				picture_scale(turned, tw, c[0], c[1], c[2], c[3], out, j->out_w > 0 ? j->out_w : c[2],
				              j->out_h > 0 ? j->out_h : c[3], 0);
				free(turned);
				if (writer_frame(wr, out, (int) (to - (written > from ? written : from))) != 0)
					ok = 0;
				written = to;
			}
		}
		j->progress = (i + 1) * 100 / total;
	}
	if (in)
		fclose(in);
	free(px);
	free(out);
	if (writer_close(wr, (int) out_time(j, end), ok) != 0 && ok)
		r = -4;
	else if (!ok && r > 0)
		r = -4;
	j->progress = 100;
	frames_free(&v);
	j->used = 0;
	return r;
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
