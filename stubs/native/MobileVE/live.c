/*
 * Stand-in for the native library libMobileVE, not the real thing: com.rd.kx.LiveCameraJni's natives
 * (that class loads no library; MobileVideoSnapshot and MobileVideoEditorJNI.loadLibraries load this
 * one, so it must be loaded before LiveCameraJni is first used). initialize keeps the settings
 * (7 debug, 3 video: [1], [2] encoding size, [4] frame rate, as the recorder's video parameters;
 * 2 audio: [1] sample rate, [2] channels; 5 turn in degrees; 6 stream mode); 0 = done.
 * startStreamTransmission("<camera parameters>|<output path>") records to the file: it encodes no
 * pictures or sound, but keeps at the path an MP4 (ftyp, an empty mdat, a moov with the encoding
 * size, turn and the time recorded so far, paused time left out), rewritten every 200 ms and at the
 * stop, so the file reads as a video of the recorded length before the stream stops. Frames and
 * sound are counted while recording (0 = taken, -1 when not recording).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define REWRITE_MS 200

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_t writer;
static int debug, stream_mode, rotation, filter;
static int width = 480, height = 480, fps = 25, sample_rate = 44100, channels = 1;
static char path[1024];
static int streaming;
static long long started, paused_at, paused_total, frames, samples, frame_bytes;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* with the lock held */
static long long recorded(void)
{
	return (paused_at ? paused_at : now_ms()) - started - paused_total;
}

/* --- the MP4 file, big-endian boxes --- */

typedef struct {
	unsigned char d[1024];
	int n;
} Buf;

static void u32(Buf *b, unsigned v)
{
	int i;
	for (i = 3; i >= 0; i--)
		b->d[b->n++] = (unsigned char) (v >> (i * 8));
}

static void u16(Buf *b, unsigned v)
{
	b->d[b->n++] = (unsigned char) (v >> 8);
	b->d[b->n++] = (unsigned char) v;
}

static void zeros(Buf *b, int n)
{
	memset(b->d + b->n, 0, n);
	b->n += n;
}

static void tag(Buf *b, const char *s)
{
	memcpy(b->d + b->n, s, 4);
	b->n += 4;
}

static int box(Buf *b, const char *type)
{
	int at = b->n;
	u32(b, 0);
	tag(b, type);
	return at;
}

static void close_box(Buf *b, int at)
{
	int n = b->n;
	b->n = at;
	u32(b, n - at);
	b->n = n;
}

/* the display matrix: identity, or a turn of 90, 180 or 270 degrees */
static void matrix(Buf *b, int degrees)
{
	unsigned one = 0x10000, minus = 0xFFFF0000u, a = one, c = 0, d = 0, e = one;
	if (degrees == 90) { a = 0; c = one; d = minus; e = 0; }
	if (degrees == 180) { a = minus; e = minus; }
	if (degrees == 270) { a = 0; c = minus; d = one; e = 0; }
	u32(b, a); u32(b, c); u32(b, 0);
	u32(b, d); u32(b, e); u32(b, 0);
	u32(b, 0); u32(b, 0); u32(b, 0x40000000);
}

/* with the lock held; written beside the path and moved over it, so a reader never sees half a file */
static int write_file(void)
{
	char tmp[1100];
	unsigned duration = (unsigned) recorded();
	int moov, at, trak, mdia, minf, stbl, ok;
	FILE *f;
	Buf b = { .n = 0 };
	at = box(&b, "ftyp");
	tag(&b, "isom"); u32(&b, 0x200); tag(&b, "isom"); tag(&b, "mp41");
	close_box(&b, at);
	at = box(&b, "mdat");
	close_box(&b, at);
	moov = box(&b, "moov");
	at = box(&b, "mvhd");
	u32(&b, 0); u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, duration);
	u32(&b, 0x10000); u16(&b, 0x100); zeros(&b, 10); matrix(&b, 0); zeros(&b, 24); u32(&b, 2);
	close_box(&b, at);
	trak = box(&b, "trak");
	at = box(&b, "tkhd");
	u32(&b, 3); u32(&b, 0); u32(&b, 0); u32(&b, 1); u32(&b, 0); u32(&b, duration);
	zeros(&b, 8); zeros(&b, 8); matrix(&b, rotation); u32(&b, (unsigned) width << 16); u32(&b, (unsigned) height << 16);
	close_box(&b, at);
	mdia = box(&b, "mdia");
	at = box(&b, "mdhd");
	u32(&b, 0); u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, duration); u16(&b, 0x55c4); u16(&b, 0);
	close_box(&b, at);
	at = box(&b, "hdlr");
	u32(&b, 0); u32(&b, 0); tag(&b, "vide"); zeros(&b, 13);
	close_box(&b, at);
	minf = box(&b, "minf");
	at = box(&b, "vmhd");
	u32(&b, 1); zeros(&b, 8);
	close_box(&b, at);
	stbl = box(&b, "stbl");
	at = box(&b, "stsd");
	u32(&b, 0); u32(&b, 0);
	close_box(&b, at);
	at = box(&b, "stts");
	u32(&b, 0); u32(&b, 0);
	close_box(&b, at);
	at = box(&b, "stsz");
	u32(&b, 0); u32(&b, 0); u32(&b, 0);
	close_box(&b, at);
	close_box(&b, stbl);
	close_box(&b, minf);
	close_box(&b, mdia);
	close_box(&b, trak);
	close_box(&b, moov);
	snprintf(tmp, sizeof(tmp), "%s.part", path);
	if (!(f = fopen(tmp, "wb")))
		return -1;
	ok = fwrite(b.d, 1, b.n, f) == (size_t) b.n;
	ok = fclose(f) == 0 && ok;
	return ok && rename(tmp, path) == 0 ? 0 : -1;
}

static void *writer_main(void *arg)
{
	pthread_mutex_lock(&lock);
	while (streaming) {
		struct timespec ts;
		write_file();
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_nsec += REWRITE_MS * 1000000L;
		if (ts.tv_nsec >= 1000000000L) {
			ts.tv_sec++;
			ts.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&wake, &lock, &ts);
	}
	pthread_mutex_unlock(&lock);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_initialize(JNIEnv *env, jclass cls, jint flag, jintArray data)
{
	jint v[5] = { 0 };
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	int r = 0;
	if (data)
		(*env)->GetIntArrayRegion(env, data, 0, n < 5 ? n : 5, v);
	pthread_mutex_lock(&lock);
	switch (flag) {
	case 7:
		debug = n > 0 && v[0];
		break;
	case 3:
		if (n > 2 && v[1] > 0 && v[2] > 0) {
			width = v[1];
			height = v[2];
			if (n > 4 && v[4] > 0)
				fps = v[4];
		} else {
			r = -1;
		}
		break;
	case 2:
		if (n > 2 && v[1] > 0 && v[2] > 0) {
			sample_rate = v[1];
			channels = v[2];
		} else {
			r = -1;
		}
		break;
	case 5:
		if (n > 0 && v[0] % 90 == 0)
			rotation = (v[0] % 360 + 360) % 360;
		else
			r = -1;
		break;
	case 6:
		stream_mode = 1;
		break;
	default:
		r = -1;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* 0 started; -1 no output path, -2 already recording, -3 the file cannot be written */
JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_startStreamTransmission(JNIEnv *env, jclass cls, jstring arg)
{
	const char *s, *out;
	int r = 0;
	if (!arg)
		return -1;
	s = (*env)->GetStringUTFChars(env, arg, NULL);
	out = strrchr(s, '|');
	out = out ? out + 1 : s;
	pthread_mutex_lock(&lock);
	if (streaming) {
		r = -2;
	} else if (!out[0] || strlen(out) >= sizeof(path)) {
		r = -1;
	} else {
		strcpy(path, out);
		started = now_ms();
		paused_at = paused_total = frames = samples = 0;
		if (write_file() != 0) {
			r = -3;
		} else {
			streaming = 1;
			if (pthread_create(&writer, NULL, writer_main, NULL) != 0) {
				streaming = 0;
				r = -3;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, arg, s);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_pauseStreamTransmission(JNIEnv *env, jclass cls)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (streaming) {
		if (!paused_at)
			paused_at = now_ms();
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_continueStreamTransmission(JNIEnv *env, jclass cls)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (streaming) {
		if (paused_at) {
			paused_total += now_ms() - paused_at;
			paused_at = 0;
		}
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_stopStreamTransmission(JNIEnv *env, jclass cls)
{
	int r;
	pthread_mutex_lock(&lock);
	if (!streaming) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	streaming = 0;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
	pthread_join(writer, NULL);
	pthread_mutex_lock(&lock);
	r = write_file();
	pthread_mutex_unlock(&lock);
	return r;
}

/* one NV21 preview frame, kept for the next videoEncodeAndTransmit */
JNIEXPORT void JNICALL Java_com_rd_kx_LiveCameraJni_setCameraPreviewData(JNIEnv *env, jclass cls, jbyteArray data)
{
	pthread_mutex_lock(&lock);
	frame_bytes = data ? (*env)->GetArrayLength(env, data) : 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_videoEncodeAndTransmit(JNIEnv *env, jclass cls)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (streaming && !paused_at && frame_bytes > 0) {
		frames++;
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_audioEncodeAndTransmit(JNIEnv *env, jclass cls, jshortArray buffer)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (streaming && !paused_at && buffer) {
		samples += (*env)->GetArrayLength(env, buffer);
		r = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* 0 = the filter is now in use */
JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_switchCameraFilter(JNIEnv *env, jclass cls, jint position)
{
	if (position < 0)
		return -1;
	pthread_mutex_lock(&lock);
	filter = position;
	pthread_mutex_unlock(&lock);
	return 0;
}
