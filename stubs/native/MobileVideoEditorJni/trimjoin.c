/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: MobileVideoEditorJNI's
 * trim/join natives, as VideoJoiner drives them (a join of videos, or a trim: parts of one video).
 * setMediaEditAndSaveParams starts a new session; addMediaTrimOrJoinClip checks each clip (a
 * readable MP4 file, its part start..end in ns within it) and keeps it; prepareMediaTrimOrJoin hands
 * out the session's id. As no video is encoded here, startTrimOrJoin writes the output as a copy of
 * the first clip's file whose 'mvhd' duration says the clips' summed length, blocking until done,
 * with the copied share as the progress; stopTrimOrJoin makes it return early (-1, no file left).
 */
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include "ve.h"

#define CLIPS 32

typedef struct {
	char path[1024];
	long long start_ns, end_ns;
} Clip;

/* one session for trims (1), one for joins (2) */
static struct {
	Clip clips[CLIPS];
	int count, prepared;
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
	pthread_mutex_unlock(&lock);
	ve_log("trim/join: aspect %d, %d fps, %d Hz", aspect, fps, rate);
	return 1;
}

/* 1 when kept; -1 unreadable clip or part outside it, -2 index out of order or too many */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_addMediaTrimOrJoinClip(JNIEnv *env, jclass cls, jint index, jboolean trim,
		jstring jpath, jlong start_ns, jlong end_ns)
{
	MediaInfo m;
	int s = session_of(trim), ok, r;
	const char *path;
	if (!jpath)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = media_probe(path, &m) == 0 && m.duration > 0 && start_ns >= 0 && end_ns > start_ns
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

/* Writes the movie header's duration (ms) into the file's 'moov'/'mvhd'; 0 when done. */
static int set_duration(FILE *f, long long ms)
{
	unsigned char h[16], b[28];
	long long off = 0, end, size;
	fseeko(f, 0, SEEK_END);
	end = ftello(f);
	while (off + 8 <= end) {
		fseeko(f, off, SEEK_SET);
		if (fread(h, 1, 8, f) != 8)
			return -1;
		size = (long long) h[0] << 24 | h[1] << 16 | h[2] << 8 | h[3];
		if (size < 8)
			return -1;
		if (!memcmp(h + 4, "moov", 4)) {
			/* into the box: its children */
			end = off + size;
			off += 8;
		} else if (!memcmp(h + 4, "mvhd", 4)) {
			unsigned long long scale, d;
			int v1;
			if (fread(b, 1, 28, f) != 28)
				return -1;
			v1 = b[0] == 1;
			scale = v1 ? (unsigned long long) b[20] << 24 | b[21] << 16 | b[22] << 8 | b[23]
			           : (unsigned long long) b[12] << 24 | b[13] << 16 | b[14] << 8 | b[15];
			d = (unsigned long long) ms * scale / 1000;
			if (v1) {
				int i;
				fseeko(f, off + 8 + 24, SEEK_SET);
				for (i = 7; i >= 0; i--)
					fputc((int) (d >> (i * 8)) & 0xff, f);
			} else {
				fseeko(f, off + 8 + 16, SEEK_SET);
				fputc((int) (d >> 24) & 0xff, f);
				fputc((int) (d >> 16) & 0xff, f);
				fputc((int) (d >> 8) & 0xff, f);
				fputc((int) d & 0xff, f);
			}
			return 0;
		} else {
			off += size;
		}
	}
	return -1;
}

/* 1 when the output is written; -1 not prepared, stopped or failed (no file left) */
JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_startTrimOrJoin(JNIEnv *env, jclass cls, jint id, jboolean trim, jstring jout)
{
	char buf[65536], in_path[1024];
	size_t n;
	long long total, copied = 0, ms = 0;
	int s = session_of(trim), i, ok = 1;
	FILE *in, *out;
	const char *path;
	if (id != s + 1 || !jout)
		return -1;
	pthread_mutex_lock(&lock);
	if (!sessions[s].prepared) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	for (i = 0; i < sessions[s].count; i++)
		ms += (sessions[s].clips[i].end_ns - sessions[s].clips[i].start_ns) / 1000000LL;
	strcpy(in_path, sessions[s].clips[0].path);
	pthread_mutex_unlock(&lock);
	path = (*env)->GetStringUTFChars(env, jout, NULL);
	in = fopen(in_path, "rb");
	out = in ? fopen(path, "w+b") : NULL;
	if (!out) {
		if (in)
			fclose(in);
		(*env)->ReleaseStringUTFChars(env, jout, path);
		return -1;
	}
	fseeko(in, 0, SEEK_END);
	total = ftello(in);
	fseeko(in, 0, SEEK_SET);
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
		if (sessions[s].stop || fwrite(buf, 1, n, out) != n) {
			ok = 0;
			break;
		}
		copied += (long long) n;
		sessions[s].progress = total > 0 ? (int) (copied * 99 / total) : 99;
	}
	fclose(in);
	if (ok && set_duration(out, ms) != 0)
		ok = 0;
	if (fclose(out) != 0)
		ok = 0;
	if (!ok)
		remove(path);
	else
		sessions[s].progress = 100;
	ve_log("%s into %s, %lld ms: %s", trim ? "trim" : "join", path, ms, ok ? "done" : "failed");
	(*env)->ReleaseStringUTFChars(env, jout, path);
	pthread_mutex_lock(&lock);
	sessions[s].prepared = 0;
	pthread_mutex_unlock(&lock);
	return ok ? 1 : -1;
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
