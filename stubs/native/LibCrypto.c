/*
 * LibCrypto.c - a small stand-in for the native crypto library "LibCrypto"
 * that the real app ships. It was written for this project's tests and
 * launcher from the Java callers (CryptoLib, Command, Account,
 * RequestNewToken). It is not the real algorithm and offers no security.
 *
 * Storage: keys and data are kept only through CryptoLib's own protected
 * Java helpers (getKey/setKey/deleteKey/getData/setData/deleteData). The key
 * type numbers used here are:
 *   1  derived key          (setDerivatedKey, dk)
 *   2  derivation data      (setDerivatedKey, id)
 *   3  serial-id key        (setSerialIdKey)
 * The slot argument is accepted but ignored; the app only uses slot 0.
 * Static C memory holds only transient state: the sesame label, the serial
 * id, the open sessions (0..9) and the pending-enrolment flag.
 *
 * Peer id: 8 bytes, the 64-bit FNV-1a hash of the serial id bytes, big-endian.
 *
 * processApdu answer:
 *   session not open (or apdu null)  -> null
 *   no derived key stored            -> 69 85
 *   otherwise                        -> D[0..7] 90 00 (10 bytes), where D is
 *       the 64-bit FNV-1a hash over derived key || apdu, big-endian.
 * The first APDU answered after setDerivatedKey calls didEnrolmentFinish()
 * once and clears the pending flag.
 *
 * updateSmartToken(oldToken, newToken, mask): the mask is ignored.
 */

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

#define KEY_DERIVED 1
#define KEY_DERIVATION_DATA 2
#define KEY_SERIAL_ID 3
#define MAX_SESSIONS 10
#define MAX_TEXT 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char sesame[MAX_TEXT];
static char serial_id[MAX_TEXT];
static int has_serial_id = 0;
static int session_open[MAX_SESSIONS];
static int enrolment_pending = 0;

#define FNV_OFFSET 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

static uint64_t fnv1a(uint64_t h, const unsigned char *p, size_t n)
{
    size_t i;

    for (i = 0; i < n; i++) {
        h ^= p[i];
        h *= FNV_PRIME;
    }
    return h;
}

static void put_be64(unsigned char *out, uint64_t v)
{
    int i;

    for (i = 7; i >= 0; i--) {
        out[i] = (unsigned char)(v & 0xff);
        v >>= 8;
    }
}

/*
 * Calls a helper of the CryptoLib instance (GetMethodID ignores access
 * modifiers). A missing method or a Java exception counts as failure:
 * call_int then gives -1 and call_array gives null.
 */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID find_method(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);

    (*env)->DeleteLocalRef(env, cls);
    failed(env);
    return mid;
}

static int call_int(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jmethodID mid = find_method(env, self, name, sig);
    va_list args;
    jint ret;

    if (mid == NULL)
        return -1;
    va_start(args, sig);
    ret = (*env)->CallIntMethodV(env, self, mid, args);
    va_end(args);
    return failed(env) ? -1 : (int)ret;
}

static jbyteArray call_array(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jmethodID mid = find_method(env, self, name, sig);
    va_list args;
    jobject out;

    if (mid == NULL)
        return NULL;
    va_start(args, sig);
    out = (*env)->CallObjectMethodV(env, self, mid, args);
    va_end(args);
    return failed(env) ? NULL : (jbyteArray)out;
}

/* Reads the derived key; returns null when it is missing or empty. */
static jbyteArray derived_key(JNIEnv *env, jobject self)
{
    jbyteArray key = call_array(env, self, "getKey", "(B)[B", (jint)KEY_DERIVED);

    if (key != NULL && (*env)->GetArrayLength(env, key) == 0) {
        (*env)->DeleteLocalRef(env, key);
        key = NULL;
    }
    return key;
}

/* Feeds a Java byte array into a running FNV-1a hash. */
static uint64_t hash_array(JNIEnv *env, uint64_t h, jbyteArray arr)
{
    jsize n = (*env)->GetArrayLength(env, arr);
    jbyte *p = (*env)->GetByteArrayElements(env, arr, NULL);

    if (p == NULL)
        return h;
    h = fnv1a(h, (const unsigned char *)p, (size_t)n);
    (*env)->ReleaseByteArrayElements(env, arr, p, JNI_ABORT);
    return h;
}

static int arrays_equal(JNIEnv *env, jbyteArray a, jbyteArray b)
{
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *pa, *pb;
    int same;

    if (n != (*env)->GetArrayLength(env, b))
        return 0;
    pa = (*env)->GetByteArrayElements(env, a, NULL);
    pb = (*env)->GetByteArrayElements(env, b, NULL);
    same = pa != NULL && pb != NULL && memcmp(pa, pb, (size_t)n) == 0;
    if (pa != NULL)
        (*env)->ReleaseByteArrayElements(env, a, pa, JNI_ABORT);
    if (pb != NULL)
        (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    return same;
}

static jbyteArray new_array(JNIEnv *env, const unsigned char *p, int n)
{
    jbyteArray out = (*env)->NewByteArray(env, n);

    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)p);
    return out;
}

/*
 * Stores a Java string into dst (sesame or serial id). Returns 0 on success;
 * a null or too long string clears dst and returns 1.
 */
static int store_text(JNIEnv *env, jstring s, char *dst)
{
    const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    int ret = c == NULL || strlen(c) >= MAX_TEXT;

    pthread_mutex_lock(&lock);
    strcpy(dst, ret ? "" : c);
    if (dst == serial_id)
        has_serial_id = !ret;
    pthread_mutex_unlock(&lock);
    if (c != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return ret;
}

static int peer_id(unsigned char *out)
{
    int ok;

    pthread_mutex_lock(&lock);
    ok = has_serial_id;
    if (ok)
        put_be64(out, fnv1a(FNV_OFFSET, (const unsigned char *)serial_id,
                            strlen(serial_id)));
    pthread_mutex_unlock(&lock);
    return ok;
}

#define JNI_NAME(name) Java_com_jaldetor_blelibrary_Libs_CryptoLib_LibCryptoWpd_1##name

JNIEXPORT jint JNICALL JNI_NAME(init)(JNIEnv *env, jobject self)
{
    return 0;
}

static void set_session(jint s, int open)
{
    pthread_mutex_lock(&lock);
    if (s >= 0 && s < MAX_SESSIONS)
        session_open[s] = open;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_NAME(startSession)(JNIEnv *env, jobject self, jint s)
{
    set_session(s, 1);
}

JNIEXPORT void JNICALL JNI_NAME(closeSession)(JNIEnv *env, jobject self, jint s)
{
    set_session(s, 0);
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(processApdu)(JNIEnv *env, jobject self,
                                                   jint s, jbyteArray apdu)
{
    static const unsigned char no_key[2] = { 0x69, 0x85 };
    unsigned char answer[10];
    jbyteArray key, out;
    int open, notify;

    pthread_mutex_lock(&lock);
    open = s >= 0 && s < MAX_SESSIONS && session_open[s];
    pthread_mutex_unlock(&lock);
    if (!open || apdu == NULL)
        return NULL;

    key = derived_key(env, self);
    if (key == NULL)
        return new_array(env, no_key, 2);
    put_be64(answer, hash_array(env, hash_array(env, FNV_OFFSET, key), apdu));
    (*env)->DeleteLocalRef(env, key);
    answer[8] = 0x90;
    answer[9] = 0x00;
    out = new_array(env, answer, 10);

    pthread_mutex_lock(&lock);
    notify = enrolment_pending;
    enrolment_pending = 0;
    pthread_mutex_unlock(&lock);
    if (notify)
        call_int(env, self, "didEnrolmentFinish", "()I");
    return out;
}

JNIEXPORT jboolean JNICALL JNI_NAME(isEnrolled)(JNIEnv *env, jobject self)
{
    jbyteArray key = derived_key(env, self);

    if (key == NULL)
        return JNI_FALSE;
    (*env)->DeleteLocalRef(env, key);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(getPeerId)(JNIEnv *env, jobject self)
{
    unsigned char id[8];

    if (!peer_id(id))
        return NULL;
    return new_array(env, id, 8);
}

JNIEXPORT jboolean JNICALL JNI_NAME(matchPeerId)(JNIEnv *env, jobject self,
                                                 jbyteArray peer)
{
    unsigned char id[8];
    jbyte given[8];

    if (peer == NULL || (*env)->GetArrayLength(env, peer) != 8 || !peer_id(id))
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, peer, 0, 8, given);
    return memcmp(id, given, 8) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_NAME(setSerialId)(JNIEnv *env, jobject self, jstring s)
{
    return store_text(env, s, serial_id);
}

JNIEXPORT jint JNICALL JNI_NAME(setSesame)(JNIEnv *env, jobject self, jstring s)
{
    return store_text(env, s, sesame);
}

JNIEXPORT jint JNICALL JNI_NAME(setSerialIdKey)(JNIEnv *env, jobject self,
                                                jbyte slot, jbyteArray key)
{
    if (key == NULL)
        return 1;
    return call_int(env, self, "setKey", "(B[B)I", (jint)KEY_SERIAL_ID, key) == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL JNI_NAME(setDerivatedKey)(JNIEnv *env, jobject self,
                                                 jbyte slot, jbyteArray dk, jbyteArray id)
{
    if (dk == NULL || id == NULL)
        return 1;
    if (call_int(env, self, "setKey", "(B[B)I", (jint)KEY_DERIVED, dk) != 0)
        return 1;
    if (call_int(env, self, "setKey", "(B[B)I", (jint)KEY_DERIVATION_DATA, id) != 0)
        return 1;
    pthread_mutex_lock(&lock);
    enrolment_pending = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(unenroll)(JNIEnv *env, jobject self)
{
    call_int(env, self, "deleteKey", "(B)I", (jint)KEY_DERIVED);
    call_int(env, self, "deleteKey", "(B)I", (jint)KEY_DERIVATION_DATA);
    call_int(env, self, "deleteKey", "(B)I", (jint)KEY_SERIAL_ID);
    call_int(env, self, "deleteData", "()I");
    pthread_mutex_lock(&lock);
    enrolment_pending = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(updateSmartToken)(JNIEnv *env, jobject self,
                                                  jbyteArray old_token, jbyteArray new_token,
                                                  jbyteArray mask)
{
    jbyteArray stored;
    int replace = 1;

    if (new_token == NULL)
        return 1;
    stored = call_array(env, self, "getData", "()[B");
    if (stored != NULL) {
        replace = old_token != NULL && arrays_equal(env, stored, old_token);
        (*env)->DeleteLocalRef(env, stored);
    }
    if (!replace)
        return 1;
    return call_int(env, self, "setData", "([B)I", new_token) == 0 ? 0 : 1;
}
