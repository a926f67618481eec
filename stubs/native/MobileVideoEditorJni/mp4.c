/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: reading MP4 files.
 * From the 'moov' box it takes the duration ('mvhd', else the longest track), the video track's
 * size and turn ('tkhd'), coded size ('stsd') and frame rate (samples over 'mdhd' time), the sound
 * track's channels and sample rate; the bitrate is the file's size over its duration. media_frames
 * also lists the video track's samples (time, place, size); of those it can decode only
 * uncompressed 24-bit RGB ('raw '), the form the app's stand-ins write.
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
	const unsigned char *stts, *stsc, *stsz, *stco;  /* sample tables: payload and size */
	unsigned stts_n, stsc_n, stsz_n, stco_n, co64;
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
			t->stsz = b;
			t->stsz_n = (unsigned) bn;
		} else if (t && !memcmp(type, "stts", 4)) {
			t->stts = b;
			t->stts_n = (unsigned) bn;
		} else if (t && !memcmp(type, "stsc", 4)) {
			t->stsc = b;
			t->stsc_n = (unsigned) bn;
		} else if (t && (!memcmp(type, "stco", 4) || !memcmp(type, "co64", 4))) {
			t->stco = b;
			t->stco_n = (unsigned) bn;
			t->co64 = type[1] == 'o';
		}
		off += size;
	}
}

/* the file's 'moov' payload (to free) and size, NULL when there is none */
static unsigned char *read_moov(const char *path, unsigned long long *moov_size, unsigned long long *file_size)
{
	unsigned char head[16], *moov = NULL;
	unsigned long long pos = 0, size = 0;
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseeko(f, 0, SEEK_END);
	*file_size = (unsigned long long) ftello(f);
	while (fseeko(f, (off_t) pos, SEEK_SET) == 0 && fread(head, 1, 8, f) == 8) {
		unsigned hdr = 8;
		size = be32(head);
		if (size == 1 && fread(head + 8, 1, 8, f) == 8) {
			size = be64(head + 8);
			hdr = 16;
		} else if (size == 0) {
			size = *file_size - pos;
		}
		if (!memcmp(head + 4, "moov", 4) && size > hdr && size < (1u << 30)) {
			moov = malloc(size);
			if (fread(moov, 1, size - hdr, f) != size - hdr) {
				free(moov);
				moov = NULL;
			}
			*moov_size = size - hdr;
			break;
		}
		if (size < hdr)
			break;
		pos += size;
	}
	fclose(f);
	return moov;
}

/* the facts of the movie walked into mv; the first video track in *video (or NULL) */
static int describe(Movie *mv, unsigned long long file_size, MediaInfo *m, Track **video)
{
	int i;
	*video = NULL;
	for (i = 0; i < mv->ntracks; i++) {
		Track *t = &mv->tracks[i];
		if (!memcmp(t->handler, "vide", 4) && !m->has_video) {
			m->has_video = 1;
			*video = t;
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
	if (mv->duration && mv->timescale)
		m->duration = (int) (mv->duration * 1000 / mv->timescale);
	if (m->rotation % 180) {
		int w = m->width;
		m->width = m->height;
		m->height = w;
	}
	if (m->duration > 0)
		m->bitrate = (int) (file_size * 8000 / (unsigned long long) m->duration);
	return m->has_video || m->has_audio ? 0 : -1;
}

int media_probe(const char *path, MediaInfo *m)
{
	Frames v;
	int r = media_frames(path, &v);
	*m = v.media;
	frames_free(&v);
	return r;
}

static unsigned count_at(const unsigned char *p, unsigned n, unsigned at)
{
	return p && n >= at + 4 ? be32(p + at) : 0;
}

/* the video track's sample table: each sample's time, size and place */
static void sample_table(const Track *t, Frames *v)
{
	unsigned n = count_at(t->stsz, t->stsz_n, 8), fixed = count_at(t->stsz, t->stsz_n, 4), i, s = 0, chunk;
	unsigned nchunks = count_at(t->stco, t->stco_n, 4), entries = count_at(t->stsc, t->stsc_n, 4), e = 0;
	unsigned long long time = 0;
	if (!n || n > (1u << 24) || (!fixed && t->stsz_n < 12 + 4 * n) || !t->timescale)
		return;
	v->time = calloc(n, sizeof(int));
	v->size = calloc(n, sizeof(int));
	v->offset = calloc(n, sizeof(long long));
	for (i = 0; i < n; i++)
		v->size[i] = (int) (fixed ? fixed : be32(t->stsz + 12 + 4 * i));
	for (i = 0; i < count_at(t->stts, t->stts_n, 4) && 16 + 8 * i <= t->stts_n; i++) {
		unsigned k, samples = be32(t->stts + 8 + 8 * i), delta = be32(t->stts + 12 + 8 * i);
		for (k = 0; k < samples && s < n; k++, s++, time += delta)
			v->time[s] = (int) (time * 1000 / t->timescale);
	}
	for (s = 0, chunk = 1; chunk <= nchunks && s < n; chunk++) {
		unsigned per, k;
		unsigned long long off = t->co64 ? (t->stco_n >= 8 + 8 * chunk ? be64(t->stco + 8 * chunk) : 0)
		                                 : (t->stco_n >= 8 + 4 * chunk ? be32(t->stco + 4 + 4 * chunk) : 0);
		while (e + 1 < entries && 20 + 12 * (e + 1) <= t->stsc_n && be32(t->stsc + 8 + 12 * (e + 1)) <= chunk)
			e++;
		per = t->stsc_n >= 20 + 12 * e ? be32(t->stsc + 12 + 12 * e) : 1;
		for (k = 0; k < per && s < n; k++, s++) {
			v->offset[s] = (long long) off;
			off += (unsigned) v->size[s];
		}
	}
	v->count = (int) s;
}

int media_frames(const char *path, Frames *v)
{
	unsigned long long moov_size = 0, file_size = 0;
	unsigned char *moov;
	Movie mv;
	Track *t;
	int r;
	memset(v, 0, sizeof(*v));
	moov = read_moov(path, &moov_size, &file_size);
	if (!moov)
		return -1;
	memset(&mv, 0, sizeof(mv));
	walk(&mv, NULL, moov, moov_size);
	r = describe(&mv, file_size, &v->media, &t);
	if (t) {
		sample_table(t, v);
		/* 'raw ' of depth 24 (the sample description's depth field) */
		v->raw = t->entry && t->entry_size >= 86 && !memcmp(t->entry + 4, "raw ", 4) && be16(t->entry + 82) == 24
		         && v->media.coded_w > 0 && v->media.coded_h > 0;
	}
	free(moov);
	return r;
}

void frames_free(Frames *v)
{
	free(v->time);
	free(v->size);
	free(v->offset);
	v->time = v->size = NULL;
	v->offset = NULL;
	v->count = 0;
}

int frames_read(FILE *f, const Frames *v, int i, uint32_t *px)
{
	int k, n = v->media.coded_w * v->media.coded_h;
	unsigned char *rgb;
	if (!v->raw || i < 0 || i >= v->count || v->size[i] < n * 3)
		return -1;
	rgb = malloc((size_t) n * 3);
	k = fseeko(f, v->offset[i], SEEK_SET) == 0 && fread(rgb, 1, (size_t) n * 3, f) == (size_t) n * 3;
	if (k)
		for (i = 0; i < n; i++)
			px[i] = 0xff000000u | (uint32_t) rgb[3 * i] << 16 | (uint32_t) rgb[3 * i + 1] << 8 | rgb[3 * i + 2];
	free(rgb);
	return k ? 0 : -1;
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
	vi[VI_OUT_WIDTH] = m->width;
	vi[VI_OUT_HEIGHT] = m->height;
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
