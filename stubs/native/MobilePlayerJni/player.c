/*
 * Stand-in for the native library libMobilePlayerJni, not the real thing. Only
 * MobileVideoEditorJNI.loadLibraries loads it (AppImpl calls that at the app's start), while
 * MobileVideoSnapshot loads the editor's libraries without it, so the Java side's playback natives
 * live in libMobileVideoEditorJni, which both load; this library holds nothing the Java side calls.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
