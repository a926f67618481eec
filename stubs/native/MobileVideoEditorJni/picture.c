/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: pictures and the
 * files written. Pictures are turned in quarter turns, cut and scaled (nearest point); the MP4
 * written holds uncompressed 24-bit RGB pictures ('raw '), the one form of video the stand-ins
 * read, laid out as ftyp, mdat, moov, with a millisecond time scale and no sound track.
 */
#include <stdlib.h>
#include <string.h>
#include "ve.h"

uint32_t *picture_turn(const uint32_t *px, int w, int h, int degrees, int *ow, int *oh)
{
	int x, y, d = ((degrees % 360) + 360) % 360;
	uint32_t *out = malloc(sizeof(uint32_t) * w * h);
	*ow = d % 180 ? h : w;
	*oh = d % 180 ? w : h;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint32_t p = px[y * w + x];
			if (d == 90)
				out[x * h + (h - 1 - y)] = p;
			else if (d == 180)
				out[(h - 1 - y) * w + (w - 1 - x)] = p;
			else if (d == 270)
				out[(w - 1 - x) * h + y] = p;
			else
				out[y * w + x] = p;
		}
	return out;
}

void picture_scale(const uint32_t *src, int sw, int x, int y, int cw, int ch, uint32_t *dst, int dw, int dh, int fit)
{
	int i, j, ox = 0, oy = 0, tw = dw, th = dh;
	if (fit) {
		/* the largest size of the part's proportions inside dst */
		if ((long long) cw * dh > (long long) ch * dw)
			th = (int) ((long long) dw * ch / cw);
		else
			tw = (int) ((long long) dh * cw / ch);
		ox = (dw - tw) / 2;
		oy = (dh - th) / 2;
		for (i = 0; i < dw * dh; i++)
			dst[i] = 0xff000000u;
	}
	for (j = 0; j < th; j++)
		for (i = 0; i < tw; i++)
			dst[(oy + j) * dw + ox + i] = src[(y + j * ch / th) * sw + x + i * cw / tw];
}

struct Writer {
	FILE *f;
	char *path;
	int w, h, n, capacity, total;
	long long mdat;
	long long *offsets;
	int *durations;
	unsigned char *rgb;
};

Writer *writer_open(const char *path, int w, int h)
{
	static const unsigned char head[] = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
	                                      'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 0, 'm', 'd', 'a', 't' };
	Writer *wr;
	FILE *f;
	if (w <= 0 || h <= 0 || !(f = fopen(path, "wb")))
		return NULL;
	wr = calloc(1, sizeof(Writer));
	wr->f = f;
	wr->path = strdup(path);
	wr->w = w;
	wr->h = h;
	wr->mdat = 24;
	wr->rgb = calloc((size_t) w * h, 3);
	fwrite(head, 1, sizeof(head), f);
	return wr;
}

int writer_frame(Writer *wr, const uint32_t *px, int ms)
{
	int i, n = wr->w * wr->h;
	if (ms <= 0)
		return 0;
	if (wr->n == wr->capacity) {
		wr->capacity = wr->capacity ? wr->capacity * 2 : 16;
		wr->offsets = realloc(wr->offsets, sizeof(long long) * wr->capacity);
		wr->durations = realloc(wr->durations, sizeof(int) * wr->capacity);
	}
	if (px)
		for (i = 0; i < n; i++) {
			wr->rgb[3 * i] = (unsigned char) (px[i] >> 16);
			wr->rgb[3 * i + 1] = (unsigned char) (px[i] >> 8);
			wr->rgb[3 * i + 2] = (unsigned char) px[i];
		}
	wr->offsets[wr->n] = ftello(wr->f);
	wr->durations[wr->n++] = ms;
	wr->total += ms;
	return fwrite(wr->rgb, 3, (size_t) n, wr->f) == (size_t) n ? 0 : -1;
}

typedef struct {
	unsigned char *p;
	size_t n, capacity;
} Buf;

static void put(Buf *b, const void *data, size_t n)
{
	if (b->n + n > b->capacity) {
		b->capacity = (b->n + n) * 2;
		b->p = realloc(b->p, b->capacity);
	}
	memcpy(b->p + b->n, data, n);
	b->n += n;
}

static void put32(Buf *b, unsigned v)
{
	unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
	put(b, c, 4);
}

static void put16(Buf *b, unsigned v)
{
	unsigned char c[2] = { v >> 8, v };
	put(b, c, 2);
}

static void zeros(Buf *b, size_t n)
{
	while (n--)
		put(b, "", 1);
}

static size_t open_box(Buf *b, const char *type)
{
	size_t at = b->n;
	put32(b, 0);
	put(b, type, 4);
	return at;
}

static void close_box(Buf *b, size_t at)
{
	unsigned size = (unsigned) (b->n - at);
	unsigned char c[4] = { size >> 24, size >> 16, size >> 8, size };
	memcpy(b->p + at, c, 4);
}

static void matrix(Buf *b)
{
	put32(b, 0x10000); put32(b, 0); put32(b, 0);
	put32(b, 0); put32(b, 0x10000); put32(b, 0);
	put32(b, 0); put32(b, 0); put32(b, 0x40000000);
}

static void moov(Writer *wr, Buf *b, int duration)
{
	size_t moov = open_box(b, "moov"), box, trak, mdia, minf, dinf, stbl;
	int i;
	box = open_box(b, "mvhd");
	put32(b, 0); put32(b, 0); put32(b, 0); put32(b, 1000); put32(b, duration);
	put32(b, 0x10000); put16(b, 0x100); zeros(b, 10); matrix(b); zeros(b, 24); put32(b, 2);
	close_box(b, box);
	trak = open_box(b, "trak");
	box = open_box(b, "tkhd");
	put32(b, 3); put32(b, 0); put32(b, 0); put32(b, 1); put32(b, 0); put32(b, duration);
	zeros(b, 16); matrix(b); put32(b, wr->w << 16); put32(b, wr->h << 16);
	close_box(b, box);
	mdia = open_box(b, "mdia");
	box = open_box(b, "mdhd");
	put32(b, 0); put32(b, 0); put32(b, 0); put32(b, 1000); put32(b, duration); put16(b, 0x55c4); put16(b, 0);
	close_box(b, box);
	box = open_box(b, "hdlr");
	put32(b, 0); put32(b, 0); put(b, "vide", 4); zeros(b, 13);
	close_box(b, box);
	minf = open_box(b, "minf");
	box = open_box(b, "vmhd");
	put32(b, 1); zeros(b, 8);
	close_box(b, box);
	dinf = open_box(b, "dinf");
	box = open_box(b, "dref");
	put32(b, 0); put32(b, 1); put32(b, 12); put(b, "url ", 4); put32(b, 1);
	close_box(b, box);
	close_box(b, dinf);
	stbl = open_box(b, "stbl");
	box = open_box(b, "stsd");
	put32(b, 0); put32(b, 1);
	put32(b, 86); put(b, "raw ", 4); zeros(b, 6); put16(b, 1); zeros(b, 16);
	put16(b, wr->w); put16(b, wr->h); put32(b, 0x480000); put32(b, 0x480000); put32(b, 0); put16(b, 1);
	zeros(b, 32); put16(b, 24); put16(b, 0xffff);
	close_box(b, box);
	box = open_box(b, "stts");
	put32(b, 0); put32(b, wr->n);
	for (i = 0; i < wr->n; i++) {
		put32(b, 1);
		put32(b, wr->durations[i]);
	}
	close_box(b, box);
	box = open_box(b, "stsc");
	put32(b, 0); put32(b, 1); put32(b, 1); put32(b, 1); put32(b, 1);
	close_box(b, box);
	box = open_box(b, "stsz");
	put32(b, 0); put32(b, wr->w * wr->h * 3); put32(b, wr->n);
	close_box(b, box);
	box = open_box(b, "stco");
	put32(b, 0); put32(b, wr->n);
	for (i = 0; i < wr->n; i++)
		put32(b, (unsigned) wr->offsets[i]);
	close_box(b, box);
	close_box(b, stbl);
	close_box(b, minf);
	close_box(b, mdia);
	close_box(b, trak);
	close_box(b, moov);
}

int writer_close(Writer *wr, int duration_ms, int keep)
{
	int ok = keep && !ferror(wr->f);
	if (ok) {
		Buf b = { 0 };
		long long end = ftello(wr->f);
		unsigned size = (unsigned) (end - wr->mdat);
		unsigned char c[4] = { size >> 24, size >> 16, size >> 8, size };
		moov(wr, &b, wr->n ? wr->total : duration_ms);
		ok = fwrite(b.p, 1, b.n, wr->f) == b.n && fseeko(wr->f, wr->mdat, SEEK_SET) == 0
		     && fwrite(c, 1, 4, wr->f) == 4;
		free(b.p);
	}
	if (fclose(wr->f) != 0)
		ok = 0;
	if (!ok)
		remove(wr->path);
	free(wr->path);
	free(wr->offsets);
	free(wr->durations);
	free(wr->rgb);
	free(wr);
	return ok ? 0 : -1;
}
