/*
 * Stand-in for the native library libMobileVE, not the real thing: com.rd.kx.LiveCameraJni's natives
 * (that class loads no library; CameraController, MobileVideoSnapshot and MobileVideoEditorJNI load
 * this one). initialize keeps the settings (7 debug; 3 video: [1], [2] encoding size, [4] frame rate,
 * [7], [8] preview size, as com.rd.kx.modal.VideoConfig; 2 audio: [1] sample rate, [2] channels, as
 * AudioConfig; 5 turn in degrees; 6 stream mode); 0 = done.
 * startStreamTransmission("<camera parameters>|<output path>") records to an MP4 at the path, of what
 * it is then fed: each NV21 preview frame (setCameraPreviewData, then videoEncodeAndTransmit) as an
 * uncompressed 24-bit RGB frame ('raw ') of the encoding size, timed by when it came, and the 16-bit
 * sound (audioEncodeAndTransmit) as it is ('sowt'); nothing is taken while paused, and paused time
 * is left out. The samples go into 'mdat' as they come, and the 'moov' after them is rewritten with
 * each, so the file reads as what has been recorded so far (movie time: the longer track) before the
 * stream stops. Frames and sound: 0 = taken, -1 when not recording, -3 when the file cannot be written.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int debug, stream_mode, rotation, filter;
static int width = 480, height = 480, preview_w, preview_h, fps = 25, sample_rate = 44100, channels = 1;

/* the recording */
static FILE *out;
static int rec_w, rec_h, rec_fps, rec_rate, rec_channels, rec_rotation;
static long long started, paused_at, paused_total, mdat_at, data_end;
static unsigned char *rgb;             /* the frame last handed in, converted */
static int frame_ready;
static unsigned *frame_off, *frame_ms; /* where each frame lies, when it came (ms of recording) */
static int frames, frames_cap;
static unsigned *chunk_off, *chunk_len; /* each piece of sound: where, how many sample frames */
static int chunks, chunks_cap;
static long long sound_frames;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* --- big-endian boxes in a growing buffer --- */

typedef struct {
	unsigned char *d;
	size_t n, cap;
} Buf;

static void put(Buf *b, const void *p, size_t n)
{
	if (b->n + n > b->cap) {
		b->cap = (b->n + n) * 2 + 256;
		b->d = realloc(b->d, b->cap);
	}
	if (p)
		memcpy(b->d + b->n, p, n);
	else
		memset(b->d + b->n, 0, n);
	b->n += n;
}

static void u32(Buf *b, unsigned v)
{
	unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
	put(b, c, 4);
}

static void u16(Buf *b, unsigned v)
{
	unsigned char c[2] = { v >> 8, v };
	put(b, c, 2);
}

static size_t box(Buf *b, const char *type)
{
	size_t at = b->n;
	u32(b, 0);
	put(b, type, 4);
	return at;
}

static void close_box(Buf *b, size_t at)
{
	unsigned n = (unsigned) (b->n - at);
	unsigned char c[4] = { n >> 24, n >> 16, n >> 8, n };
	memcpy(b->d + at, c, 4);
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

static void dinf(Buf *b)
{
	size_t d = box(b, "dinf"), at = box(b, "dref");
	u32(b, 0); u32(b, 1); u32(b, 12); put(b, "url ", 4); u32(b, 1);
	close_box(b, at);
	close_box(b, d);
}

/* with the lock held: the time the frames cover (the first from the start, the last for one
 * frame's time) */
static unsigned video_ms(void)
{
	return frames ? frame_ms[frames - 1] + 1000 / rec_fps : 0;
}

static void video_table(Buf *b)
{
	size_t stbl = box(b, "stbl"), at;
	unsigned ms = video_ms();
	int i;
	at = box(b, "stsd");
	u32(b, 0); u32(b, 1);
	u32(b, 86); put(b, "raw ", 4); put(b, NULL, 6); u16(b, 1); put(b, NULL, 16);
	u16(b, rec_w); u16(b, rec_h); u32(b, 0x480000); u32(b, 0x480000); u32(b, 0); u16(b, 1);
	put(b, NULL, 32); u16(b, 24); u16(b, 0xffff);
	close_box(b, at);
	at = box(b, "stts");
	u32(b, 0); u32(b, frames);
	for (i = 0; i < frames; i++) {
		u32(b, 1);
		u32(b, (i + 1 < frames ? frame_ms[i + 1] : ms) - (i ? frame_ms[i] : 0));
	}
	close_box(b, at);
	at = box(b, "stsc");
	u32(b, 0); u32(b, 1); u32(b, 1); u32(b, 1); u32(b, 1);
	close_box(b, at);
	at = box(b, "stsz");
	u32(b, 0); u32(b, rec_w * rec_h * 3); u32(b, frames);
	close_box(b, at);
	at = box(b, "stco");
	u32(b, 0); u32(b, frames);
	for (i = 0; i < frames; i++)
		u32(b, frame_off[i]);
	close_box(b, at);
	close_box(b, stbl);
}

static void sound_table(Buf *b)
{
	size_t stbl = box(b, "stbl"), at, count;
	unsigned entries = 0;
	int i;
	at = box(b, "stsd");
	u32(b, 0); u32(b, 1);
	u32(b, 36); put(b, "sowt", 4); put(b, NULL, 6); u16(b, 1); put(b, NULL, 8);
	u16(b, rec_channels); u16(b, 16); u16(b, 0); u16(b, 0); u32(b, (unsigned) rec_rate << 16);
	close_box(b, at);
	at = box(b, "stts");
	u32(b, 0); u32(b, 1); u32(b, (unsigned) sound_frames); u32(b, 1);
	close_box(b, at);
	/* one entry for each run of pieces of the same length */
	at = box(b, "stsc");
	u32(b, 0);
	count = b->n;
	u32(b, 0);
	for (i = 0; i < chunks; i++) {
		if (i == 0 || chunk_len[i] != chunk_len[i - 1]) {
			u32(b, i + 1); u32(b, chunk_len[i]); u32(b, 1);
			entries++;
		}
	}
	b->d[count] = entries >> 24; b->d[count + 1] = entries >> 16; b->d[count + 2] = entries >> 8; b->d[count + 3] = entries;
	close_box(b, at);
	at = box(b, "stsz");
	u32(b, 0); u32(b, 2 * rec_channels); u32(b, (unsigned) sound_frames);
	close_box(b, at);
	at = box(b, "stco");
	u32(b, 0); u32(b, chunks);
	for (i = 0; i < chunks; i++)
		u32(b, chunk_off[i]);
	close_box(b, at);
	close_box(b, stbl);
}

/* with the lock held: a track (1 the pictures, 2 the sound) lasting ms, in length units of timescale */
static void track(Buf *b, int id, unsigned ms, unsigned timescale, unsigned length)
{
	size_t trak = box(b, "trak"), mdia, minf, at;
	at = box(b, "tkhd");
	u32(b, 3); u32(b, 0); u32(b, 0); u32(b, id); u32(b, 0); u32(b, ms);
	put(b, NULL, 8); u16(b, 0); u16(b, 0); u16(b, id == 2 ? 0x100 : 0); u16(b, 0);
	matrix(b, id == 1 ? rec_rotation : 0);
	u32(b, id == 1 ? (unsigned) rec_w << 16 : 0); u32(b, id == 1 ? (unsigned) rec_h << 16 : 0);
	close_box(b, at);
	mdia = box(b, "mdia");
	at = box(b, "mdhd");
	u32(b, 0); u32(b, 0); u32(b, 0); u32(b, timescale); u32(b, length); u16(b, 0x55c4); u16(b, 0);
	close_box(b, at);
	at = box(b, "hdlr");
	u32(b, 0); u32(b, 0); put(b, id == 1 ? "vide" : "soun", 4); put(b, NULL, 13);
	close_box(b, at);
	minf = box(b, "minf");
	if (id == 1) {
		at = box(b, "vmhd");
		u32(b, 1); put(b, NULL, 8);
	} else {
		at = box(b, "smhd");
		u32(b, 0); u32(b, 0);
	}
	close_box(b, at);
	dinf(b);
	if (id == 1)
		video_table(b);
	else
		sound_table(b);
	close_box(b, minf);
	close_box(b, mdia);
	close_box(b, trak);
}

/* with the lock held: the 'moov' after the samples, and the 'mdat' size before them */
static int write_moov(void)
{
	Buf b = { NULL, 0, 0 };
	unsigned vms = video_ms(), sms = (unsigned) (sound_frames * 1000 / rec_rate);
	unsigned size = (unsigned) (data_end - mdat_at);
	unsigned char c[4] = { size >> 24, size >> 16, size >> 8, size };
	size_t moov = box(&b, "moov"), at = box(&b, "mvhd");
	int ok;
	u32(&b, 0); u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, vms > sms ? vms : sms);
	u32(&b, 0x10000); u16(&b, 0x100); put(&b, NULL, 10); matrix(&b, 0); put(&b, NULL, 24); u32(&b, 3);
	close_box(&b, at);
	track(&b, 1, vms, 1000, vms);
	track(&b, 2, sms, rec_rate, (unsigned) sound_frames);
	close_box(&b, moov);
	ok = fseeko(out, data_end, SEEK_SET) == 0 && fwrite(b.d, 1, b.n, out) == b.n
	     && fseeko(out, mdat_at, SEEK_SET) == 0 && fwrite(c, 1, 4, out) == 4 && fflush(out) == 0
	     && ftruncate(fileno(out), data_end + (long long) b.n) == 0;
	free(b.d);
	return ok ? 0 : -3;
}

/* with the lock held: adds the bytes to 'mdat' (over the old 'moov') */
static int append(const void *p, size_t n)
{
	if (fseeko(out, data_end, SEEK_SET) != 0 || fwrite(p, 1, n, out) != n)
		return -3;
	data_end += n;
	return 0;
}

/* with the lock held: the time recorded so far, paused time left out */
static unsigned recorded(void)
{
	return (unsigned) ((paused_at ? paused_at : now_ms()) - started - paused_total);
}

static void drop_recording(void)
{
	free(rgb);
	free(frame_off);
	free(frame_ms);
	free(chunk_off);
	free(chunk_len);
	rgb = NULL;
	frame_off = frame_ms = chunk_off = chunk_len = NULL;
	frames = frames_cap = chunks = chunks_cap = 0;
	out = NULL;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_initialize(JNIEnv *env, jclass cls, jint flag, jintArray data)
{
	jint v[9] = { 0 };
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	int r = 0;
	if (data)
		(*env)->GetIntArrayRegion(env, data, 0, n < 9 ? n : 9, v);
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
			preview_w = n > 8 && v[7] > 0 ? v[7] : width;
			preview_h = n > 8 && v[8] > 0 ? v[8] : height;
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
	static const unsigned char ftyp[] = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
	                                      'i', 's', 'o', 'm', 0, 0, 0, 8, 'm', 'd', 'a', 't' };
	const char *s, *path;
	int r = 0;
	if (!arg)
		return -1;
	s = (*env)->GetStringUTFChars(env, arg, NULL);
	path = strrchr(s, '|');
	path = path ? path + 1 : s;
	pthread_mutex_lock(&lock);
	if (out) {
		r = -2;
	} else if (!path[0]) {
		r = -1;
	} else if (!(out = fopen(path, "wb+"))) {
		r = -3;
	} else {
		rec_w = width;
		rec_h = height;
		rec_fps = fps;
		rec_rate = sample_rate;
		rec_channels = channels;
		rec_rotation = rotation;
		rgb = malloc((size_t) rec_w * rec_h * 3);
		frame_ready = 0;
		sound_frames = 0;
		started = now_ms();
		paused_at = paused_total = 0;
		mdat_at = 20;
		data_end = 0;
		if (!rgb || append(ftyp, sizeof(ftyp)) != 0 || write_moov() != 0) {
			fclose(out);
			remove(path);
			drop_recording();
			r = -3;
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
	if (out) {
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
	if (out) {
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
	int r = -1;
	pthread_mutex_lock(&lock);
	if (out) {
		r = write_moov();
		if (fclose(out) != 0)
			r = -3;
		drop_recording();
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/* one NV21 preview frame, turned into RGB of the encoding size (by nearest points) for the next
 * videoEncodeAndTransmit; a frame that is not of the preview size is not taken */
JNIEXPORT void JNICALL Java_com_rd_kx_LiveCameraJni_setCameraPreviewData(JNIEnv *env, jclass cls, jbyteArray data)
{
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	pthread_mutex_lock(&lock);
	frame_ready = 0;
	if (out && !paused_at && n == preview_w * preview_h * 3 / 2) {
		unsigned char *yuv = malloc(n), *p = rgb;
		int x, y;
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) yuv);
		for (y = 0; y < rec_h; y++) {
			int sy = y * preview_h / rec_h;
			for (x = 0; x < rec_w; x++) {
				int sx = x * preview_w / rec_w, c;
				int l = yuv[sy * preview_w + sx];
				const unsigned char *vu = yuv + preview_w * preview_h + (sy / 2) * preview_w + (sx & ~1);
				int v = vu[0] - 128, u = vu[1] - 128;
				c = l + (1436 * v >> 10);
				*p++ = c < 0 ? 0 : c > 255 ? 255 : c;
				c = l - ((352 * u + 731 * v) >> 10);
				*p++ = c < 0 ? 0 : c > 255 ? 255 : c;
				c = l + (1815 * u >> 10);
				*p++ = c < 0 ? 0 : c > 255 ? 255 : c;
			}
		}
		free(yuv);
		frame_ready = 1;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_videoEncodeAndTransmit(JNIEnv *env, jclass cls)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (out && !paused_at && frame_ready) {
		if (frames == frames_cap) {
			frames_cap = frames_cap * 2 + 64;
			frame_off = realloc(frame_off, frames_cap * sizeof(unsigned));
			frame_ms = realloc(frame_ms, frames_cap * sizeof(unsigned));
		}
		frame_off[frames] = (unsigned) data_end;
		frame_ms[frames] = recorded();
		if (frames > 0 && frame_ms[frames] < frame_ms[frames - 1])
			frame_ms[frames] = frame_ms[frames - 1];
		r = append(rgb, (size_t) rec_w * rec_h * 3);
		if (r == 0) {
			frames++;
			r = write_moov();
		}
		frame_ready = 0;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_LiveCameraJni_audioEncodeAndTransmit(JNIEnv *env, jclass cls, jshortArray buffer)
{
	jsize n = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
	int r = -1;
	pthread_mutex_lock(&lock);
	if (out && !paused_at && n / rec_channels > 0) {
		jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
		n -= n % rec_channels;
		if (chunks == chunks_cap) {
			chunks_cap = chunks_cap * 2 + 64;
			chunk_off = realloc(chunk_off, chunks_cap * sizeof(unsigned));
			chunk_len = realloc(chunk_len, chunks_cap * sizeof(unsigned));
		}
		chunk_off[chunks] = (unsigned) data_end;
		chunk_len[chunks] = n / rec_channels;
		/* 'sowt': little-endian, as Java's shorts lie in memory on x86 and Arm */
		r = append(pcm, n * sizeof(jshort));
		(*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
		if (r == 0) {
			chunks++;
			sound_frames += n / rec_channels;
			r = write_moov();
		}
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
