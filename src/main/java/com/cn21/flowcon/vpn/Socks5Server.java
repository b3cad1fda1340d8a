/*
 * Runs one NIO selector loop that accepts local SOCKS5 clients, does a no-auth handshake with
 * each, then opens an outbound socket either straight to the requested target or to an upstream
 * SOCKS5 proxy that needs username/password login, and finally copies bytes both ways. Each
 * accepted connection carries a TcpSession as its key attachment, and its remoteStarted flag and
 * stage field pick the handler for a readable key: handleSocks before the remote socket exists,
 * handleProxyReply during upstream negotiation, relay once stage is 3. One 1500-byte buffer is
 * shared by every handler, and each handler clears it before use. An error on a key closes both
 * channels of its session, while errors at loop level go to the manager's reportException.
 */
package com.cn21.flowcon.vpn;

import com.cn21.flowcon.vpn.Socks5Protocol.OrderResult;
import com.cn21.flowcon.vpn.Socks5Protocol.ProxyException;
import com.cn21.flowcon.vpn.Socks5Protocol.TcpSession;
import com.cn21.lib.model.Pair;
import com.cn21.lib.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public final class Socks5Server implements Runnable {

    /**
     * Receives socket protection, routing, order updates and every error report made by this
     * server.
     */
    private VpnProxyManager manager;

    private InetSocketAddress localAddress;

    private Selector selector;

    private ServerSocketChannel serverChannel;

    private String logPrefix = "TUN->";

    /**
     * Written by stop() from another thread and read at the top of each loop pass, so volatile;
     * run() also sets it when the listener cannot be rebuilt.
     */
    private volatile boolean stopped = false;

    /**
     * Binds at once, so a port that cannot be bound makes construction itself throw IOException.
     */
    public Socks5Server(VpnProxyManager s, InetSocketAddress selfAddr) throws IOException {
        manager = s;
        localAddress = selfAddr;
        openServer();
    }

    private void openServer() throws IOException {
        serverChannel = ServerSocketChannel.open();
        // Address reuse is set before bind so openServer can rebind the same port after run()
        // closes the old listener.
        serverChannel.socket().setReuseAddress(true);
        serverChannel.socket().bind(localAddress);
        selector = Selector.open();
        // A channel must be non-blocking before register, or register throws
        // IllegalBlockingModeException.
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    public void stop() {
        Logger.logDebug(logPrefix + "停止监听");
        // The flag is set before the selector is closed, so when select returns the loop sees it
        // and exits.
        stopped = true;
        Socks5Protocol.closeSelector(selector);
        Socks5Protocol.closeServerChannel(serverChannel);
    }

    @Override
    public void run() {
        TcpSession procedure;
        // Each ready key gets at most one read of 1500 bytes per event; longer data arrives over
        // later events.
        ByteBuffer readBuffer = ByteBuffer.allocate(1500);
        while (!stopped) {
            try {
                // Zero ready keys, for example after a wakeup, just goes round the loop again.
                if (selector.select() > 0) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // A key must leave the selected set by hand, or the next select would hand
                        // it back again.
                        it.remove();
                        if (key == null) {
                            continue;
                        }
                        try {
                            if (!key.isValid()) {
                                continue;
                            }
                            // socks 代理
                            if (key.isAcceptable()) {
                                acceptClient(key, readBuffer);
                                continue;
                            } else if (key.isConnectable()) {
                                // The attachment here is the session passed to register in
                                // connectRemote.
                                onConnectable(key, (TcpSession) key.attachment());
                                continue;
                            }
                            if (!key.isReadable()) {
                                continue;
                            }
                            Object o = key.attachment();
                            if (!(o instanceof TcpSession)) {
                                continue;
                            }
                            procedure = (TcpSession) o;
                            // Once remoteStarted is set, the client key has been cancelled, so
                            // until switchToRelay a readable key with this session is the upstream
                            // channel.
                            if (procedure.remoteStarted) {
                                if (procedure.stage != 3) {
                                    // 代理协商
                                    handleProxyReply(key, readBuffer, procedure);
                                } else {
                                    // 通道中数据转发
                                    relay(key, readBuffer, procedure);
                                }
                                continue;
                            }
                            // 本地请求处理
                            handleSocks(key, readBuffer, procedure);
                        } catch (Exception ex) {
                            // Any failure on one key ends its whole session: both channels are
                            // closed, but the listening key is kept so new clients can still
                            // connect.
                            Logger.logWithException(logPrefix + "读写通道发生异常", ex);
                            Object p = key.attachment();
                            if (p instanceof TcpSession) {
                                Logger.logDebug(logPrefix + "读写selection key过程异常，关闭tcp过程");
                                procedure = (TcpSession) p;
                                Socks5Protocol.closeChannel(procedure.clientChannel);
                                Socks5Protocol.closeChannel(procedure.remoteChannel);
                            }
                            if (key.channel() != serverChannel) {
                                Socks5Protocol.closeKey(key);
                            }
                            // Only ProxyException reaches the outer handler, so its error code can
                            // be reported.
                            if (ex instanceof ProxyException) {
                                throw ex;
                            }
                        }
                    }
                }
            } catch (CancelledKeyException ce) {
                // A key cancelled by another step while being checked is only reported; polling
                // continues.
                manager.reportException(null, logPrefix + "轮询过程发生key cancel异常", Logger.getStackTraceString(ce));
            } catch (IOException io) {
                // The selector and listener are rebuilt, and the new selector holds only the
                // listening key, so sessions registered with the old one are no longer polled.
                Socks5Protocol.closeSelector(selector);
                Socks5Protocol.closeServerChannel(serverChannel);
                try {
                    openServer();
                } catch (IOException io2) {
                    Logger.ignoreException(io2);
                    // If rebinding fails the loop ends, because there is no selector left to poll.
                    stopped = true;
                }
                manager.reportException(null, logPrefix + "轮询过程发生IO异常", Logger.getStackTraceString(io));
            } catch (ProxyException vo) {
                manager.reportException(vo.getErrorCode(), logPrefix + "轮询过程提示关闭", Logger.getStackTraceString(vo));
            } catch (Exception ex) {
                manager.reportException("10015", logPrefix + "轮询过程发生其他异常", Logger.getStackTraceString(ex));
            }
        }
    }

    private void dispatchToManager(SelectionKey cliKey) {
        // If the manager takes the UdpRelay, the key is only cancelled, so the channel stays open
        // for the relay; otherwise the key is closed.
        if (!manager.acceptUdpRelay(new UdpRelay(manager, (SocketChannel) cliKey.channel()))) {
            Socks5Protocol.closeKey(cliKey);
        } else {
            cliKey.cancel();
        }
    }

    private void useClientChannel(SelectionKey cliKey, TcpSession procedure) throws Exception {
        procedure.clientChannel = (SocketChannel) cliKey.channel();
        // Cancelling the client key stops reads from the client until switchToRelay registers it
        // again; data the client sends early waits in the socket.
        cliKey.cancel();
        connectRemote(procedure);
    }

    private void acceptClient(SelectionKey key, ByteBuffer buf) throws Exception {
        ServerSocketChannel server = (ServerSocketChannel) key.channel();
        SocketChannel cliChannel = server.accept();
        cliChannel.configureBlocking(false);
        Socket cliSocket = cliChannel.socket();
        // Handshake packets are small, so Nagle delay is turned off to send them at once.
        cliSocket.setTcpNoDelay(true);
        // Each accepted connection gets its own session, and its first readable event goes to
        // handleSocks.
        cliChannel.register(selector, SelectionKey.OP_READ, new TcpSession());
    }

    private void handleSocks(SelectionKey key, ByteBuffer buf, TcpSession procedure)
            throws Exception {
        if (procedure == null) {
            return;
        }
        SocketChannel cliChannel = (SocketChannel) key.channel();
        buf.clear();
        int readLen = cliChannel.read(buf);
        // A negative count is EOF and closes the key; zero bytes leaves the stage unchanged and
        // waits for the next event.
        if (readLen < 0) {
            Socks5Protocol.closeKey(key);
            Logger.logDebug(logPrefix + "读取本地到尾部");
            return;
        } else if (readLen > 0) {
            buf.flip();
        } else {
            return;
        }
        boolean success;
        switch (procedure.stage) {
            // Greeting is VER, NMETHODS, METHODS; for example 05 02 01 00 skips method 01, matches
            // 00 and answers 05 00.
            case 0:
                // 第一个请求，检查socks version和auth method
                success = false;
                final int VER = 5;

                final int METHOD_NO_AUTH = 0;

                // The reply defaults to 0xFF (no acceptable method) and changes only when method 0
                // is offered.
                int method = 0xFF;
                byte[] response = new byte[2];
                response[0] = VER;
                response[1] = (byte) method;

                int ver = buf.get();
                if (ver == VER) {
                    int count = buf.get();
                    for (int i = 0; i < count; i++) {
                        if (buf.get() == METHOD_NO_AUTH) {
                            method = 0x00;
                            response[1] = (byte) method;
                            success = true;
                            break;
                        }
                    }
                } else {
                    Logger.logDebug(logPrefix + "本地请求的格式不是socks5");
                }

                buf.clear();
                buf.put(response);
                buf.flip();
                // The reply is sent even on failure, so the client sees the rejection before the
                // exception closes the connection.
                cliChannel.write(buf);
                if (!success) {
                    throw new Exception("local socks not pass");
                }
                // Stage 1 is skipped because no-auth has no sub-negotiation.
                procedure.stage = 2;
                break;
            // Request is VER, CMD, RSV, ATYP, address, port; only CONNECT sets success, so any
            // other command ends in an exception.
            case 2:
                // 开始处理socks请求
                success = false;
                final byte CONS_VER = 5;
                final byte CONS_COMMAND_CONNECT = 1;
                final byte CONS_ADDRESS_IPV4 = 1;
                final byte CONS_ADDRESS_DOMAIN = 3;
                final byte CONS_ADDRESS_IPV6 = 4;

                boolean isPrivate = false;

                ver = buf.get();
                if (ver == CONS_VER) {
                    byte command = buf.get();
                    if (command == CONS_COMMAND_CONNECT) { // command
                        buf.get(); // RSV
                        int addressType = buf.get();
                        switch (addressType) {
                            case CONS_ADDRESS_IPV6: {
                                byte[] frame = new byte[16];
                                buf.get(frame, 0, 16);
                                procedure.originHost = NetworkUtils.toIpv6String(frame);
                                break;
                            }
                            case CONS_ADDRESS_IPV4: {
                                byte[] frame = new byte[4];
                                buf.get(frame, 0, 4);
                                procedure.originHost = NetworkUtils.toIpv4String(frame);
                                isPrivate = NetworkUtils.isPrivateAddress(frame);
                                break;
                            }
                            case CONS_ADDRESS_DOMAIN: {
                                // Masking gives a domain length in 0..255 instead of a negative
                                // byte.
                                int len = buf.get() & 0xFF;
                                byte[] frame = new byte[len];
                                buf.get(frame, 0, len);
                                procedure.originHost = new String(frame, "UTF-8");
                                break;
                            }
                            default:
                                throw new IOException("get dest host error");
                        }
                        byte[] portBytes = new byte[2];
                        buf.get(portBytes, 0, 2);
                        // The port is big-endian, so bytes 0x01 0xBB give 443.
                        procedure.originPort = NetworkUtils.bytesToIntBigEndian(portBytes, 0, 2);
                        // send success
                        // TODO 应该使用返回远程channel的地址，但是此处在连接之前，无法判断？
                        // connect检测到错误码之后，是否可以切换相应的address和port？
                        byte[] respToApp = new byte[10];
                        // Reply is 05 00 00 01 with a zeroed IPv4 address and port, sent before
                        // any outbound connect exists.
                        Arrays.fill(respToApp, (byte) 0x00);
                        respToApp[0] = 0x05;
                        respToApp[3] = 0x01;
                        buf.clear();
                        buf.put(respToApp);
                        buf.flip();
                        cliChannel.write(buf);
                        success = true;
                    }
                }

                if (!success) {
                    throw new Exception("local socks not pass");
                }
                // 判断是否是本地vpn od请求
                if ("127.0.0.1".equals(procedure.originHost) && 7300 == procedure.originPort) {
                    dispatchToManager(key);
                    return;
                }
                // isPrivate is only set for IPv4, so domain and IPv6 targets are always routed.
                if (isPrivate) {
                    // 私有地址不能走远程的网络通道
                    Logger.logDebug(logPrefix + "该地址->" + procedure.originHost + ":" + procedure.originPort + "是私有地址，不能走代理通道");
                } else {
                    // 其它的普通请求，route规则
                    manager.routeTcpConnection(procedure, cliChannel.socket().getPort(), procedure.originHost, procedure.originPort);
                }
                useClientChannel(key, procedure);
            default:
                break;
        }

    }

    /**
     * Opens a new non-blocking channel on each call, including retries; the connect completes
     * later as OP_CONNECT in onConnectable.
     */
    private void connectRemote(TcpSession procedure) throws Exception {
        SocketChannel proxyChannel = SocketChannel.open();
        proxyChannel.configureBlocking(false);
        Socket netSocket = proxyChannel.socket();
        // protectSocket runs before connect, on the raw socket.
        manager.protectSocket(netSocket);
        netSocket.setKeepAlive(true);
        netSocket.setTcpNoDelay(true);

        Pair<String, String> keys = Socks5Protocol.buildKeyPair(procedure);
        // A null key pair means a direct connection; otherwise the upstream proxy from
        // monitorInfoHolder is dialled with those credentials.
        if (null == keys) {
            // 普通通道
            Logger.logDebug(logPrefix + "走普通通道");
            try {
                proxyChannel.connect(new InetSocketAddress(procedure.originHost, procedure.originPort));
            } catch (Exception e) {
                Socks5Protocol.closeChannel(proxyChannel);
                throw e;
            }
            if (procedure.monitorInfoHolder != null) {
                // Proxy info without usable keys is reported as 10006 before the direct path is
                // taken.
                manager.reportOrderException("10006", procedure.monitorInfoHolder, procedure.monitorInfo, "代理信息无效",
                        procedure.describe());
            }
            // With the holder cleared, onConnectable goes straight to relay and relay stops
            // counting flow.
            procedure.monitorInfoHolder = null;
        } else {
            procedure.username = keys.first;
            procedure.password = keys.second;
            // The port string from the holder is parsed here; a non-numeric value throws
            // NumberFormatException to the caller.
            proxyChannel.connect(new InetSocketAddress(procedure.monitorInfoHolder.getDomain(), Integer
                    .parseInt(procedure.monitorInfoHolder.getPort())));
        }
        procedure.remoteStarted = true;
        // The session goes with the new key, and remoteStarted makes later reads go to
        // handleProxyReply or relay.
        proxyChannel.register(selector, SelectionKey.OP_CONNECT, procedure);
    }

    private void onConnectable(SelectionKey key, TcpSession procedure) throws Exception {
        if (procedure == null) {
            return;
        }
        SocketChannel netChannel = (SocketChannel) key.channel();
        try {
            // false means the connect is still pending; another OP_CONNECT event will follow.
            if (!netChannel.finishConnect()) {
                return;
            }
            // 远程通道未连接之前，不需要注册OP_WRITE，避免高频率回调
            if (procedure.monitorInfoHolder == null) {
                // 普通连接,切换到数据转发
                switchToRelay(key);
            } else {
                // 转向代理协商阶段,注册OP_READ，用于读取远端返回的数据
                netChannel.register(selector, SelectionKey.OP_READ, procedure);
                // 向远程写入数据
                byte[] requestByte = {0x05, 0x02, 0x02, (byte) 0x81};
                ByteBuffer buffer = ByteBuffer.wrap(requestByte);
                // The write loops until all four bytes are out, because a non-blocking write may
                // send fewer.
                while (buffer.hasRemaining()) {
                    netChannel.write(buffer);
                }
                // Stage 0 here means waiting for the upstream method reply in handleProxyReply.
                procedure.stage = 0;
            }
        } catch (Exception ex) {
            Logger.logWithException(logPrefix + "尝试连接远端失败", ex);
            // 重新尝试有限次申请代理通道
            if (procedure.allowRetry()) {
                connectRemote(procedure);
            } else {
                Logger.logDebug(logPrefix + "尝试连接远端超限，抛出异常");
                throw ex;
            }
        }
    }

    /**
     * Drives the upstream side through stages 0 (method reply), 1 (auth reply) and 2 (CONNECT
     * reply); on failure it may reconnect to the same or another route or fall back to a direct
     * connection.
     */
    private void handleProxyReply(SelectionKey key, ByteBuffer buffer, TcpSession procedure)
            throws Exception {
        if (procedure == null) {
            return;
        }
        SocketChannel channel = (SocketChannel) key.channel();
        buffer.clear();
        int readLen = channel.read(buffer);
        if (readLen < 0) {
            // Upstream EOF during negotiation closes both the upstream key and the waiting client.
            Socks5Protocol.closeKey(key);
            Socks5Protocol.closeChannel(procedure.clientChannel);
            return;
        } else {
            buffer.flip();
        }
        int respStatus;
        boolean success;
        int authMode;
        switch (procedure.stage) {
            case 0:
                // 反馈协商数据包
                buffer.get(); // socks version 5
                authMode = buffer.get(); // auth status
                // Sends RFC 1929 login: 01, ulen, username, plen, password; for example "ab" and
                // "xyz" give 01 02 61 62 03 78 79 7A. Other methods leave stage 0 and send
                // nothing.
                if (authMode == (byte) 0x81 || authMode == 0x02) { // DynamicAuth
                    buffer.clear();
                    buffer.put((byte) 1);
                    buffer.put((byte) procedure.username.length());
                    buffer.put(procedure.username.getBytes("UTF-8"));
                    buffer.put((byte) procedure.password.length());
                    buffer.put(procedure.password.getBytes("UTF-8"));
                    buffer.flip();
                    channel.write(buffer);
                    procedure.stage = 1;
                    // Only method 0x81 creates orderResult, and only then does stage 1 read the
                    // extended reply fields.
                    if (authMode == (byte) 0x81) {
                        procedure.orderResult = new OrderResult();
                    }
                }
                break;
            case 1:
                // 认证反馈阶段
                buffer.get(); // socks version
                respStatus = buffer.get(); // resp status
                // The extended reply adds a status byte and three little-endian counts in KB; a
                // total of 00 04 00 00 is 1024 KB, stored as 1048576 bytes.
                if (procedure.orderResult != null) {
                    procedure.orderResult.status = buffer.get();
                    byte[] temp = new byte[4];
                    buffer.get(temp, 0, 4);
                    procedure.orderResult.totalBytes = NetworkUtils.bytesToIntLittleEndian(temp, 0, 4) * 1024L;
                    buffer.get(temp, 0, 4);
                    procedure.orderResult.usedBytes = NetworkUtils.bytesToIntLittleEndian(temp, 0, 4) * 1024L;
                    temp = new byte[8];
                    buffer.get(temp, 0, 8);
                    procedure.orderResult.remainingBytes = NetworkUtils.bytesToLongLittleEndian(temp, 0, 8) * 1024L;
                }
                success = false;
                boolean retryConnect = false;
                // Statuses not matched below keep this default code 10005.
                String exceptionStatus = "10005";

                if (respStatus == (byte) 0xFE) {
                    // 指定协商认证方式
                    manager.updateOrderInfo(procedure);
                    exceptionStatus = "10006";
                } else if (respStatus == 0x00) {
                    // 认证通过
                    success = true;
                    manager.updateOrderInfo(procedure);
                } else if (respStatus == (byte) 0xFD) { // 连接数太多
                    // 0xFD retries only while allowRetry permits, otherwise it reports 10004.
                    if (procedure.allowRetry()) {
                        retryConnect = true;
                    } else {
                        exceptionStatus = "10004";
                    }
                } else if (respStatus == (byte) 0xFC) { // 代理ip过期或被限
                    // 二次包，二级分组失效
                    procedure.monitorInfoHolder.updateOrderDetails(procedure.monitorInfoHolder.getOrderStatus(), null, null, null);
                    exceptionStatus = "10007";
                } else if (respStatus == (byte) 0xF8) { // key跟流量包不对应
                    if (manager.isIpBypassed(procedure.originHost)) {
                        exceptionStatus = null;
                    } else {
                        // 当前策略失败，尝试匹配其它的order策略
                        if (manager.refreshOrderKey(procedure)) {
                            // After a refreshed key on 0xF8 the CONNECT is sent on this same
                            // connection, while 0xFB below reconnects instead.
                            success = true;
                        } else {
                            exceptionStatus = "10011";
                        }
                    }
                } else if (respStatus == (byte) 0xFB) {
                    // 订单没找到
                    if (manager.isIpBypassed(procedure.originHost)) {
                        exceptionStatus = null;
                    } else {
                        // 当前策略失败，尝试匹配其它的order策略
                        if (manager.refreshOrderKey(procedure)) {
                            retryConnect = true;
                        } else {
                            exceptionStatus = "10011";
                        }
                    }
                }
                if (success) {
                    buffer.clear();
                    // CONNECT request: VER 5, CMD 1, RSV 0, ATYP 1 or 4, then the address from
                    // getByName and the port big-endian, for example 443 written as 0x01 0xBB.
                    buffer.put((byte) 5);
                    buffer.put((byte) 1);
                    buffer.put((byte) 0);
                    // A domain name is resolved here, so the upstream always receives a literal
                    // IPv4 or IPv6 address.
                    byte[] destAddr = InetAddress.getByName(procedure.originHost).getAddress();
                    buffer.put((byte) (destAddr.length == 16 ? 4 : 1));
                    buffer.put(destAddr);
                    buffer.put((byte) (procedure.originPort >> 8));
                    buffer.put((byte) (procedure.originPort & 0xFF));
                    buffer.flip();
                    channel.write(buffer);
                    procedure.stage = 2;
                } else {
                    Socks5Protocol.closeKey(key);
                    if (retryConnect) {
                        // A flagged holder stops the retry and closes the client instead.
                        if (procedure.monitorInfoHolder.isFlagged()) {
                            Socks5Protocol.closeChannel(procedure.clientChannel);
                            return;
                        }
                        connectRemote(procedure);
                    } else {
                        // 状态码不合法，流量反馈给客户端
                        manager.reportOrderException(exceptionStatus, procedure.monitorInfoHolder, procedure.monitorInfo,
                                logPrefix + "代理协商结果：" + respStatus, procedure.describe());
                        // Clearing the holder after reporting means the next connectRemote no
                        // longer uses this holder's proxy.
                        procedure.monitorInfoHolder = null;
                        connectRemote(procedure);
                    }
                }
                break;
            case 2:
                boolean relaySuccess = false;
                boolean retryOrder = false;
                exceptionStatus = "10005";
                // 连接后的第一个返回
                buffer.get(); // version
                respStatus = buffer.get(); // status
                // Success turns this upstream channel into the relay's remote side and charges a
                // fixed 900 to the flow once.
                if (respStatus == 0) {
                    // 切换阶段，开始数据转发
                    switchToRelay(key);
                    // 统计实际流量
                    procedure.monitorInfoHolder.addUsedFlow(900);
                    relaySuccess = true;
                } else if (respStatus == 0x0A || respStatus == 0x09) {
                    // 分组不可用/不存在
                    if (manager.isIpBypassed(procedure.originHost)) {
                        exceptionStatus = null;
                    } else {
                        // 当前策略失败，尝试匹配其它的order策略
                        if (manager.refreshOrderKey(procedure)) {
                            retryOrder = true;
                        } else {
                            exceptionStatus = "10011";
                        }
                    }
                } else if (respStatus == 0x04) {
                    // 网络不可达
                    manager.reportException(null, logPrefix + "代理访问不可达(0x04)",
                            procedure.describe());
                    // 目标连接有问题，直接关闭连接
                    Socks5Protocol.closeKey(key);
                    Socks5Protocol.closeChannel(procedure.clientChannel);
                    return;
                } else if (respStatus == 0x03) {
                    // 网络不可达
                    manager.reportException(null, logPrefix + "代理访问不可达（0x03）",
                            procedure.describe());
                    // 0x03 retries while allowed; after that it falls through to the
                    // report-and-reconnect path with a null code.
                    if (procedure.allowRetry()) {
                        retryOrder = true;
                    } else {
                        exceptionStatus = null;
                    }
                }

                if (relaySuccess) {
                    break;
                }
                Socks5Protocol.closeKey(key);
                if (retryOrder) {
                    if (procedure.monitorInfoHolder.isFlagged()) {
                        Socks5Protocol.closeChannel(procedure.clientChannel);
                        return;
                    }
                    connectRemote(procedure);
                } else {
                    // Every other non-retry failure reports, clears the holder and connects again.
                    manager.reportOrderException(exceptionStatus, procedure.monitorInfoHolder, procedure.monitorInfo,
                            logPrefix + "代理连接结果：" + respStatus, procedure.describe());
                    procedure.monitorInfoHolder = null;
                    connectRemote(procedure);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called for direct connections from onConnectable and for proxied ones after a successful
     * CONNECT reply; stage 3 sends all later reads to relay.
     */
    private void switchToRelay(SelectionKey key) throws Exception {
        SocketChannel netChannel = (SocketChannel) key.channel();
        TcpSession procedure = (TcpSession) key.attachment();
        if (procedure == null) {
            return;
        }
        procedure.stage = 3;
        // 开始在两端通道上注册读事件
        procedure.remoteChannel = netChannel;
        // The client channel's old key was cancelled in useClientChannel, so this is its first
        // read registration since then.
        procedure.clientChannel.register(selector, SelectionKey.OP_READ, procedure);
        // The remote channel is already registered, so this updates its key to OP_READ with the
        // same session.
        procedure.remoteChannel.register(selector, SelectionKey.OP_READ, procedure);
    }

    private void relay(SelectionKey key, ByteBuffer buffer, TcpSession procedure) throws Exception {
        if (procedure == null) {
            return;
        }
        SocketChannel readChannel = (SocketChannel) key.channel();
        buffer.clear();
        int readLen = readChannel.read(buffer);

        SocketChannel writeChannel;
        if (readLen < 0) {
            // The first EOF stops reading that side, shuts down output of the other side and marks
            // the session half-closed. The second EOF, from either side, closes both channels.
            key.cancel();
            if (procedure.halfClosed) {
                Socks5Protocol.closeChannel(procedure.clientChannel);
                Socks5Protocol.closeChannel(procedure.remoteChannel);
                if (procedure.monitorInfoHolder != null) {
                    Logger.logDebug(logPrefix + procedure.monitorInfo.getAppName() + "的代理通道收发完毕("
                            + procedure.originHost + ":" + procedure.originPort + ")");
                } else {
                    Logger.logDebug(logPrefix + "普通通道收发完毕(" + procedure.originHost + ":" + procedure.originPort + ")");
                }
            } else {
                procedure.halfClosed = true;
                if (procedure.clientChannel == readChannel) {
                    writeChannel = procedure.remoteChannel;
                } else {
                    writeChannel = procedure.clientChannel;
                }
                // Shutting output sends FIN to the peer, which can still send data back until its
                // own EOF arrives.
                writeChannel.socket().shutdownOutput();
            }
            return;
        } else if (readLen > 0) {
            // 数据转发
            if (procedure.monitorInfoHolder != null) {
                // 累加流量
                procedure.monitorInfoHolder.addUsedFlow(readLen + 54);
                // 统计
                if (procedure.monitor != null) {
                    procedure.monitor.bindUseMonitor(procedure.monitorInfoHolder, procedure.monitorInfo);
                }
            }
            buffer.flip();
            if (procedure.clientChannel == readChannel) {
                writeChannel = procedure.remoteChannel;
            } else {
                writeChannel = procedure.clientChannel;
            }
            // The shared buffer must be fully written before the next event reuses it, so this
            // loops until the other channel has accepted every byte.
            while (buffer.hasRemaining()) {
                writeChannel.write(buffer);
            }
        }
    }

}
