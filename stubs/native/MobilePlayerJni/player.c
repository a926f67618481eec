/*
 * Stand-in for the native library libMobilePlayerJni, not the real thing. Only
 * MobileVideoEditorJNI.loadLibraries loads it, and nothing calls that, so the Java side's playback
 * natives live in libMobileVideoEditorJni, which MobileVideoSnapshot loads too; this library holds
 * nothing the Java side calls.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
