package com.cn21.flowcon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.FoundPage;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.model.OrderPage;
import com.cn21.lib.log.Md5Utils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

/** The request layer's rules (issue 4) through the request classes, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private static final String MOBILE = "18900001234";
    private FlowControlApplication app;
    private Activity activity;
    private HttpServer junk;
    private final AtomicInteger junkHits = new AtomicInteger();
    private boolean platform;

    /** What a request handed back: onResult's detail or onError's code and text. */
    static class Outcome {
        Object detail;
        Integer code;
        String message;
        boolean done;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (FlowControlApplication) activity.getApplication();
    }

    @After
    public void tearDown() {
        NetworkController.getInstance(app).release();
        if (platform) PlatformServer.stop();
        if (junk != null) junk.stop(0);
        System.clearProperty("flowcon.base.url");
    }

    private void usePlatform() throws Exception {
        platform = true;
        System.setProperty("flowcon.base.url", "http://127.0.0.1:" + PlatformServer.start(0).port());
    }

    /** A server that answers every path with a page that is not the JSON envelope. */
    private void useJunkServer() throws Exception {
        junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", exchange -> {
            junkHits.incrementAndGet();
            byte[] body = "<html>maintenance</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        System.setProperty("flowcon.base.url", "http://127.0.0.1:" + junk.getAddress().getPort());
    }

    private static void await(Outcome outcome) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!outcome.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer", outcome.done);
    }

    private static <T> void result(Outcome o, T detail) {
        o.detail = detail;
        o.done = true;
    }

    private static void error(Outcome o, int code, String message) {
        o.code = code;
        o.message = message;
        o.done = true;
    }

    private Outcome login() throws Exception {
        final Outcome o = new Outcome();
        String secret = NetworkController.getAppCredentials(app)[1];
        new LoginRequest(activity) {
            public void onResult(LoginToken t) { result(o, t); }
            public void onError(int c, String m) { error(o, c, m); }
        }.loginWithToken("ct." + MOBILE + "." + Md5Utils.md5Hex(MOBILE + secret));
        await(o);
        return o;
    }

    private Outcome orderList() throws Exception {
        final Outcome o = new Outcome();
        new OrderListRequest(activity) {
            public void onResult(OrderPage page) { result(o, page); }
            public void onError(int c, String m) { error(o, c, m); }
        }.requestOrderList(1, 20, 0);
        if (!o.done) await(o);
        return o;
    }

    private String startedActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loggedInRequestsGetTheirDetail() throws Exception {
        usePlatform();
        Outcome login = login();
        assertNull(login.message, login.code);
        assertEquals(((LoginToken) login.detail).getAccessToken(), app.getCurrentUser().getAccessToken());

        Outcome orders = orderList();
        assertNull(orders.message, orders.code);
        assertNotNull(orders.detail);

        final Outcome page = new Outcome();
        new PlainTextRequest(activity) {
            public void onResult(String html) { result(page, html); }
            public void onError(int c, String m) { error(page, c, m); }
        }.requestPath("/vpn/api/v1/packageQuery.do");
        await(page);
        assertNull(page.message, page.code);
        assertTrue((String) page.detail, ((String) page.detail).toLowerCase().contains("<html"));
    }

    @Test
    public void usedUpOrderIsOfferedForRenewal() throws Exception {
        usePlatform();
        login();
        final Outcome ordered = new Outcome();
        new OrderPackageRequest(activity) {
            public void onResult(OrderFinalResultEntity r) { result(ordered, r); }
            public void onError(int c, String m) { error(ordered, c, m); }
        }.requestOrderPackage(new Gson().fromJson("{\"packageId\":\"301\",\"salePrice\":25,\"packageType\":2}",
                FlowPackageEntity.class), 7, null);
        await(ordered);
        Platform platform = PlatformServer.platform();
        String orderId = platform.orders(MOBILE).get(0).orderId;
        final Outcome paid = new Outcome();
        new PayNotifyRequest(activity) {
            public void onResult(Void v) { result(paid, v); }
            public void onError(int c, String m) { error(paid, c, m); }
        }.requestPayNotify(orderId, 7);
        await(paid);
        platform.addUsedBytes(orderId, platform.flowFigures(orderId)[0] * 1024);

        final Outcome renew = new Outcome();
        new OrderListRequest2(activity) {
            public void onResult(List<OrderPackageEntity> list) { result(renew, list); }
            public void onError(int c, String m) { error(renew, c, m); }
        }.requestReOrderList();
        await(renew);
        List<?> list = (List<?>) renew.detail;
        assertEquals(1, list.size());
        assertEquals("301", ((OrderPackageEntity) list.get(0)).getId());
    }

    @Test
    public void invalidTokenLogsOutOpensLoginAndSaysSo() throws Exception {
        usePlatform();
        app.login(new Gson().fromJson("{\"accessToken\":\"no-such-token\",\"expiresIn\":3600}", LoginToken.class));

        Outcome o = orderList();
        assertEquals(Integer.valueOf(10014), o.code);
        assertEquals(app.getString(R.string.loading_user_invalid_text), o.message);
        assertNull(app.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), startedActivity());
    }

    @Test
    public void failuresGiveTheClientCodes() throws Exception {
        // Down: nothing listens on a port just freed.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        System.setProperty("flowcon.base.url", "http://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        final Outcome down = new Outcome();
        new DynamicMenuRequest(activity) {
            public void onResult(FoundPage p) { result(down, p); }
            public void onError(int c, String m) { error(down, c, m); }
        }.requestMenu(1, 20);
        await(down);
        assertEquals(Integer.valueOf(-2), down.code);
        assertEquals(app.getString(R.string.loading_net_fail_text), down.message);

        // Unparseable answer.
        useJunkServer();
        final Outcome junkAnswer = new Outcome();
        new DynamicMenuRequest(activity) {
            public void onResult(FoundPage p) { result(junkAnswer, p); }
            public void onError(int c, String m) { error(junkAnswer, c, m); }
        }.requestMenu(1, 20);
        await(junkAnswer);
        assertEquals(Integer.valueOf(-1), junkAnswer.code);
        assertEquals(app.getString(R.string.loading_platform_fail_text), junkAnswer.message);

        // Needs login, nobody logged in: -3, login opened, nothing sent.
        assertNull(app.getCurrentUser());
        int hits = junkHits.get();
        Outcome noUser = orderList();
        assertEquals(Integer.valueOf(-3), noUser.code);
        assertEquals(app.getString(R.string.loading_not_login_text), noUser.message);
        assertEquals(LoginActivity.class.getName(), startedActivity());
        Thread.sleep(200);
        assertEquals(hits, junkHits.get());
    }
}
