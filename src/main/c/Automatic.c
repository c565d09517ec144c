/* libAutomatic: the native part of AndroidBluetoothDevice (System.loadLibrary("Automatic")). */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_peltanor_provider_bluetooth_AndroidBluetoothDevice_closeFd(JNIEnv *env, jobject self, jint fd)
{
    return close(fd);
}
