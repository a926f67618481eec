/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: what its parts share.
 * mp4.c reads media files, picture.c turns, cuts and scales pictures and writes MP4 files,
 * playback.c is MobileVideoEditorJNI's player, snapshot.c is MobileVideoSnapshot's, convert.c is
 * MobileVideoConvertor's, trimjoin.c is MobileVideoEditorJNI's trim and join.
 */
#ifndef VE_H
#define VE_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>

/* what an MP4 file (mp4, m4a, 3gp, mov) holds */
typedef struct {
	int duration;          /* ms */
	int width, height;     /* as displayed, the turn applied */
	int coded_w, coded_h;  /* as coded */
	int rotation;          /* degrees the file asks the picture to be turned */
	int bitrate;           /* bits per second over the whole file */
	int fps;
	int has_video, has_audio, sample_rate, channels;
} MediaInfo;

/* 0 when the file was read */
int media_probe(const char *path, MediaInfo *m);

/* a file's facts and its video track's samples */
typedef struct {
	MediaInfo media;
	int count;             /* samples */
	int *time;             /* each one's start, ms */
	int *size;
	long long *offset;
	int raw;               /* the samples are uncompressed 24-bit RGB pictures of coded_w x coded_h */
} Frames;

/* 0 when the file was read (its samples listed, if any); free with frames_free either way */
int media_frames(const char *path, Frames *v);
void frames_free(Frames *v);
/* sample i of an uncompressed track, as coded (before the file's turn), into px; 0 when read */
int frames_read(FILE *f, const Frames *v, int i, uint32_t *px);

/* a new picture: px (w x h) turned clockwise by degrees (a multiple of 90); its size in *ow, *oh */
uint32_t *picture_turn(const uint32_t *px, int w, int h, int degrees, int *ow, int *oh);
/* the part (x, y, cw, ch) of src (sw wide) drawn over the whole of dst (dw x dh), stretched,
 * or with fit set kept in proportion and centred on black */
void picture_scale(const uint32_t *src, int sw, int x, int y, int cw, int ch, uint32_t *dst, int dw, int dh, int fit);

/* writes an MP4 of uncompressed 24-bit RGB pictures of w x h */
typedef struct Writer Writer;
Writer *writer_open(const char *path, int w, int h);
/* a picture shown for ms; NULL px keeps the previous one (black at first); 0 when written */
int writer_frame(Writer *wr, const uint32_t *px, int ms);
/* ends the file, whose length is the pictures' times (or duration_ms when there are none);
 * keep 0 deletes it. 0 when written */
int writer_close(Writer *wr, int duration_ms, int keep);

/* com.rd.kx.modal.VideoInfo's parameters */
enum {
	VI_WIDTH, VI_HEIGHT, VI_DURATION, VI_BITRATE, VI_FPS, VI_ROTATION, VI_OUT_WIDTH, VI_OUT_HEIGHT,
	VI_DISPLAY_WIDTH, VI_DISPLAY_HEIGHT, VI_AUDIO, VI_SAMPLE_RATE, VI_CHANNELS, VI_SIZE
};
/* com.rd.kx.modal.EffectSettings' settings */
enum { ES_FRAME_WIDTH, ES_FRAME_HEIGHT, ES_FRAME_RATE, ES_FILTER, ES_SPEED, ES_VOLUME, ES_SIZE };

void media_video_params(const MediaInfo *m, jint *vi);
void media_effects(const MediaInfo *m, jint *es);
/* copies v into the Java array, as much as it holds */
void put_ints(JNIEnv *env, jintArray a, const jint *v, int n);

/* a line in the log file that setDebuggable named, while debugging is on */
void ve_log(const char *fmt, ...);

#endif
