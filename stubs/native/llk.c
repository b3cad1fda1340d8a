/*
 * Stand-in for the tunnel engine libllk.so (a tun2socks build), which is not in the tree and which no
 * registry serves. It offers the JNI entry points vpn.ICGVpnLibHelper declares: runVpn takes over the
 * TUN descriptor and blocks, holding it, until stopVpn; then it closes the descriptor and returns 0.
 * It moves no packets: tests act as the engine towards the local SOCKS server themselves.
 */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int stop_pending = 0;

JNIEXPORT jint JNICALL Java_com_cn21_flowcon_vpn_ICGVpnLibHelper_runVpn(JNIEnv *env, jclass cls, jint fd,
        jint mtu, jstring ip, jstring mask, jstring socks, jstring udpgw, jint dns) {
    pthread_mutex_lock(&lock);
    while (!stop_pending) {
        pthread_cond_wait(&wake, &lock);
    }
    stop_pending = 0;
    pthread_mutex_unlock(&lock);
    if (fd >= 0) {
        close(fd);
    }
    return 0;
}

/* A stop that comes before runVpn has begun is kept for it. */
JNIEXPORT void JNICALL Java_com_cn21_flowcon_vpn_ICGVpnLibHelper_stopVpn(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_pending = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}
