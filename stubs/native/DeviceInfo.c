/* Stand-in for the native library DeviceInfo-v7a that me.zennerel.core.device.DeviceHelper loads:
 * its two checks look for the hooking frameworks' classes in the running VM. Built by build/build.sh. */
#include <jni.h>

static jboolean has_class(JNIEnv *env, const char *name) {
    jclass found = (*env)->FindClass(env, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    (*env)->DeleteLocalRef(env, found);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_me_zennerel_core_device_DeviceHelper_checkCydia(JNIEnv *env, jclass type) {
    return has_class(env, "com/saurik/substrate/MS");
}

JNIEXPORT jboolean JNICALL Java_me_zennerel_core_device_DeviceHelper_checkXposed(JNIEnv *env, jclass type) {
    return has_class(env, "de/robv/android/xposed/XposedBridge");
}
