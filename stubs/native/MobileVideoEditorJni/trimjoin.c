/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoEditorJNI's
 * trim/join natives, as VideoJoiner drives them (a join of videos, or a trim: parts of one video).
 * setMediaEditAndSaveParams starts a new session with the join's aspect; addMediaTrimOrJoinClip
 * checks each clip (a readable MP4 file whose pictures can be read here: uncompressed RGB, or none
 * at all as in a recording's header; its part start..end in ns within it) and keeps it;
 * prepareMediaTrimOrJoin hands out the session's id. startTrimOrJoin writes the output, blocking
 * until done, with the share of pictures written as the progress: the pictures of each clip's
 * part, one after the other, as each file shows them (its turn applied), so its length is the
 * parts' sum. A trim keeps the first clip's size; a join fits each picture, in proportion and
 * centred on black, in a frame of the chosen aspect (square, 4:3 or 16:9) as tall as the first
 * clip. A part without pictures is black. stopTrimOrJoin makes it return early (-1, no file left).
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ve.h"

#define CLIPS 32

typedef struct {
	char path[1024];
	long long start_ns, end_ns;
	int width, height;  /* as shown */
} Clip;

/* one session for trims (1), one for joins (2) */
static struct {
	Clip clips[CLIPS];
	int count, prepared, aspect;
	volatile int progress, stop;
} sessions[2];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int session_of(jboolean trim)
{
	return trim ? 0 : 1;
}

/* the aspect (0 square, 1 4:3, 2 16:9), frame rate and sample rate of the output: 1 when kept */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_setMediaEditAndSaveParams(JNIEnv *env, jclass cls, jint aspect, jint fps, jint rate)
{
	if (aspect < 0 || aspect > 2)
		return -1;
	pthread_mutex_lock(&lock);
	memset(sessions, 0, sizeof(sessions));
	sessions[0].aspect = sessions[1].aspect = aspect;
	pthread_mutex_unlock(&lock);
	ve_log("trim/join: aspect %d, %d fps, %d Hz", aspect, fps, rate);
	return 1;
}

/* 1 when kept; -1 unreadable clip or part outside it, -2 index out of order or too many */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_addMediaTrimOrJoinClip(JNIEnv *env, jclass cls, jint index, jboolean trim,
		jstring jpath, jlong start_ns, jlong end_ns)
{
	Frames v;
	MediaInfo m;
	int s = session_of(trim), ok, r;
	const char *path;
	if (!jpath)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = media_frames(path, &v) == 0 && v.media.has_video && (v.raw || v.count == 0);
	m = v.media;
	frames_free(&v);
	ok = ok && m.duration > 0 && m.width > 0 && m.height > 0 && start_ns >= 0 && end_ns > start_ns
	     && end_ns <= (long long) m.duration * 1000000LL && strlen(path) < sizeof(sessions[0].clips[0].path);
	pthread_mutex_lock(&lock);
	if (index != sessions[s].count || index >= CLIPS) {
		r = -2;
	} else if (!ok) {
		r = -1;
	} else {
		Clip *c = &sessions[s].clips[index];
		strcpy(c->path, path);
		c->start_ns = start_ns;
		c->end_ns = end_ns;
		c->width = m.width;
		c->height = m.height;
		sessions[s].count++;
		sessions[s].prepared = 0;
		r = 1;
	}
	pthread_mutex_unlock(&lock);
	ve_log("%s clip %d %s %lld..%lld ns: %d", trim ? "trim" : "join", index, path, start_ns, end_ns, r);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return r;
}

/* fills id[0] with the session's id and memory[0] with the bytes it needs (none here); -1 no clips */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_prepareMediaTrimOrJoin(JNIEnv *env, jclass cls, jboolean trim,
		jintArray id, jintArray memory)
{
	jint v;
	int s = session_of(trim), r;
	pthread_mutex_lock(&lock);
	r = sessions[s].count > 0 ? 1 : -1;
	if (r > 0) {
		sessions[s].prepared = 1;
		sessions[s].progress = 0;
		sessions[s].stop = 0;
	}
	pthread_mutex_unlock(&lock);
	if (r > 0) {
		v = s + 1;
		put_ints(env, id, &v, 1);
		v = 0;
		put_ints(env, memory, &v, 1);
	}
	return r;
}

/* writes the part of one clip; -1 when it cannot be read, -2 stopped */
static int write_clip(int s, const Clip *c, Writer *wr, int w, int h, int done, int total)
{
	Frames v;
	FILE *f = NULL;
	uint32_t *px = NULL, *out = malloc(sizeof(uint32_t) * w * h);
	long long start = c->start_ns / 1000000, end = c->end_ns / 1000000, written = start;
	int i, r = 0;
	if (media_frames(c->path, &v) != 0 || (v.count > 0 && (!v.raw || !(f = fopen(c->path, "rb"))))) {
		frames_free(&v);
		free(out);
		return -1;
	}
	if (v.count == 0) {
		for (i = 0; i < w * h; i++)
			out[i] = 0xff000000u;
		r = writer_frame(wr, out, (int) (end - start));
	} else {
		px = malloc(sizeof(uint32_t) * v.media.coded_w * v.media.coded_h);
	}
	for (i = 0; r == 0 && i < v.count; i++) {
		long long a = v.time[i], b = i + 1 < v.count ? v.time[i + 1] : v.media.duration;
		if (sessions[s].stop) {
			r = -2;
			break;
		}
		a = a < start ? start : a;
		b = b > end ? end : b;
		if (b > a) {
			int tw, th;
			uint32_t *turned;
			if (frames_read(f, &v, i, px) != 0) {
				r = -1;
				break;
			}
			turned = picture_turn(px, v.media.coded_w, v.media.coded_h, v.media.rotation, &tw, &th);
			picture_scale(turned, tw, 0, 0, tw, th, out, w, h, 1);
			free(turned);
			r = writer_frame(wr, out, (int) (b - written));
			written = b;
		}
		sessions[s].progress = (done + (i + 1) * 100 / v.count) * 99 / (total * 100);
	}
	if (f)
		fclose(f);
	free(px);
	free(out);
	frames_free(&v);
	return r;
}

/* 1 when the output is written; -1 not prepared, stopped or failed (no file left) */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_startTrimOrJoin(JNIEnv *env, jclass cls, jint id, jboolean trim, jstring jout)
{
	Clip clips[CLIPS];
	Writer *wr;
	int s = session_of(trim), i, count, aspect, w, h, r = 0;
	const char *path;
	if (id != s + 1 || !jout)
		return -1;
	pthread_mutex_lock(&lock);
	if (!sessions[s].prepared) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	count = sessions[s].count;
	aspect = sessions[s].aspect;
	memcpy(clips, sessions[s].clips, sizeof(Clip) * count);
	pthread_mutex_unlock(&lock);
	/* a trim keeps the picture's size; a join has the aspect's frame, as tall as the first clip */
	h = clips[0].height & ~1;
	w = trim ? clips[0].width & ~1 : aspect == 0 ? h : aspect == 1 ? h * 4 / 3 : h * 16 / 9;
	w = trim ? w : (w + 3) / 4 * 4;
	path = (*env)->GetStringUTFChars(env, jout, NULL);
	wr = writer_open(path, w, h);
	for (i = 0; wr && r == 0 && i < count; i++)
		r = write_clip(s, &clips[i], wr, w, h, i * 100, count);
	r = wr && writer_close(wr, 0, r == 0) == 0 ? 1 : -1;
	if (r > 0)
		sessions[s].progress = 100;
	ve_log("%s of %d clips into %s: %s", trim ? "trim" : "join", count, path, r > 0 ? "done" : "failed");
	(*env)->ReleaseStringUTFChars(env, jout, path);
	pthread_mutex_lock(&lock);
	sessions[s].prepared = 0;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_getProgressForTrimOrJoin(JNIEnv *env, jclass cls, jint id, jboolean trim)
{
	int s = session_of(trim);
	return id == s + 1 ? sessions[s].progress : 0;
}

/* 1 when a running trim or join was told to stop */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_stopTrimOrJoin(JNIEnv *env, jclass cls, jint id, jboolean trim)
{
	int s = session_of(trim);
	if (id != s + 1)
		return 0;
	sessions[s].stop = 1;
	return 1;
}
