/*
 * Stand-in for the carrier's SOCKS5 proxy (no package exists): a plain socket server on 127.0.0.1 that
 * speaks what vpn.Socks5Protocol sends. Method 0x81 (or 0x02) with user "orderId|package": the order is
 * looked up in the platform stand-in; the 0x81 reply is 19 bytes: 01, status, order status, total KB
 * (int LE), today's used KB (int LE), remaining KB (long LE). Status 0xFB unknown order, 0xF8 app not
 * bound, 0xFE order not active or no flow left. CONNECT (command 1) checks the password
 * md5Hex(orderId|key|target host) and answers 0x02 when it does not match, else relays to the target;
 * command 4 relays UDP (datagram header 00 00 00 ATYP addr port + 8 bytes). The bytes relayed are
 * counted against the order's flow, so getOrderKey.do reports them.
 */
package stubs.vpn;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CarrierProxy {
    public static final int DEFAULT_PORT = 18761;
    private static CarrierProxy current;

    private final ServerSocket server;

    private CarrierProxy(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port), replacing one already running. */
    public static synchronized CarrierProxy start(int port) throws IOException {
        stop();
        current = new CarrierProxy(port);
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            close(current.server);
            current = null;
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Port from args[0], else 18761; the orders come from the platform stand-in in this JVM (started here if absent). */
    public static void main(String[] args) throws IOException {
        if (PlatformServer.current() == null) {
            PlatformServer.main(new String[0]);
        }
        System.out.println("Carrier proxy stand-in on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).port());
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            byte method = contains(methods, (byte) 0x81) ? (byte) 0x81 : contains(methods, (byte) 2) ? 2 : (byte) 0xFF;
            out.write(new byte[]{5, method});
            if (method == (byte) 0xFF) {
                return;
            }
            in.readUnsignedByte();
            String user = text(in, in.readUnsignedByte()), password = text(in, in.readUnsignedByte());
            Platform platform = PlatformServer.platform();
            String orderId = user.contains("|") ? user.substring(0, user.indexOf('|')) : user;
            Platform.Order order = platform == null ? null : platform.order(orderId);
            int status = order == null ? 0xFB : !Arrays.asList(order.bindApps.split("\\|")).contains(user.substring(user.indexOf('|') + 1)) ? 0xF8
                    : order.status != 3 || order.remainingBytes() <= 0 ? 0xFE : 0;
            if (method == 2) {
                out.write(new byte[]{1, (byte) status});
            } else {
                ByteBuffer reply = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 1).put((byte) status).put((byte) (order == null ? 0 : order.status));
                if (order != null) {
                    reply.putInt((int) order.totalKB()).putInt((int) (order.dayUsedBytes / 1024)).putLong(order.remainingBytes() / 1024);
                }
                out.write(reply.array());
            }
            if (status != 0) {
                return;
            }
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(address);
            int port = in.readUnsignedShort();
            String host = type == 3 ? new String(address, StandardCharsets.UTF_8) : InetAddress.getByAddress(address).getHostAddress();
            if (!platform.checkProxyAuth(user, password, host)) {
                out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            if (command == 4) {
                relayUdp(in, out, orderId);
                return;
            }
            Socket target = new Socket();
            try {
                target.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException refused) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            Thread answers = daemon(() -> pipe(target, s, orderId));
            pipe(s, target, orderId);
            answers.join(); // a half-closed client still gets the rest of the answer
        } catch (IOException | InterruptedException ended) {
            // the client went away
        } finally {
            close(s);
        }
    }

    /** UDP through the proxy: datagrams from the client carry 00 00 00 ATYP addr port, 8 bytes, payload. */
    private void relayUdp(InputStream in, OutputStream out, String orderId) throws IOException {
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            ByteBuffer reply = ByteBuffer.allocate(18).put(new byte[]{5, 0, 0, 1, 127, 0, 0, 1});
            out.write(reply.putShort((short) udp.getLocalPort()).array());
            daemon(() -> {
                byte[] buf = new byte[65535];
                InetSocketAddress client = null;
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                        count(orderId, d.length);
                        if (client == null || p.getSocketAddress().equals(client)) {
                            client = (InetSocketAddress) p.getSocketAddress();
                            int len = d[3] == 1 ? 4 : 16;
                            InetAddress to = InetAddress.getByAddress(Arrays.copyOfRange(d, 4, 4 + len));
                            int port = ((d[4 + len] & 0xff) << 8) | (d[5 + len] & 0xff);
                            udp.send(new DatagramPacket(d, 14 + len, d.length - 14 - len, to, port));
                        } else {
                            byte[] from = p.getAddress().getAddress();
                            ByteBuffer back = ByteBuffer.allocate(14 + from.length + d.length).put(new byte[]{0, 0, 0, (byte) (from.length == 4 ? 1 : 4)});
                            back.put(from).putShort((short) p.getPort()).put(new byte[8]).put(d);
                            udp.send(new DatagramPacket(back.array(), back.capacity(), client));
                        }
                    }
                } catch (IOException closed) {
                    // the control connection ended
                }
            });
            while (in.read() >= 0) {
                // the association lasts as long as the control connection
            }
        } finally {
            udp.close();
        }
    }

    private void pipe(Socket from, Socket to, String orderId) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                to.getOutputStream().write(buf, 0, n);
                count(orderId, n);
            }
            to.shutdownOutput();
        } catch (IOException ended) {
            close(to);
        }
    }

    private static void count(String orderId, long bytes) {
        Platform platform = PlatformServer.platform();
        if (platform != null) {
            platform.addUsedBytes(orderId, bytes);
        }
    }

    private static String text(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static boolean contains(byte[] a, byte b) {
        for (byte x : a) if (x == b) return true;
        return false;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "carrier-proxy-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
