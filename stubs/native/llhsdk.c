/*
 * Stand-in for libllhsdk, the game's own native side that base/jni/JniBridge loads. It is not the game: each
 * native call* method JniBridge declares (the SDK's answers to the game) is recorded as one line
 * "name(arg,arg,...)" appended to the file named by the Java system property "llhsdk.record" (stderr when it
 * is unset), which is what the game would receive.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void put_str(JNIEnv *env, FILE *f, jstring s) {
    if (s == NULL) { fputs("null", f); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(c, f);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static FILE *open_record(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "llhsdk.record");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    FILE *f = NULL;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        f = fopen(p, "a");
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    return f != NULL ? f : stderr;
}

static void close_record(FILE *f) {
    fputc('\n', f);
    if (f == stderr) fflush(f); else fclose(f);
}

#define B(v) ((v) ? "true" : "false")
#define FN(name) JNICALL Java_com_galnotra_sdk_base_jni_JniBridge_##name

static void account(JNIEnv *env, const char *name, jboolean ok, jint code, jstring msg, jint loginType,
                    jint authType, jstring uid, jstring token) {
    FILE *f = open_record(env);
    fprintf(f, "%s(%s,%d,", name, B(ok), (int) code);
    put_str(env, f, msg);
    fprintf(f, ",%d,%d,", (int) loginType, (int) authType);
    put_str(env, f, uid);
    fputc(',', f);
    put_str(env, f, token);
    fputc(')', f);
    close_record(f);
}

static void one_str(JNIEnv *env, const char *name, jstring s) {
    FILE *f = open_record(env);
    fprintf(f, "%s(", name);
    put_str(env, f, s);
    fputc(')', f);
    close_record(f);
}

JNIEXPORT void FN(callLoginFinished)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg, jint lt, jint at,
                                     jstring uid, jstring token) {
    account(env, "callLoginFinished", ok, code, msg, lt, at, uid, token);
}

JNIEXPORT void FN(callSwitchFinished)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg, jint lt, jint at,
                                      jstring uid, jstring token) {
    account(env, "callSwitchFinished", ok, code, msg, lt, at, uid, token);
}

JNIEXPORT void FN(callBindFinished)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg, jint lt, jint at,
                                    jstring uid, jstring token) {
    account(env, "callBindFinished", ok, code, msg, lt, at, uid, token);
}

JNIEXPORT void FN(callPayFinished)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg, jint price,
                                   jstring productId, jint payType) {
    FILE *f = open_record(env);
    fprintf(f, "callPayFinished(%s,%d,", B(ok), (int) code);
    put_str(env, f, msg);
    fprintf(f, ",%d,", (int) price);
    put_str(env, f, productId);
    fprintf(f, ",%d)", (int) payType);
    close_record(f);
}

JNIEXPORT void FN(callRegionResult)(JNIEnv *env, jobject self, jstring region) {
    one_str(env, "callRegionResult", region);
}

JNIEXPORT void FN(callGoogleAidReceived)(JNIEnv *env, jobject self, jstring aid) {
    one_str(env, "callGoogleAidReceived", aid);
}

JNIEXPORT void FN(callIdentified)(JNIEnv *env, jobject self) {
    FILE *f = open_record(env);
    fputs("callIdentified()", f);
    close_record(f);
}

JNIEXPORT void FN(callQuerySkusResult)(JNIEnv *env, jobject self, jstring skuData, jstring skuError) {
    FILE *f = open_record(env);
    fputs("callQuerySkusResult(", f);
    put_str(env, f, skuData);
    fputc(',', f);
    put_str(env, f, skuError);
    fputc(')', f);
    close_record(f);
}

JNIEXPORT void FN(callFbFriendsQueried)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg, jint size,
                                        jboolean hasNext, jstring names) {
    FILE *f = open_record(env);
    fprintf(f, "callFbFriendsQueried(%s,%d,", B(ok), (int) code);
    put_str(env, f, msg);
    fprintf(f, ",%d,%s,", (int) size, B(hasNext));
    put_str(env, f, names);
    fputc(')', f);
    close_record(f);
}

JNIEXPORT void FN(callFbAppInviteResult)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg) {
    FILE *f = open_record(env);
    fprintf(f, "callFbAppInviteResult(%s,%d,", B(ok), (int) code);
    put_str(env, f, msg);
    fputc(')', f);
    close_record(f);
}

JNIEXPORT void FN(callLauchUrlUpdated)(JNIEnv *env, jobject self, jstring url) {
    one_str(env, "callLauchUrlUpdated", url);
}

JNIEXPORT void FN(callCSUnreadMsg)(JNIEnv *env, jobject self, jint count) {
    FILE *f = open_record(env);
    fprintf(f, "callCSUnreadMsg(%d)", (int) count);
    close_record(f);
}

JNIEXPORT void FN(callUserDoInProtocolView)(JNIEnv *env, jobject self, jboolean agreed) {
    FILE *f = open_record(env);
    fprintf(f, "callUserDoInProtocolView(%s)", B(agreed));
    close_record(f);
}
