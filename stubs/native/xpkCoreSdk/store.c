/*
 * Stand-in for the editing engine's native library (xpkCoreSdk), not the real thing: the natives
 * of MediaObject. Each object has a store of values (an int or long per key), byte arrays (the
 * picture data under DATA, the paths under PATHS + n) and arrays of longs, kept until the object
 * is finalized or released. A copy starts with everything its source holds.
 */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "xpk.h"

enum { VALUE, BYTES, ARRAY };

typedef struct Entry {
	int kind, key;
	jlong value;
	jbyte *bytes;
	int length;            /* bytes, or longs of an array */
	jlong *items;
	int capacity;
	struct Entry *next;
} Entry;

struct Store {
	Entry *entries;
	Store *prev, *next;    /* every live store, so a stale handle is never followed */
};

JavaVM *xpk_vm;
jfieldID xpk_handle_field;
static Store *live;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void xpk_lock(void) { pthread_mutex_lock(&lock); }
void xpk_unlock(void) { pthread_mutex_unlock(&lock); }

void xpk_init_handle_field(JNIEnv *env, jclass cls)
{
	if (!xpk_vm)
		(*env)->GetJavaVM(env, &xpk_vm);
	if (!xpk_handle_field)
		xpk_handle_field = (*env)->GetFieldID(env, cls, "m_lNativeHandle", "J");
}

Store *store_live(jlong handle)
{
	Store *s;
	for (s = live; s; s = s->next)
		if ((jlong) (intptr_t) s == handle)
			return s;
	return NULL;
}

static Entry *find(Store *s, int kind, int key, int create)
{
	Entry *e;
	if (!s)
		return NULL;
	for (e = s->entries; e; e = e->next)
		if (e->kind == kind && e->key == key)
			return e;
	if (!create)
		return NULL;
	e = calloc(1, sizeof(Entry));
	e->kind = kind;
	e->key = key;
	e->next = s->entries;
	s->entries = e;
	return e;
}

jlong store_long(Store *s, int key)
{
	Entry *e = find(s, VALUE, key, 0);
	return e ? e->value : 0;
}

const jbyte *store_bytes(Store *s, int key, int *length)
{
	Entry *e = find(s, BYTES, key, 0);
	*length = e && e->bytes ? e->length : 0;
	return e ? e->bytes : NULL;
}

int store_count(Store *s, int key)
{
	Entry *e = find(s, ARRAY, key, 0);
	return e ? e->length : 0;
}

jlong store_at(Store *s, int key, int index)
{
	Entry *e = find(s, ARRAY, key, 0);
	return e && index >= 0 && index < e->length ? e->items[index] : 0;
}

static void set_bytes(Entry *e, const jbyte *bytes, int length)
{
	free(e->bytes);
	e->bytes = NULL;
	e->length = 0;
	if (bytes) {
		e->bytes = malloc(length > 0 ? length : 1);
		memcpy(e->bytes, bytes, length);
		e->length = length;
	}
}

static void append(Entry *e, jlong value)
{
	if (e->length == e->capacity) {
		e->capacity = e->capacity ? e->capacity * 2 : 4;
		e->items = realloc(e->items, e->capacity * sizeof(jlong));
	}
	e->items[e->length++] = value;
}

static Store *self(JNIEnv *env, jobject thiz)
{
	return store_live((*env)->GetLongField(env, thiz, xpk_handle_field));
}

static void free_store(Store *s)
{
	while (s->entries) {
		Entry *e = s->entries;
		s->entries = e->next;
		free(e->bytes);
		free(e->items);
		free(e);
	}
	if (s->prev)
		s->prev->next = s->next;
	else
		live = s->next;
	if (s->next)
		s->next->prev = s->prev;
	free(s);
}

JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1init(JNIEnv *env, jclass cls)
{
	xpk_init_handle_field(env, cls);
}

JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1setup(JNIEnv *env, jobject thiz, jobject source)
{
	Store *s = calloc(1, sizeof(Store)), *from;
	Entry *e;
	xpk_init_handle_field(env, (*env)->GetObjectClass(env, thiz));
	xpk_lock();
	from = source ? self(env, source) : NULL;
	for (e = from ? from->entries : NULL; e; e = e->next) {
		Entry *copy = find(s, e->kind, e->key, 1);
		int i;
		copy->value = e->value;
		if (e->kind == BYTES)
			set_bytes(copy, e->bytes, e->length);
		for (i = 0; e->kind == ARRAY && i < e->length; i++)
			append(copy, e->items[i]);
	}
	s->next = live;
	if (live)
		live->prev = s;
	live = s;
	xpk_unlock();
	(*env)->SetLongField(env, thiz, xpk_handle_field, (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1finalize(JNIEnv *env, jobject thiz)
{
	Store *s;
	xpk_lock();
	if ((s = self(env, thiz)))
		free_store(s);
	xpk_unlock();
	(*env)->SetLongField(env, thiz, xpk_handle_field, 0);
}

JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1setData__I_3B(JNIEnv *env, jobject thiz, jint key, jbyteArray data)
{
	jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	Entry *e;
	xpk_lock();
	if ((e = find(self(env, thiz), BYTES, key, 1)))
		set_bytes(e, bytes, data ? (*env)->GetArrayLength(env, data) : 0);
	xpk_unlock();
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return e ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1setData__IJ(JNIEnv *env, jobject thiz, jint key, jlong value)
{
	Entry *e;
	xpk_lock();
	if ((e = find(self(env, thiz), VALUE, key, 1)))
		e->value = value;
	xpk_unlock();
}

JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1setData__II(JNIEnv *env, jobject thiz, jint key, jint value)
{
	Java_com_rd_xpk_editor_modal_MediaObject_native_1setData__IJ(env, thiz, key, value);
}

JNIEXPORT jlong JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1getLong(JNIEnv *env, jobject thiz, jint key)
{
	jlong value;
	xpk_lock();
	value = store_long(self(env, thiz), key);
	xpk_unlock();
	return value;
}

JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1getInteger(JNIEnv *env, jobject thiz, jint key)
{
	return (jint) Java_com_rd_xpk_editor_modal_MediaObject_native_1getLong(env, thiz, key);
}

JNIEXPORT jbyteArray JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1getByteArray(JNIEnv *env, jobject thiz, jint key)
{
	jbyteArray result = NULL;
	Entry *e;
	xpk_lock();
	e = find(self(env, thiz), BYTES, key, 0);
	if (e && e->bytes) {
		result = (*env)->NewByteArray(env, e->length);
		(*env)->SetByteArrayRegion(env, result, 0, e->length, e->bytes);
	}
	xpk_unlock();
	return result;
}

JNIEXPORT jlong JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1getArrayData(JNIEnv *env, jobject thiz, jint key, jint index)
{
	jlong value;
	xpk_lock();
	value = store_at(self(env, thiz), key, index);
	xpk_unlock();
	return value;
}

/* an index outside the array appends */
JNIEXPORT void JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1setArrayData(JNIEnv *env, jobject thiz, jint key, jint index, jlong value)
{
	Entry *e;
	xpk_lock();
	if ((e = find(self(env, thiz), ARRAY, key, 1))) {
		if (index >= 0 && index < e->length)
			e->items[index] = value;
		else
			append(e, value);
	}
	xpk_unlock();
}

JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1getArrayDataSize(JNIEnv *env, jobject thiz, jint key)
{
	int count;
	xpk_lock();
	count = store_count(self(env, thiz), key);
	xpk_unlock();
	return count;
}

JNIEXPORT jint JNICALL Java_com_rd_xpk_editor_modal_MediaObject_native_1removeArrayData(JNIEnv *env, jobject thiz, jint key)
{
	Entry *e;
	xpk_lock();
	if ((e = find(self(env, thiz), ARRAY, key, 0)))
		e->length = 0;
	xpk_unlock();
	return 0;
}

JNIEnv *xpk_attach(void)
{
	JNIEnv *env = NULL;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "xpk-editor", NULL };
	(*xpk_vm)->AttachCurrentThreadAsDaemon(xpk_vm, (void **) &env, &args);
	return env;
}

void xpk_detach(void)
{
	(*xpk_vm)->DetachCurrentThread(xpk_vm);
}
