/*
 * Native part of the TUN device stand-in (stubs.vpn.TunDevice, used by the Robolectric shadows in
 * stubs/host/stubs/vpn): a real descriptor for VpnService.Builder.establish() (one end of an AF_UNIX
 * SOCK_SEQPACKET pair, which keeps packet boundaries like a TUN device), and a listening socket owned by
 * a given uid, as an app's socket shows in /proc/net/tcp (the JDK can make neither).
 */
#include <jni.h>
#include <poll.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/fsuid.h>
#include <sys/socket.h>

static jintArray pair(JNIEnv *env, int a, int b) {
    jint v[2] = {a, b};
    jintArray r = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, r, 0, 2, v);
    return r;
}

/* {device end, peer end}, or null. */
JNIEXPORT jintArray JNICALL Java_stubs_vpn_TunDevice_socketPair(JNIEnv *env, jclass cls) {
    int sv[2];
    return socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) < 0 ? NULL : pair(env, sv[0], sv[1]);
}

JNIEXPORT void JNICALL Java_stubs_vpn_TunDevice_close(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}

/* True once the other end of the pair is closed (waits up to ms). */
JNIEXPORT jboolean JNICALL Java_stubs_vpn_TunDevice_peerClosed(JNIEnv *env, jclass cls, jint fd, jint ms) {
    struct pollfd p = {fd, POLLIN, 0};
    char c;
    return poll(&p, 1, ms) > 0 && recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT) == 0;
}

/* {fd, port} of a socket on 127.0.0.1 (TCP listening, or UDP) created under fsuid uid (this thread only). */
JNIEXPORT jintArray JNICALL Java_stubs_vpn_TunDevice_appSocket(JNIEnv *env, jclass cls, jint uid, jboolean udp) {
    int old = setfsuid(uid);
    int fd = socket(AF_INET, udp ? SOCK_DGRAM : SOCK_STREAM, 0);
    setfsuid(old);
    struct sockaddr_in a = {0};
    socklen_t len = sizeof a;
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0 || bind(fd, (struct sockaddr *) &a, len) < 0 || (!udp && listen(fd, 1) < 0)
            || getsockname(fd, (struct sockaddr *) &a, &len) < 0) {
        return NULL;
    }
    return pair(env, fd, ntohs(a.sin_port));
}
