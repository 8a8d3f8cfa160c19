/*
 * Stand-in for the SKS native library libappmod: each native of com.taltavia.gss.SKSLib hands
 * its arguments to the static method of the same name in the Java class stubs.sks.IDUP, which
 * does the work, and returns its code (0 is success).
 */
#include <stdarg.h>
#include "com_taltavia_gss_SKSLib.h"

#define HANDLE "Lcom/taltavia/gss/IDUPHandle;"

static jint call(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, "stubs/sks/IDUP");
	jmethodID m;
	va_list ap;
	jint r;

	if (c == NULL)
		return -1;
	m = (*env)->GetStaticMethodID(env, c, name, sig);
	if (m == NULL)
		return -1;
	va_start(ap, sig);
	r = (*env)->CallStaticIntMethodV(env, c, m, ap);
	va_end(ap);
	return r;
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_init0(JNIEnv *env, jobject self, jobject h)
{
	return call(env, "init0", "(" HANDLE ")I", h);
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_terminate0(JNIEnv *env, jobject self, jobject h)
{
	return call(env, "terminate0", "(" HANDLE ")I", h);
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_initSign0(JNIEnv *env, jobject self, jobject h)
{
	return call(env, "initSign0", "(" HANDLE ")I", h);
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_sign0(JNIEnv *env, jobject self, jobject h,
		jbyteArray in, jobject op)
{
	return call(env, "sign0", "(" HANDLE "[BLcom/taltavia/gss/Opaque;)I", h, in, op);
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_initVerify0(JNIEnv *env, jobject self, jobject h)
{
	return call(env, "initVerify0", "(" HANDLE ")I", h);
}

JNIEXPORT jint JNICALL Java_com_taltavia_gss_SKSLib_verify0(JNIEnv *env, jobject self, jobject h,
		jbyteArray data, jbyteArray sig, jboolean ignoreSignTime)
{
	return call(env, "verify0", "(" HANDLE "[B[BZ)I", h, data, sig, (jint) ignoreSignTime);
}
