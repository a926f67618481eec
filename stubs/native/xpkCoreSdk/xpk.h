/*
 * Stand-in for the editing engine's native library (xpkCoreSdk), not the real thing: what its
 * parts share. store.c keeps each media object's values, media.c reads and writes media files,
 * editor.c plays and exports a timeline of media objects.
 */
#ifndef XPK_H
#define XPK_H

#include <jni.h>
#include <stdint.h>

/* keys of MediaObject's values */
enum {
	K_DATA = 0, K_CREATE = 1, K_SIZE = 2, K_DURATION = 3, K_FILTER = 4, K_CL_START = 5,
	K_CL_END = 6, K_TL_START = 7, K_TL_END = 8, K_OFFSET_IN = 9, K_OFFSET_OUT = 10,
	K_EVENT_IN = 11, K_EVENT_OUT = 12, K_CROP_RECT = 14, K_OUT_RECT = 15, K_SOURCE_RECT = 16,
	K_SPEED = 19, K_ROTATE = 20, K_FLIP = 23, K_PENDING_ROTATE = 24, K_PATHS = 100
};
/* keys of its arrays */
enum { REGION_RECTS = 0, REGION_TIMES = 1, A_TRANSITION_CLIPS = 2, A_GROUP_CHILDREN = 5 };

typedef struct Store Store;

extern JavaVM *xpk_vm;
extern jfieldID xpk_handle_field; /* MediaObject.m_lNativeHandle */
void xpk_init_handle_field(JNIEnv *env, jclass cls);

/* the store's lock guards every Store; the readers below are called with it held */
void xpk_lock(void);
void xpk_unlock(void);
Store *store_live(jlong handle);
jlong store_long(Store *s, int key);
const jbyte *store_bytes(Store *s, int key, int *length);
int store_count(Store *s, int key);
jlong store_at(Store *s, int key, int index);

/* a picture, ARGB */
typedef struct {
	int w, h;
	uint32_t *px;
} Frame;

/* what a media file holds */
typedef struct {
	int duration;          /* ms */
	int width, height;     /* as displayed */
	int rotation;          /* recorded in the file */
	int has_video, has_audio, sample_rate, channels, audio_bitrate;
	/* the video track's frames when it holds uncompressed 24-bit RGB ('raw ') */
	int raw, fw, fh, nframes;
	int *ftime, *fsize;    /* start in ms, bytes */
	int64_t *foff;
} Media;

int media_open(const char *path, Media *m);
void media_free(Media *m);
/* the frame shown at ms; 0 when read */
int media_frame(const char *path, const Media *m, int ms, Frame *out);

/* an output file: an MP4 of uncompressed frames (with a silent sound track when asked), or a GIF
 * when the name ends in .gif */
typedef struct Writer Writer;
Writer *writer_open(const char *path, int w, int h);
int writer_frame(Writer *wr, const uint32_t *px, int duration_ms);
int writer_close(Writer *wr, int duration_ms, int sound);

JNIEnv *xpk_attach(void);
void xpk_detach(void);

#endif
