/*
 * Stand-in for libnativeimpl, the tunnel engine that NativeImpl loads. It is not the real engine
 * and forwards no packets: it keeps what it is handed (server address, tunnel sockets, tun
 * descriptor), reads the host's interfaces, and posts to the server over plain HTTP/1.0.
 */
#include <jni.h>
#include <errno.h>
#include <ifaddrs.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_TUNNELS 16

static jobject impl;
static struct in_addr server_addr;
static int server_port;
static int tun_fd = -1;
static int tunnel_fds[MAX_TUNNELS];
static int tunnel_count;

static void log_msg(JNIEnv *env, jobject thiz, const char *fmt, ...) {
    char buf[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onLogCallBack", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, cb, 3, (*env)->NewStringUTF(env, buf));
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplInit(JNIEnv *env, jobject thiz, jstring data) {
    const char *tag = (*env)->GetStringUTFChars(env, data, NULL);
    if (impl == NULL) {
        impl = (*env)->NewGlobalRef(env, thiz);
    }
    log_msg(env, thiz, "ImplInit %s", tag);
    (*env)->ReleaseStringUTFChars(env, data, tag);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplSetServerAddress(JNIEnv *env, jobject thiz, jstring address, jint port) {
    const char *addr = (*env)->GetStringUTFChars(env, address, NULL);
    int ok = inet_pton(AF_INET, addr, &server_addr) == 1;
    log_msg(env, thiz, "ImplSetServerAddress %s:%d %s", addr, port, ok ? "" : "not an IPv4 address");
    (*env)->ReleaseStringUTFChars(env, address, addr);
    server_port = ok ? port : 0;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplAddTunnel(JNIEnv *env, jobject thiz, jint fd, jstring desc) {
    const char *name = (*env)->GetStringUTFChars(env, desc, NULL);
    int ret = tunnel_count < MAX_TUNNELS ? 0 : -1;
    if (ret == 0) {
        tunnel_fds[tunnel_count++] = fd;
    }
    log_msg(env, thiz, "ImplAddTunnel %s %d ret %d", name, fd, ret);
    (*env)->ReleaseStringUTFChars(env, desc, name);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplDelTunnel(JNIEnv *env, jobject thiz, jint fd) {
    for (int i = 0; i < tunnel_count; i++) {
        if (tunnel_fds[i] == fd) {
            tunnel_fds[i] = tunnel_fds[--tunnel_count];
            log_msg(env, thiz, "ImplDelTunnel %d", fd);
            return 0;
        }
    }
    log_msg(env, thiz, "ImplDelTunnel %d not held", fd);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplSetTunFd(JNIEnv *env, jobject thiz, jint fd, jstring desc) {
    const char *name = (*env)->GetStringUTFChars(env, desc, NULL);
    tun_fd = fd;
    log_msg(env, thiz, "ImplSetTunFd %s %d", name, fd);
    (*env)->ReleaseStringUTFChars(env, desc, name);
    return 0;
}

/* The IPv4 address of ifname into ip, or "" when it has none. */
static void interface_addr(const char *ifname, char ip[INET_ADDRSTRLEN]) {
    struct ifaddrs *list, *it;
    ip[0] = '\0';
    if (getifaddrs(&list) != 0) {
        return;
    }
    for (it = list; it != NULL && ip[0] == '\0'; it = it->ifa_next) {
        if (it->ifa_addr != NULL && it->ifa_addr->sa_family == AF_INET && strcmp(it->ifa_name, ifname) == 0) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, ip, INET_ADDRSTRLEN);
        }
    }
    freeifaddrs(list);
}

JNIEXPORT jstring JNICALL Java_com_galnefen_fusion_NativeImpl_ImplGetAddr(JNIEnv *env, jobject thiz, jstring ifname) {
    char ip[INET_ADDRSTRLEN];
    const char *name = (*env)->GetStringUTFChars(env, ifname, NULL);
    interface_addr(name, ip);
    (*env)->ReleaseStringUTFChars(env, ifname, name);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jstring JNICALL Java_com_galnefen_fusion_NativeImpl_ImplListInterface(JNIEnv *env, jobject thiz) {
    struct ifaddrs *list, *it;
    char names[1024] = "", ip[INET_ADDRSTRLEN];
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onListInterfaceCallBack", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (getifaddrs(&list) != 0) {
        return (*env)->NewStringUTF(env, names);
    }
    for (it = list; it != NULL; it = it->ifa_next) {
        if (it->ifa_addr != NULL && it->ifa_addr->sa_family == AF_INET) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, ip, sizeof ip);
            (*env)->CallVoidMethod(env, thiz, cb, (*env)->NewStringUTF(env, it->ifa_name), (*env)->NewStringUTF(env, ip));
            snprintf(names + strlen(names), sizeof names - strlen(names), "%s%s", names[0] ? " " : "", it->ifa_name);
        }
    }
    freeifaddrs(list);
    return (*env)->NewStringUTF(env, names);
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplIsSupportBindDevice(JNIEnv *env, jobject thiz) {
    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) {
        return errno;
    }
    int ret = setsockopt(sock, SOL_SOCKET, SO_BINDTODEVICE, "lo", 3) == 0 ? 0 : errno;
    close(sock);
    return ret;
}

/* POSTs param to path on the server set with ImplSetServerAddress; the body of the answer, or "". */
static jstring post(JNIEnv *env, const char *path, jstring param) {
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(server_port), .sin_addr = server_addr };
    struct timeval timeout = { .tv_sec = 5 };
    size_t size = 0, cap = 4096;
    char *resp = malloc(cap), *body;
    ssize_t n;
    int sock = socket(AF_INET, SOCK_STREAM, 0);
    if (server_port == 0 || sock < 0 || connect(sock, (struct sockaddr *) &sa, sizeof sa) != 0) {
        if (sock >= 0) {
            close(sock);
        }
        free(resp);
        return (*env)->NewStringUTF(env, "");
    }
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    const char *data = (*env)->GetStringUTFChars(env, param, NULL);
    dprintf(sock, "POST %s HTTP/1.0\r\nContent-Type: application/json\r\nContent-Length: %zu\r\n\r\n%s",
            path, strlen(data), data);
    (*env)->ReleaseStringUTFChars(env, param, data);
    while ((n = read(sock, resp + size, cap - size - 1)) > 0) {
        size += n;
        if (size + 1 == cap) {
            resp = realloc(resp, cap *= 2);
        }
    }
    close(sock);
    resp[size] = '\0';
    body = strstr(resp, "\r\n\r\n");
    jstring ret = (*env)->NewStringUTF(env, body ? body + 4 : "");
    free(resp);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_galnefen_fusion_NativeImpl_ImplAuthentication(JNIEnv *env, jobject thiz, jstring param) {
    return post(env, "/auth", param);
}

JNIEXPORT jstring JNICALL Java_com_galnefen_fusion_NativeImpl_ImplGetServerList(JNIEnv *env, jobject thiz, jstring param) {
    return post(env, "/route", param);
}

JNIEXPORT jint JNICALL Java_com_galnefen_fusion_NativeImpl_ImplDestroy(JNIEnv *env, jobject thiz) {
    if (tun_fd >= 0) {
        close(tun_fd);
    }
    tun_fd = -1;
    tunnel_count = 0;
    server_port = 0;
    if (impl != NULL) {
        (*env)->DeleteGlobalRef(env, impl);
        impl = NULL;
    }
    return 0;
}
