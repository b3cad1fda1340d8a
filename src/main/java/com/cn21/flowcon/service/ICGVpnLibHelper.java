/*
 * Hands the VPN interface descriptor to native code together with a SOCKS server address and a UDP
 * gateway address, and keeps the port bookkeeping that native traffic handling fills in. start
 * launches one daemon thread that calls runVpn, and stop signals the native side through stopVpn.
 * All state is static and shared: a running flag plus two string maps that lead from a local port
 * or UDP id back to a tun source port. The record methods write the maps, the find methods read
 * them, and both do so under the class lock. The maps are cleared each time the native call ends.
 */
package com.cn21.flowcon.service;

import android.os.ParcelFileDescriptor;

import com.cn21.lib.log.Logger;

import java.util.HashMap;

public final class ICGVpnLibHelper {
    static {
        System.loadLibrary("llk");
    }

    /**
     * Read by isRunning without the class lock and written under it; it stays true from start
     * until the worker thread's finally block resets it.
     */
    private static boolean running = false;

    private static Thread vpnThread;
    /**
     * Keys are local TCP source ports and values are tun source ports, both as decimal strings;
     * created by the first start and reused after that.
     */
    private static HashMap<String, String> portMap;
    /**
     * Keys are UDP channel ids and values are tun source ports, as decimal strings; same lifecycle
     * as portMap.
     */
    private static HashMap<String, String> udpIdMap;

    public static boolean isRunning() {
        return running;
    }

    /**
     * 启动vpn线程
     *
     * @param fd                 tun网卡的文件描述符
     * @param MTU                最大传输单元MTU
     * @param localAddress       本地的ip地址
     * @param localNetmask       本地的子网掩码
     * @param socksServerAddress socks服务器的ip地址和端口
     * @param udpgwServerAddress udp服务器的ip地址和端口
     * @param udpgwTransparentDNS 是否透明转发dns
     */
    public static synchronized void start(final VpnManager vpnManager,
                                          final ParcelFileDescriptor fd,
                                          final int MTU,
                                          final String localAddress,
                                          final String localNetmask,
                                          final String socksServerAddress,
                                          final String udpgwServerAddress,
                                          final boolean udpgwTransparentDNS) {
        // A start while running is true is ignored. The running flag is set here, before the new
        // thread starts.
        if (running) {
            Logger.log("本地vpn已经在运行");
            return;
        }
        if (portMap == null) {
            portMap = new HashMap<>();
        }
        if (udpIdMap == null) {
            udpIdMap = new HashMap<>();
        }

        running = true;
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.log("本地vpn开始运行");
                try {
                    if (fd != null) {
                        // detachFd passes ownership of the raw descriptor to native code, so the
                        // ParcelFileDescriptor no longer closes it; with a null fd nothing runs
                        // and the finally block resets the state at once.
                        runVpn(fd.detachFd(), MTU, localAddress,
                                localNetmask, socksServerAddress,
                                udpgwServerAddress, udpgwTransparentDNS ? 1 : 0);
                    }
                } catch (Exception e) {
                    Logger.log("启动vpn失败", e);
                    if (vpnManager != null) {
                        vpnManager.stopVpn("10000");//停VPN，因为启动本地vpn失败
                    }
                } finally {
                    // The class lock keeps this reset from interleaving with start, record or find
                    // calls; a new start can only proceed once running turns false here.
                    synchronized (ICGVpnLibHelper.class) {
                        running = false;
                        portMap.clear();
                        udpIdMap.clear();
                    }
                }
            }
        });
        vpnThread.setDaemon(true);
        vpnThread.start();
    }

    public static synchronized void stop() {
        // Only signals the native side; running stays true until the worker thread's finally block
        // clears it, so a start issued right after stop is still ignored until then.
        if (running) {
            Logger.log("本地vpn结束运行");
            stopVpn();
            vpnThread = null;
        }
    }

    /**
     * 记录tun网卡的源端口和本地socks连接之间的对应关系
     *
     * @param srcPort 一个tun连接的源端口
     * @param dstPort 转发tun网卡中的数据包到tcp连接中的源端口
     */
    public static synchronized void recordTunVisitPort(int srcPort, int dstPort) {
        // A non-positive srcPort deletes the entry for dstPort instead of storing one. Example:
        // (40000, 50123) stores "50123"->"40000", so findTunByLocalPort("50123") returns "40000";
        // a later (0, 50123) removes it.
        if (srcPort <= 0) {
            portMap.remove(Integer.toString(dstPort));
        } else {
            portMap.put(Integer.toString(dstPort), Integer.toString(srcPort));
        }
    }

    /**
     * 记录tun网卡的源端口和udp的通道之间的对应
     *
     * @param srcPort tun网卡访问的源端口
     * @param udpID   与该端口对应的UdpID
     */
    public static synchronized void recordTunUdpID(int srcPort, int udpID) {
        // Same rule as recordTunVisitPort, but keyed by the UDP id.
        if (srcPort <= 0) {
            udpIdMap.remove(Integer.toString(udpID));
        } else {
            Logger.log("添加指定udp的ID与源端口的映射：" + srcPort + "-" + udpID);
            udpIdMap.put(Integer.toString(udpID), Integer.toString(srcPort));
        }
    }

    public static synchronized String findTunByLocalPort(String localPort) {
        // The map is null before the first start, and then null is returned.
        if (portMap != null) {
            return portMap.get(localPort);
        }
        return null;
    }

    public static synchronized String findTunByUdpId(String udpId) {
        if (udpIdMap != null) {
            return udpIdMap.get(udpId);
        }
        return null;
    }

    public static void logVpn(String level, String channel, String message) {
        // Produces debug lines shaped like "level(channel): message" behind a fixed prefix.
        message = level + "(" + channel + "): " + message;
        Logger.debug("本地VPN ->" + message);
    }

    private static native int runVpn(int vpnFd, int tun2socksMTU, String localGatewayPrivateIpAddress,
                                     String localGatewayNetmask, String socksServerAddress, String udpgwServerAddress,
                                     int udpgwTransparentDNS);

    private static native void stopVpn();
}
