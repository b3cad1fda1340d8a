/*
 * Relays UDP traffic that arrives as frames over one local TCP channel, on its own thread with one
 * selector shared by that channel and every outgoing datagram channel. Each frame carries a 2-byte
 * length, a flag byte, a 2-byte phase, a destination address and port, and a payload; parseRequest
 * maps the phase to a session in procedures. A session sends payloads straight to the destination,
 * or, when it holds proxy details, first negotiates over a blocking TCP connection and then wraps
 * them for the relay address the proxy returns. Replies are rebuilt into the frame layout and
 * written back locally.
 */
package com.cn21.flowcon.vpn;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cn21.lib.model.Pair;
import com.cn21.lib.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Desc：UDP代理中继
 */
public final class UdpRelay implements Runnable {

    /**
     * Supplies socket protection, routing, order updates and error reporting for every session.
     */
    private VpnProxyManager vpnManager;

    /**
     * TCP channel carrying framed requests from the local side; it is also each session's
     * clientChannel, where reply frames are written.
     */
    private SocketChannel localChannel;

    /**
     * 多路复用器
     */
    private Selector selector;

    /**
     * 根据phase进行区分多个UDP通道
     */
    private SparseArray<Socks5Protocol.UdpTcpSession> procedures;

    /**
     * Shared across instances and incremented per construction, so each relay logs under its own
     * number.
     */
    private static int sequence = 0;

    private String logTag;

    /**
     * Bytes of an incomplete frame left at the end of the last local read.
     */
    private ByteBuffer pendingLocal;

    public UdpRelay(VpnProxyManager manager, SocketChannel socketChannel) {
        this.vpnManager = manager;
        this.localChannel = socketChannel;
        logTag = "UDP-" + (sequence++) + "->";
    }

    @Override
    public void run() {
        // Without a manager or local channel there is nothing to relay, and run returns before
        // opening a selector.
        if (vpnManager == null || localChannel == null) {
            return;
        }

        try {
            selector = Selector.open();
            // The local channel is registered with no attachment, which is how the dispatch below
            // recognises it.
            localChannel.register(selector, SelectionKey.OP_READ);
            // One buffer is reused for every read on both sides, so each handler clears it before
            // use.
            ByteBuffer buffer = ByteBuffer.allocate(65535);
            // The loop stops when this thread is interrupted, which readLocal does itself at end
            // of stream.
            while (!Thread.interrupted()) {
                int localReadyNum = selector.select();
                if (localReadyNum > 0) {
                    Set<SelectionKey> localSelectionKeys = selector.selectedKeys();
                    Iterator<SelectionKey> localKeyIterator = localSelectionKeys.iterator();
                    while (localKeyIterator.hasNext()) {
                        SelectionKey curKey = localKeyIterator.next();
                        // The key must be removed from the selected set, or it would be handled
                        // again after the next select.
                        localKeyIterator.remove();
                        if (curKey == null || !curKey.isValid()) {
                            continue;
                        }

                        // Datagram channels are registered by connectDirect with their session
                        // attached, so a non-null attachment means a remote reply.
                        Object procedure = curKey.attachment();
                        if (procedure == null) {
                            readLocal(curKey, buffer);
                        } else {
                            readRemote(curKey, buffer);
                        }
                    }
                } else {
                    Logger.logDebug(logTag + "selector has no more");
                }
            }
        } catch (Exception ex) {
            Logger.logWithException(logTag + "本地轮询请求发生异常", ex);
        } finally {
            // However the loop ends, the selector, the local channel and all session channels are
            // closed.
            close();
        }
    }

    /**
     * Closes in this order: selector, local channel, then every session's channels, after which
     * the session map is emptied.
     */
    public void close() {
        Logger.logDebug(logTag + "本地关闭");
        Socks5Protocol.closeSelector(selector);
        Socks5Protocol.closeChannel(localChannel);
        closeAllProcedures();
    }

    private void closeAllProcedures() {
        try {
            if (procedures != null) {
                int fieldSize = procedures.size();
                for (int i = 0; i < fieldSize; i++) {
                    Socks5Protocol.UdpTcpSession procedure = procedures.valueAt(i);
                    closeProcedure(procedure);
                }
                // Clearing drops every session, so a later frame for any phase would create and
                // route a new session.
                procedures.clear();
            }
        } catch (Exception ioe) {
            Logger.ignoreException(ioe);
        }
    }

    /**
     * Only the channels are closed and nulled. The session object, its monitorInfoHolder and its
     * destination stay, so the next frame for this phase reconnects.
     */
    private void closeProcedure(Socks5Protocol.UdpTcpSession procedure) {
        if (procedure != null) {
            try {
                Socks5Protocol.closeDatagramChannel(procedure.udpChannel);
                procedure.udpChannel = null;
                Socks5Protocol.closeChannel(procedure.remoteChannel);
                procedure.remoteChannel = null;
            } catch (Exception ex) {
                Logger.ignoreException(ex);
            }
        }
    }

    /**
     * Frames are parsed back to back from the start of each read. An incomplete frame at the end
     * is kept and parsed together with the next read.
     */
    private void readLocal(SelectionKey key, ByteBuffer buffer) {
        SocketChannel localChannel = (SocketChannel) key.channel();
        try {
            // Any tail of an incomplete frame kept from the previous read goes first, so the new
            // bytes continue it.
            buffer.clear();
            if (pendingLocal != null) {
                buffer.put(pendingLocal);
                pendingLocal = null;
            }
            // One read appends after the pending tail and may hold several frames, or only part of
            // one.
            int bytesRead = localChannel.read(buffer);
            buffer.flip();
            if (bytesRead < 0) {
                Logger.logDebug(logTag + "读取本地到末尾");
                // End of stream: the key is cancelled and the thread interrupts itself so run
                // stops and closes everything.
                key.cancel(); // Connection closed
                Thread.currentThread().interrupt();
            } else {
                // Each pass must consume exactly one whole frame; every path through forward,
                // negotiateProxy or discard takes expectedLength payload bytes, leaving the
                // position at the next frame's length field.
                while (buffer.hasRemaining()) {
                    if (!hasWholeFrame(buffer)) {
                        // The tail is copied out because buffer is cleared and reused by the next
                        // read on either side.
                        pendingLocal = ByteBuffer.allocate(buffer.remaining());
                        pendingLocal.put(buffer);
                        pendingLocal.flip();
                        break;
                    }
                    Socks5Protocol.UdpTcpSession procedure = parseRequest(localChannel, buffer);
                    // A null session means there is no payload to send; parseRequest has already
                    // moved past the header.
                    if (procedure == null) {
                        continue;
                    }

                    // Negotiation is needed only for a session with proxy details but no control
                    // channel; a direct session, or one already negotiated, forwards at once.
                    boolean needConnectRemote = procedure.monitorInfoHolder != null
                            && procedure.remoteChannel == null;

                    if (!needConnectRemote) {
                        forward(procedure, buffer);
                    } else {
                        negotiateProxy(procedure, buffer);
                    }
                }
            }
        } catch (Socks5Protocol.ProxyException proxyError) {
            // A proxy error passes the local key to Socks5Protocol.closeKey and is reported with
            // its error code.
            Socks5Protocol.closeKey(key);
            vpnManager.reportException(proxyError.getErrorCode(), "UDP本地读取数据包失败",
                    Logger.getStackTraceString(proxyError));
        } catch (Exception ex) {
            // Any other failure is logged and the local key closed the same way; the rest of this
            // read is not parsed.
            Logger.logWithException(logTag + "读取本地请求异常", ex);
            Socks5Protocol.closeKey(key);
        }
    }

    /**
     * Checks without moving the position: the first two bytes give the frame length, and the frame
     * is whole when that many bytes follow them, so a length of 12 needs at least 14 bytes
     * remaining.
     */
    private static boolean hasWholeFrame(ByteBuffer buffer) {
        if (buffer.remaining() < 2) {
            return false;
        }
        int pos = buffer.position();
        // Absolute gets read the length bytes and leave the position for parseRequest.
        byte[] head = new byte[]{buffer.get(pos), buffer.get(pos + 1)};
        int len = NetworkUtils.bytesToIntLittleEndian(head, 0, 2);
        return buffer.remaining() >= 2 + len;
    }

    /**
     * Consumes one frame's header, address and port, leaving the position at its payload, and
     * returns the session for its phase with expectedLength set to the payload size, or null when
     * there is no payload.
     */
    private Socks5Protocol.UdpTcpSession parseRequest(SocketChannel localChannel, ByteBuffer buffer) throws Exception {
        //先读取封包的长度
        byte[] bytes = new byte[5];
        // bytes keeps the 5 header bytes in place: length at 0-1, flag at 2, phase at 3-4;
        // readRemote later reuses them as the header of reply frames.
        buffer.get(bytes, 0, 2);
        int len = NetworkUtils.bytesToIntLittleEndian(bytes, 0, 2);
        //再读取flag
        buffer.get(bytes, 2, 1);
        //再读取phase
        buffer.get(bytes, 3, 2);
        int phase = NetworkUtils.bytesToIntLittleEndian(bytes, 3, 2);

        // A frame too short to carry an address (the 3-byte keepalive) is skipped; the sessions
        // stay open. Only its 5 header bytes are consumed.
        if (len <= 3) {
            Logger.logDebug(logTag + "读取UDP包（" + phase + "）长度：" + len + "，不做处理");
            return null;
        }

        byte command;//按UDP协议解析，这儿是联系目标IP的类型
        String requestHost;
        byte[] writeByte;
        // The flag bit with value 8 selects a 16-byte IPv6 address with command 4; otherwise a
        // 4-byte IPv4 address with command 1 is read.
        if ((bytes[2] & 8) != 0) {
            command = 4;
            writeByte = new byte[16];
            buffer.get(writeByte);
            requestHost = NetworkUtils.toIpv6String(writeByte);
        } else {
            command = 1;
            writeByte = new byte[4];
            buffer.get(writeByte);
            InetAddress dstAddr = Inet4Address.getByAddress(writeByte);
            requestHost = dstAddr.getHostAddress();
        }

        byte[] headerBuffer = new byte[2];
        buffer.get(headerBuffer);
        // The port is read with the big-endian helper, matching forward, which writes originPort
        // high byte first.
        int requestPort = NetworkUtils.bytesToIntBigEndian(headerBuffer, 0, headerBuffer.length);

        // The frame length counts flag, phase, address, port and payload, so subtracting the first
        // four leaves the payload size; an IPv4 frame of length 109 gives 109 - 1 - 2 - 4 - 2 =
        // 100.
        len = len - 1 - 2 - writeByte.length - headerBuffer.length;

        if (len <= 0) {
            Logger.logDebug(logTag + "读取UDP包（" + phase + "）长度：" + len + "，不做处理");
            return null;
        }
        Logger.logDebug(logTag + "读取UDP包（" + phase + "）长度：" + len
                + "，flag：" + bytes[2]
                + "，目标地址：" + requestHost + "，" + requestPort);
        // The map is created on the first frame that carries a payload.
        Socks5Protocol.UdpTcpSession procedure = null;
        if (procedures == null) {
            procedures = new SparseArray<>();
        } else {
            procedure = procedures.get(phase);
        }

        // A new phase is routed once. If a known phase gets a new destination, its channels are
        // closed and the destination is replaced, but monitorInfoHolder is kept, so a proxied session
        // negotiates again.
        if (procedure == null) {
            procedure = new Socks5Protocol.UdpTcpSession();
            procedure.clientChannel = localChannel;
            procedure.phase = phase;
            procedure.command = command;
            procedure.originHost = requestHost;
            procedure.originPort = requestPort;
            // writeBuffer and headerBuffer keep the raw address and port bytes that readRemote
            // prepends to direct replies.
            procedure.writeBuffer = writeByte;
            procedure.headerBuffer = headerBuffer;
            procedures.put(phase, procedure);
            vpnManager.routeUdpConnection(procedure, procedure.phase, procedure.originHost, procedure.originPort);
        } else if (!TextUtils.equals(procedure.originHost, requestHost) || procedure.originPort != requestPort) {
            Logger.logDebug("由于目标地址的变更，需要重新建立通道(" + procedure.phase + ")");
            closeProcedure(procedure);
            procedure.originHost = requestHost;
            procedure.originPort = requestPort;
            procedure.writeBuffer = writeByte;
            procedure.headerBuffer = headerBuffer;
            procedure.command = command;
        }
        // expectedLength and readBuffer are refreshed on every frame: the senders consume exactly
        // expectedLength bytes, and readRemote copies readBuffer into reply headers.
        procedure.expectedLength = len;
        procedure.readBuffer = bytes;
        return procedure;
    }

    /**
     * Opens a non-blocking datagram channel connected to host:port and registers it with the
     * session attached so replies reach readRemote; session fields are set only after every step
     * succeeds, and a failure closes the channel and rethrows.
     */
    private void connectDirect(Socks5Protocol.UdpTcpSession procedure, String host, int port) throws Exception {
        DatagramChannel dgramChannel = DatagramChannel.open();
        try {
            // The socket is handed to the manager for protection before it connects.
            vpnManager.protectDatagramSocket(dgramChannel.socket());
            dgramChannel.configureBlocking(false);
            dgramChannel.socket().setReuseAddress(true);
            // Connecting fixes the peer, so plain write and read can be used on the channel.
            dgramChannel.connect(new InetSocketAddress(host, port));
            dgramChannel.register(selector, SelectionKey.OP_READ, procedure);
        } catch (Exception ex) {
            Socks5Protocol.closeDatagramChannel(dgramChannel);
            throw ex;
        }
        procedure.targetHost = host;
        procedure.targetPort = port;
        procedure.udpChannel = dgramChannel;
    }

    /**
     * Sends the current frame's payload: with no control channel it goes raw to the destination,
     * otherwise it is wrapped for the proxy relay. Both branches connect the datagram channel when
     * needed and then call themselves once more to send.
     */
    private void forward(Socks5Protocol.UdpTcpSession procedure, ByteBuffer buffer) throws Exception {

        if (procedure.remoteChannel == null) {
            if(procedure.udpChannel != null
                    && procedure.udpChannel.isConnected()){
                //直接发送给服务端，不需要升级协议
                byte[] oriBuffer = new byte[procedure.expectedLength];
                // Exactly expectedLength bytes are taken, leaving buffer at the next frame.
                buffer.get(oriBuffer);
                int writeCount = procedure.udpChannel.write(ByteBuffer.wrap(oriBuffer));

                Logger.logDebug(logTag
                        + "普通远端发送:" + oriBuffer.length
                        + "，实际发送：" + writeCount);
            }else{
                Logger.logDebug(logTag + "普通远端未连接，重新连接（"+procedure.phase + ")");
                connectDirect(procedure, procedure.originHost, procedure.originPort);
                // After connectDirect the channel is connected, so this call takes the send
                // branch.
                forward(procedure, buffer);
            }
            return;
        }

        if (procedure.udpChannel != null
                && procedure.udpChannel.isConnected()
                ) {
            //检查是否连接断开了
            if (!isProxyConnected(procedure)) {
                Logger.logDebug(logTag + "代理服务器的TCP连接断开，重新连接(" + procedure.phase + ")");
                // The dead control channel is closed together with the datagram channel, and
                // negotiateProxy builds both again before sending this payload.
                closeProcedure(procedure);
                negotiateProxy(procedure, buffer);
                return;
            }

            int addrBuffLength = procedure.command == 1 ? 4 : 16;
            // 4字节头 + 地址 + 2字节端口 + 8字节附加数据
            int bufferSize = addrBuffLength + 8 + 4 + 2;
            // The address bytes come from originHost, the text form of the address parsed from the
            // frame.
            byte[] addrBuff = procedure.command == 1 ?
                    Inet4Address.getByName(procedure.originHost).getAddress()
                    : Inet6Address.getByName(procedure.originHost).getAddress();
            // For IPv4 the header is 4 + 4 + 2 + 8 = 18 bytes, so a 100-byte payload becomes a
            // 118-byte datagram; bytes 0 to 2 stay zero.
            byte[] oriBuffer = new byte[procedure.expectedLength + bufferSize];
            // Byte 3 holds the address type, the same command value chosen in parseRequest.
            oriBuffer[3] = (byte) procedure.command;
            System.arraycopy(addrBuff, 0, oriBuffer, 4, addrBuffLength);
            oriBuffer[addrBuffLength + 4] = (byte) (procedure.originPort >> 8);
            oriBuffer[addrBuffLength + 4 + 1] = (byte) (procedure.originPort & 0xff);
            // The 8 extra bytes come from the proxy's reply in negotiateProxy and follow the port.
            System.arraycopy(procedure.extraBuffer, 0, oriBuffer, bufferSize - 8, 8);
            buffer.get(oriBuffer, bufferSize, procedure.expectedLength);
            int writeCount = procedure.udpChannel.write(ByteBuffer.wrap(oriBuffer));
            Logger.logDebug(logTag + "成功发送代理通道的udp包长度：" + writeCount + "(" + procedure.phase + ")");

            if (procedure.monitorInfoHolder != null) {
                // Usage counts the whole wrapped datagram, header included.
                procedure.monitorInfoHolder.addUsedFlow(oriBuffer.length);
                if (procedure.monitor != null) {
                    procedure.monitor.bindUseMonitor(procedure.monitorInfoHolder, procedure.monitorInfo);
                }
            }
        } else {
            Logger.logDebug(logTag + "代理远端未连接，重新连接(" + procedure.phase + ")");
            // The relay address stored by negotiateProxy is the destination here, not originHost.
            connectDirect(procedure, procedure.targetHost, procedure.targetPort);
            forward(procedure, buffer);
        }
    }

    /**
     * Opens a blocking TCP connection to the proxy, authenticates, then sends the SOCKS request.
     * On success it stores the control channel and relay address and forwards. On failure it
     * either drops this payload and keeps the proxy for the next frame (needRenew), or reports the
     * failure, clears monitorInfoHolder and sends directly.
     */
    private void negotiateProxy(Socks5Protocol.UdpTcpSession procedure, ByteBuffer buffer) throws Exception {
        if (procedure == null) {
            return;
        }

        // needRenew drops this payload but keeps the proxy details for the next frame; success
        // means a control channel was set up and the payload sent.
        boolean success = false;
        boolean needRenew = false;
        Socket proxySocket = null;
        // Code reported when a failure sets no more specific one.
        String exceptionCode = "10005";
        int authCode = -1;

        try {
            Pair<String, String> keyPair = Socks5Protocol.buildKeyPair(procedure);
            if (keyPair != null) {

                SocketChannel socketChannel = SocketChannel.open();
                // The control connection is blocking, and reads on it time out after 1100 ms
                // through SO_TIMEOUT.
                socketChannel.configureBlocking(true);
                proxySocket = socketChannel.socket();
                // Protected before connecting, as for the datagram sockets.
                vpnManager.protectSocket(proxySocket);
                proxySocket.setSoTimeout(1100);

                //配置保活机制
                proxySocket.setKeepAlive(true);
                proxySocket.setTcpNoDelay(true);

                proxySocket.connect(new InetSocketAddress(procedure.monitorInfoHolder.getDomain(),
                        Integer.parseInt(procedure.monitorInfoHolder.getPort())));

                byte[] buff = new byte[1500];
                InputStream inputStream = proxySocket.getInputStream();
                OutputStream outputStream = proxySocket.getOutputStream();
                // A fresh OrderResult is stored on the session and filled by authenticate.
                Socks5Protocol.OrderResult orderResult = procedure.orderResult = new Socks5Protocol.OrderResult();
                authCode = Socks5Protocol.authenticate(buff, keyPair.first, keyPair.second, inputStream, outputStream, orderResult);
                // Only 0 goes straight on to the SOCKS request; -8 goes on when refreshOrderKey
                // succeeds; -3 and -5 may mark the session for renewal; any other result fails
                // with the code set in its branch or the default.
                if (authCode == -2) {
                    vpnManager.updateOrderInfo(procedure);
                    exceptionCode = "10006";
                } else if (authCode == 0) {
                    success = true;
                    vpnManager.updateOrderInfo(procedure);
                } else if (authCode == -3) {
                    if (procedure.allowRetry()) {
                        needRenew = true;
                    } else {
                        exceptionCode = "10004";
                    }
                } else if (authCode == -4) {
                    procedure.monitorInfoHolder.updateOrderDetails(procedure.monitorInfoHolder.getOrderStatus(), null, null, null);
                    exceptionCode = "10007";
                } else if (authCode == -8) {
                    success = vpnManager.refreshOrderKey(procedure);
                    if (!success) {
                        exceptionCode = "10011";
                    }
                } else if (authCode == -5) {
                    if (vpnManager.refreshOrderKey(procedure)) {
                        needRenew = true;
                    } else {
                        exceptionCode = "10011";
                    }
                }

                //只有没有异常的情况，才可以走socks5协议
                if (success) {
                    // The request sends originHost with port 0; the reply's bound address and
                    // extra bytes become the datagram target and header data.
                    Socks5Protocol.Socks5Reply response = Socks5Protocol.socksConnect(buff,
                            (byte) 4, procedure.command, procedure.originHost,
                            0, inputStream, outputStream);
                    authCode = response.reply;
                    if (authCode == 0) {
                        success = true;
                        procedure.monitorInfoHolder.addUsedFlow(900);
                        //socket通道正常
                        procedure.remoteChannel = socketChannel;

                        procedure.extraBuffer = response.boundExtra;
                        procedure.targetHost = response.boundHost;
                        procedure.targetPort = response.boundPort;
                        // remoteChannel is set before forward, which therefore takes the proxied
                        // branch, finds no datagram channel yet and connects it to the bound relay
                        // address.
                        forward(procedure, buffer);
                    } else if (authCode == 10
                            || authCode == 9) {
                        success = false;
                        if (vpnManager.refreshOrderKey(procedure)) {
                            needRenew = true;
                        } else {
                            exceptionCode = "10011";
                        }
                    } else if (authCode == 3) {
                        success = false;
                        exceptionCode = null;

                        if (procedure.allowRetry()) {
                            needRenew = true;
                        } else {
                            exceptionCode = null;
                        }
                    } else if (authCode == 4) {
                        success = false;
                        exceptionCode = null;
                    } else {
                        success = false;
                    }
                }
            } else {
                exceptionCode = "10006";
            }

            if (!success) {
                Socks5Protocol.closeSocket(proxySocket);
                if (needRenew) {
                    discard(procedure, buffer);
                } else {
                    vpnManager.reportOrderException(exceptionCode, procedure.monitorInfoHolder,
                            procedure.monitorInfo,
                            logTag + "协商鉴权结果：" + authCode, procedure.describe());
                    // With monitorInfoHolder null, needConnectRemote stays false, so later frames of
                    // this phase skip negotiation and go directly.
                    procedure.monitorInfoHolder = null;
                    // With remoteChannel null, forward takes the direct branch and connects to
                    // originHost if needed.
                    procedure.remoteChannel = null;
                    forward(procedure, buffer);
                }
            }
        } catch (Socks5Protocol.ProxyException proxyError) {
            Socks5Protocol.closeSocket(proxySocket);
            // Proxy errors propagate to readLocal, which closes the local key and reports them.
            throw proxyError;
        } catch (Exception ex) {
            vpnManager.reportException(null, logTag + "协商鉴权失败：" + Logger.getStackTraceString(ex),
                    procedure.describe());
            Socks5Protocol.closeSocket(proxySocket);
            procedure.remoteChannel = null;
            // Only this payload is dropped. monitorInfoHolder stays, so the next frame negotiates
            // again.
            discard(procedure, buffer);
        }
    }

    /**
     * Reads one datagram from a session's channel and turns it into a local frame: proxied replies
     * lose their 4 lead bytes and 8 extra bytes, direct replies get the stored address and port
     * prepended, and both get the session's last header bytes with a recomputed length.
     */
    private void readRemote(SelectionKey key, ByteBuffer buffer) {
        DatagramChannel remoteChannel = (DatagramChannel) key.channel();
        Socks5Protocol.UdpTcpSession procedure = (Socks5Protocol.UdpTcpSession) key.attachment();
        if(procedure == null){
            return;
        }
        try {
            buffer.clear();
            int bytesRead = remoteChannel.read(buffer);
            buffer.flip();
            if (bytesRead < 0) {
                // End of stream closes only this session's channels; the session stays in the map
                // and reconnects on its next frame.
                key.cancel();
                closeProcedure(procedure);
            } else if (bytesRead != 0) {
                byte[] oriBuffer;
                if (procedure.remoteChannel != null) {
                    //从代理服务获取，包头采用预制定协议
                    int remaining = buffer.remaining();
                    Logger.logDebug(logTag + "从代理远端读取到到字节数:" + remaining + "(" + procedure.phase + ")");
                    // A proxy datagram is 4 lead bytes, address, port, 8 extra bytes and payload;
                    // the frame drops those 12 lead and extra bytes and adds the 5-byte header.
                    int headerSize = 5;
                    int bufferSize = 12;
                    // For IPv4 with a 100-byte payload, remaining is 4 + 6 + 8 + 100 = 118 and the
                    // frame is 118 + 5 - 12 = 111 bytes.
                    oriBuffer = new byte[remaining + headerSize - bufferSize];
                    // The header bytes come from the last local frame of this phase; its length in
                    // bytes 0-1 is overwritten below.
                    System.arraycopy(procedure.readBuffer, 0, oriBuffer, 0, headerSize);
                    for (int i = 0; i < 4; i++) {
                        buffer.get();
                    }
                    // Address plus port: 4 + 2 for command 1, 16 + 2 otherwise.
                    int addrLength = procedure.command == 1 ? 6 : 18;
                    buffer.get(oriBuffer, headerSize, addrLength);
                    for (int i = 0; i < 8; i++) {
                        buffer.get();
                    }
                    buffer.get(oriBuffer, headerSize + addrLength, buffer.remaining());
                    if (procedure.monitorInfoHolder != null) {
                        // Usage here counts the full datagram as received, lead and extra bytes
                        // included.
                        procedure.monitorInfoHolder.addUsedFlow(remaining);
                        if (procedure.monitor != null) {
                            procedure.monitor.bindUseMonitor(procedure.monitorInfoHolder, procedure.monitorInfo);
                        }
                    }
                } else {
                    //从普通远端读取，直接采用标准的socks5的协议即可
                    oriBuffer = new byte[procedure.readBuffer.length
                            + procedure.writeBuffer.length + procedure.headerBuffer.length + buffer.remaining()];
                    //设置flag,len和phase以及command，总长度需要减去2
                    System.arraycopy(procedure.readBuffer, 0, oriBuffer, 0, procedure.readBuffer.length);
                    System.arraycopy(procedure.writeBuffer, 0, oriBuffer, procedure.readBuffer.length, procedure.writeBuffer.length);
                    System.arraycopy(procedure.headerBuffer, 0, oriBuffer,
                            procedure.readBuffer.length + procedure.writeBuffer.length, procedure.headerBuffer.length);
                    Logger.logDebug(logTag
                            + "从普通远端读取到到字节数:" + buffer.remaining()
                            + "(" + procedure.phase + ")");
                    // The payload fills the end of the array, after header, address and port.
                    buffer.get(oriBuffer, oriBuffer.length - buffer.remaining(), buffer.remaining());
                }
                // The length field counts every byte after itself, written from totalLenBytes[3]
                // and [2]; in the proxied example 111 - 2 = 109, the same length as a local IPv4
                // frame with 100 payload bytes.
                byte[] totalLenBytes = NetworkUtils.intToBytes(oriBuffer.length - 2);
                oriBuffer[0] = totalLenBytes[3];
                oriBuffer[1] = totalLenBytes[2];
                // The shared buffer is reused to hold the finished frame for writing.
                buffer.clear();
                buffer.put(oriBuffer);
                buffer.flip();
                if (procedure.clientChannel.isConnected()) {
                    // Writing repeats until the whole frame is out, since one write may send only
                    // part of it.
                    while (buffer.hasRemaining()) {
                        procedure.clientChannel.write(buffer);
                    }
                } else {
                    Logger.logDebug(logTag + "本地通道已经关闭无法接收远端数据");
                    // The exception is caught below, which closes this session's channels.
                    throw new Exception("local channel is closed");
                }
            }
        } catch (Exception ex) {
            Logger.logWithException(logTag + "读取远端数据包发生异常", ex);
            // A failure closes only this session's channels; the local channel and other sessions
            // keep running.
            closeProcedure(procedure);
        }
    }

    /**
     * Probes the control connection by sending one urgent byte; a missing or unconnected channel,
     * or a write that throws, yields false.
     */
    private boolean isProxyConnected(Socks5Protocol.UdpTcpSession procedure) {
        try {
            //检测TCP连接有可能会异常，所以需要这个套上
            if (procedure.remoteChannel != null && procedure.remoteChannel.isConnected()) {
                procedure.remoteChannel.socket().sendUrgentData(0XFF);// 发送一个紧急数据字节
                return true;
            }
        } catch (Exception ex) {
            Logger.ignoreException(ex);
        }
        return false;
    }

    /**
     * Consumes the payload without sending it, so the buffer position still moves to the next
     * frame.
     */
    private void discard(Socks5Protocol.UdpTcpSession procedure, ByteBuffer buffer) {
        byte[] oriBuffer = new byte[procedure.expectedLength];
        buffer.get(oriBuffer);
        Logger.logDebug(logTag + "抛弃的字节数:" + oriBuffer.length + "(" + procedure.phase + ")");
    }

}
