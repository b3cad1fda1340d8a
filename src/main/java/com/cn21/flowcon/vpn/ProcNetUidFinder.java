/*
 * Looks up the owner uid of a local TCP or UDP port by scanning the kernel socket tables under
 * /proc/net. Each lookup reads the IPv4 table first and reads the IPv6 table only when the IPv4
 * one has no match, both through the shared line parser findUid. The methods synchronize on the
 * instance, so concurrent lookups run one after another. While logging is on, every scanned line
 * is gathered and written out only when both tables miss.
 */
package com.cn21.flowcon.vpn;

import com.cn21.lib.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class ProcNetUidFinder {

    private boolean logEnabled = true;

    /**
     * 寻找对应端口的tcp的uid
     */
    public synchronized String findTcpUid(int port) {
        String uid = null;
        StringBuilder log = null;
        if (logEnabled) {
            log = new StringBuilder();
        }

        // A table file that does not exist is skipped, leaving uid null so the IPv6 step runs.
        File ipv4Info = new File("/proc/net/tcp");
        if (ipv4Info.exists()) {
            uid = findUid(ipv4Info, port, log);
        }

        if (uid == null) {
            File ipv6Info = new File("/proc/net/tcp6");
            if (ipv6Info.exists()) {
                uid = findUid(ipv6Info, port, log);
            }
        }

        // The scan dump is logged only on a miss; a found uid discards it.
        if (logEnabled) {
            if (uid == null && log != null) {
                Logger.logDebug(log.toString());
            }
        }

        return uid;
    }

    /**
     * 寻找对应端口的udp的uid
     */
    public synchronized String findUdpUid(int port) {
        String uid = null;
        StringBuilder log = null;
        if (logEnabled) {
            log = new StringBuilder();
        }

        File ipv4Info = new File("/proc/net/udp");
        if (ipv4Info.exists()) {
            uid = findUid(ipv4Info, port, log);
        }

        if (uid == null) {
            File ipv6Info = new File("/proc/net/udp6");
            if (ipv6Info.exists()) {
                uid = findUid(ipv6Info, port, log);
            }
        }

        if (logEnabled) {
            if (uid == null && log != null) {
                Logger.logDebug(log.toString());
            }
        }
        return uid;
    }

    /**
     * Returns the uid column of the first row whose local port equals port, or null when no row
     * matches or reading fails.
     */
    private synchronized String findUid(File netInfoFile, int port, StringBuilder log) {
        //先从/proc/net/tcp以及/proc/net/udp中进行查询
        BufferedReader reader = null;
        try {
            String currentLine;
            reader = new BufferedReader(new FileReader(netInfoFile));
            //sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
            //  0: 0100007F:13FE 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10063        0 568976588 1 0000000000000000 100 0 0 10 0
            //  0: 00000000000000000000FFFF0100007F:8F28 00000000000000000000000000000000:0000 0A 00000000:00000000 00:00000000 00000000 10067        0 568976572 1 0000000000000000 100 0 0 10 0
            if (log != null) {
                log.append("扫描的文件：" + netInfoFile.getPath());
                log.append("-->需要扫描的端口：" + port);
                log.append("\n");
            }
            while ((currentLine = reader.readLine()) != null) {
                currentLine = currentLine.trim();
                if (log != null) {
                    log.append(currentLine);
                    log.append("\n");
                }
                // Splitting into at most ten whitespace fields keeps the uid at index 7; in the
                // first sample row above, index 7 is 10063.
                String[] netInfo = currentLine.split("\\s+", 10);
                //每行 sl	 local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
                if (netInfo.length > 7 && !"sl".equals(netInfo[0])) {
                    // The local address has the form address:port in hex, and limit 2 splits at
                    // the first colon, which also suits the IPv6 rows whose hex address has no
                    // colons.
                    String[] localAddress = netInfo[1].split(":", 2);
                    if (localAddress.length > 1) {
                        // The port half is hexadecimal, so 13FE in the sample row parses to 5118.
                        if (port == getInt16(localAddress[1])) {
                            return netInfo[7];
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Any read or parse failure ends the scan of this file and yields null.
            Logger.logWithException("读取网络tcp/udp协议记录失败", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Logger.ignoreException(ioe);
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 for a string that is not hexadecimal, which matches no port in 0..65535.
     */
    private final int getInt16(String hexa) {
        int out;
        try {
            out = Integer.parseInt(hexa, 16);
        } catch (Exception ex) {
            Logger.logWithException("NetStat getInt16 error", ex);
            out = -1;
        }
        return out;
    }
}
