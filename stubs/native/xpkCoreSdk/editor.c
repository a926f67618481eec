/*
 * Stand-in for the editing engine's native library (xpkCoreSdk), not the real thing: the natives
 * of EnhanceVideoEditor. It lays the media objects out on a timeline (pictures and videos without
 * a timeline of their own one after another, a transition's two clips over the end of the one and
 * the start of the next, everything with a timeline on top), plays it on a clock, draws the frame
 * of any time into a Bitmap and exports it at ten times real time. A frame is drawn plainly: each
 * clip's picture (a video's uncompressed frame, a decoded picture, or its colour) turned and
 * mirrored as set, cut to its source rect (a video without one: to its crop regions, the window
 * moving from each to the next over their times), moved from its first rect to its second over its time,
 * faded in and out over its offsets, and black and white (filter 1) or sepia (2). Sound is kept,
 * not played; an export of a timeline with sound gets a silent sound track. The events reach Java through postEventFromNative: prepared, video size and errors
 * from the calling thread, completion from the clock's thread, the export's start and end from
 * its own thread.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <time.h>
#include <unistd.h>
#include "xpk.h"

enum { TYPE_IMAGE = 0, TYPE_VIDEO = 1, TYPE_TRANSITION = 2, TYPE_AUDIO = 3, TYPE_GROUP = 4, TYPE_SUBTITLE = 5, TYPE_FRAMES = 6 };
enum { EVENT_PREPARED = 1, EVENT_COMPLETED = 2, EVENT_VIDEO_SIZE = 5, EVENT_ERROR = 100, EVENT_SAVE = 200,
       SAVE_START = 101, SAVE_END = 102, EVENT_DECODE = 300, CANCELLED = -8 };

typedef struct Item {
	jobject ref;
	jlong handle;
	struct Item *next;
} Item;

typedef struct Cached {
	char *path;
	Frame picture;
	Media media;
	int opened;
	struct Cached *next;
} Cached;

typedef struct {
	jobject weak, renderer;
	jclass cls;
	jmethodID post;
	pthread_mutex_t mu, decode;
	pthread_cond_t cv;
	Item *media, *audio;
	Cached *cache;
	int vw, vh, duration, playing, looping, quit, users;
	double base, started;
	pthread_t clock, saver;
	int has_saver, settings[20];
	volatile int saving, cancel, progress;
	char *path;
} Editor;

/* one media object's values */
typedef struct {
	int type, duration, cl_start, cl_end, tl_start, tl_end, off_in, off_out, ev_out, id;
	int filter, speed, rotate, flip, w, h, has_color;
	uint32_t color;
	jlong crop, out, src, handle;
	char path[1024];
	jlong clips[2], children[64];
	int nclips, nchildren;
} Obj;

/* an object's place on the timeline: shown over [t0, t1), its own time 0 at base */
typedef struct {
	Obj o;
	int t0, t1, base;
} Slot;

typedef struct {
	int l, t, r, b;
} Rect;

static jfieldID context_field;
/* guards the hand-over of an editor between a snapshot taker and release */
static pthread_mutex_t editors = PTHREAD_MUTEX_INITIALIZER;

static double now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static Editor *get(JNIEnv *env, jobject thiz)
{
	return (Editor *) (intptr_t) (*env)->GetLongField(env, thiz, context_field);
}

/* the editor, kept from release until letgo (snapshots come from other threads) */
static Editor *hold(JNIEnv *env, jobject thiz)
{
	Editor *e;
	pthread_mutex_lock(&editors);
	if ((e = get(env, thiz))) {
		pthread_mutex_lock(&e->mu);
		e->users++;
		pthread_mutex_unlock(&e->mu);
	}
	pthread_mutex_unlock(&editors);
	return e;
}

static void letgo(Editor *e)
{
	pthread_mutex_lock(&e->mu);
	e->users--;
	pthread_cond_broadcast(&e->cv);
	pthread_mutex_unlock(&e->mu);
}

static jobject post(JNIEnv *env, Editor *e, int what, int a1, int a2, jobject obj)
{
	jobject r = (*env)->CallStaticObjectMethod(env, e->cls, e->post, e->weak, what, a1, a2, obj);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		r = NULL;
	}
	return r;
}

static int read_obj(jlong handle, Obj *o)
{
	Store *s;
	const jbyte *bytes;
	int n, i;
	jlong size;
	memset(o, 0, sizeof(*o));
	xpk_lock();
	if (!(s = store_live(handle))) {
		xpk_unlock();
		return -1;
	}
	o->handle = handle;
	o->type = (int) store_long(s, K_DATA);
	o->id = (int) store_long(s, K_CREATE);
	o->duration = (int) store_long(s, K_DURATION);
	o->cl_start = (int) store_long(s, K_CL_START);
	o->cl_end = (int) store_long(s, K_CL_END);
	o->tl_start = (int) store_long(s, K_TL_START);
	o->tl_end = (int) store_long(s, K_TL_END);
	o->off_in = (int) store_long(s, K_OFFSET_IN);
	o->off_out = (int) store_long(s, K_OFFSET_OUT);
	o->ev_out = (int) store_long(s, K_EVENT_OUT);
	o->filter = (int) store_long(s, K_FILTER);
	o->speed = (int) store_long(s, K_SPEED);
	o->rotate = (int) store_long(s, K_ROTATE);
	o->flip = (int) store_long(s, K_FLIP);
	o->crop = store_long(s, K_CROP_RECT);
	o->out = store_long(s, K_OUT_RECT);
	o->src = store_long(s, K_SOURCE_RECT);
	size = store_long(s, K_SIZE);
	o->w = (int) (size >> 32);
	o->h = (int) (size & 0xffffffff);
	if (o->rotate % 180) {
		o->w = o->h;
		o->h = (int) (size >> 32);
	}
	if (o->type == TYPE_VIDEO)
		o->rotate += (int) store_long(s, K_PENDING_ROTATE);
	bytes = store_bytes(s, K_DATA, &n);
	if (bytes && n == 4) {
		o->has_color = 1;
		o->color = (uint8_t) bytes[0] | (uint8_t) bytes[1] << 8 | (uint8_t) bytes[2] << 16 | (uint32_t) (uint8_t) bytes[3] << 24;
	}
	bytes = store_bytes(s, K_PATHS, &n);
	if (bytes && n < (int) sizeof(o->path))
		memcpy(o->path, bytes, n);
	o->nclips = store_count(s, A_TRANSITION_CLIPS) >= 2 ? 2 : 0;
	for (i = 0; i < o->nclips; i++)
		o->clips[i] = store_at(s, A_TRANSITION_CLIPS, i);
	for (i = 0; i < store_count(s, A_GROUP_CHILDREN) && i < 64; i++)
		o->children[o->nchildren++] = store_at(s, A_GROUP_CHILDREN, i);
	xpk_unlock();
	return 0;
}

/* a transition's second clip shows the picture of its frame path (ImageObject.setFramePath) when it has one */
static void frame_path(jlong handle, Obj *o)
{
	Store *s;
	const jbyte *bytes;
	int n;
	xpk_lock();
	if ((s = store_live(handle)) && (bytes = store_bytes(s, K_PATHS + 1, &n)) && n > 0 && n < (int) sizeof(o->path)) {
		memcpy(o->path, bytes, n);
		o->path[n] = 0;
		o->type = TYPE_FRAMES;
	}
	xpk_unlock();
}

/* as MediaObject.getRemainingDuration: the clip's length, in playback time for a video */
static int length(const Obj *o)
{
	int len = (o->cl_end ? o->cl_end : o->duration) - o->cl_start;
	if (o->type == TYPE_VIDEO && o->speed > 0)
		len = (int) (len * 100.0 / o->speed);
	return len > 0 ? len : 0;
}

static int visual(int type)
{
	return type == TYPE_IMAGE || type == TYPE_VIDEO || type == TYPE_SUBTITLE || type == TYPE_FRAMES;
}

static void add(Slot **slots, int *n, const Obj *o, int t0, int t1, int base)
{
	*slots = realloc(*slots, (*n + 1) * sizeof(Slot));
	(*slots)[*n].o = *o;
	(*slots)[*n].t0 = t0;
	(*slots)[*n].t1 = t1;
	(*slots)[(*n)++].base = base;
}

/* returns the timeline's duration; the slots when asked for */
static int layout(Editor *e, Slot **out, int *count)
{
	Slot *slots = NULL;
	Obj *objs, a, b, c;
	Item *it;
	int n = 0, m = 0, ns = 0, i, k, pos = 0, in = 0, total;
	pthread_mutex_lock(&e->mu);
	for (it = e->media; it; it = it->next)
		n++;
	objs = calloc(n ? n : 1, sizeof(Obj));
	for (it = e->media; it; it = it->next)
		if (read_obj(it->handle, &objs[m]) == 0)
			m++;
	pthread_mutex_unlock(&e->mu);
	for (i = 0; i < m; i++) {
		Obj *o = &objs[i];
		int len = length(o), cut = 0;
		if ((o->type != TYPE_IMAGE && o->type != TYPE_VIDEO) || o->tl_end > 0)
			continue;
		for (k = 0; o->ev_out && k < m; k++)
			if (objs[k].type == TYPE_TRANSITION && objs[k].id == o->ev_out && objs[k].nclips == 2
			    && read_obj(objs[k].clips[0], &a) == 0 && read_obj(objs[k].clips[1], &b) == 0) {
				frame_path(objs[k].clips[1], &b);
				cut = length(&a) < length(&b) ? length(&a) : length(&b);
				if (cut > len - in)
					cut = len - in > 0 ? len - in : 0;
				break;
			}
		add(&slots, &ns, o, pos + in, pos + len - cut, pos);
		if (cut > 0) {
			add(&slots, &ns, &a, pos + len - cut, pos + len, pos + len - cut);
			add(&slots, &ns, &b, pos + len - cut, pos + len, pos + len - cut);
		}
		pos += len - cut;
		in = cut;
	}
	total = pos;
	for (i = 0; i < m; i++) {
		Obj *o = &objs[i];
		if (visual(o->type) && o->tl_end > 0) {
			add(&slots, &ns, o, o->tl_start, o->tl_end, o->tl_start);
			total = o->tl_end > total ? o->tl_end : total;
		}
		for (k = 0; o->type == TYPE_GROUP && k < o->nchildren; k++)
			if (read_obj(o->children[k], &c) == 0 && visual(c.type)) {
				add(&slots, &ns, &c, o->tl_start + c.tl_start, o->tl_start + c.tl_end, o->tl_start + c.tl_start);
				total = o->tl_start + c.tl_end > total ? o->tl_start + c.tl_end : total;
			}
	}
	free(objs);
	if (out) {
		*out = slots;
		*count = ns;
	} else {
		free(slots);
	}
	return total;
}

static int timeline_duration(Editor *e)
{
	int duration = layout(e, NULL, NULL);
	pthread_mutex_lock(&e->mu);
	e->duration = duration;
	pthread_mutex_unlock(&e->mu);
	return duration;
}

static int bitmap_int(JNIEnv *env, jobject bmp, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	int v = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, name, "()I"));
	(*env)->DeleteLocalRef(env, c);
	return v;
}

/* reads (get) or writes the Bitmap's pixels through getPixels / setPixels */
static int bitmap_pixels(JNIEnv *env, jobject bmp, Frame *f, int get)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, c, get ? "getPixels" : "setPixels", "([IIIIIII)V");
	jintArray a = (*env)->NewIntArray(env, f->w * f->h);
	if (!get)
		(*env)->SetIntArrayRegion(env, a, 0, f->w * f->h, (jint *) f->px);
	(*env)->CallVoidMethod(env, bmp, m, a, 0, f->w, 0, 0, f->w, f->h);
	if (get)
		(*env)->GetIntArrayRegion(env, a, 0, f->w * f->h, (jint *) f->px);
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, c);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return 0;
}

static Cached *cached(Editor *e, const char *path)
{
	Cached *c;
	pthread_mutex_lock(&e->mu);
	for (c = e->cache; c && strcmp(c->path, path); c = c->next)
		;
	if (!c) {
		c = calloc(1, sizeof(Cached));
		c->path = strdup(path);
		c->next = e->cache;
		e->cache = c;
	}
	pthread_mutex_unlock(&e->mu);
	return c;
}

/* the picture an object shows at its own time ms; *owned when the caller frees it */
static int source(JNIEnv *env, Editor *e, const Obj *o, int ms, Frame *f, int *owned)
{
	static uint32_t gray = 0xff808080;
	Cached *c;
	jobject bmp, path;
	*owned = 0;
	if (o->has_color) {
		f->w = f->h = 1;
		f->px = (uint32_t *) &o->color;
		return 0;
	}
	if (!o->path[0] || !e)
		return -1;
	c = cached(e, o->path);
	if (o->type == TYPE_VIDEO || o->type == TYPE_FRAMES) {
		if (!c->opened)
			c->opened = media_open(o->path, &c->media) == 0 ? 1 : -1;
		if (c->opened > 0 && c->media.has_video) {
			if (media_frame(o->path, &c->media, ms, f) == 0) {
				*owned = 1;
				return 0;
			}
			f->w = f->h = 1;
			f->px = &gray;
			return 0;
		}
	}
	if (!c->picture.px) {
		/* the editor keeps one decoded Bitmap and recycles it at the next decode: one thread at a time */
		pthread_mutex_lock(&e->decode);
		path = (*env)->NewStringUTF(env, o->path);
		bmp = post(env, e, EVENT_DECODE, e->vw, e->vh, path);
		(*env)->DeleteLocalRef(env, path);
		if (!bmp) {
			pthread_mutex_unlock(&e->decode);
			return -1;
		}
		f->w = bitmap_int(env, bmp, "getWidth");
		f->h = bitmap_int(env, bmp, "getHeight");
		f->px = malloc(sizeof(uint32_t) * (f->w * f->h > 0 ? f->w * f->h : 1));
		if (f->w <= 0 || f->h <= 0 || bitmap_pixels(env, bmp, f, 1) < 0) {
			free(f->px);
			(*env)->DeleteLocalRef(env, bmp);
			pthread_mutex_unlock(&e->decode);
			return -1;
		}
		(*env)->DeleteLocalRef(env, bmp);
		pthread_mutex_unlock(&e->decode);
		pthread_mutex_lock(&e->mu);
		if (!c->picture.px)
			c->picture = *f;
		else
			free(f->px);
		pthread_mutex_unlock(&e->mu);
	}
	*f = c->picture;
	return 0;
}

/* as MediaObject.unpackRect */
static Rect unpack(jlong v)
{
	int e[4], i;
	for (i = 0; i < 4; i++) {
		e[i] = (int) (v >> (16 * i) & 0xffff);
		if (e[i] > 0x7fff)
			e[i] -= 0xffff;
	}
	return (Rect) { e[0], e[1], e[2], e[3] };
}

static int empty(Rect r) { return r.l >= r.r || r.t >= r.b; }

/* as MediaObject.packRect */
static jlong pack(Rect r)
{
	int e[4] = { r.l, r.t, r.r, r.b }, i;
	jlong v = 0;
	for (i = 0; i < 4; i++)
		v |= (jlong) (e[i] < 0 ? e[i] + 0xffff : e[i]) << (16 * i);
	return v;
}

/*
 * A video's crop regions (VideoObject.addRegion: rects, and the times from which they apply) give
 * its source rect at its own time ms: the window moves from each region to the next over the time
 * between them. 0 without regions.
 */
static jlong region_at(jlong handle, int ms)
{
	Store *s;
	jlong v = 0;
	int n, i;
	xpk_lock();
	if ((s = store_live(handle)) && (n = store_count(s, REGION_RECTS)) > 0 && store_count(s, REGION_TIMES) >= n) {
		for (i = 0; i + 1 < n && store_at(s, REGION_TIMES, i + 1) <= ms; i++)
			;
		v = store_at(s, REGION_RECTS, i);
		if (i + 1 < n && ms > store_at(s, REGION_TIMES, i)) {
			Rect a = unpack(v), b = unpack(store_at(s, REGION_RECTS, i + 1));
			double t0 = (double) store_at(s, REGION_TIMES, i), p = (ms - t0) / ((double) store_at(s, REGION_TIMES, i + 1) - t0);
			v = pack((Rect) { (int) (a.l + (b.l - a.l) * p), (int) (a.t + (b.t - a.t) * p), (int) (a.r + (b.r - a.r) * p),
			                  (int) (a.b + (b.b - a.b) * p) });
		}
	}
	xpk_unlock();
	return v;
}

static uint32_t filtered(uint32_t p, int filter)
{
	int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff, y;
	if (filter == 1) {
		y = (r * 77 + g * 150 + b * 29) >> 8;
		r = g = b = y;
	} else if (filter == 2) {
		y = (r * 393 + g * 769 + b * 189) / 1000;
		g = (r * 349 + g * 686 + b * 168) / 1000;
		b = (r * 272 + g * 534 + b * 131) / 1000;
		r = y > 255 ? 255 : y;
		g = g > 255 ? 255 : g;
	}
	return (p & 0xff000000u) | r << 16 | g << 8 | b;
}

/* draws src as the object o shows it, p of the way through its time, onto dst scaled by sx, sy */
static void draw(Frame *dst, const Frame *src, const Obj *o, int vw, int vh, double sx, double sy, double p, double alpha)
{
	Rect a = unpack(o->crop), b = unpack(o->out), s = unpack(o->src);
	int rot = ((o->rotate % 360) + 360) % 360 / 90 * 90;
	int dw = rot % 180 ? src->h : src->w, dh = rot % 180 ? src->w : src->h;
	double l, t, r, bt, fx, fy;
	int x, y;
	if (empty(a))
		a = (Rect) { 0, 0, vw, vh };
	if (empty(b))
		b = a;
	l = (a.l + (b.l - a.l) * p) * sx;
	t = (a.t + (b.t - a.t) * p) * sy;
	r = (a.r + (b.r - a.r) * p) * sx;
	bt = (a.b + (b.b - a.b) * p) * sy;
	fx = o->w > 0 ? (double) dw / o->w : 1;
	fy = o->h > 0 ? (double) dh / o->h : 1;
	if (empty(s))
		s = (Rect) { 0, 0, o->w > 0 ? o->w : dw, o->h > 0 ? o->h : dh };
	for (y = t > 0 ? (int) t : 0; y < bt && y < dst->h; y++)
		for (x = l > 0 ? (int) l : 0; x < r && x < dst->w; x++) {
			double u = (x + 0.5 - l) / (r - l), v = (y + 0.5 - t) / (bt - t);
			int ix, iy, px, py;
			uint32_t c, d;
			double k;
			if (u < 0 || u >= 1 || v < 0 || v >= 1)
				continue;
			ix = (int) ((s.l + u * (s.r - s.l)) * fx);
			iy = (int) ((s.t + v * (s.b - s.t)) * fy);
			if (o->flip == 1)
				ix = dw - 1 - ix;
			ix = ix < 0 ? 0 : ix >= dw ? dw - 1 : ix;
			iy = iy < 0 ? 0 : iy >= dh ? dh - 1 : iy;
			px = rot == 0 ? ix : rot == 90 ? iy : rot == 180 ? src->w - 1 - ix : src->w - 1 - iy;
			py = rot == 0 ? iy : rot == 90 ? src->h - 1 - ix : rot == 180 ? src->h - 1 - iy : ix;
			c = filtered(src->px[py * src->w + px], o->filter);
			k = alpha * (c >> 24) / 255.0;
			d = dst->px[y * dst->w + x];
			dst->px[y * dst->w + x] = 0xff000000u
				| (uint32_t) ((c >> 16 & 0xff) * k + (d >> 16 & 0xff) * (1 - k)) << 16
				| (uint32_t) ((c >> 8 & 0xff) * k + (d >> 8 & 0xff) * (1 - k)) << 8
				| (uint32_t) ((c & 0xff) * k + (d & 0xff) * (1 - k));
		}
}

/* the timeline's frame at ms, into dst; -1 with nothing to show */
static int compose(JNIEnv *env, Editor *e, int ms, Frame *dst)
{
	Slot *slots;
	int n, i, total = layout(e, &slots, &n), vw = e->vw > 0 ? e->vw : dst->w, vh = e->vh > 0 ? e->vh : dst->h;
	for (i = 0; i < dst->w * dst->h; i++)
		dst->px[i] = 0xff000000u;
	if (ms >= total)
		ms = total - 1;
	for (i = 0; i < n; i++) {
		Slot *s = &slots[i];
		Obj *o = &s->o;
		Frame f = { 0 };
		int owned, own = ms - s->base, span = s->t1 - s->t0;
		double alpha = 1;
		if (ms < s->t0 || ms >= s->t1)
			continue;
		if (o->type == TYPE_VIDEO && o->speed > 0)
			own = (int) (own * o->speed / 100.0);
		if (source(env, e, o, o->cl_start + own, &f, &owned) < 0)
			continue;
		if (o->type == TYPE_VIDEO && empty(unpack(o->src)))
			o->src = region_at(o->handle, ms - s->base);
		if (o->off_in > 0 && ms - s->t0 < o->off_in)
			alpha *= (double) (ms - s->t0) / o->off_in;
		if (o->off_out > 0 && s->t1 - ms < o->off_out)
			alpha *= (double) (s->t1 - ms) / o->off_out;
		draw(dst, &f, o, vw, vh, (double) dst->w / vw, (double) dst->h / vh,
		     span > 0 ? (double) (ms - s->t0) / span : 0, alpha);
		if (owned)
			free(f.px);
	}
	free(slots);
	return total > 0 ? 0 : -1;
}

static double position(Editor *e)
{
	double pos = e->playing ? e->base + now_ms() - e->started : e->base;
	return pos < 0 ? 0 : pos > e->duration ? e->duration : pos;
}

static void *clock_main(void *arg)
{
	Editor *e = arg;
	JNIEnv *env = xpk_attach();
	pthread_mutex_lock(&e->mu);
	while (!e->quit) {
		double left = e->duration - position(e);
		if (!e->playing) {
			pthread_cond_wait(&e->cv, &e->mu);
		} else if (left <= 0 && e->looping) {
			e->base = 0;
			e->started = now_ms();
		} else if (left <= 0) {
			e->playing = 0;
			e->base = e->duration;
			pthread_mutex_unlock(&e->mu);
			post(env, e, EVENT_COMPLETED, 0, 0, NULL);
			pthread_mutex_lock(&e->mu);
		} else {
			struct timespec ts;
			clock_gettime(CLOCK_MONOTONIC, &ts);
			ts.tv_sec += (time_t) (left / 1000);
			ts.tv_nsec += (long) ((left - (long) (left / 1000) * 1000) * 1e6) + 1000000;
			ts.tv_sec += ts.tv_nsec / 1000000000;
			ts.tv_nsec %= 1000000000;
			pthread_cond_timedwait(&e->cv, &e->mu, &ts);
		}
	}
	pthread_mutex_unlock(&e->mu);
	xpk_detach();
	return NULL;
}

/* whether the timeline has sound: music or other sound among its objects, or sound handed to it */
static int sound(Editor *e)
{
	Item *it;
	Obj o;
	int found;
	pthread_mutex_lock(&e->mu);
	found = e->audio != NULL;
	for (it = e->media; it && !found; it = it->next)
		found = read_obj(it->handle, &o) == 0 && o.type == TYPE_AUDIO;
	pthread_mutex_unlock(&e->mu);
	return found;
}

/* the export: one sample a second (as long as the picture changes), at ten times real time */
static int save(JNIEnv *env, Editor *e)
{
	int w = e->settings[5], h = e->settings[6], fps = e->settings[4] > 0 ? e->settings[4] : 15;
	int total = layout(e, NULL, NULL), frames, i, held = -1, next = 0, ret = 0;
	Frame cur = { w, h }, prev = { w, h };
	Writer *wr;
	if (total <= 0 || w <= 0 || h <= 0)
		return -1;
	if (!(wr = writer_open(e->path, w, h)))
		return -2;
	cur.px = malloc(sizeof(uint32_t) * w * h);
	prev.px = malloc(sizeof(uint32_t) * w * h);
	frames = (int) ((int64_t) total * fps / 1000);
	for (i = 0; i <= frames && ret == 0; i++) {
		int t = (int) ((int64_t) i * 1000 / fps);
		if (e->cancel)
			ret = CANCELLED;
		else if (t < total && t >= next) {
			next += 1000;
			compose(env, e, t, &cur);
			if (held < 0 || memcmp(cur.px, prev.px, sizeof(uint32_t) * w * h)) {
				if (held >= 0 && writer_frame(wr, prev.px, t - held) < 0)
					ret = -2;
				memcpy(prev.px, cur.px, sizeof(uint32_t) * w * h);
				held = t;
			}
		}
		e->progress = frames ? i * 100 / frames : 100;
		usleep(100000 / fps);
	}
	if (ret == 0 && writer_frame(wr, prev.px, total - held) < 0)
		ret = -2;
	if (writer_close(wr, ret == 0 ? total : -1, sound(e)) < 0 && ret == 0)
		ret = -2;
	if (ret < 0)
		remove(e->path);
	free(cur.px);
	free(prev.px);
	return ret;
}

static void *save_main(void *arg)
{
	Editor *e = arg;
	JNIEnv *env = xpk_attach();
	int result;
	post(env, e, EVENT_SAVE, SAVE_START, 0, NULL);
	result = save(env, e);
	e->saving = 0;
	post(env, e, EVENT_SAVE, SAVE_END, result, NULL);
	xpk_detach();
	return NULL;
}

static void clear(JNIEnv *env, Item **list)
{
	while (*list) {
		Item *it = *list;
		*list = it->next;
		(*env)->DeleteGlobalRef(env, it->ref);
		free(it);
	}
}

static int append(JNIEnv *env, Editor *e, Item **list, jobject obj)
{
	Item *it = calloc(1, sizeof(Item)), **end;
	xpk_init_handle_field(env, (*env)->GetObjectClass(env, obj));
	it->ref = (*env)->NewGlobalRef(env, obj);
	it->handle = (*env)->GetLongField(env, obj, xpk_handle_field);
	pthread_mutex_lock(&e->mu);
	for (end = list; *end; end = &(*end)->next)
		;
	*end = it;
	pthread_mutex_unlock(&e->mu);
	return 0;
}

#define EDITOR(name) Java_com_rd_xpk_editor_EnhanceVideoEditor_native_1##name

JNIEXPORT void JNICALL EDITOR(init)(JNIEnv *env, jclass cls, jboolean log, jstring tag, jobjectArray paths, jobject assets)
{
	(*env)->GetJavaVM(env, &xpk_vm);
}

JNIEXPORT void JNICALL EDITOR(setup)(JNIEnv *env, jobject thiz, jobject weak, jobject assets)
{
	Editor *e = calloc(1, sizeof(Editor));
	jclass cls = (*env)->GetObjectClass(env, thiz);
	pthread_condattr_t attr;
	(*env)->GetJavaVM(env, &xpk_vm);
	context_field = (*env)->GetFieldID(env, cls, "m_lNativeContext", "J");
	e->cls = (*env)->NewGlobalRef(env, cls);
	e->post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
	                                    "(Ljava/lang/Object;IIILjava/lang/Object;)Ljava/lang/Object;");
	e->weak = (*env)->NewGlobalRef(env, weak);
	pthread_mutex_init(&e->mu, NULL);
	pthread_mutex_init(&e->decode, NULL);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&e->cv, &attr);
	pthread_create(&e->clock, NULL, clock_main, e);
	(*env)->SetLongField(env, thiz, context_field, (jlong) (intptr_t) e);
}

JNIEXPORT void JNICALL EDITOR(release)(JNIEnv *env, jobject thiz)
{
	Editor *e;
	Cached *c;
	pthread_mutex_lock(&editors);
	e = get(env, thiz);
	if (e)
		(*env)->SetLongField(env, thiz, context_field, 0);
	pthread_mutex_unlock(&editors);
	if (!e)
		return;
	pthread_mutex_lock(&e->mu);
	e->quit = e->cancel = 1;
	pthread_cond_broadcast(&e->cv);
	while (e->users > 0)
		pthread_cond_wait(&e->cv, &e->mu);
	pthread_mutex_unlock(&e->mu);
	pthread_join(e->clock, NULL);
	if (e->has_saver)
		pthread_join(e->saver, NULL);
	clear(env, &e->media);
	clear(env, &e->audio);
	while ((c = e->cache)) {
		e->cache = c->next;
		free(c->path);
		free(c->picture.px);
		media_free(&c->media);
		free(c);
	}
	if (e->renderer)
		(*env)->DeleteGlobalRef(env, e->renderer);
	(*env)->DeleteGlobalRef(env, e->weak);
	(*env)->DeleteGlobalRef(env, e->cls);
	pthread_cond_destroy(&e->cv);
	pthread_mutex_destroy(&e->mu);
	pthread_mutex_destroy(&e->decode);
	free(e->path);
	free(e);
}

JNIEXPORT void JNICALL EDITOR(finalize)(JNIEnv *env, jobject thiz)
{
	EDITOR(release)(env, thiz);
}

JNIEXPORT jint JNICALL EDITOR(addDataSource)(JNIEnv *env, jobject thiz, jobject obj)
{
	Editor *e = get(env, thiz);
	return e && obj ? append(env, e, &e->media, obj) : -1;
}

/* a null object empties the sound list */
JNIEXPORT jint JNICALL EDITOR(addAudioSource)(JNIEnv *env, jobject thiz, jobject obj, jboolean loop)
{
	Editor *e = get(env, thiz);
	if (!e)
		return -1;
	if (obj)
		return append(env, e, &e->audio, obj);
	pthread_mutex_lock(&e->mu);
	clear(env, &e->audio);
	pthread_mutex_unlock(&e->mu);
	return 0;
}

JNIEXPORT void JNICALL EDITOR(setRenderer)(JNIEnv *env, jobject thiz, jobject renderer)
{
	Editor *e = get(env, thiz);
	if (!e)
		return;
	if (e->renderer)
		(*env)->DeleteGlobalRef(env, e->renderer);
	e->renderer = renderer ? (*env)->NewGlobalRef(env, renderer) : NULL;
}

JNIEXPORT jint JNICALL EDITOR(setAutoRepeat)(JNIEnv *env, jobject thiz, jboolean loop)
{
	Editor *e = get(env, thiz);
	if (!e)
		return -1;
	pthread_mutex_lock(&e->mu);
	e->looping = loop;
	pthread_cond_broadcast(&e->cv);
	pthread_mutex_unlock(&e->mu);
	return 0;
}

JNIEXPORT jint JNICALL EDITOR(prepare)(JNIEnv *env, jobject thiz, jint w, jint h, jboolean texture)
{
	Editor *e = get(env, thiz);
	if (!e)
		return -1;
	e->vw = w;
	e->vh = h;
	return timeline_duration(e) > 0 ? 0 : -1;
}

/* EnhancePlaybackView hands its looping in the flag (EnhancePlaybackView.start) */
JNIEXPORT void JNICALL EDITOR(prepareAsync)(JNIEnv *env, jobject thiz, jint w, jint h, jboolean texture)
{
	Editor *e = get(env, thiz);
	if (!e)
		return;
	EDITOR(setAutoRepeat)(env, thiz, texture);
	if (EDITOR(prepare)(env, thiz, w, h, texture) < 0) {
		post(env, e, EVENT_ERROR, -1, 0, NULL);
		return;
	}
	post(env, e, EVENT_VIDEO_SIZE, w, h, NULL);
	post(env, e, EVENT_PREPARED, 0, 0, NULL);
}

static void set_clock(Editor *e, int playing, double base)
{
	pthread_mutex_lock(&e->mu);
	e->playing = playing;
	e->base = base;
	e->started = now_ms();
	pthread_cond_broadcast(&e->cv);
	pthread_mutex_unlock(&e->mu);
}

JNIEXPORT void JNICALL EDITOR(start)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	if (e && timeline_duration(e) > 0)
		set_clock(e, 1, position(e));
}

JNIEXPORT void JNICALL EDITOR(pause)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	if (e)
		set_clock(e, 0, position(e));
}

JNIEXPORT void JNICALL EDITOR(stop)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	if (e)
		set_clock(e, 0, 0);
}

JNIEXPORT void JNICALL EDITOR(reset)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	if (!e)
		return;
	pthread_mutex_lock(&e->mu);
	clear(env, &e->media);
	clear(env, &e->audio);
	e->duration = 0;
	pthread_mutex_unlock(&e->mu);
	set_clock(e, 0, 0);
}

JNIEXPORT void JNICALL EDITOR(seekTo)(JNIEnv *env, jobject thiz, jint ms)
{
	Editor *e = get(env, thiz);
	if (e) {
		timeline_duration(e);
		set_clock(e, e->playing, ms < 0 ? 0 : ms > e->duration ? e->duration : ms);
	}
}

JNIEXPORT jboolean JNICALL EDITOR(isPlaying)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	return e && e->playing;
}

JNIEXPORT jint JNICALL EDITOR(getCurrentPosition)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	int pos = 0;
	if (e) {
		pthread_mutex_lock(&e->mu);
		pos = (int) position(e);
		pthread_mutex_unlock(&e->mu);
	}
	return pos;
}

JNIEXPORT jint JNICALL EDITOR(getDuration)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	return e ? timeline_duration(e) : 0;
}

/* mode 0 readies the snapshots, mode 1 draws the frame at ms into the Bitmap */
JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_EnhanceVideoEditor_native_1getSnapshot__IILandroid_graphics_Bitmap_2(JNIEnv *env, jobject thiz, jint mode, jint ms, jobject bmp)
{
	Editor *e = hold(env, thiz);
	Frame f;
	int ret = -1;
	if (!e)
		return -1;
	if (timeline_duration(e) <= 0)
		ret = -1;
	else if (mode == 0)
		ret = 0;
	else if (bmp && (f.w = bitmap_int(env, bmp, "getWidth")) > 0 && (f.h = bitmap_int(env, bmp, "getHeight")) > 0) {
		f.px = malloc(sizeof(uint32_t) * f.w * f.h);
		ret = compose(env, e, ms, &f);
		if (ret == 0)
			ret = bitmap_pixels(env, bmp, &f, 0);
		free(f.px);
	}
	letgo(e);
	return ret;
}

/* the frame of a video file at ms, as it is displayed, stretched over the Bitmap */
JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_EnhanceVideoEditor_native_1getSnapshot__Ljava_lang_String_2Landroid_graphics_Bitmap_2IZ(JNIEnv *env, jclass cls, jstring jpath, jobject bmp, jint ms, jboolean key)
{
	static uint32_t gray = 0xff808080;
	const char *path;
	Media m;
	Frame src = { 1, 1, &gray }, dst;
	Obj o;
	int ret = -1, read = 0;
	if (!jpath || !bmp)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (media_open(path, &m) == 0 && m.has_video) {
		read = media_frame(path, &m, ms, &src) == 0;
		memset(&o, 0, sizeof(o));
		o.rotate = m.rotation;
		dst.w = bitmap_int(env, bmp, "getWidth");
		dst.h = bitmap_int(env, bmp, "getHeight");
		if (dst.w > 0 && dst.h > 0) {
			dst.px = calloc(dst.w * dst.h, sizeof(uint32_t));
			draw(&dst, &src, &o, dst.w, dst.h, 1, 1, 0, 1);
			ret = bitmap_pixels(env, bmp, &dst, 0);
			free(dst.px);
		}
		if (read)
			free(src.px);
	}
	media_free(&m);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ret;
}

/* fills the encoder settings (size, rotation, audio, duration) and the audio values; the duration */
JNIEXPORT jint JNICALL EDITOR(getMediaInfo)(JNIEnv *env, jclass cls, jstring jpath, jintArray settings, jintArray audio)
{
	const char *path;
	Media m;
	int ret;
	if (!jpath)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ret = media_open(path, &m);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (ret < 0)
		return -1;
	if (settings && (*env)->GetArrayLength(env, settings) >= 13) {
		jint *s = (*env)->GetIntArrayElements(env, settings, NULL);
		s[0] = m.duration;
		if (m.has_video) {
			s[5] = m.width;
			s[6] = m.height;
		}
		s[10] = m.rotation;
		s[12] = m.has_audio;
		(*env)->ReleaseIntArrayElements(env, settings, s, 0);
	}
	if (audio && (*env)->GetArrayLength(env, audio) >= 6 && m.has_audio) {
		jint *a = (*env)->GetIntArrayElements(env, audio, NULL);
		a[1] = m.sample_rate;
		a[2] = m.channels;
		a[5] = m.audio_bitrate;
		(*env)->ReleaseIntArrayElements(env, audio, a, 0);
	}
	media_free(&m);
	return m.duration;
}

JNIEXPORT jint JNICALL EDITOR(setSaveParam)(JNIEnv *env, jobject thiz, jintArray settings, jintArray audio, jdouble aspect)
{
	Editor *e = get(env, thiz);
	if (!e || !settings || (*env)->GetArrayLength(env, settings) < 20 || e->saving)
		return -1;
	(*env)->GetIntArrayRegion(env, settings, 0, 20, e->settings);
	e->vw = e->settings[5];
	e->vh = e->settings[6];
	return timeline_duration(e) > 0 ? 1 : -1;
}

JNIEXPORT jint JNICALL EDITOR(save)(JNIEnv *env, jobject thiz, jstring jpath)
{
	Editor *e = get(env, thiz);
	const char *path;
	if (!e || !jpath || e->saving)
		return -1;
	if (e->has_saver)
		pthread_join(e->saver, NULL);
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	free(e->path);
	e->path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	e->saving = 1;
	e->cancel = 0;
	e->progress = 0;
	e->has_saver = 1;
	pthread_create(&e->saver, NULL, save_main, e);
	return 0;
}

JNIEXPORT jint JNICALL EDITOR(cancelSave)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	if (!e || !e->saving)
		return -1;
	e->cancel = 1;
	return 0;
}

JNIEXPORT jint JNICALL EDITOR(getSavingProgress)(JNIEnv *env, jobject thiz)
{
	Editor *e = get(env, thiz);
	return e ? e->progress : 0;
}
