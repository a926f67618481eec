/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: reading MP4 files.
 * From the 'moov' box it takes the duration ('mvhd', else the longest track), the video track's
 * size and turn ('tkhd'), coded size ('stsd') and frame rate (samples over 'mdhd' time), the sound
 * track's channels and sample rate; the bitrate is the file's size over its duration.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ve.h"

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned be32(const unsigned char *p) { return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static unsigned long long be64(const unsigned char *p) { return (unsigned long long) be32(p) << 32 | be32(p + 4); }

typedef struct {
	char handler[5];
	int width, height, rotation, samples;
	unsigned timescale;
	unsigned long long duration;
	const unsigned char *entry;  /* the first sample description */
	unsigned entry_size;
} Track;

typedef struct {
	unsigned timescale;
	unsigned long long duration;
	Track tracks[8];
	int ntracks;
} Movie;

static void walk(Movie *mv, Track *t, const unsigned char *p, unsigned long long n)
{
	unsigned long long off = 0, size;
	while (off + 8 <= n) {
		unsigned hdr = 8;
		const unsigned char *type = p + off + 4, *b;
		unsigned long long bn;
		size = be32(p + off);
		if (size == 1 && off + 16 <= n) {
			size = be64(p + off + 8);
			hdr = 16;
		} else if (size == 0) {
			size = n - off;
		}
		if (size < hdr || off + size > n)
			break;
		b = p + off + hdr;
		bn = size - hdr;
		if (!memcmp(type, "trak", 4) && mv->ntracks < 8) {
			walk(mv, &mv->tracks[mv->ntracks++], b, bn);
		} else if (!memcmp(type, "moov", 4) || !memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4)
		           || !memcmp(type, "stbl", 4)) {
			walk(mv, t, b, bn);
		} else if (!memcmp(type, "mvhd", 4) && bn >= 32) {
			int v1 = b[0] == 1;
			mv->timescale = be32(b + (v1 ? 20 : 12));
			mv->duration = v1 ? be64(b + 24) : be32(b + 16);
		} else if (t && !memcmp(type, "tkhd", 4) && bn >= (b[0] == 1 ? 92u : 80u)) {
			/* the matrix's first row: (0, 1) turns by 90, (-1, 0) by 180, (0, -1) by 270 */
			const unsigned char *m = b + (b[0] == 1 ? 52 : 40);
			int m00 = (int) be32(m), m01 = (int) be32(m + 4);
			t->rotation = m00 == 0 && m01 > 0 ? 90 : m00 < 0 ? 180 : m00 == 0 && m01 < 0 ? 270 : 0;
			t->width = be32(m + 36) >> 16;
			t->height = be32(m + 40) >> 16;
		} else if (t && !memcmp(type, "mdhd", 4) && bn >= 24) {
			int v1 = b[0] == 1;
			t->timescale = be32(b + (v1 ? 20 : 12));
			t->duration = v1 ? be64(b + 24) : be32(b + 16);
		} else if (t && !memcmp(type, "hdlr", 4) && bn >= 12) {
			memcpy(t->handler, b + 8, 4);
		} else if (t && !memcmp(type, "stsd", 4) && bn >= 16 && be32(b + 4) > 0) {
			t->entry = b + 8;
			t->entry_size = (unsigned) bn - 8;
		} else if (t && !memcmp(type, "stsz", 4) && bn >= 12) {
			t->samples = (int) be32(b + 8);
		}
		off += size;
	}
}

int media_probe(const char *path, MediaInfo *m)
{
	unsigned char head[16], *moov = NULL;
	unsigned long long pos = 0, size = 0, file_size;
	Movie mv;
	int i;
	FILE *f = fopen(path, "rb");
	memset(m, 0, sizeof(*m));
	if (!f)
		return -1;
	fseeko(f, 0, SEEK_END);
	file_size = (unsigned long long) ftello(f);
	while (fseeko(f, (off_t) pos, SEEK_SET) == 0 && fread(head, 1, 8, f) == 8) {
		unsigned hdr = 8;
		size = be32(head);
		if (size == 1 && fread(head + 8, 1, 8, f) == 8) {
			size = be64(head + 8);
			hdr = 16;
		} else if (size == 0) {
			size = file_size - pos;
		}
		if (!memcmp(head + 4, "moov", 4) && size > hdr && size < (1u << 30)) {
			moov = malloc(size);
			if (fread(moov, 1, size - hdr, f) != size - hdr) {
				free(moov);
				moov = NULL;
			}
			size -= hdr;
			break;
		}
		if (size < hdr)
			break;
		pos += size;
	}
	fclose(f);
	if (!moov)
		return -1;
	memset(&mv, 0, sizeof(mv));
	walk(&mv, NULL, moov, size);
	for (i = 0; i < mv.ntracks; i++) {
		Track *t = &mv.tracks[i];
		if (!memcmp(t->handler, "vide", 4) && !m->has_video) {
			m->has_video = 1;
			m->rotation = t->rotation;
			m->coded_w = t->entry && t->entry_size >= 36 ? (int) be16(t->entry + 32) : t->width;
			m->coded_h = t->entry && t->entry_size >= 36 ? (int) be16(t->entry + 34) : t->height;
			m->width = t->width ? t->width : m->coded_w;
			m->height = t->height ? t->height : m->coded_h;
			if (t->duration && t->timescale)
				m->fps = (int) ((unsigned long long) t->samples * t->timescale / t->duration);
		} else if (!memcmp(t->handler, "soun", 4) && !m->has_audio) {
			m->has_audio = 1;
			if (t->entry && t->entry_size >= 36) {
				m->channels = (int) be16(t->entry + 24);
				m->sample_rate = (int) (be32(t->entry + 32) >> 16);
			}
		}
		if (t->timescale && t->duration * 1000 / t->timescale > (unsigned long long) m->duration)
			m->duration = (int) (t->duration * 1000 / t->timescale);
	}
	if (mv.duration && mv.timescale)
		m->duration = (int) (mv.duration * 1000 / mv.timescale);
	if (m->rotation % 180) {
		int w = m->width;
		m->width = m->height;
		m->height = w;
	}
	if (m->duration > 0)
		m->bitrate = (int) (file_size * 8000 / (unsigned long long) m->duration);
	free(moov);
	return m->has_video || m->has_audio ? 0 : -1;
}

void media_video_params(const MediaInfo *m, jint *vi)
{
	memset(vi, 0, sizeof(jint) * VI_SIZE);
	vi[VI_WIDTH] = m->width;
	vi[VI_HEIGHT] = m->height;
	vi[VI_DURATION] = m->duration;
	vi[VI_BITRATE] = m->bitrate;
	vi[VI_FPS] = m->fps;
	vi[VI_ROTATION] = m->rotation;
	vi[VI_DISPLAY_WIDTH] = m->width;
	vi[VI_DISPLAY_HEIGHT] = m->height;
	vi[VI_AUDIO] = m->has_audio;
	vi[VI_SAMPLE_RATE] = m->sample_rate;
	vi[VI_CHANNELS] = m->channels;
}

void media_effects(const MediaInfo *m, jint *es)
{
	memset(es, 0, sizeof(jint) * ES_SIZE);
	es[ES_FRAME_WIDTH] = m->coded_w;
	es[ES_FRAME_HEIGHT] = m->coded_h;
	es[ES_FRAME_RATE] = m->fps;
	es[ES_SPEED] = 100;
	es[ES_VOLUME] = 100;
}

void put_ints(JNIEnv *env, jintArray a, const jint *v, int n)
{
	if (a) {
		jsize len = (*env)->GetArrayLength(env, a);
		(*env)->SetIntArrayRegion(env, a, 0, len < n ? len : n, v);
	}
}
