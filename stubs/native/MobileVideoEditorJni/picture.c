/*
 * Stand-in for the native library libMobileVideoEditorJni, not the real thing: pictures and the
 * files written. Pictures are turned in quarter turns, cut and scaled (nearest point); the MP4
 * written holds uncompressed 24-bit RGB pictures ('raw '), the one form of video the stand-ins
 * read, laid out as ftyp, mdat, moov (by the box writer common/mp4box.c), with a millisecond time
 * scale and no sound track.
 */
#include <stdlib.h>
#include <string.h>
#include "ve.h"
#include "mp4box.h"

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
	int64_t *offsets;
	int *durations;
	unsigned char *rgb;
};

Writer *writer_open(const char *path, int w, int h)
{
	Boxes head = { 0 };
	Writer *wr;
	FILE *f;
	if (w <= 0 || h <= 0 || !(f = fopen(path, "wb")))
		return NULL;
	wr = calloc(1, sizeof(Writer));
	wr->f = f;
	wr->path = strdup(path);
	wr->w = w;
	wr->h = h;
	wr->mdat = mp4_head(&head);
	wr->rgb = calloc((size_t) w * h, 3);
	mp4_write(f, &head);
	return wr;
}

int writer_frame(Writer *wr, const uint32_t *px, int ms)
{
	int i, n = wr->w * wr->h;
	if (ms <= 0)
		return 0;
	if (wr->n == wr->capacity) {
		wr->capacity = wr->capacity ? wr->capacity * 2 : 16;
		wr->offsets = realloc(wr->offsets, sizeof(int64_t) * wr->capacity);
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

int writer_close(Writer *wr, int duration_ms, int keep)
{
	int ok = keep && !ferror(wr->f);
	if (ok) {
		Boxes b = { 0 };
		long long end = ftello(wr->f);
		int duration = wr->n ? wr->total : duration_ms;
		size_t moov = mp4_moov(&b, duration, 1);
		mp4_video_track(&b, 1, wr->w, wr->h, 0, duration, wr->n, wr->offsets, wr->durations);
		box_close(&b, moov);
		ok = mp4_write(wr->f, &b) == 0 && mp4_mdat_end(wr->f, wr->mdat, end) == 0;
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
