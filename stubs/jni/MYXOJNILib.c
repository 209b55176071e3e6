/*
 * Stand-in for MYXOJNILib, the game's C++ engine, which is not in this repository and not rebuilt.
 * It implements the native methods that the Java side calls and does one thing with each call:
 * logs it through android.util.Log under the tag "MYXOJNILib", as name(arguments), strings
 * quoted, byte arrays as their length and text, arrays item by item.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    jchar *chars;
    size_t length;
    size_t capacity;
} Text;

static void put(Text *t, jchar c)
{
    if (t->length == t->capacity) {
        t->capacity = t->capacity ? 2 * t->capacity : 128;
        t->chars = realloc(t->chars, t->capacity * sizeof(jchar));
    }
    t->chars[t->length++] = c;
}

static void put_ascii(Text *t, const char *s)
{
    while (*s)
        put(t, (unsigned char)*s++);
}

static void put_string(JNIEnv *env, Text *t, jstring s)
{
    if (s == NULL) {
        put_ascii(t, "null");
        return;
    }
    const jchar *chars = (*env)->GetStringChars(env, s, NULL);
    jsize n = (*env)->GetStringLength(env, s);
    put(t, '"');
    for (jsize i = 0; i < n; i++)
        put(t, chars[i]);
    put(t, '"');
    (*env)->ReleaseStringChars(env, s, chars);
}

static void put_number(Text *t, const char *format, ...)
{
    char buffer[64];
    va_list ap;
    va_start(ap, format);
    vsnprintf(buffer, sizeof buffer, format, ap);
    va_end(ap);
    put_ascii(t, buffer);
}

/* Byte arrays as their length and their bytes, each as the character of that code. */
static void put_bytes(JNIEnv *env, Text *t, jbyteArray a)
{
    if (a == NULL) {
        put_ascii(t, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    put_number(t, "%d bytes \"", (int)n);
    for (jsize i = 0; i < n; i++)
        put(t, (unsigned char)bytes[i]);
    put(t, '"');
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
}

/* types: i int, d float or double, s string, o object (its toString()), b byte array,
   I int array, F float array, S string array. */
static void log_call(JNIEnv *env, const char *name, const char *types, ...)
{
    Text t = {NULL, 0, 0};
    va_list ap;
    va_start(ap, types);
    put_ascii(&t, name);
    put(&t, '(');
    for (const char *p = types; *p; p++) {
        if (p != types)
            put_ascii(&t, ", ");
        if (*p == 'i') {
            put_number(&t, "%d", va_arg(ap, int));
        } else if (*p == 'd') {
            put_number(&t, "%g", va_arg(ap, double));
        } else if (*p == 's') {
            put_string(env, &t, va_arg(ap, jstring));
        } else if (*p == 'o') {
            jobject o = va_arg(ap, jobject);
            jstring s = NULL;
            if (o != NULL) {
                jclass object = (*env)->FindClass(env, "java/lang/Object");
                jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
                s = (*env)->CallObjectMethod(env, o, toString);
            }
            put_string(env, &t, s);
        } else if (*p == 'b') {
            put_bytes(env, &t, va_arg(ap, jbyteArray));
        } else {
            jarray a = va_arg(ap, jarray);
            jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
            put(&t, '[');
            for (jsize i = 0; i < n; i++) {
                if (i > 0)
                    put_ascii(&t, ", ");
                if (*p == 'I') {
                    jint v;
                    (*env)->GetIntArrayRegion(env, a, i, 1, &v);
                    put_number(&t, "%d", (int)v);
                } else if (*p == 'F') {
                    jfloat v;
                    (*env)->GetFloatArrayRegion(env, a, i, 1, &v);
                    put_number(&t, "%g", (double)v);
                } else {
                    jstring s = (*env)->GetObjectArrayElement(env, a, i);
                    put_string(env, &t, s);
                    (*env)->DeleteLocalRef(env, s);
                }
            }
            put(&t, ']');
        }
    }
    put(&t, ')');
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "MYXOJNILib");
    jstring message = (*env)->NewString(env, t.chars, (jsize)t.length);
    (*env)->CallStaticIntMethod(env, log, d, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(t.chars);
}

#define JNI(cls, name) JNIEXPORT void JNICALL Java_com_quanovia_myxoandroid_##cls##_##name

/* MJniLib */
JNI(MJniLib, setAssetManagerNative)(JNIEnv *env, jclass c, jobject assetManager)
{
    log_call(env, "setAssetManagerNative", "o", assetManager);
}
JNI(MJniLib, touchBeginNative)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
    log_call(env, "touchBeginNative", "idd", id, (double)x, (double)y);
}
JNI(MJniLib, touchMoveNative)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    log_call(env, "touchMoveNative", "IFF", ids, xs, ys);
}
JNI(MJniLib, touchEndNative)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
    log_call(env, "touchEndNative", "idd", id, (double)x, (double)y);
}
JNI(MJniLib, touchCancelNative)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    log_call(env, "touchCancelNative", "IFF", ids, xs, ys);
}
JNI(MJniLib, glViewInitNative)(JNIEnv *env, jclass c, jint width, jint height)
{
    log_call(env, "glViewInitNative", "ii", width, height);
}
JNI(MJniLib, glViewDrawNative)(JNIEnv *env, jclass c, jdouble delta)
{
    log_call(env, "glViewDrawNative", "d", delta);
}
JNI(MJniLib, appInitNative)(JNIEnv *env, jclass c) { log_call(env, "appInitNative", ""); }
JNI(MJniLib, appOnPauseNative)(JNIEnv *env, jclass c) { log_call(env, "appOnPauseNative", ""); }
JNI(MJniLib, appOnResumeNative)(JNIEnv *env, jclass c) { log_call(env, "appOnResumeNative", ""); }
JNI(MJniLib, appWillTerminateNative)(JNIEnv *env, jclass c) { log_call(env, "appWillTerminateNative", ""); }

/* MKeyboard */
JNI(MKeyboard, updateInputTextNative)(JNIEnv *env, jclass c, jstring text)
{
    log_call(env, "updateInputTextNative", "s", text);
}
JNI(MKeyboard, finishInputTextNative)(JNIEnv *env, jclass c) { log_call(env, "finishInputTextNative", ""); }

/* MNetworkConnection */
JNI(MNetworkConnection, postSuccessNative)(JNIEnv *env, jclass c, jstring result)
{
    log_call(env, "postSuccessNative", "s", result);
}
JNI(MNetworkConnection, postFailedNative)(JNIEnv *env, jclass c, jstring result)
{
    log_call(env, "postFailedNative", "s", result);
}
JNI(MNetworkConnection, downloadFileSuccessNative)(JNIEnv *env, jclass c, jbyteArray data, jint len)
{
    log_call(env, "downloadFileSuccessNative", "bi", data, len);
}
JNI(MNetworkConnection, downloadFileFailedNative)(JNIEnv *env, jclass c, jstring result)
{
    log_call(env, "downloadFileFailedNative", "s", result);
}
JNI(MNetworkConnection, TCPLocalNetReceive)(JNIEnv *env, jclass c, jbyteArray data, jint len, jint event, jint clientid)
{
    log_call(env, "TCPLocalNetReceive", "biii", data, len, event, clientid);
}

/* MPurchase */
JNI(MPurchase, onQueryProductsInfoNative)(JNIEnv *env, jclass c, jobjectArray ids, jobjectArray prices)
{
    log_call(env, "onQueryProductsInfoNative", "SS", ids, prices);
}
JNI(MPurchase, queryProductsFailedNative)(JNIEnv *env, jclass c) { log_call(env, "queryProductsFailedNative", ""); }
JNI(MPurchase, provideContentNative)(JNIEnv *env, jclass c, jstring id)
{
    log_call(env, "provideContentNative", "s", id);
}
JNI(MPurchase, paymentSuccessNative)(JNIEnv *env, jclass c, jstring id)
{
    log_call(env, "paymentSuccessNative", "s", id);
}
JNI(MPurchase, paymentFailedNative)(JNIEnv *env, jclass c) { log_call(env, "paymentFailedNative", ""); }
