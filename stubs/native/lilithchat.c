/*
 * Stand-in for liblilithchat, the chat's native core (IM socket, packet codec, crypto, AMR encoder),
 * which is not part of this project. Each native method of jni.LilithChatInternal,
 * jni.NetworkCheckManager and jni.AMREncoder does the plain thing its Java callers expect:
 * sequence ids count up and come back through nativeCallbackRunnable, a request packet is the body
 * it was given, a response parsed is the bytes it got, settings are recorded, notifyNative records
 * (and prints, and appends to the file named by system property lilithchat.record) what the game would
 * receive, host probes are real TCP connects to the address the JVM resolves. There is no IM
 * server: IM requests fail at once with an action error (code 1). The AMR "encoder" writes the
 * AMR file header and one NO_DATA frame per 20 ms of PCM; it does not encode speech.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>
#include <fcntl.h>
#include <errno.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/select.h>
#include <sys/time.h>

#define CLS "sh/lilith/lilithchat/jni/LilithChatInternal"
#define FN(name) Java_sh_lilith_lilithchat_jni_LilithChatInternal_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int seq_counter = 0;
static int access_type, proto_version, network_type, im_port, proxy_port, backup_host_count, running = 1;
static long long cur_uid;
static char im_host[256], proxy_host[256], session_id[256], server_id[64], device_model[128];
static char last_notify[4096];
static int last_notify_code, notify_count;

static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jbyteArray bytes_of(JNIEnv *env, const char *data, jsize len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL && len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

/* Calls LilithChatInternal.<name>(sig) statically with the given arguments. */
static void call_java(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, CLS);
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, cls, m, args);
    va_end(args);
}

JNIEXPORT void JNICALL FN(initJNI)(JNIEnv *env, jclass cls) {
    running = 1;
}

/* A new sequence number for the request registered under id, answered as {"seq":N}. */
JNIEXPORT void JNICALL FN(requestSeqId)(JNIEnv *env, jclass cls, jint id) {
    char json[64];
    pthread_mutex_lock(&lock);
    int seq = ++seq_counter;
    pthread_mutex_unlock(&lock);
    int n = snprintf(json, sizeof json, "{\"seq\":%d}", seq);
    call_java(env, "nativeCallbackRunnable", "(I[B)V", id, bytes_of(env, json, n));
}

JNIEXPORT void JNICALL FN(setBackupHosts)(JNIEnv *env, jclass cls, jobject list) {
    if (list == NULL) { backup_host_count = 0; return; }
    jclass lc = (*env)->GetObjectClass(env, list);
    backup_host_count = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, lc, "size", "()I"));
}

JNIEXPORT void JNICALL FN(setIMHostAndPort)(JNIEnv *env, jclass cls, jstring host, jint port) {
    copy_jstring(env, host, im_host, sizeof im_host);
    im_port = port;
}

/* The response body is the packet itself. */
JNIEXPORT jbyteArray JNICALL FN(parseCommonResponsePacket)(JNIEnv *env, jclass cls, jint result, jbyteArray data) {
    if (data == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, b);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return out;
}

/* The request packet is the request text as UTF-8. */
JNIEXPORT jbyteArray JNICALL FN(makeCommonRequestPacket)(JNIEnv *env, jclass cls, jstring req) {
    if (req == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, req, NULL);
    jbyteArray a = bytes_of(env, c, (jsize) strlen(c));
    (*env)->ReleaseStringUTFChars(env, req, c);
    return a;
}

/* The IM connection is not there: the request with this sequence id fails at once (error code 1). */
static void im_unavailable(JNIEnv *env, jint seq, jbyteArray data) {
    static const char msg[] = "IM server not connected";
    call_java(env, "nativeCallbackOnActionError", "(II[B)V", seq, 1, bytes_of(env, msg, sizeof msg - 1));
}

JNIEXPORT jobject JNICALL FN(sendWhmpJsonRequest)(JNIEnv *env, jclass cls, jstring path, jint seq, jint action, jstring data) {
    im_unavailable(env, action, FN(makeCommonRequestPacket)(env, cls, data));
    return NULL;
}

JNIEXPORT void JNICALL FN(sendMarkReadMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_unavailable(env, reqId, b); }
JNIEXPORT void JNICALL FN(sendChatMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_unavailable(env, reqId, b); }
JNIEXPORT void JNICALL FN(pullLastMsgId)(JNIEnv *env, jclass cls, jint reqId) { im_unavailable(env, reqId, NULL); }
JNIEXPORT void JNICALL FN(pullCommonMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_unavailable(env, reqId, b); }
JNIEXPORT void JNICALL FN(pullChatMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_unavailable(env, reqId, b); }

JNIEXPORT void JNICALL FN(setAccessType)(JNIEnv *env, jclass cls, jint t) { access_type = t; }
JNIEXPORT void JNICALL FN(setProtoVersion)(JNIEnv *env, jclass cls, jint v) { proto_version = v; }

/* Symmetric stream cipher (XOR with a position-dependent key byte): encrypt and decrypt invert each other. */
static void xor_range(JNIEnv *env, jbyteArray src, jint index, jint length) {
    if (src == NULL || length <= 0) return;
    jbyte *b = (*env)->GetByteArrayElements(env, src, NULL);
    for (jint i = 0; i < length; i++) b[index + i] ^= (jbyte) (0x5A ^ (i * 31));
    (*env)->ReleaseByteArrayElements(env, src, b, 0);
}

JNIEXPORT void JNICALL FN(decrypt)(JNIEnv *env, jclass cls, jbyteArray src, jint index, jint length) { xor_range(env, src, index, length); }
JNIEXPORT void JNICALL FN(encrypt)(JNIEnv *env, jclass cls, jbyteArray src, jint index, jint length) { xor_range(env, src, index, length); }

/* The file named by the Java system property "lilithchat.record", opened for appending, or NULL. */
static FILE *open_record(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "lilithchat.record"));
    char p[1024];
    if (path == NULL) return NULL;
    copy_jstring(env, path, p, sizeof p);
    return fopen(p, "a");
}

/* What the game would receive: kept as the last notification, printed, and one line "code data" appended to the record. */
JNIEXPORT void JNICALL FN(notifyNative)(JNIEnv *env, jclass cls, jint code, jbyteArray data) {
    jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    if (len >= (jsize) sizeof last_notify) len = sizeof last_notify - 1;
    if (len > 0) (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) last_notify);
    last_notify[len] = 0;
    last_notify_code = code;
    notify_count++;
    fprintf(stderr, "[lilithchat native] notify game: code=%d data=%s\n", code, last_notify);
    FILE *f = open_record(env);
    if (f != NULL) {
        fprintf(f, "%d %s\n", code, last_notify);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass cls) { running = 1; }
JNIEXPORT void JNICALL FN(renewSocket)(JNIEnv *env, jclass cls) { running = 1; }
JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls) { running = 0; }

/* The host's addresses (IPv4 and IPv6) as text; flag 1 asks for IPv4 only. */
JNIEXPORT jobjectArray JNICALL FN(resolveDomain)(JNIEnv *env, jclass cls, jstring host, jint flag) {
    char name[256], addrs[16][INET6_ADDRSTRLEN];
    int n = 0;
    struct addrinfo hints, *res, *p;
    copy_jstring(env, host, name, sizeof name);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = flag == 1 ? AF_INET : AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(name, NULL, &hints, &res) == 0) {
        for (p = res; p != NULL && n < 16; p = p->ai_next) {
            void *a = p->ai_family == AF_INET ? (void *) &((struct sockaddr_in *) p->ai_addr)->sin_addr
                                              : (void *) &((struct sockaddr_in6 *) p->ai_addr)->sin6_addr;
            if (inet_ntop(p->ai_family, a, addrs[n], sizeof addrs[n]) != NULL) n++;
        }
        freeaddrinfo(res);
    }
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, addrs[i]));
    return out;
}

JNIEXPORT void JNICALL FN(setBasicInfo)(JNIEnv *env, jclass cls, jint versionCode, jstring internalPath,
                                        jstring externalPath, jstring model, jstring fcmToken, jint protoVersion) {
    copy_jstring(env, model, device_model, sizeof device_model);
    proto_version = protoVersion;
}

JNIEXPORT void JNICALL FN(setCurUIDAndSessionIdAndServerId)(JNIEnv *env, jclass cls, jlong uid, jstring sid, jstring server) {
    cur_uid = uid;
    copy_jstring(env, sid, session_id, sizeof session_id);
    copy_jstring(env, server, server_id, sizeof server_id);
}

JNIEXPORT void JNICALL FN(setNetworkTypeAndProxy)(JNIEnv *env, jclass cls, jint type, jstring host, jint port) {
    network_type = type;
    copy_jstring(env, host, proxy_host, sizeof proxy_host);
    proxy_port = port;
}

/* The host's address as the JVM resolves it (with its hosts file), as the device's resolver would; "" when unknown. */
static void resolve_jvm(JNIEnv *env, jstring host, char *buf, size_t size) {
    jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
    jobject a = (*env)->CallStaticObjectMethod(env, ia,
            (*env)->GetStaticMethodID(env, ia, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;"), host);
    buf[0] = 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    copy_jstring(env, (jstring) (*env)->CallObjectMethod(env, a,
            (*env)->GetMethodID(env, ia, "getHostAddress", "()Ljava/lang/String;")), buf, size);
}

/* Milliseconds a TCP connect to host:port takes, or -1 when it fails within timeout_ms. */
static long long connect_ms(JNIEnv *env, jstring host, jstring port, int timeout_ms) {
    char h[256], p[16];
    struct addrinfo hints, *res;
    struct timeval start, end, tv;
    long long result = -1;
    resolve_jvm(env, host, h, sizeof h);
    copy_jstring(env, port, p, sizeof p);
    if (strcmp(p, "https") == 0) snprintf(p, sizeof p, "443");
    if (h[0] == 0) return -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    gettimeofday(&start, NULL);
    if (getaddrinfo(h, p, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL, 0) | O_NONBLOCK);
        int rc = connect(fd, res->ai_addr, res->ai_addrlen);
        if (rc != 0 && errno == EINPROGRESS) {
            fd_set w;
            FD_ZERO(&w);
            FD_SET(fd, &w);
            tv.tv_sec = timeout_ms / 1000;
            tv.tv_usec = (timeout_ms % 1000) * 1000;
            int err = 0;
            socklen_t len = sizeof err;
            if (select(fd + 1, NULL, &w, NULL, &tv) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) rc = 0;
        }
        if (rc == 0) {
            gettimeofday(&end, NULL);
            result = (end.tv_sec - start.tv_sec) * 1000LL + (end.tv_usec - start.tv_usec) / 1000;
        }
        close(fd);
    }
    freeaddrinfo(res);
    return result;
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnection(JNIEnv *env, jclass cls, jstring host, jstring port) {
    return connect_ms(env, host, port, 5000);
}

/* One connect (no retry loop) within timeout_ms. */
JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnectionNoLoop(JNIEnv *env, jclass cls, jstring host, jstring port, jint timeout_ms) {
    return connect_ms(env, host, port, timeout_ms);
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testImServerAccessible(JNIEnv *env, jclass cls, jstring host, jstring port, jint seconds) {
    return connect_ms(env, host, port, seconds * 1000);
}

/* AMR file: "#!AMR\n" then one frame per 160 samples; here each frame is NO_DATA (header byte 0x7C). */
static FILE *amr_file;
static long amr_pending;

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_initEncoder(JNIEnv *env, jclass cls, jint mode, jstring path) {
    char p[1024];
    copy_jstring(env, path, p, sizeof p);
    if (amr_file != NULL) fclose(amr_file);
    amr_file = fopen(p, "wb");
    amr_pending = 0;
    if (amr_file != NULL) fwrite("#!AMR\n", 1, 6, amr_file);
}

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_encode(JNIEnv *env, jclass cls, jbyteArray pcm, jint length) {
    if (amr_file == NULL) return;
    amr_pending += length;
    for (; amr_pending >= 320; amr_pending -= 320) fputc(0x7C, amr_file);
}

JNIEXPORT void JNICALL Java_sh_lilith_lilithchat_jni_AMREncoder_destroyEncoder(JNIEnv *env, jclass cls) {
    if (amr_file != NULL) fclose(amr_file);
    amr_file = NULL;
}
