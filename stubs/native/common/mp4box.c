/*
 * Part of the native stand-ins, not the real thing: the MP4 box writer (see mp4box.h).
 */
#include <stdlib.h>
#include <string.h>
#include "mp4box.h"

void box_put(Boxes *b, const void *data, size_t n)
{
	if (b->n + n > b->capacity) {
		b->capacity = (b->n + n) * 2 + 256;
		b->p = realloc(b->p, b->capacity);
	}
	if (data)
		memcpy(b->p + b->n, data, n);
	else
		memset(b->p + b->n, 0, n);
	b->n += n;
}

void box_u32(Boxes *b, unsigned v)
{
	unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
	box_put(b, c, 4);
}

void box_u16(Boxes *b, unsigned v)
{
	unsigned char c[2] = { v >> 8, v };
	box_put(b, c, 2);
}

size_t box_open(Boxes *b, const char *type)
{
	size_t at = b->n;
	box_u32(b, 0);
	box_put(b, type, 4);
	return at;
}

void box_close(Boxes *b, size_t at)
{
	unsigned size = (unsigned) (b->n - at);
	unsigned char c[4] = { size >> 24, size >> 16, size >> 8, size };
	memcpy(b->p + at, c, 4);
}

size_t mp4_head(Boxes *b)
{
	size_t at = box_open(b, "ftyp");
	box_put(b, "isom", 4);
	box_u32(b, 0x200);
	box_put(b, "isommp41", 8);
	box_close(b, at);
	at = box_open(b, "mdat");
	box_close(b, at);
	return at;
}

int mp4_mdat_end(FILE *f, long long mdat, long long end)
{
	unsigned size = (unsigned) (end - mdat);
	unsigned char c[4] = { size >> 24, size >> 16, size >> 8, size };
	return fseeko(f, mdat, SEEK_SET) == 0 && fwrite(c, 1, 4, f) == 4 ? 0 : -1;
}

/* the display matrix: none, or a turn of 90, 180 or 270 degrees */
static void matrix(Boxes *b, int degrees)
{
	unsigned one = 0x10000, minus = 0xFFFF0000u, a = one, c = 0, d = 0, e = one;
	if (degrees == 90) { a = 0; c = one; d = minus; e = 0; }
	if (degrees == 180) { a = minus; e = minus; }
	if (degrees == 270) { a = 0; c = minus; d = one; e = 0; }
	box_u32(b, a); box_u32(b, c); box_u32(b, 0);
	box_u32(b, d); box_u32(b, e); box_u32(b, 0);
	box_u32(b, 0); box_u32(b, 0); box_u32(b, 0x40000000);
}

size_t mp4_moov(Boxes *b, unsigned duration, int tracks)
{
	size_t moov = box_open(b, "moov"), at = box_open(b, "mvhd");
	box_u32(b, 0); box_u32(b, 0); box_u32(b, 0); box_u32(b, 1000); box_u32(b, duration);
	box_u32(b, 0x10000); box_u16(b, 0x100); box_put(b, NULL, 10); matrix(b, 0); box_put(b, NULL, 24);
	box_u32(b, tracks + 1);
	box_close(b, at);
	return moov;
}

/* opens a track's trak, mdia, minf and stbl (the sample tables follow), returned in open[] */
static void track(Boxes *b, size_t open[4], int id, int sound, int degrees, int w, int h, unsigned duration,
                  unsigned timescale, unsigned length)
{
	size_t at, dinf;
	open[0] = box_open(b, "trak");
	at = box_open(b, "tkhd");
	box_u32(b, 3); box_u32(b, 0); box_u32(b, 0); box_u32(b, id); box_u32(b, 0); box_u32(b, duration);
	box_put(b, NULL, 8); box_u16(b, 0); box_u16(b, 0); box_u16(b, sound ? 0x100 : 0); box_u16(b, 0);
	matrix(b, degrees);
	box_u32(b, (unsigned) w << 16); box_u32(b, (unsigned) h << 16);
	box_close(b, at);
	open[1] = box_open(b, "mdia");
	at = box_open(b, "mdhd");
	box_u32(b, 0); box_u32(b, 0); box_u32(b, 0); box_u32(b, timescale); box_u32(b, length);
	box_u16(b, 0x55c4); box_u16(b, 0);
	box_close(b, at);
	at = box_open(b, "hdlr");
	box_u32(b, 0); box_u32(b, 0); box_put(b, sound ? "soun" : "vide", 4); box_put(b, NULL, 13);
	box_close(b, at);
	open[2] = box_open(b, "minf");
	if (sound) {
		at = box_open(b, "smhd");
		box_u32(b, 0); box_u32(b, 0);
	} else {
		at = box_open(b, "vmhd");
		box_u32(b, 1); box_put(b, NULL, 8);
	}
	box_close(b, at);
	dinf = box_open(b, "dinf");
	at = box_open(b, "dref");
	box_u32(b, 0); box_u32(b, 1); box_u32(b, 12); box_put(b, "url ", 4); box_u32(b, 1);
	box_close(b, at);
	box_close(b, dinf);
	open[3] = box_open(b, "stbl");
}

static void end_track(Boxes *b, const size_t open[4])
{
	int i;
	for (i = 3; i >= 0; i--)
		box_close(b, open[i]);
}

/* each chunk's place in the file */
static void chunk_offsets(Boxes *b, int n, const int64_t *offsets)
{
	size_t at = box_open(b, "stco");
	int i;
	box_u32(b, 0); box_u32(b, n);
	for (i = 0; i < n; i++)
		box_u32(b, (unsigned) offsets[i]);
	box_close(b, at);
}

void mp4_video_track(Boxes *b, int id, int w, int h, int degrees, unsigned duration, int n,
                     const int64_t *offsets, const int *durations)
{
	size_t open[4], at;
	int i;
	track(b, open, id, 0, degrees, w, h, duration, 1000, duration);
	at = box_open(b, "stsd");
	box_u32(b, 0); box_u32(b, 1);
	box_u32(b, 86); box_put(b, "raw ", 4); box_put(b, NULL, 6); box_u16(b, 1); box_put(b, NULL, 16);
	box_u16(b, w); box_u16(b, h); box_u32(b, 0x480000); box_u32(b, 0x480000); box_u32(b, 0); box_u16(b, 1);
	box_put(b, NULL, 32); box_u16(b, 24); box_u16(b, 0xffff);
	box_close(b, at);
	at = box_open(b, "stts");
	box_u32(b, 0); box_u32(b, n);
	for (i = 0; i < n; i++) {
		box_u32(b, 1);
		box_u32(b, durations[i]);
	}
	box_close(b, at);
	/* a chunk for each picture */
	at = box_open(b, "stsc");
	box_u32(b, 0); box_u32(b, 1); box_u32(b, 1); box_u32(b, 1); box_u32(b, 1);
	box_close(b, at);
	at = box_open(b, "stsz");
	box_u32(b, 0); box_u32(b, w * h * 3); box_u32(b, n);
	box_close(b, at);
	chunk_offsets(b, n, offsets);
	end_track(b, open);
}

void mp4_sound_track(Boxes *b, int id, const char *format, int channels, int bits, unsigned rate,
                     unsigned frames, int chunks, const int64_t *offsets, const unsigned *lengths)
{
	size_t open[4], at;
	unsigned entries = 0;
	int i;
	track(b, open, id, 1, 0, 0, 0, (unsigned) ((long long) frames * 1000 / rate), rate, frames);
	at = box_open(b, "stsd");
	box_u32(b, 0); box_u32(b, 1);
	box_u32(b, 36); box_put(b, format, 4); box_put(b, NULL, 6); box_u16(b, 1); box_put(b, NULL, 8);
	box_u16(b, channels); box_u16(b, bits); box_u32(b, 0); box_u32(b, rate << 16);
	box_close(b, at);
	at = box_open(b, "stts");
	box_u32(b, 0); box_u32(b, 1); box_u32(b, frames); box_u32(b, 1);
	box_close(b, at);
	/* an entry for each run of chunks of the same length */
	for (i = 0; i < chunks; i++)
		if (i == 0 || lengths[i] != lengths[i - 1])
			entries++;
	at = box_open(b, "stsc");
	box_u32(b, 0); box_u32(b, entries);
	for (i = 0; i < chunks; i++)
		if (i == 0 || lengths[i] != lengths[i - 1]) {
			box_u32(b, i + 1); box_u32(b, lengths[i]); box_u32(b, 1);
		}
	box_close(b, at);
	at = box_open(b, "stsz");
	box_u32(b, 0); box_u32(b, channels * bits / 8); box_u32(b, frames);
	box_close(b, at);
	chunk_offsets(b, chunks, offsets);
	end_track(b, open);
}

int mp4_write(FILE *f, Boxes *b)
{
	int ok = fwrite(b->p, 1, b->n, f) == b->n;
	free(b->p);
	b->p = NULL;
	b->n = b->capacity = 0;
	return ok ? 0 : -1;
}
