package com.cn21.flowcon.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;

import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.service.FCNetAssistService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import stubs.vpn.CarrierProxy;
import stubs.vpn.TunDevice;

/** The VPN as the application sets it up, against the platform and carrier proxy stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnProxyTest extends ScreensTestBase {
    /**
     * Two installed apps with fixed uids: QQ is the ordered one, and WEIBO has no order, so its
     * traffic serves as the direct case.
     */
    private static final String QQ = "com.tencent.mobileqq", WEIBO = "com.sina.weibo";
    private static final int QQ_UID = 10123, WEIBO_UID = 10124;

    private VpnProxyManager manager;
    private ServerSocket echo;
    private String token, orderId;
    private ServiceController<ICGVpnService> service;

    @Before
    public void setUp() throws Exception {
        // The carrier proxy listens on a free port, and the platform is given that address as the
        // proxy for orders.
        platform.setProxy("127.0.0.1", CarrierProxy.start(0).port());
        install(QQ, "QQ", QQ_UID);
        install(WEIBO, "Weibo", WEIBO_UID);
        // A second loopback address keeps the echo target distinct from the SOCKS and proxy
        // listeners on 127.0.0.1.
        echo = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.2"));
        new Thread(this::echoLoop).start();
        manager = VpnProxyManager.getInstance();

        token = login();
        orderId = order("100", false, QQ).orderId; // the free trial: paid on ordering
        assertEquals(3, platform.orderStatus(orderId));
        // queryValidOrder must find the order before the VPN can be opened. idle lets its
        // follow-up work run, so the stage settles at 6.
        assertNotNull(manager.queryValidOrder(token, null));
        idle();
        assertEquals(6, manager.getStage());
    }

    @After
    public void tearDown() throws Exception {
        // The manager is a process-wide singleton, so clearing its static instance gives the next
        // test a fresh one. close and destroy run only when a test left the service open.
        if (service != null) {
            manager.close();
            service.destroy();
        }
        ICGVpnLibHelper.stop();
        echo.close();
        CarrierProxy.stop();
        ReflectionHelpers.setStaticField(VpnProxyManager.class, "instance", null);
    }

    @Test
    public void orderedAppGoesThroughCarrierProxyAndOthersGoDirect() throws Exception {
        int socksPort = openVpn();
        assertTrue(TunDevice.allowedApps.contains(QQ));

        long usedBefore = platform.order(orderId).usedBytes;
        // 64 KiB sent and echoed back, so usage through the proxy should grow by at least 128 KiB,
        // that is 131072 bytes.
        byte[] data = new byte[64 * 1024];
        Arrays.fill(data, (byte) 7);
        assertTrue(Arrays.equals(data, connectAs(QQ_UID, socksPort, data)));
        // Waits until the platform's second flow figure reaches 128, since usage reports arrive
        // asynchronously.
        await(() -> platform.flowFigures(orderId)[1] >= 128);
        // The proxy monitor held in the manager's private field must have counted at least the 64
        // KiB sent for this order.
        assertTrue(ReflectionHelpers.<ICGProxyMonitor>getField(manager, "proxyMonitor").getOrderMonitor(orderId).getUsedFlow() >= 64 * 1024);

        long usedProxied = platform.order(orderId).usedBytes;
        assertTrue(usedProxied - usedBefore >= 128 * 1024);
        // The same transfer for the app without an order must leave usage unchanged, showing that
        // it bypassed the carrier proxy.
        assertTrue(Arrays.equals(data, connectAs(WEIBO_UID, socksPort, data)));
        assertEquals(usedProxied, platform.order(orderId).usedBytes);

        // Closing through the manager must make the service stop itself. service is then set to
        // null so tearDown does not close it twice.
        manager.close();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        idle();
        // The tunnel device's peer must close within 5 s once the service is gone.
        assertTrue(TunDevice.peerClosed(TunDevice.peer, 5000));
        assertEquals(6, manager.getStage());
        assertEquals(0, ReflectionHelpers.<VpnStateObservable>getField(manager, "vpnState").getState());
    }

    @Test
    public void orderedAppUdpGoesThroughTheRelayAndCarrierProxy() throws Exception {
        int socksPort = openVpn();
        // This UDP echo server sends each datagram back to its sender, and its loop ends when the
        // socket is closed in finally.
        DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                // setLength restores the buffer length before each receive, because receive
                // shrinks the packet length to the size of the datagram received.
                for (DatagramPacket p = new DatagramPacket(buf, buf.length); ; p.setLength(buf.length)) {
                    udpEcho.receive(p);
                    udpEcho.send(p);
                }
            } catch (Exception closed) {
                // test over
            }
        }).start();
        // The flag is true here and false in connectAs, the TCP path. Index 1 is what
        // ICGVpnLibHelper records, and index 0 is what gets closed.
        int[] appSocket = TunDevice.appSocket(QQ_UID, true);
        long used = platform.order(orderId).usedBytes;
        try (Socket udpgw = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
            // Registers the app socket under UDP id 1 before any frame is sent.
            ICGVpnLibHelper.recordTunUdpID(appSocket[1], 1);
            udpgw.setSoTimeout(10000);
            udpgw.connect(new InetSocketAddress("127.0.0.1", 7300));
            OutputStream out = udpgw.getOutputStream();
            out.write(new byte[]{3, 0, 1, 1, 0});
            // The frame is 16 bytes: the 9 header bytes shown, the echo server's port as two
            // big-endian bytes, then the 5 bytes of hello. The answer is also 16 bytes, with the
            // text at offset 9 + 2 = 11.
            ByteBuffer frame = ByteBuffer.allocate(16).put(new byte[]{14, 0, 0, 1, 0, 127, 0, 0, 2});
            out.write(frame.putShort((short) udpEcho.getLocalPort()).put("hello".getBytes("UTF-8")).array());
            byte[] back = new byte[16];
            DataInputStream in = new DataInputStream(udpgw.getInputStream());
            in.readFully(back);
            assertEquals("hello", new String(back, 11, 5, "UTF-8"));
            // Sends the same frame again, split into 4 and then 12 bytes with a 300 ms gap, so the
            // relay must join a frame spread over two reads.
            out.write(frame.array(), 0, 4); // a frame that arrives in two reads
            out.flush();
            Thread.sleep(300);
            out.write(frame.array(), 4, 12);
            in.readFully(back);
            assertEquals("hello", new String(back, 11, 5, "UTF-8"));
        } finally {
            TunDevice.close(appSocket[0]);
            udpEcho.close();
        }
        // The echoed datagrams must have counted toward the order's usage.
        assertTrue(platform.order(orderId).usedBytes > used);
    }

    @Test
    public void expiredTokenLogsOutAndClosesVpn() throws Exception {
        openVpn();
        // Advances the clock three days, 259,200,000 ms, so the token is past its expiry and the
        // next query is refused.
        platform.advanceClock(3 * 24 * 3600 * 1000L);
        manager.queryValidOrder(token, null);
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(app.getCurrentUser());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(997));
    }

    @Test
    public void refusedCredentialsAreReportedAndTheAppGoesDirect() throws Exception {
        int socksPort = openVpn();
        // Marks the whole remaining allowance used, so the proxy refuses this order's credentials.
        // The data still echoes because the app goes direct, and usage stays unchanged.
        platform.addUsedBytes(orderId, platform.order(orderId).remainingBytes());
        long used = platform.order(orderId).usedBytes;
        byte[] data = "hello".getBytes("UTF-8");
        assertTrue(Arrays.equals(data, connectAs(QQ_UID, socksPort, data)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The refusal is reported as a notification whose id is the app's uid.
        await(() -> shadowOf(nm).getNotification(QQ_UID) != null);
        assertEquals(used, platform.order(orderId).usedBytes);
        assertEquals(6, ReflectionHelpers.<ICGProxyMonitor>getField(manager, "proxyMonitor").getOrderMonitor(orderId).getOrderStatus());
    }

    @Test
    public void assistServiceOffersToOpenTheVpnWhileAnOrderedAppRuns() throws Exception {
        // Fakes a foreground process for the ordered app, with pid 4242, so the assist service's
        // running-task check finds it.
        ActivityManager.RunningAppProcessInfo qq = new ActivityManager.RunningAppProcessInfo(QQ, 4242, new String[]{QQ});
        qq.uid = QQ_UID;
        qq.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(qq));
        ServiceController<FCNetAssistService> assist = Robolectric.buildService(FCNetAssistService.class,
                new Intent(app, FCNetAssistService.class).putExtra("running_task_check_action", true)).create().startCommand(0, 1);
        HandlerThread worker = ReflectionHelpers.getField(assist.get(), "workerThread");
        // The check runs on the service's own worker thread, and advancing that looper by 31 s
        // lets a pending check fire.
        shadowOf(worker.getLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Clears started services so the only one read after confirming is ICGVpnService. A null
        // prepare result makes VpnService.prepare report that no permission screen is needed.
        shadowOf(app).clearStartedServices();
        ShadowVpnService.setPrepareResult(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ICGVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assist.destroy();
    }

    /** Opens the VPN as the home switch does and starts the service the manager asked for; returns its SOCKS port. */
    private int openVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).clearStartedServices();
        manager.open();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ICGVpnService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ICGVpnService.class, started).create().startCommand(0, 1);
        // tunServer must be set before its port is read below, so the wait covers both it and the
        // application's VPN state.
        await(() -> app.getVpnStateManager().getState() == 2 && ReflectionHelpers.getField(service.get(), "tunServer") != null);
        assertEquals(3, ReflectionHelpers.<VpnStateObservable>getField(manager, "vpnState").getState());
        assertEquals(5, manager.getStage());
        Socks5Server server = ReflectionHelpers.getField(service.get(), "tunServer");
        // The SOCKS port is the one bound by the service's Socks5Server, read from its private
        // localAddress.
        return ReflectionHelpers.<InetSocketAddress>getField(server, "localAddress").getPort();
    }

    /** Acts as the tunnel engine for an app of uid: maps the app's socket to a SOCKS connection and echoes data. */
    private byte[] connectAs(int uid, int socksPort, byte[] data) throws Exception {
        int[] appSocket = TunDevice.appSocket(uid, false);
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
            // Binds first so the local port is known before connecting. That port is what the
            // helper records, and connect then performs the SOCKS handshake.
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            ICGVpnLibHelper.recordTunVisitPort(appSocket[1], s.getLocalPort());
            s.setSoTimeout(10000);
            s.connect(new InetSocketAddress("127.0.0.2", echo.getLocalPort()), 10000);
            s.getOutputStream().write(data);
            s.shutdownOutput(); // the request ends here; the answer ends when the server closes
            byte[] back = new byte[data.length];
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readFully(back);
            // After the echoed bytes the stream must end, showing that the echo server's close was
            // passed back through the proxy.
            assertEquals(-1, in.read());
            return back;
        } finally {
            TunDevice.close(appSocket[0]);
        }
    }

    private void echoLoop() {
        try {
            while (true) {
                Socket s = echo.accept();
                new Thread(() -> {
                    try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                        byte[] buf = new byte[8192];
                        // Echoes until the client shuts its output. read then returns -1, and
                        // closing the socket ends the answer stream that connectAs reads to its
                        // end.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    } catch (Exception ignored) {
                        // connection ended
                    }
                }).start();
            }
        } catch (Exception closed) {
            // test over
        }
    }
}
