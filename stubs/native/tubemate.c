/*
 * Stand-in for the app's native library libtubemate, which is built outside these sources: it
 * exports only the native method the Java code calls, NativeBridge.c(Object), and reports success.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_zendenia_tubemate_NativeBridge_c(JNIEnv *env, jobject self, jobject wrapper) {
    return 0; /* NativeBridge.RET_SUCCESS */
}
