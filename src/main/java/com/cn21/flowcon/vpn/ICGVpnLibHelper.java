/*
 * Bridges Java to the native tun2socks library loaded as "llk": start runs the native VPN loop on
 * a daemon worker thread, stop asks the native side to end it, and the record methods keep static
 * maps from local TCP socks ports and UDP IDs to the UID string that uidResolver gives for the
 * source port, which the find methods look up. Shared state changes under the class lock. The maps
 * are created by the first start, kept across sessions and emptied when a session's worker ends.
 */
package com.cn21.flowcon.vpn;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.cn21.lib.log.Logger;

import java.util.HashMap;

/**
 * 本地VPN所需的Tun2socks服务后台线程
 * <br/>VPN模块通过调用Tun2Socks的JNI相关方法进行VPN功能的实现
 *
 */

public final class ICGVpnLibHelper {

    static {
        // Runs once when the class is first used, so the native methods below are bound before any
        // call.
        System.loadLibrary("llk");
    }

    /**
     * 日志信息输出辅助
     * @param level         日志级别
     * @param channel       日志频道
     * @param log           日志内容
     */
    public static void logVpn(String level, String channel, String log) {
        // e.g. level "W", channel "tcp" and text "closed" are logged as "W(tcp): closed" after the
        // VPN prefix, always at warn level.
        String sb = level + "(" + channel + "): " + log;
        Logger.logWarn("本地VPN ->"+ sb);
    }

    private static boolean running = false;
    /**
     * 当前TCP代理的Socks本地端口与应用UID映射
     */
    private static HashMap<String, String> tcpUidMap;
    /**
     * 当前UDP代理的ID与应用UID映射
     */
    private static HashMap<String, String> udpUidMap;
    /**
     * 源端口与UID反查找工具
     */
    private static ProcNetUidFinder uidResolver;
    /**
     * 当前运行的vpn线程
     */
    private static Thread vpnThread;

    public static boolean isRunning() {
        return running;
    }

    /**
     * 运行本地Tun2Socks转发，直到停止前不返回
     * @param tunDescription        vpn服务输出的文件描述符
     * @param vpnInterfaceMtu       vpn服务配置的mtu
     * @param vpnIpAddress          vpn服务配置的虚拟地址
     * @param vpnNetMask            vpn服务配置的子网掩码
     * @param socksServerAddress    socks服务器地址
     * @param udpServerAddress      udp服务器地址
     * @param udpTransparentDNS     是否透明转发DNS，1为是，0为否
     * @return
     */
    private static native int runVpn(int tunDescription, int vpnInterfaceMtu, String vpnIpAddress, String vpnNetMask,
                                     String socksServerAddress, String udpServerAddress, int udpTransparentDNS);
    public static synchronized void start(final VpnProxyManager vpnManager,
                            final ParcelFileDescriptor vpnInterfaceFileDescriptor,
                            final int vpnInterfaceMTU,
                            final String vpnIpAddress,
                            final String vpnNetMask,
                            final String socksServerAddress,
                            final String udpServerAddress,
                            final boolean udpTransparentDNS) {
        // A second start while running is ignored. running is set as the worker thread starts, so
        // a stop() that follows at once still reaches stopVpn.
        if (running) {
            Logger.logDebug("本地vpn已经在运行");
            return;
        }
        if (tcpUidMap == null) {
            tcpUidMap = new HashMap<>();
        }
        if (udpUidMap == null) {
            udpUidMap = new HashMap<>();
        }
        if (uidResolver == null) {
            uidResolver = new ProcNetUidFinder();
        }
        // The worker owns the native run: detachFd hands the raw descriptor to native code, which
        // then becomes responsible for closing it; with a null descriptor the thread goes straight
        // to finally.
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("本地vpn开始运行");
                try {
                    if (vpnInterfaceFileDescriptor != null) {
                        runVpn(
                                vpnInterfaceFileDescriptor.detachFd(),
                                vpnInterfaceMTU, vpnIpAddress, vpnNetMask,
                                socksServerAddress,
                                udpServerAddress,
                                udpTransparentDNS ? 1 : 0);
                    }
                } catch (Exception e) {
                    // Failures are logged and, when a manager is given, reported under code
                    // "10000"; running is still cleared by the finally block.
                    Logger.logWithException("启动vpn失败", e);
                    if (vpnManager != null) {
                        vpnManager.reportException("10000", "VPN服务运行过程异常", "Tun2Socks模块抛出异常：" + e.getMessage());
                    }
                } finally {
                    synchronized (ICGVpnLibHelper.class) {
                        // Reset in finally, so a normal return, an exception or a stop all leave
                        // isRunning false, unless a newer session has already started.
                        if (vpnThread == null || vpnThread == Thread.currentThread()) {
                            running = false;
                            // 只要运行结束，无论什么原因结束，清空当前的端口映射关系
                            tcpUidMap.clear();
                            udpUidMap.clear();
                        }
                    }
                }
            }
        });

        //设置守护线程
        vpnThread.setDaemon(true);
        running = true;
        vpnThread.start();
    }

    public static synchronized void stop() {
        if (running) {
            Logger.logDebug("本地vpn结束运行");
            // stopVpn is called under the class lock; clearing vpnThread lets the ending worker's
            // finally empty the maps, and lets a new start run at once.
            stopVpn();
            vpnThread = null;
            running = false;
        }
    }

    private static native void stopVpn();

    /**
     * 记录TCP源端口对应的应用UID与Tun2Socks本地Socks端口的映射
     * @param tunPort       源端口，小于等于0时删除映射
     * @param socksPort     Tun2Socks本地Socks端口
     */
    public static synchronized void recordTunVisitPort(int tunPort, int socksPort) {
        if (tunPort <= 0) {
            // A tunPort of zero or below removes the entry for socksPort, and a missing key is
            // ignored. Keys are decimal strings, e.g. socksPort 1080 is stored as "1080".
            tcpUidMap.remove(Integer.toString(socksPort));
        } else {
            Logger.logDebug("添加指定tcp的端口与源端口的映射："+ tunPort + "-" + socksPort);
            // Source port 7300 is neither looked up nor mapped.
            if (tunPort != 7300) {
                String uid = uidResolver.findTcpUid(tunPort);
                // A UID that cannot be found leaves any earlier mapping for this socks port
                // unchanged.
                if (!TextUtils.isEmpty(uid)) {
                    tcpUidMap.put(Integer.toString(socksPort), uid);
                }
            }
        }
    }

    /**
     * 记录UDP源端口对应的应用UID与UDP通讯ID的映射
     * @param tunPort       源端口，小于等于0时删除映射
     * @param udpID         UDP通讯ID
     */
    public static synchronized void recordTunUdpID(int tunPort, int udpID) {
        if (tunPort <= 0) {
            udpUidMap.remove(Integer.toString(udpID));
        } else {
            Logger.logDebug("添加指定udp的ID与源端口的映射："+ tunPort + "-" + udpID);
            // Same scheme as the TCP method keyed by UDP ID, without the port 7300 exception.
            String uid = uidResolver.findUdpUid(tunPort);
            if (!TextUtils.isEmpty(uid)) {
                udpUidMap.put(Integer.toString(udpID), uid);
            }
        }
    }

    public static synchronized String findUidFromTcp(String socksPort) {
        // Returns null before the first start, or when the port has no mapping, including after a
        // session ends and empties the map.
        return tcpUidMap != null ? tcpUidMap.get(socksPort) : null;
    }

    public static synchronized String findUidFromUdp(String udpId) {
        return udpUidMap != null ? udpUidMap.get(udpId) : null;
    }

}
