/*
 * Part of the native stand-ins, not the real thing: the MP4 box writer that stubs/native/build
 * compiles into each library that writes MP4 files (LiveRecorder, MobileVE, MobileVideoEditorJni,
 * xpkCoreSdk). A file is laid out as ftyp, mdat (the samples), moov: mp4_head begins it, the
 * writer puts its samples into the mdat, and at the end (or after each sample) writes the moov,
 * whose tracks are uncompressed 24-bit RGB pictures ('raw ') and sound, with a millisecond time
 * scale, and sets the mdat's size.
 */
#ifndef MP4BOX_H
#define MP4BOX_H

#include <stddef.h>
#include <stdint.h>
#include <stdio.h>

/* boxes built big-endian in a growing buffer; { 0 } is empty */
typedef struct {
	unsigned char *p;
	size_t n, capacity;
} Boxes;

/* n bytes of data, or n zeros when data is NULL */
void box_put(Boxes *b, const void *data, size_t n);
void box_u32(Boxes *b, unsigned v);
void box_u16(Boxes *b, unsigned v);
/* a box's header, its size set by box_close; its place in b */
size_t box_open(Boxes *b, const char *type);
void box_close(Boxes *b, size_t at);

/* the file's start: ftyp and the header of an empty mdat; the mdat's place in b */
size_t mp4_head(Boxes *b);
/* sets the size of the mdat at mdat in f, which ends at end; 0 when written */
int mp4_mdat_end(FILE *f, long long mdat, long long end);

/* opens the moov (box_close ends it) with its mvhd: the movie lasts duration ms, tracks follow */
size_t mp4_moov(Boxes *b, unsigned duration, int tracks);
/* a track of n pictures of w x h, shown turned by degrees: picture i at offsets[i] in the file,
 * for durations[i] ms; the track lasts duration ms */
void mp4_video_track(Boxes *b, int id, int w, int h, int degrees, unsigned duration, int n,
                     const int64_t *offsets, const int *durations);
/* a track of frames sample frames of sound (channels of bits each) at rate Hz, in format ('raw '
 * unsigned 8-bit, 'sowt' 16-bit little-endian): chunk i at offsets[i], lengths[i] frames */
void mp4_sound_track(Boxes *b, int id, const char *format, int channels, int bits, unsigned rate,
                     unsigned frames, int chunks, const int64_t *offsets, const unsigned *lengths);

/* writes the boxes at f's place and empties b; 0 when written */
int mp4_write(FILE *f, Boxes *b);

#endif
