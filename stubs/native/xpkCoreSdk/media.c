/*
 * Stand-in for the editing engine's native library (xpkCoreSdk), not the real thing: reading and
 * writing media files. It reads the MP4 family (mp4, m4a, 3gp, mov: duration from 'mvhd', size and
 * rotation from the video track's 'tkhd', audio from the sound track's sample entry and sizes) and
 * MP3 (frame header, Xing frame count or the constant bitrate). Of video it decodes only
 * uncompressed 24-bit RGB samples ('raw '), which is also what it writes: an export is an MP4 of
 * such frames (and, for a timeline with sound, a sound track of silence: 8-bit mono at 8 kHz, as
 * nothing here decodes sound), its boxes by the box writer common/mp4box.c, or a GIF with a 3-3-2
 * palette when the name ends in .gif.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "xpk.h"
#include "mp4box.h"

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned be32(const unsigned char *p) { return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const unsigned char *p) { return (uint64_t) be32(p) << 32 | be32(p + 4); }

typedef struct {
	const unsigned char *p;
	unsigned n;
} Span;

typedef struct {
	char handler[5];
	unsigned timescale, width, height, rotation;
	uint64_t duration;
	Span stsd, stts, stsc, stsz, stco, co64;
} Track;

typedef struct {
	unsigned timescale;
	uint64_t duration;
	Track tracks[8];
	int ntracks;
} Movie;

/* calls each box of p[0..n) with its type and payload */
#define FOR_BOXES(p, n, type, body, size) \
	for (uint64_t off_ = 0, size; off_ + 8 <= (n); off_ += size) { \
		unsigned hdr_ = 8; \
		size = be32((p) + off_); \
		if (size == 1 && off_ + 16 <= (n)) { size = be64((p) + off_ + 8); hdr_ = 16; } \
		else if (size == 0) size = (n) - off_; \
		if (size < hdr_ || off_ + size > (n)) break; \
		const unsigned char *type = (p) + off_ + 4; \
		Span body = { (p) + off_ + hdr_, (unsigned) (size - hdr_) };

static void walk(Movie *mv, Track *t, const unsigned char *p, unsigned n)
{
	FOR_BOXES(p, n, type, b, size)
		if (!memcmp(type, "trak", 4) && mv->ntracks < 8) {
			walk(mv, &mv->tracks[mv->ntracks++], b.p, b.n);
		} else if (!memcmp(type, "mdia", 4) || !memcmp(type, "minf", 4) || !memcmp(type, "stbl", 4)
		           || !memcmp(type, "moov", 4)) {
			walk(mv, t, b.p, b.n);
		} else if (!memcmp(type, "mvhd", 4) && b.n >= 32) {
			int v1 = b.p[0] == 1;
			mv->timescale = be32(b.p + (v1 ? 20 : 12));
			mv->duration = v1 ? be64(b.p + 24) : be32(b.p + 16);
		} else if (t && !memcmp(type, "tkhd", 4) && b.n >= (b.p[0] == 1 ? 96 : 84)) {
			/* the matrix's first row: (0, 1) turns by 90, (-1, 0) by 180, (0, -1) by 270 */
			const unsigned char *m = b.p + (b.p[0] == 1 ? 52 : 40);
			int m00 = (int) be32(m), m01 = (int) be32(m + 4);
			t->rotation = m00 == 0 && m01 > 0 ? 90 : m00 < 0 ? 180 : m00 == 0 && m01 < 0 ? 270 : 0;
			t->width = be32(m + 36) >> 16;
			t->height = be32(m + 40) >> 16;
		} else if (t && !memcmp(type, "mdhd", 4) && b.n >= 24) {
			int v1 = b.p[0] == 1;
			t->timescale = be32(b.p + (v1 ? 20 : 12));
			t->duration = v1 ? be64(b.p + 24) : be32(b.p + 16);
		} else if (t && !memcmp(type, "hdlr", 4) && b.n >= 12) {
			memcpy(t->handler, b.p + 8, 4);
		} else if (t && !memcmp(type, "stsd", 4)) {
			t->stsd = b;
		} else if (t && !memcmp(type, "stts", 4)) {
			t->stts = b;
		} else if (t && !memcmp(type, "stsc", 4)) {
			t->stsc = b;
		} else if (t && !memcmp(type, "stsz", 4)) {
			t->stsz = b;
		} else if (t && !memcmp(type, "stco", 4)) {
			t->stco = b;
		} else if (t && !memcmp(type, "co64", 4)) {
			t->co64 = b;
		}
	}
}

static unsigned count(Span s, unsigned at) { return s.n >= at + 4 ? be32(s.p + at) : 0; }

/* fills the frame table of an uncompressed RGB track */
static void raw_frames(Track *t, Media *m)
{
	unsigned n = count(t->stsz, 8), fixed = count(t->stsz, 4), i, s = 0, chunk;
	unsigned nchunks = t->co64.n ? count(t->co64, 4) : count(t->stco, 4);
	unsigned entries = count(t->stsc, 4), e = 0;
	uint64_t time = 0;
	if (!n || t->stsz.n < 12 + (fixed ? 0 : 4 * n) || !t->timescale)
		return;
	m->ftime = calloc(n, sizeof(int));
	m->fsize = calloc(n, sizeof(int));
	m->foff = calloc(n, sizeof(int64_t));
	for (i = 0; i < n; i++)
		m->fsize[i] = fixed ? fixed : be32(t->stsz.p + 12 + 4 * i);
	for (i = 0; i < count(t->stts, 4) && 16 + 8 * i <= t->stts.n; i++) {
		unsigned k, samples = be32(t->stts.p + 8 + 8 * i), delta = be32(t->stts.p + 12 + 8 * i);
		for (k = 0; k < samples && s < n; k++, s++, time += delta)
			m->ftime[s] = (int) (time * 1000 / t->timescale);
	}
	for (s = 0, chunk = 1; chunk <= nchunks && s < n; chunk++) {
		unsigned per, k;
		uint64_t off = t->co64.n ? (t->co64.n >= 8 + 8 * chunk ? be64(t->co64.p + 8 * chunk) : 0)
		                         : (t->stco.n >= 8 + 4 * chunk ? be32(t->stco.p + 4 + 4 * chunk) : 0);
		while (e + 1 < entries && 20 + 12 * (e + 1) <= t->stsc.n && be32(t->stsc.p + 8 + 12 * (e + 1)) <= chunk)
			e++;
		per = t->stsc.n >= 20 + 12 * e ? be32(t->stsc.p + 12 + 12 * e) : 1;
		for (k = 0; k < per && s < n; k++, s++) {
			m->foff[s] = off;
			off += m->fsize[s];
		}
	}
	m->nframes = s;
	m->raw = 1;
}

static int mp4_open(FILE *f, Media *m)
{
	unsigned char head[16];
	unsigned char *moov = NULL;
	uint64_t pos = 0, size = 0;
	Movie mv;
	int i;
	while (fseeko(f, pos, SEEK_SET) == 0 && fread(head, 1, 8, f) == 8) {
		unsigned hdr = 8;
		size = be32(head);
		if (size == 1 && fread(head + 8, 1, 8, f) == 8) {
			size = be64(head + 8);
			hdr = 16;
		}
		if (!memcmp(head + 4, "moov", 4) && size > hdr && size < (1u << 30)) {
			moov = malloc(size);
			memcpy(moov, head, hdr);
			if (fread(moov + hdr, 1, size - hdr, f) != size - hdr) {
				free(moov);
				moov = NULL;
			}
			break;
		}
		if (size < hdr)
			break;
		pos += size;
	}
	if (!moov)
		return -1;
	memset(&mv, 0, sizeof(mv));
	walk(&mv, NULL, moov, (unsigned) size);
	for (i = 0; i < mv.ntracks; i++) {
		Track *t = &mv.tracks[i];
		const unsigned char *entry = t->stsd.n >= 16 ? t->stsd.p + 8 : NULL;
		if (!memcmp(t->handler, "vide", 4) && !m->has_video && entry && t->stsd.n >= 8 + 86) {
			m->has_video = 1;
			m->rotation = t->rotation;
			m->width = t->width ? t->width : be16(entry + 32);
			m->height = t->height ? t->height : be16(entry + 34);
			if (!memcmp(entry + 4, "raw ", 4) && be16(entry + 82) == 24) {
				m->fw = be16(entry + 32);
				m->fh = be16(entry + 34);
				raw_frames(t, m);
			}
		} else if (!memcmp(t->handler, "soun", 4) && !m->has_audio && entry && t->stsd.n >= 8 + 36) {
			unsigned k, fixed = count(t->stsz, 4), n = count(t->stsz, 8);
			uint64_t bytes = (uint64_t) fixed * n;
			m->has_audio = 1;
			m->channels = be16(entry + 24);
			m->sample_rate = be32(entry + 32) >> 16;
			for (k = 0; !fixed && k < n && 16 + 4 * k <= t->stsz.n; k++)
				bytes += be32(t->stsz.p + 12 + 4 * k);
			if (t->duration && t->timescale)
				m->audio_bitrate = (int) (bytes * 8 * t->timescale / t->duration);
		}
		if (!mv.duration && t->timescale && t->duration * 1000 / t->timescale > (uint64_t) m->duration)
			m->duration = (int) (t->duration * 1000 / t->timescale);
	}
	if (mv.duration && mv.timescale)
		m->duration = (int) (mv.duration * 1000 / mv.timescale);
	if (m->rotation % 180) {
		int w = m->width;
		m->width = m->height;
		m->height = w;
	}
	free(moov);
	return m->has_video || m->has_audio ? 0 : -1;
}

/* MPEG audio layer III */
static int mp3_open(FILE *f, Media *m)
{
	static const short rates1[] = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	static const short rates2[] = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	static const int hz[] = { 44100, 48000, 32000 };
	unsigned char buf[4096];
	long start = 0, end;
	size_t n, i;
	fseek(f, 0, SEEK_END);
	end = ftell(f);
	fseek(f, 0, SEEK_SET);
	n = fread(buf, 1, sizeof(buf), f);
	if (n >= 10 && !memcmp(buf, "ID3", 3)) {
		start = 10 + ((buf[6] & 0x7f) << 21 | (buf[7] & 0x7f) << 14 | (buf[8] & 0x7f) << 7 | (buf[9] & 0x7f));
		fseek(f, start, SEEK_SET);
		n = fread(buf, 1, sizeof(buf), f);
	}
	for (i = 0; i + 4 <= n; i++) {
		unsigned char *h = buf + i;
		int version = h[1] >> 3 & 3, index = h[2] >> 4, rate = h[2] >> 2 & 3, mono = (h[3] >> 6) == 3;
		int kbps, side, frames;
		if (h[0] != 0xff || (h[1] & 0xe0) != 0xe0 || (h[1] >> 1 & 3) != 1 || version == 1 || !index
		    || index == 15 || rate == 3)
			continue;
		kbps = version == 3 ? rates1[index] : rates2[index];
		m->sample_rate = hz[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		m->channels = mono ? 1 : 2;
		m->audio_bitrate = kbps * 1000;
		m->has_audio = 1;
		side = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		if (i + 4 + side + 12 <= n && (!memcmp(h + 4 + side, "Xing", 4) || !memcmp(h + 4 + side, "Info", 4))
		    && (be32(h + 8 + side) & 1)) {
			frames = be32(h + 12 + side);
			m->duration = (int) ((int64_t) frames * (version == 3 ? 1152 : 576) * 1000 / m->sample_rate);
		} else {
			m->duration = (int) ((int64_t) (end - start - (long) i) * 8 / kbps);
		}
		return 0;
	}
	return -1;
}

int media_open(const char *path, Media *m)
{
	FILE *f = fopen(path, "rb");
	int ret;
	memset(m, 0, sizeof(*m));
	if (!f)
		return -1;
	ret = mp4_open(f, m);
	if (ret < 0) {
		media_free(m);
		memset(m, 0, sizeof(*m));
		ret = mp3_open(f, m);
	}
	fclose(f);
	return ret;
}

void media_free(Media *m)
{
	free(m->ftime);
	free(m->fsize);
	free(m->foff);
	m->ftime = m->fsize = NULL;
	m->foff = NULL;
}

int media_frame(const char *path, const Media *m, int ms, Frame *out)
{
	int i = 0, k, row = m->fw * 3;
	unsigned char *rgb;
	FILE *f;
	if (!m->raw || m->nframes <= 0)
		return -1;
	while (i + 1 < m->nframes && m->ftime[i + 1] <= ms)
		i++;
	if (m->fsize[i] < row * m->fh || !(f = fopen(path, "rb")))
		return -1;
	rgb = malloc(row * m->fh);
	k = fseeko(f, m->foff[i], SEEK_SET) == 0 && fread(rgb, 1, row * m->fh, f) == (size_t) (row * m->fh);
	fclose(f);
	if (k) {
		out->w = m->fw;
		out->h = m->fh;
		out->px = malloc(sizeof(uint32_t) * m->fw * m->fh);
		for (k = 0; k < m->fw * m->fh; k++)
			out->px[k] = 0xff000000u | rgb[3 * k] << 16 | rgb[3 * k + 1] << 8 | rgb[3 * k + 2];
	}
	free(rgb);
	return k ? 0 : -1;
}

/* ---- writing ---- */

struct Writer {
	FILE *f;
	int gif, w, h, n, capacity;
	long mdat;
	int64_t *offsets;
	int *durations;
	unsigned char *rgb;
};

static void gif_palette(FILE *f)
{
	int i;
	for (i = 0; i < 256; i++) {
		unsigned char c[3] = { (i >> 5) * 255 / 7, (i >> 2 & 7) * 255 / 7, (i & 3) * 255 / 3 };
		fwrite(c, 1, 3, f);
	}
}

Writer *writer_open(const char *path, int w, int h)
{
	Writer *wr;
	size_t len = strlen(path);
	FILE *f = fopen(path, "wb");
	if (!f)
		return NULL;
	wr = calloc(1, sizeof(Writer));
	wr->f = f;
	wr->w = w;
	wr->h = h;
	wr->gif = len > 4 && !strcasecmp(path + len - 4, ".gif");
	if (wr->gif) {
		unsigned char head[13] = { 'G', 'I', 'F', '8', '9', 'a', w, w >> 8, h, h >> 8, 0xf7, 0, 0 };
		fwrite(head, 1, 13, f);
		gif_palette(f);
	} else {
		Boxes head = { 0 };
		wr->mdat = mp4_head(&head);
		mp4_write(f, &head);
		wr->rgb = malloc(w * h * 3);
	}
	return wr;
}

/* LZW codes of 9 bits, a clear code before the table would need 10 */
typedef struct {
	FILE *f;
	unsigned char block[256];
	int n, bits;
	unsigned acc;
} Codes;

static void code(Codes *c, unsigned v)
{
	c->acc |= v << c->bits;
	for (c->bits += 9; c->bits >= 8; c->bits -= 8, c->acc >>= 8) {
		c->block[1 + c->n++] = c->acc & 0xff;
		if (c->n == 255) {
			c->block[0] = 255;
			fwrite(c->block, 1, 256, c->f);
			c->n = 0;
		}
	}
}

int writer_frame(Writer *wr, const uint32_t *px, int duration_ms)
{
	int i, total = wr->w * wr->h;
	if (wr->gif) {
		int cs = (duration_ms + 5) / 10;
		unsigned char gce[8] = { 0x21, 0xf9, 4, 0, cs, cs >> 8, 0, 0 };
		unsigned char desc[11] = { 0x2c, 0, 0, 0, 0, wr->w, wr->w >> 8, wr->h, wr->h >> 8, 0, 8 };
		Codes c = { wr->f };
		fwrite(gce, 1, 8, wr->f);
		fwrite(desc, 1, 11, wr->f);
		for (i = 0; i < total; i++) {
			uint32_t p = px[i];
			if (i % 254 == 0)
				code(&c, 256);
			code(&c, (p >> 16 & 0xe0) | (p >> 11 & 0x1c) | (p >> 6 & 3));
		}
		code(&c, 257);
		if (c.bits)
			c.block[1 + c.n++] = c.acc & 0xff;
		c.block[0] = c.n;
		if (c.n)
			fwrite(c.block, 1, c.n + 1, wr->f);
		fputc(0, wr->f);
	} else {
		if (wr->n == wr->capacity) {
			wr->capacity = wr->capacity ? wr->capacity * 2 : 16;
			wr->offsets = realloc(wr->offsets, wr->capacity * sizeof(int64_t));
			wr->durations = realloc(wr->durations, wr->capacity * sizeof(int));
		}
		for (i = 0; i < total; i++) {
			wr->rgb[3 * i] = px[i] >> 16;
			wr->rgb[3 * i + 1] = px[i] >> 8;
			wr->rgb[3 * i + 2] = px[i];
		}
		wr->offsets[wr->n] = ftell(wr->f);
		wr->durations[wr->n++] = duration_ms;
		fwrite(wr->rgb, 1, total * 3, wr->f);
	}
	return ferror(wr->f) ? -1 : 0;
}

/* a negative duration drops the file; sound adds a track of silence (8-bit mono at 8 kHz) */
int writer_close(Writer *wr, int duration_ms, int sound)
{
	int ret = 0;
	if (duration_ms >= 0 && wr->gif) {
		fputc(0x3b, wr->f);
	} else if (duration_ms >= 0) {
		Boxes b = { 0 };
		int64_t silence = ftell(wr->f);
		unsigned samples = (unsigned) duration_ms * 8;
		long end, i;
		size_t moov;
		if (sound)
			for (i = 0; i < (long) samples; i++)
				fputc(0x80, wr->f);
		end = ftell(wr->f);
		moov = mp4_moov(&b, duration_ms, sound ? 2 : 1);
		mp4_video_track(&b, 1, wr->w, wr->h, 0, duration_ms, wr->n, wr->offsets, wr->durations);
		if (sound)
			mp4_sound_track(&b, 2, "raw ", 1, 8, 8000, samples, 1, &silence, &samples);
		box_close(&b, moov);
		mp4_write(wr->f, &b);
		mp4_mdat_end(wr->f, wr->mdat, end);
	}
	ret = ferror(wr->f) ? -1 : 0;
	fclose(wr->f);
	free(wr->offsets);
	free(wr->durations);
	free(wr->rgb);
	free(wr);
	return ret;
}
