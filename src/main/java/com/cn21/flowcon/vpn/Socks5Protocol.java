/*
 * Client-side SOCKS5 helpers for an upstream proxy over blocking streams. buildKeyPair derives a
 * session's credentials, authenticate runs method negotiation and the username/password
 * sub-negotiation, and socksConnect sends the request and parses the reply. All three steps share
 * one caller-supplied byte buffer, which each step overwrites, and readFully underlies every read.
 * Close helpers for sockets, channels, selectors and keys, plus the session and result holder
 * types, complete the file.
 */
package com.cn21.flowcon.vpn;

import android.text.TextUtils;

import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;
import com.cn21.lib.model.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Socks5Protocol {
    /**
     * 用户进行认证时的账号密码
     *
     * 创建账号密码的键值对
     * 键：orderId + "|" + App的包名
     * 值：认证的密码
     *
     * @param procedure 访问请求过程中
     * @return 返回用户名和密码的键值对
     */
    static Pair<String, String> buildKeyPair(ProxySession procedure) {
        // Null comes back when the session, either monitor object or readiness is missing, while a
        // flagged holder throws instead, so callers face both outcomes.
        Pair<String, String> keyPair = null;
        if (procedure != null && procedure.monitorInfoHolder != null && procedure.monitorInfo != null
                && procedure.monitorInfoHolder.isReady()) {
            if (!procedure.monitorInfoHolder.isFlagged()) {
                keyPair = new Pair<>();
                // 用户名是orderId + "|" + APP包名
                keyPair.first = procedure.monitorInfoHolder.getOrderId() + "|" + procedure.monitorInfo.getPackageName();
                // 密码由orderId + "|" + orderKey + "|" + originHost生成
                String keySet = procedure.monitorInfoHolder.getOrderId() + "|" + procedure.monitorInfoHolder.getOrderKey() + "|" + procedure.originHost;
                // The password is the MD5 hex of orderId|orderKey|originHost, so it changes per
                // target host; the username carries no host.
                keyPair.second = Md5Utils.md5Hex(keySet);
            } else {
                throw new RuntimeException("order key is updating");
            }
        }
        return keyPair;
    }

    public static void readFully(InputStream in, byte[] buf, int size) throws IOException {
        readFully(in, buf, 0, size);
    }

    public static void readFully(InputStream in, byte[] buf, int start, int size) throws IOException {
        int sum = 0;
        // Loops because read may return fewer bytes than asked; a read of 0 or end of stream (-1)
        // throws, so the caller never gets a partly filled buffer back.
        while (sum < size) {
            int len = in.read(buf, start + sum, size - sum);
            if (len > 0) {
                sum = sum + len;
            } else {
                throw new IOException("socks5认证过程突然断开");
            }
        }
    }

    /**
     * 客户端向代理服务器进行认证
     *
     * @param buf          byte缓存
     * @param userName          socks5认证的用户名
     * @param passWord          socks5认证的密码
     * @param userIn            代理服务器的输入流
     * @param userOut           代理服务器的输出流
     * @param orderResult       认证返回的订单使用情况，可为null
     * @return 认证结果码，用户名或密码为空时为-7
     * @throws IOException IO操作异常
     */
    public static int authenticate(byte[] buf, String userName, String passWord,InputStream userIn, OutputStream userOut, OrderResult orderResult) throws IOException {
        byte code;
        // Empty credentials skip all I/O and return (byte)0xf9, which is -7.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            int idx = 0;

            // Greeting is version 5, one method, method 0x81; the second byte of the proxy's
            // 2-byte answer picks the branch below.
            buf[idx++] = 5; // 客户端socks5版本
            buf[idx++] = 1; // 认证方法数量
            // 表示动态认证
            buf[idx++] = (byte) 0x81;
            userOut.write(buf, 0, idx);
            userOut.flush();
            // 读取2个字节，ver + method
            readFully(userIn, buf, 2);
            switch (buf[1]) {
                // (1<<7)|1 equals 0x81, the method offered above; a proxy accepting it answers the
                // credentials with 19 bytes instead of 2.
                case ((byte) ((1 << 7)|1)): {
                    // 动态认证，返回的数据包不一样，包含流量使用情况
                    idx = 0;
                    buf[idx++] = 1;
                    // Layout: version 1, user length, user bytes, password length, password bytes;
                    // the copy lengths are read back from the length bytes just written into buf.
                    buf[idx++] = (byte) userName.length();
                    byte[] userBytes = userName.getBytes("UTF-8");
                    System.arraycopy(userBytes, 0, buf, idx, buf[1]);
                    idx = idx + buf[1];
                    buf[idx++] = (byte) passWord.length();
                    byte[] passBytes = passWord.getBytes("UTF-8");
                    System.arraycopy(passBytes, 0, buf, idx, buf[idx - 1]);
                    idx = idx + buf[idx - 1];
                    // 将用户名和密码写入socks5代理服务器的输出流
                    userOut.write(buf, 0, idx);
                    userOut.flush();
                    // In this reply buf[1] is the code returned at the end, buf[2] the order
                    // status, bytes 3-6 and 7-10 little-endian ints and bytes 11-18 a
                    // little-endian long, all in KB.
                    readFully(userIn, buf, 19);
                    // 17个字节包含了用户订单的使用情况，其中第一个字节为状态码（code码）
                    if (orderResult != null) {
                        orderResult.status = buf[2];
                        // Multiplying by 1024L converts KB to bytes in long arithmetic, e.g. a
                        // field of 2048 gives 2097152.
                        orderResult.totalBytes = NetworkUtils.bytesToIntLittleEndian(buf, 3, 4) * 1024L;
                        orderResult.usedBytes = NetworkUtils.bytesToIntLittleEndian(buf, 7, 4) * 1024L;
                        orderResult.remainingBytes = NetworkUtils.bytesToLongLittleEndian(buf, 11, 8) * 1024L;
                    }
                    break;
                }
                // Plain username/password method: same request, and a 2-byte reply whose second
                // byte is the status returned.
                case 2: {
                    idx = 0;
                    buf[idx++] = 1;
                    buf[idx++] = (byte) userName.length();
                    byte[] userBytes = userName.getBytes("UTF-8");
                    System.arraycopy(userBytes, 0, buf, idx, buf[1]);
                    idx = idx + buf[1];
                    buf[idx++] = (byte) passWord.length();
                    byte[] passBytes = passWord.getBytes("UTF-8");
                    System.arraycopy(passBytes, 0, buf, idx, buf[idx - 1]);
                    idx = idx + buf[idx - 1];
                    userOut.write(buf, 0, idx);
                    userOut.flush();
                    readFully(userIn, buf, 2);
                    break;
                }
                // Any other method leaves buf[1] holding the proxy's chosen method byte, and that
                // byte is what gets returned.
                default:
                    break;
            }
            code = buf[1];
        } else { // 用户名或密码为空
            code = (byte) 0xf9;
        }

        return code;
    }

    /**
     * 向socks5代理服务器发送连接请求并读取响应
     *
     * @param buf           byte缓存
     * @param command      连接命令
     * @param addType      连接的地址类型，1为IPv4，3为域名，4为IPv6
     * @param destHost          连接的远程地址
     * @param destPort          连接的远程端口
     * @param in           socks5服务器的输入流
     * @param out          socks5服务器的输出流
     * @return 响应的结果
     * @throws IOException    IO操作异常
     */
    public static Socks5Reply socksConnect(byte[] buf, byte command, byte addType, String destHost, int destPort, InputStream in, OutputStream out) throws IOException {
        // Request layout: version 5, command, reserved 0, address type, address bytes, then the
        // port big-endian.
        int idx = 0;
        buf[idx++] = 5; // socks5版本
        buf[idx++] = command;
        buf[idx++] = 0;
        buf[idx++] = addType;

        switch (addType) {
            case 1: {
                // 5 command 0 1 ipv4 port
                byte[] ipv4 = Inet4Address.getByName(destHost).getAddress();
                // Address bytes are copied at their own length, 4 for IPv4 and 16 for IPv6 below.
                System.arraycopy(ipv4, 0, buf, idx, ipv4.length);
                idx = ipv4.length + idx;
                break;
            }
            case 3: {
                // 5 command 0 3 len domain port
                byte[] domain = destHost.getBytes("UTF-8");
                // Domain names carry a one-byte length prefix.
                buf[idx++] = (byte) domain.length;
                System.arraycopy(domain, 0, buf, idx, buf[idx - 1]);
                idx = buf[idx - 1] + idx;
                break;
            }
            case 4: {
                // 5 command 0 4 ipv6 port
                byte[] ipv6 = Inet6Address.getByName(destHost).getAddress();
                System.arraycopy(ipv6, 0, buf, idx, ipv6.length);
                idx = ipv6.length + idx;
                break;
            }
            // An unknown address type writes no address bytes, only the port follows.
            default:
                break;
        }
        // Port 443, for example, is written as 0x01 0xBB.
        buf[idx++] = (byte) (destPort >> 8);
        buf[idx++] = (byte) (destPort & 0xff);

        out.write(buf, 0, idx);
        out.flush();

        // The reply header is version, reply code, reserved, address type; any reply code other
        // than 0 returns at once with only reply set.
        readFully(in, buf, 4);
        Socks5Reply r = new Socks5Reply();
        // 0表示请求成功
        r.reply = buf[1];
        if (buf[1] == 0) {
            r.addressType = buf[3];
            // An unknown address type reads no address bytes but still reads the port.
            switch (buf[3]) {
                case 1:
                    readFully(in, buf, 4);
                    r.boundHost = NetworkUtils.toIpv4String(buf, 0, 4);
                    break;
                case 4:
                    readFully(in, buf, 16);
                    r.boundHost = NetworkUtils.toIpv6String(buf, 0, 16);
                    break;
                case 3:
                    // The name's length stays in buf[0] while the name itself is read from offset
                    // 1, so both are available for decoding.
                    readFully(in, buf, 1);
                    readFully(in, buf, 1, buf[0] & 0xff);
                    r.boundHost = new String(buf, 1, buf[0] & 0xff, "UTF-8");
                    break;
            }

            // 接下来读两字节端口号
            readFully(in, buf, 2);
            r.boundPort = NetworkUtils.bytesToIntBigEndian(buf, 0, 2);

            Logger.logDebug("代理服务器连接返回的地址和端口：" + r.boundHost + "," + r.boundPort);
            // Command 4 replies carry 8 more bytes after the port, kept unparsed in boundExtra.
            if (command == 4) {
                r.boundExtra = new byte[8];
                readFully(in, r.boundExtra, 8);
            }
        }
        return r;
    }

    /**
     * 关闭选择器
     * @param selector 选择器
     */
    public static void closeSelector(Selector selector) {
        // The close helpers accept null where checked and swallow close errors, so cleanup paths
        // can call them without guarding.
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    public static void closeChannel(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    public static void closeDatagramChannel(DatagramChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    public static void closeKey(SelectionKey key) {
        try {
            key.channel().close();
        } catch (Exception ex) {
            Logger.ignoreException(ex);
        }
        // The key is cancelled even if closing its channel threw.
        key.cancel();
    }

    public static void closeServerChannel(ServerSocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    /**
     * 订单监控结果信息
     */
    public static class OrderResult {
        public long usedBytes;
        public long totalBytes;
        public long remainingBytes;
        /**
         * -1 stays when no dynamic-method authentication filled this result.
         */
        public int status = -1;
    }

    /**
     * socks5代理服务器返回的连接响应信息
     */
    public static class Socks5Reply {
        public int reply;
        public byte addressType;
        public String boundHost;
        public int boundPort;
        public byte[] boundExtra;
    }

    /**
     * 一次socks5代理连接的信息，
     * TcpSession和UdpTcpSession均继承本类
     */
    public static class ProxySession {
        public int status = 0;
        public String originHost;
        public int originPort;
        public ICGProxyMonitor monitor;
        public ICGProxyMonitor.AppMonitor monitorInfo;
        public ICGProxyMonitor.OrderMonitor monitorInfoHolder;
        public OrderResult orderResult; // 用于存放返回的结果

        private int retryCount = 0;

        /**
         * 是否允许重试
         */
        public boolean allowRetry() {
            // True for the first three calls and false after: retryCount goes 0 to 1, 1 to 2, 2 to
            // 3, then the check fails.
            if (retryCount >= 3) {
                return false;
            }
            retryCount++;
            return true;
        }

        public String describe() {
            // An empty string is returned when either monitor object is missing.
            if (monitorInfo == null) {
                return "";
            }
            if (monitorInfoHolder == null) {
                return "";
            }
            return monitorInfo.getAppName() + "(" + monitorInfoHolder.getOrderId() + ")要访问的原地址是 "
                    + originHost + ":" + originPort + "，代理地址是 " + monitorInfoHolder.getDomain() + ":" + monitorInfoHolder.getPort();
        }
    }

    public static class UdpTcpSession extends ProxySession {
        public byte[] headerBuffer;
        public int expectedLength;
        public byte[] extraBuffer;
        public int phase;
        public SocketChannel clientChannel;
        public DatagramChannel udpChannel;
        public SocketChannel remoteChannel;
        public String targetHost;
        public int targetPort;
        public byte[] readBuffer;
        public byte[] writeBuffer;
        public byte command;
    }

    public static class TcpSession extends ProxySession {
        public int stage;
        public boolean remoteStarted, halfClosed;
        public String username, password;
        public boolean closed = false;
        public SocketChannel clientChannel;
        public String sourceHost;
        public String destHost;
        public SocketChannel remoteChannel;
        public boolean connected = false;
    }

    public static class ProxyException extends Exception{

        /**
         * Kept when the one-argument constructor is used.
         */
        public String errorCode = "10005";

        public ProxyException(String detailMessage) {
            super(detailMessage);
            // Each construction logs a warning, whether or not the exception is later thrown.
            Logger.logWarn("VPN服务内部套接字连接处理过程发生异常导致需要关闭：" + detailMessage);
        }

        public ProxyException(String errorCode, String detailMessage) {
            super(detailMessage);
            Logger.logWarn("VPN服务内部套接字连接处理过程发生异常导致需要关闭：" + detailMessage);
            this.errorCode = errorCode;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }
}
