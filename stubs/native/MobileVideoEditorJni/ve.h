/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: what its parts share.
 * mp4.c reads media files, playback.c is MobileVideoEditorJNI's player, snapshot.c is
 * MobileVideoSnapshot's, convert.c is MobileVideoConvertor's.
 */
#ifndef VE_H
#define VE_H

#include <jni.h>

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
