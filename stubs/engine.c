/*
 * Stand-in for the game's native engine, libLEGO_SH1. The engine itself is not part of this
 * source and is not rebuilt: each native that the Java side calls prints one line to stderr with
 * its name and arguments, so that the Java layer can run and be watched under Robolectric. When
 * the environment names a file in ENGINE_LOG, the lines are appended there too.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char line[8192];

static void add(const char *fmt, ...)
{
    size_t used = strlen(line);
    va_list args;
    va_start(args, fmt);
    vsnprintf(line + used, sizeof line - used, fmt, args);
    va_end(args);
}

/* Adds obj.toString(), or "null" */
static void add_object(JNIEnv *env, jobject obj)
{
    if (obj == NULL) {
        add("null");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, obj, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    add("%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void emit(void)
{
    fprintf(stderr, "engine: %s\n", line);
    const char *path = getenv("ENGINE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        fprintf(log, "%s\n", line);
        fclose(log);
    }
    line[0] = '\0';
}

static void call(JNIEnv *env, const char *name, int count, jobject *args)
{
    add("%s(", name);
    for (int i = 0; i < count; i++) {
        if (i > 0)
            add(", ");
        add_object(env, args[i]);
    }
    add(")");
    emit();
}

#define STRING_CALL(cls, name) \
    JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_##cls##_##name(JNIEnv *env, jclass c, jstring s) \
    { call(env, #name, 1, &s); }

#define PLAIN_CALL(cls, name) \
    JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_##cls##_##name(JNIEnv *env, jclass c) \
    { add("%s.%s()", #cls, #name); emit(); }

#define TOUCH_CALL(name) \
    JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_##name(JNIEnv *env, jclass c, \
            jint index, jfloat x, jfloat y, jfloat pressure) \
    { add("%s(%d, %.1f, %.1f, %.2f)", #name, index, x, y, pressure); emit(); }

/* Fusion */
STRING_CALL(Fusion, nativeSetSavePath)
STRING_CALL(Fusion, nativeSetCachePath)
STRING_CALL(Fusion, nativeSetCommandLine)
STRING_CALL(Fusion, nativeSetWritePath)

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeInitializeAssetManager(JNIEnv *env, jclass c, jobject mngr)
{
    call(env, "nativeInitializeAssetManager", 1, &mngr);
}

TOUCH_CALL(nativeTouchEventDown)
TOUCH_CALL(nativeTouchEventMove)
TOUCH_CALL(nativeTouchEventUp)
PLAIN_CALL(Fusion, nativeTouchEventCancelAll)

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetDeviceStrings(JNIEnv *env, jclass c,
        jstring model, jstring product, jstring manufacturer, jstring hardware)
{
    jobject args[] = { model, product, manufacturer, hardware };
    call(env, "nativeSetDeviceStrings", 4, args);
}

JNIEXPORT jboolean JNICALL Java_com_synotra_LEGOgame_Fusion_nativeBackButtonPressed(JNIEnv *env, jclass c)
{
    add("nativeBackButtonPressed() = true");
    emit();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_addOBBEntriesToFusion(JNIEnv *env, jclass c,
        jstring filename, jobjectArray entries)
{
    add("addOBBEntriesToFusion(");
    add_object(env, filename);
    jsize count = (*env)->GetArrayLength(env, entries);
    for (jsize i = 0; i < count; i++) {
        jobject entry = (*env)->GetObjectArrayElement(env, entries, i);
        jclass cls = (*env)->GetObjectClass(env, entry);
        jobject name = (*env)->GetObjectField(env, entry, (*env)->GetFieldID(env, cls, "fileName", "Ljava/lang/String;"));
        jlong offset = (*env)->GetLongField(env, entry, (*env)->GetFieldID(env, cls, "offset", "J"));
        jlong length = (*env)->GetLongField(env, entry, (*env)->GetFieldID(env, cls, "length", "J"));
        add(", ");
        add_object(env, name);
        add(" offset=%lld length=%lld", (long long) offset, (long long) length);
    }
    add(")");
    emit();
}

/* PhoneCallReceiver */
PLAIN_CALL(PhoneCallReceiver, nativePause)
PLAIN_CALL(PhoneCallReceiver, nativeResume)

/* GameGLSurfaceView */
JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_GameGLSurfaceView_nativeInit(JNIEnv *env, jclass c,
        jobject config, jobject activity)
{
    jobject args[] = { config, activity };
    call(env, "nativeInit", 2, args);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_GameGLSurfaceView_nativeResize(JNIEnv *env, jclass c, jint w, jint h)
{
    add("nativeResize(%d, %d)", w, h);
    emit();
}

PLAIN_CALL(GameGLSurfaceView, nativeRender)
PLAIN_CALL(GameGLSurfaceView, nativePause)
PLAIN_CALL(GameGLSurfaceView, nativeResume)

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_GameGLSurfaceView_nativeWindowFocusChanged(JNIEnv *env, jclass c, jboolean hasFocus)
{
    add("nativeWindowFocusChanged(%s)", hasFocus ? "true" : "false");
    emit();
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_GameGLSurfaceView_nativeUpdateMovieInfo(JNIEnv *env, jclass c,
        jboolean playing, jint curTime)
{
    add("nativeUpdateMovieInfo(%s, %d)", playing ? "true" : "false", curTime);
    emit();
}
