/*
 * Stand-in for the native library libMP4Metadata, not the real thing: MobileVideoEditorJNI's
 * setMP4Metadata. The converter calls it with the output file's path first and the creation time
 * (ms since 1970, as text) last; it writes that time into the file's movie header ('mvhd' creation
 * and modification times, seconds since 1904). The other tags are not written yet.
 * 1 when written, 0 when the file has no movie header, -1 when it cannot be opened.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SINCE_1904 2082844800ULL

static unsigned be32(const unsigned char *p) { return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* finds the box of the type among the boxes in [start, end): its payload's start and end */
static int find_box(FILE *f, long long start, long long end, const char *type, long long *pstart, long long *pend)
{
	unsigned char h[16];
	while (start + 8 <= end && fseeko(f, start, SEEK_SET) == 0 && fread(h, 1, 8, f) == 8) {
		unsigned long long size = be32(h);
		int hdr = 8;
		if (size == 1) {
			if (fread(h + 8, 1, 8, f) != 8)
				return 0;
			size = (unsigned long long) be32(h + 8) << 32 | be32(h + 12);
			hdr = 16;
		} else if (size == 0) {
			size = (unsigned long long) (end - start);
		}
		if (size < (unsigned long long) hdr || start + (long long) size > end)
			return 0;
		if (!memcmp(h + 4, type, 4)) {
			*pstart = start + hdr;
			*pend = start + (long long) size;
			return 1;
		}
		start += (long long) size;
	}
	return 0;
}

static void put_be(unsigned char *p, unsigned long long v, int n)
{
	int i;
	for (i = n - 1; i >= 0; i--, v >>= 8)
		p[i] = (unsigned char) v;
}

JNIEXPORT jint JNICALL Java_com_rd_kx_MobileVideoEditorJNI_setMP4Metadata(JNIEnv *env, jclass cls, jstring jpath, jstring artist,
		jstring album, jstring genre, jstring comment, jstring lyrics, jstring artwork, jstring creation)
{
	const char *path, *ct;
	long long moov_s, moov_e, mvhd_s, mvhd_e, size;
	unsigned long long seconds;
	unsigned char head[20];
	int ret = 0;
	FILE *f;
	if (!jpath || !creation)
		return -1;
	ct = (*env)->GetStringUTFChars(env, creation, NULL);
	seconds = strtoull(ct, NULL, 10) / 1000 + SINCE_1904;
	(*env)->ReleaseStringUTFChars(env, creation, ct);
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	f = fopen(path, "r+b");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!f)
		return -1;
	fseeko(f, 0, SEEK_END);
	size = ftello(f);
	if (find_box(f, 0, size, "moov", &moov_s, &moov_e) && find_box(f, moov_s, moov_e, "mvhd", &mvhd_s, &mvhd_e)
	    && mvhd_e - mvhd_s >= 20 && fseeko(f, mvhd_s, SEEK_SET) == 0 && fread(head, 1, 20, f) == 20) {
		/* version 1 holds 64-bit times after its 4 bytes of version and flags, version 0 32-bit ones */
		int v1 = head[0] == 1, n = v1 ? 8 : 4;
		put_be(head + 4, seconds, n);
		put_be(head + 4 + n, seconds, n);
		ret = fseeko(f, mvhd_s, SEEK_SET) == 0 && fwrite(head, 1, 4 + 2 * n, f) == (size_t) (4 + 2 * n);
	}
	if (fclose(f) != 0)
		ret = -1;
	return ret;
}
