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
 * is left out. The samples go into 'mdat' as they come, and the 'moov' after them (by the box writer
 * common/mp4box.c) is rewritten with each, so the file reads as what has been recorded so far (movie
 * time: the longer track) before the stream stops. Frames and sound: 0 = taken, -1 when not
 * recording, -3 when the file cannot be written.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "mp4box.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int debug, stream_mode, rotation, filter;
static int width = 480, height = 480, preview_w, preview_h, fps = 25, sample_rate = 44100, channels = 1;

/* the recording */
static FILE *out;
static int rec_w, rec_h, rec_fps, rec_rate, rec_channels, rec_rotation;
static long long started, paused_at, paused_total, mdat_at, data_end;
static unsigned char *rgb;             /* the frame last handed in, converted */
static int frame_ready;
static int64_t *frame_off;             /* where each frame lies */
static unsigned *frame_ms;             /* when it came (ms of recording) */
static int frames, frames_cap;
static int64_t *chunk_off;             /* each piece of sound: where */
static unsigned *chunk_len;            /* how many sample frames */
static int chunks, chunks_cap;
static long long sound_frames;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* with the lock held: the time the frames cover (the first from the start, the last for one
 * frame's time) */
static unsigned video_ms(void)
{
	return frames ? frame_ms[frames - 1] + 1000 / rec_fps : 0;
}

/* with the lock held: the 'moov' after the samples, and the 'mdat' size before them */
static int write_moov(void)
{
	Boxes b = { 0 };
	unsigned vms = video_ms(), sms = (unsigned) (sound_frames * 1000 / rec_rate);
	int *durations = malloc(sizeof(int) * (frames + 1));
	size_t moov, size;
	int i, ok;
	/* each frame shows from when it came (the first from the start) until the next one */
	for (i = 0; i < frames; i++)
		durations[i] = (i + 1 < frames ? frame_ms[i + 1] : vms) - (i ? frame_ms[i] : 0);
	moov = mp4_moov(&b, vms > sms ? vms : sms, 2);
	mp4_video_track(&b, 1, rec_w, rec_h, rec_rotation, vms, frames, frame_off, durations);
	mp4_sound_track(&b, 2, "sowt", rec_channels, 16, rec_rate, (unsigned) sound_frames, chunks, chunk_off,
	                chunk_len);
	box_close(&b, moov);
	free(durations);
	size = b.n;
	ok = fseeko(out, data_end, SEEK_SET) == 0 && mp4_write(out, &b) == 0
	     && mp4_mdat_end(out, mdat_at, data_end) == 0 && fflush(out) == 0
	     && ftruncate(fileno(out), data_end + (long long) size) == 0;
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
	frame_off = chunk_off = NULL;
	frame_ms = chunk_len = NULL;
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
	Boxes head = { 0 };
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
		mdat_at = mp4_head(&head);
		data_end = 0;
		if (!rgb || append(head.p, head.n) != 0 || write_moov() != 0) {
			fclose(out);
			remove(path);
			drop_recording();
			r = -3;
		}
	}
	pthread_mutex_unlock(&lock);
	free(head.p);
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
			frame_off = realloc(frame_off, frames_cap * sizeof(int64_t));
			frame_ms = realloc(frame_ms, frames_cap * sizeof(unsigned));
		}
		frame_off[frames] = data_end;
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
			chunk_off = realloc(chunk_off, chunks_cap * sizeof(int64_t));
			chunk_len = realloc(chunk_len, chunks_cap * sizeof(unsigned));
		}
		chunk_off[chunks] = data_end;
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
