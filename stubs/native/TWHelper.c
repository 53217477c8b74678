/*
 * Stand-in for the head unit vendor's libTWHelper.so (com.tw.vellavex.TWHelper.check): this machine has
 * no vendor (customer) id, so value[0] is set to 0 and the call returns 0.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_tw_vellavex_TWHelper_check(JNIEnv *env, jclass cls, jintArray value)
{
    jint none = 0;
    if ((*env)->GetArrayLength(env, value) > 0) {
        (*env)->SetIntArrayRegion(env, value, 0, 1, &none);
    }
    return 0;
}
