/*
 * Stand-in for the app's native library, for the tests and the example only: it implements the
 * three native methods of org.alrofen.mini and does nothing but show what each received, through
 * android.util.Log under the tag "NativeStub" (Robolectric records it).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void show(JNIEnv *env, const char *format, ...) {
    char text[160];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "NativeStub"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_org_alrofen_mini_Capture_onPreviewChange(JNIEnv *env, jobject capture,
        jint width, jint height, jint fps, jboolean autoFocus) {
    show(env, "onPreviewChange %dx%d fps=%d autoFocus=%s", width, height, fps, autoFocus ? "true" : "false");
}

JNIEXPORT void JNICALL Java_org_alrofen_mini_Capture_onPreviewFrame(JNIEnv *env, jobject capture,
        jbyteArray data, jobject camera) {
    show(env, "onPreviewFrame %d bytes", data ? (*env)->GetArrayLength(env, data) : -1);
}

JNIEXPORT void JNICALL Java_org_alrofen_mini_Platform_init(JNIEnv *env, jclass platform, jobject assetManager) {
    show(env, "init assetManager=%s", assetManager ? "given" : "null");
}
