/*
 * Stand-in for the app's native library "obscure-data" (jni/ObscureData.java), which is not in the
 * sources. It returns a key of its own for the encrypted preferences; it is not the product's key,
 * so values stored by the product cannot be read with it, nor the other way round.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_evlalix_sync_jni_ObscureData_sharedFileKeyFromJNI(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "stand-in shared file key 7d1c4e");
}
