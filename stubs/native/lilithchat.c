/*
 * Stand-in for liblilithchat, the chat's native core (IM socket, packet codec, crypto, AMR encoder),
 * which is not part of this project. Each native method of jni.LilithChatInternal,
 * jni.NetworkCheckManager and jni.AMREncoder does the plain thing its Java callers expect:
 * sequence ids count up and come back through nativeCallbackRunnable, a request packet is the body
 * it was given, a response parsed is the bytes it got, settings are recorded, notifyNative records
 * (and prints, and appends to the file named by system property lilithchat.record) what the game would
 * receive, host probes are real TCP connects to the address the JVM resolves. The IM connection:
 * once it has the IM host and port (setIMHostAndPort) and the user (setCurUIDAndSessionIdAndServerId),
 * a reader thread of its own connects (again a second after a drop, while not stopped), logs in and
 * calls nativeCallbackPostLogin; IM requests go to the IM server as lines and its answers and pushes
 * come back through nativeCallbackOnActionResult / nativeCallbackOnActionError (the wire format is
 * the IM stand-in's, stubs/server/stubserver/ImServer); without a connection a request fails at
 * once (code 1). The AMR "encoder" writes the AMR file header and one NO_DATA frame per 20 ms of
 * PCM; it does not encode speech.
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

/*
 * The IM connection, under im_lock: the JVM and LilithChatInternal for the reader thread's calls, the socket requests
 * are written to (-1: none), whether a reader thread runs, a count that each dropped connection moves on, and how
 * often the reader connected again.
 */
static pthread_mutex_t im_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jclass chat_class;
static int im_fd = -1, im_reader, im_generation, reconnect_count;

static void im_start(JNIEnv *env);
static void drop_connection(void);
static void im_request(JNIEnv *env, const char *kind, jint seq, jbyteArray body);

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

/* Calls LilithChatInternal.<name>(sig) statically with the given arguments (on the IM reader thread through the
 * class reference a Java thread took). */
static void call_java(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = chat_class != NULL ? chat_class : (*env)->FindClass(env, CLS);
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

/* A new IM host or port ends the connection to the old one; the reader thread connects to the new one. */
JNIEXPORT void JNICALL FN(setIMHostAndPort)(JNIEnv *env, jclass cls, jstring host, jint port) {
    char h[256];
    copy_jstring(env, host, h, sizeof h);
    pthread_mutex_lock(&im_lock);
    if (strcmp(h, im_host) != 0 || port != im_port) drop_connection();
    snprintf(im_host, sizeof im_host, "%s", h);
    im_port = port;
    pthread_mutex_unlock(&im_lock);
    im_start(env);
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

JNIEXPORT jobject JNICALL FN(sendWhmpJsonRequest)(JNIEnv *env, jclass cls, jstring path, jint seq, jint action, jstring data) {
    im_request(env, "whmp", seq, FN(makeCommonRequestPacket)(env, cls, data));
    return NULL;
}

JNIEXPORT void JNICALL FN(sendMarkReadMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_request(env, "mark_read", reqId, b); }
JNIEXPORT void JNICALL FN(sendChatMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_request(env, "send", reqId, b); }
JNIEXPORT void JNICALL FN(pullLastMsgId)(JNIEnv *env, jclass cls, jint reqId) { im_request(env, "pull_last", reqId, NULL); }
JNIEXPORT void JNICALL FN(pullCommonMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_request(env, "pull_common", reqId, b); }
JNIEXPORT void JNICALL FN(pullChatMessage)(JNIEnv *env, jclass cls, jint reqId, jbyteArray b) { im_request(env, "pull_chat", reqId, b); }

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

/* resume connects again after stop; renewSocket ends the connection for a new one; stop closes it. */
static void set_running(JNIEnv *env, int run, int renew) {
    pthread_mutex_lock(&im_lock);
    running = run;
    if (renew || !run) drop_connection();
    pthread_mutex_unlock(&im_lock);
    if (run) im_start(env);
}

JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass cls) { set_running(env, 1, 0); }
JNIEXPORT void JNICALL FN(renewSocket)(JNIEnv *env, jclass cls) { set_running(env, 1, 1); }
JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls) { set_running(env, 0, 0); }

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

/* Another user or session ends the connection; the reader thread logs the new one in. */
JNIEXPORT void JNICALL FN(setCurUIDAndSessionIdAndServerId)(JNIEnv *env, jclass cls, jlong uid, jstring sid, jstring server) {
    char s[256], v[64];
    copy_jstring(env, sid, s, sizeof s);
    copy_jstring(env, server, v, sizeof v);
    pthread_mutex_lock(&im_lock);
    if (uid != cur_uid || strcmp(s, session_id) != 0 || strcmp(v, server_id) != 0) drop_connection();
    cur_uid = uid;
    snprintf(session_id, sizeof session_id, "%s", s);
    snprintf(server_id, sizeof server_id, "%s", v);
    pthread_mutex_unlock(&im_lock);
    im_start(env);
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

static long long since_ms(const struct timeval *start) {
    struct timeval end;
    gettimeofday(&end, NULL);
    return (end.tv_sec - start->tv_sec) * 1000LL + (end.tv_usec - start->tv_usec) / 1000;
}

/* A TCP connection to host:port (port a number or "https") within timeout_ms, blocking once made; -1 when it fails. */
static int dial(JNIEnv *env, jstring host, const char *port, int timeout_ms) {
    char h[256];
    struct addrinfo hints, *res;
    struct timeval tv;
    resolve_jvm(env, host, h, sizeof h);
    if (h[0] == 0) return -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(h, strcmp(port, "https") == 0 ? "443" : port, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        int flags = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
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
            fcntl(fd, F_SETFL, flags);
        } else {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Milliseconds a TCP connect to host:port takes, or -1 when it fails within timeout_ms. */
static long long connect_ms(JNIEnv *env, jstring host, jstring port, int timeout_ms) {
    char p[16];
    struct timeval start;
    copy_jstring(env, port, p, sizeof p);
    gettimeofday(&start, NULL);
    int fd = dial(env, host, p, timeout_ms);
    if (fd < 0) return -1;
    close(fd);
    return since_ms(&start);
}

/* Writes all n bytes (no SIGPIPE when the peer has gone); 0 on success. */
static int send_all(int fd, const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        p += w;
        n -= w;
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnection(JNIEnv *env, jclass cls, jstring host, jstring port) {
    return connect_ms(env, host, port, 5000);
}

/* One connect (no retry loop) within timeout_ms. */
JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testConnectionNoLoop(JNIEnv *env, jclass cls, jstring host, jstring port, jint timeout_ms) {
    return connect_ms(env, host, port, timeout_ms);
}

/*
 * The diagnosis's IM check: connects, sends an echo and reads the IM server's answer, each within timeout_ms (the
 * caller passes milliseconds). The time taken (at least 1 ms) when the echo comes back; 0 when the connect fails, -1
 * when the echo can't be sent, -2 when no answer comes.
 */
JNIEXPORT jlong JNICALL Java_sh_lilith_lilithchat_jni_NetworkCheckManager_testImServerAccessible(JNIEnv *env, jclass cls, jstring host, jstring port, jint timeout_ms) {
    static const char echo[] = "echo diagnose\n";
    char p[16], answer[64];
    size_t len = 0;
    ssize_t r;
    struct timeval start, tv;
    copy_jstring(env, port, p, sizeof p);
    gettimeofday(&start, NULL);
    int fd = dial(env, host, p, timeout_ms);
    if (fd < 0) return 0;
    tv.tv_sec = timeout_ms / 1000;
    tv.tv_usec = (timeout_ms % 1000) * 1000;
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (send_all(fd, echo, sizeof echo - 1) != 0) {
        close(fd);
        return -1;
    }
    while (len < sizeof answer && (len == 0 || answer[len - 1] != '\n') && (r = recv(fd, answer + len, sizeof answer - len, 0)) > 0) {
        len += r;
    }
    close(fd);
    if (len != sizeof echo - 1 || memcmp(answer, echo, len) != 0) return -2;
    long long ms = since_ms(&start);
    return ms < 1 ? 1 : ms;
}

/* Ends the current connection (im_lock held): the reader thread sees it close. */
static void drop_connection(void) {
    im_generation++;
    if (im_fd >= 0) shutdown(im_fd, SHUT_RDWR);
    im_fd = -1;
}

static int im_can_connect(void) {
    return running && im_host[0] != 0 && im_port > 0 && cur_uid > 0;
}

/* One line from the IM server: "login IM_SESSION_ID", "result PACKET" (an answer, or a push with SEQ 0) or
 * "error SEQ CODE TEXT". */
static void im_line(JNIEnv *env, const char *line, int n) {
    int seq, code, at = 0;
    (*env)->PushLocalFrame(env, 16);
    if (strncmp(line, "login ", 6) == 0) {
        call_java(env, "nativeCallbackPostLogin", "([BI)V", bytes_of(env, line + 6, n - 6), reconnect_count);
    } else if (strncmp(line, "result ", 7) == 0) {
        call_java(env, "nativeCallbackOnActionResult", "([B)V", bytes_of(env, line + 7, n - 7));
    } else if (sscanf(line, "error %d %d %n", &seq, &code, &at) == 2 && at > 0) {
        call_java(env, "nativeCallbackOnActionError", "(II[B)V", seq, code, bytes_of(env, line + at, n - at));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* Hands each line the IM server sends to im_line until the connection ends. */
static void read_lines(JNIEnv *env, int fd) {
    size_t cap = 65536, len = 0;
    char *buf = malloc(cap), *nl;
    for (;;) {
        while ((nl = memchr(buf, '\n', len)) != NULL) {
            *nl = 0;
            im_line(env, buf, (int) (nl - buf));
            len -= nl + 1 - buf;
            memmove(buf, nl + 1, len);
        }
        if (len == cap) buf = realloc(buf, cap *= 2);
        ssize_t r = recv(fd, buf + len, cap - len, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) break;
        len += r;
    }
    free(buf);
}

/*
 * The reader thread: connects to the IM host and port, logs the user in (the login line goes first, so requests may
 * follow it at once), hands the server's lines to Java, and a second after the connection ends connects again, until
 * the core is stopped or lacks its host or user. A failed connect is reported as a connect error (code 2).
 */
static void *im_loop(void *arg) {
    JNIEnv *env;
    char host[256], port[16], login[768], msg[320];
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&im_lock);
        if (!im_can_connect()) {
            im_reader = 0;
            pthread_mutex_unlock(&im_lock);
            break;
        }
        int generation = im_generation;
        long long uid = cur_uid;
        snprintf(host, sizeof host, "%s", im_host);
        snprintf(port, sizeof port, "%d", im_port);
        int n = snprintf(login, sizeof login, "login {\"uid\":%lld,\"session_id\":\"%s\",\"server_id\":\"%s\"}\n",
                         uid, session_id, server_id);
        pthread_mutex_unlock(&im_lock);

        jstring h = (*env)->NewStringUTF(env, host);
        int fd = dial(env, h, port, 5000);
        (*env)->DeleteLocalRef(env, h);
        pthread_mutex_lock(&im_lock);
        int current = generation == im_generation && im_can_connect();
        if (fd >= 0 && current && send_all(fd, login, n) == 0) im_fd = fd;
        pthread_mutex_unlock(&im_lock);
        if (fd >= 0 && im_fd == fd) {
            fprintf(stderr, "[lilithchat native] IM: connected to %s:%s, login of %lld sent\n", host, port, uid);
            read_lines(env, fd);
            pthread_mutex_lock(&im_lock);
            if (im_fd == fd) im_fd = -1;
            reconnect_count++;
            pthread_mutex_unlock(&im_lock);
        } else if (fd < 0 && current) {
            (*env)->PushLocalFrame(env, 4);
            n = snprintf(msg, sizeof msg, "IM connect to %s:%s failed", host, port);
            call_java(env, "nativeCallbackOnActionError", "(II[B)V", 0, 2, bytes_of(env, msg, n));
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        if (fd >= 0) close(fd);
        sleep(1);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/*
 * Starts the reader thread when the core has the IM host, port and user and none runs. Called on Java threads: the
 * class reference for the reader's calls is taken here (Robolectric loads LilithChatInternal in its own class loader,
 * which FindClass on a native thread doesn't see).
 */
static void im_start(JNIEnv *env) {
    pthread_t t;
    pthread_mutex_lock(&im_lock);
    if (chat_class == NULL) {
        (*env)->GetJavaVM(env, &jvm);
        chat_class = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, CLS));
    }
    if (im_can_connect() && !im_reader && pthread_create(&t, NULL, im_loop, NULL) == 0) {
        pthread_detach(t);
        im_reader = 1;
    }
    pthread_mutex_unlock(&im_lock);
}

/* An IM request: the line "KIND SEQ BODY" to the IM server, whose answer comes back on the reader thread; without a
 * connection it fails at once (error code 1). */
static void im_request(JNIEnv *env, const char *kind, jint seq, jbyteArray body) {
    static const char msg[] = "IM server not connected";
    jsize len = body == NULL ? 0 : (*env)->GetArrayLength(env, body);
    char *line = malloc(len + 64);
    int n = sprintf(line, "%s %d ", kind, (int) seq);
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, body, 0, len, (jbyte *) (line + n));
    } else {
        len = sprintf(line + n, "{}");
    }
    n += len;
    line[n++] = '\n';
    pthread_mutex_lock(&im_lock);
    int sent = im_fd >= 0 && send_all(im_fd, line, n) == 0;
    pthread_mutex_unlock(&im_lock);
    free(line);
    if (!sent) call_java(env, "nativeCallbackOnActionError", "(II[B)V", seq, 1, bytes_of(env, msg, sizeof msg - 1));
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
