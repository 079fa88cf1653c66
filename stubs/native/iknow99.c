/*
 * Stand-in for the app's native library libIknow99 (not in the repository). It implements the three
 * native methods the Java code declares:
 * - Utility.getAuthCode(ver, uuid): the handshake code the server stand-in checks: the FNV-1a 64-bit
 *   hash of the UTF-8 text "<ver>:<uuid>", as 16 lowercase hex digits;
 * - Utility.getServerURL(): the server's base URL, from the setting (system property lorrinor.server),
 *   else the code's own host;
 * - SyncService.LoadLibrary(): nothing to prepare.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

JNIEXPORT jstring JNICALL Java_com_lorrinor_util_Utility_getAuthCode(JNIEnv *env, jclass cls, jint ver, jstring key)
{
    if (key == NULL) return NULL;
    char prefix[16];
    int n = snprintf(prefix, sizeof prefix, "%d:", (int) ver);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (int i = 0; i < n; i++) {
        hash ^= (unsigned char) prefix[i];
        hash *= 0x100000001b3ULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, key, NULL);
    if (text == NULL) return NULL;
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        hash ^= *p;
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseStringUTFChars(env, key, text);
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_lorrinor_util_Utility_getServerURL(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, "lorrinor.server"), (*env)->NewStringUTF(env, "https://service.example"));
}

JNIEXPORT void JNICALL Java_com_lorrinor_service_SyncService_LoadLibrary(JNIEnv *env, jclass cls)
{
}
