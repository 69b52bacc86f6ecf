/*
 * Stand-in for the native runtime core (not the real engine): one plain object model that serves
 * every native method of com.esri.arcgisruntime.internal.jni, and the host side stubs.RuntimeCore
 * that tests and the example use to make objects as the core would and to read them back.
 * A handle is a pointer to an Obj. Every object made counts one live object; every destroy, one
 * less.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Obj {
  char *text;       /* text or data, NULL when none */
  jsize len;
  char **strs;      /* array items; dictionary keys and values, alternating */
  jsize n;
  jweak sender;     /* a callback's Java sender, held weakly */
  struct Obj *cb;   /* the callback that this object fires */
  char *url;        /* a request's URL, method, headers, completion and error */
  int method;
  struct Obj *headers;
  int completed;
  char *error;
  int persisted;    /* a certificate credential's */
} Obj;

static long live;

#define OBJ(h) ((Obj *)(intptr_t)(h))
#define HANDLE(o) ((jlong)(intptr_t)(o))
#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_esri_arcgisruntime_internal_jni_##cls##_##name

static Obj *make(void) {
  __atomic_add_fetch(&live, 1, __ATOMIC_SEQ_CST);
  return calloc(1, sizeof(Obj));
}

static void setText(Obj *o, const char *text, jsize len) {
  free(o->text);
  o->text = NULL;
  o->len = 0;
  if (text) {
    o->text = malloc(len + 1);
    memcpy(o->text, text, len);
    o->text[len] = 0;
    o->len = len;
  }
}

static Obj *copy(Obj *o) {
  Obj *c = make();
  c->strs = calloc(o->n + 1, sizeof(char *));
  for (c->n = 0; c->n < o->n; c->n++)
    c->strs[c->n] = strdup(o->strs[c->n]);
  return c;
}

static void destroy(JNIEnv *env, jlong h) {
  Obj *o = OBJ(h);
  if (!o)
    return;
  for (jsize i = 0; i < o->n; i++)
    free(o->strs[i]);
  free(o->strs);
  free(o->text);
  free(o->url);
  free(o->error);
  destroy(env, HANDLE(o->headers));
  if (o->sender)
    (*env)->DeleteWeakGlobalRef(env, o->sender);
  free(o);
  __atomic_sub_fetch(&live, 1, __ATOMIC_SEQ_CST);
}

static jbyteArray bytes(JNIEnv *env, const char *text, jsize len) {
  if (!text)
    return NULL;
  jbyteArray a = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)text);
  return a;
}

static char *copyString(JNIEnv *env, jstring s) {
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static jlong setCallback(JNIEnv *env, jlong owner, jobject sender) {
  Obj *cb = make();
  cb->sender = (*env)->NewWeakGlobalRef(env, sender);
  OBJ(owner)->cb = cb;
  return HANDLE(cb);
}

static void destroyCallback(JNIEnv *env, jlong owner, jlong cb) {
  if (OBJ(owner)->cb == OBJ(cb))
    OBJ(owner)->cb = NULL;
  destroy(env, cb);
}

#define DESTROY(cls) \
  FN(void, cls, nativeDestroy)(JNIEnv *env, jclass c, jlong h) { destroy(env, h); }
#define CREATE(cls) \
  FN(jlong, cls, nativeCreate)(JNIEnv *env, jclass c) { return HANDLE(make()); } \
  DESTROY(cls)
#define CALLBACK(cls, set, unset) \
  FN(jlong, cls, set)(JNIEnv *env, jclass c, jlong h, jobject sender) { return setCallback(env, h, sender); } \
  FN(void, cls, unset)(JNIEnv *env, jclass c, jlong h, jlong cb) { destroyCallback(env, h, cb); }

CREATE(CoreStringDictionary)
CREATE(CoreLocalizedResources)
CREATE(CoreNMEADataSource)
CREATE(CoreNavigationResources)
CREATE(CoreRouteTrackerListener)
CREATE(CoreCertificateCredential)
DESTROY(CoreLocalizedResource)
DESTROY(CoreTextGuidanceNotification)
DESTROY(CoreElement)
DESTROY(CoreArray)
DESTROY(CoreNMEALocation)
DESTROY(CoreRouteResult)
DESTROY(CoreRequest)
CALLBACK(CoreLocalizedResources, nativeSetGetSupportedLanguagesCallback,
    nativeDestroyLocalizedResourcesGetSupportedLanguagesCallback)
CALLBACK(CoreNMEADataSource, nativeSetOnLocationChangedCallback, nativeDestroyNMEADataSourceOnLocationChangedCallback)
CALLBACK(CoreNavigationResources, nativeSetLoadAbbreviationDictionaryCallback,
    nativeDestroyNavigationResourcesLoadAbbreviationDictionaryCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnDestinationStatusChangedCallback,
    nativeDestroyRouteTrackerListenerOnDestinationStatusChangedCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnNewTextGuidanceCallback,
    nativeDestroyRouteTrackerListenerOnNewTextGuidanceCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnRerouteFailedCallback,
    nativeDestroyRouteTrackerListenerOnRerouteFailedCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnRerouteFinishedCallback,
    nativeDestroyRouteTrackerListenerOnRerouteFinishedCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnRerouteStartedCallback,
    nativeDestroyRouteTrackerListenerOnRerouteStartedCallback)
CALLBACK(CoreRouteTrackerListener, nativeSetOnTrackingStatusChangedCallback,
    nativeDestroyRouteTrackerListenerOnTrackingStatusChangedCallback)

FN(jbyteArray, CoreStringDictionary, nativeAt)(JNIEnv *env, jclass c, jlong h, jstring key) {
  char *k = copyString(env, key);
  jbyteArray r = NULL;
  for (jsize i = 0; i + 1 < OBJ(h)->n; i += 2)
    if (!strcmp(OBJ(h)->strs[i], k)) {
      r = bytes(env, OBJ(h)->strs[i + 1], strlen(OBJ(h)->strs[i + 1]));
      break;
    }
  free(k);
  return r;
}

FN(jlong, CoreStringDictionary, nativeGetKeys)(JNIEnv *env, jclass c, jlong h) {
  Obj *keys = make();
  keys->strs = calloc(OBJ(h)->n / 2 + 1, sizeof(char *));
  for (jsize i = 0; i + 1 < OBJ(h)->n; i += 2)
    keys->strs[keys->n++] = strdup(OBJ(h)->strs[i]);
  return HANDLE(keys);
}

FN(jlong, CoreArray, nativeGetSize)(JNIEnv *env, jclass c, jlong h) {
  return OBJ(h)->n;
}

FN(jlong, CoreArray, nativeAt)(JNIEnv *env, jclass c, jlong h, jlong i) {
  if (i < 0 || i >= OBJ(h)->n)
    return 0;
  Obj *e = make();
  setText(e, OBJ(h)->strs[i], strlen(OBJ(h)->strs[i]));
  return HANDLE(e);
}

FN(jbyteArray, CoreElement, nativeGetString)(JNIEnv *env, jclass c, jlong h) {
  return bytes(env, OBJ(h)->text, OBJ(h)->len);
}

FN(void, CoreLocalizedResource, nativeSetValue)(JNIEnv *env, jclass c, jlong h, jlong element) {
  Obj *e = OBJ(element);
  setText(OBJ(h), e ? e->text : NULL, e ? e->len : 0);
}

FN(jlong, CoreRequest, nativeGetCustomHttpHeaders)(JNIEnv *env, jclass c, jlong h) {
  return OBJ(h)->headers ? HANDLE(copy(OBJ(h)->headers)) : 0;
}

FN(jbyteArray, CoreRequest, nativeGetUrl)(JNIEnv *env, jclass c, jlong h) {
  return bytes(env, OBJ(h)->url, strlen(OBJ(h)->url));
}

FN(jint, CoreRequest, nativeGetMethod)(JNIEnv *env, jclass c, jlong h) {
  return OBJ(h)->method;
}

FN(jboolean, CoreRequest, nativeIsCompleted)(JNIEnv *env, jclass c, jlong h) {
  return OBJ(h)->completed;
}

FN(void, CoreRequest, nativeComplete)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jstring error) {
  Obj *o = OBJ(h);
  jbyte *d = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
  setText(o, (const char *)d, data ? (*env)->GetArrayLength(env, data) : 0);
  if (d)
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
  free(o->error);
  o->error = error ? copyString(env, error) : NULL;
  o->completed = 1;
}

FN(void, CoreCertificateCredential, nativeSetPersisted)(JNIEnv *env, jclass c, jlong h, jboolean persisted) {
  OBJ(h)->persisted = persisted;
}

/* ddmm.mmmm (or dddmm.mmmm) to decimal degrees */
static double degrees(const char *value, int negative) {
  double x = atof(value);
  int d = (int)(x / 100);
  double r = d + (x - d * 100) / 60;
  return negative ? -r : r;
}

/* One sentence, $...*hh: 1 with its position when the checksum matches and it is GGA or RMC. */
static int parseSentence(const char *s, double *lat, double *lon) {
  const char *star = strchr(s, '*');
  if (s[0] != '$' || !star || strlen(star) != 3 || star - s > 120)
    return 0;
  unsigned sum = 0;
  for (const char *p = s + 1; p < star; p++)
    sum ^= (unsigned char)*p;
  char *end;
  if (strtoul(star + 1, &end, 16) != sum || *end)
    return 0;
  char buf[128], *f[24];
  int nf = 0, at;
  memcpy(buf, s + 1, star - s - 1);
  buf[star - s - 1] = 0;
  for (char *p = buf;; *p++ = 0) {
    f[nf++] = p;
    if (nf == 24 || !(p = strchr(p, ',')))
      break;
  }
  if (strlen(f[0]) == 5 && !strcmp(f[0] + 2, "GGA"))
    at = 2;
  else if (strlen(f[0]) == 5 && !strcmp(f[0] + 2, "RMC"))
    at = 3;
  else
    return 0;
  if (nf < at + 4 || !*f[at] || !*f[at + 2])
    return 0;
  *lat = degrees(f[at], f[at + 1][0] == 'S');
  *lon = degrees(f[at + 2], f[at + 3][0] == 'W');
  return 1;
}

FN(void, CoreNMEADataSource, nativeParseData)(JNIEnv *env, jclass c, jlong h, jbyteArray data) {
  jsize len = (*env)->GetArrayLength(env, data);
  char *buf = malloc(len + 1), *save, text[64];
  (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
  buf[len] = 0;
  for (char *s = strtok_r(buf, "\r\n", &save); s; s = strtok_r(NULL, "\r\n", &save)) {
    double lat, lon;
    if (!parseSentence(s, &lat, &lon))
      continue;
    Obj *location = make();
    int n = snprintf(text, sizeof text, "%.6f,%.6f", lat, lon);
    setText(location, text, n);
    jobject sender = OBJ(h)->cb ? (*env)->NewLocalRef(env, OBJ(h)->cb->sender) : NULL;
    if (!sender) {
      destroy(env, HANDLE(location));
      continue;
    }
    jclass cls = (*env)->GetObjectClass(env, sender);
    (*env)->CallVoidMethod(env, sender, (*env)->GetMethodID(env, cls, "onOnLocationChangedFn", "(J)V"),
        HANDLE(location));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, sender);
    if ((*env)->ExceptionCheck(env))
      break;
  }
  free(buf);
}

/* The core's own side: stubs.RuntimeCore */

JNIEXPORT jlong JNICALL Java_stubs_RuntimeCore_newObject(JNIEnv *env, jclass c) {
  return HANDLE(make());
}

JNIEXPORT jlong JNICALL Java_stubs_RuntimeCore_newDictionary(JNIEnv *env, jclass c, jobjectArray keysAndValues) {
  Obj *d = make();
  d->n = (*env)->GetArrayLength(env, keysAndValues);
  d->strs = calloc(d->n + 1, sizeof(char *));
  for (jsize i = 0; i < d->n; i++) {
    jstring s = (*env)->GetObjectArrayElement(env, keysAndValues, i);
    d->strs[i] = copyString(env, s);
    (*env)->DeleteLocalRef(env, s);
  }
  return HANDLE(d);
}

JNIEXPORT jlong JNICALL Java_stubs_RuntimeCore_newRequest(JNIEnv *env, jclass c, jstring url, jint method,
    jlong headers) {
  Obj *r = make();
  r->url = copyString(env, url);
  r->method = method;
  r->headers = OBJ(headers);
  return HANDLE(r);
}

JNIEXPORT jlong JNICALL Java_stubs_RuntimeCore_liveObjects(JNIEnv *env, jclass c) {
  return __atomic_load_n(&live, __ATOMIC_SEQ_CST);
}

JNIEXPORT jbyteArray JNICALL Java_stubs_RuntimeCore_bytesOf(JNIEnv *env, jclass c, jlong h) {
  return bytes(env, OBJ(h)->text, OBJ(h)->len);
}
