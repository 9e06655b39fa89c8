/*
 * Stand-in for the device's native library libjnihelper, which talks to the modem's auth
 * service and is not on these machines. It exports only the member the app calls, and reports
 * success.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_vendor_qti_hardware_cacert_server_ModemInterface_nInitializeAuthClient(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return 0;
}
