/*
 * Checks how request classes report through their onResult and onError callbacks. A logged-in
 * order list returns the placed order. An unknown token yields 10014, with logout and the login
 * screen. Client-side failures map to -2 when there is no connection, -1 for an unparseable
 * answer, and -3 when login is needed but nobody is logged in. Outcome records whichever callback
 * ran, so tests can wait on done and then compare code and message.
 */
package com.cn21.flowcon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.model.FoundPage;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderPage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The request layer's rules through the request classes, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest extends ScreensTestBase {

    /** Whether a request answered, and onError's code and text. */
    static class Outcome {
        /**
         * Stays null when only onResult ran, so a null code after done means success.
         */
        Integer code;
        String message;
        boolean done;
    }

    private static void result(Outcome o) {
        o.done = true;
    }

    private static void error(Outcome o, int code, String message) {
        o.code = code;
        o.message = message;
        o.done = true;
    }

    /**
     * Issues the same order list request as loggedInRequestGetsItsDetail and polls until either
     * callback has run; the returned Outcome tells which one it was.
     */
    private Outcome orderList() throws Exception {
        final Outcome o = new Outcome();
        new OrderListRequest(helper()) {
            public void onResult(OrderPage page) { result(o); }
            public void onError(int c, String m) { error(o, c, m); }
        }.requestOrderList(1, 20, 0);
        await(() -> o.done);
        return o;
    }

    /**
     * Reads and consumes the next intent started from the helper's context, or returns null when
     * none was started, so a second call sees the following one.
     */
    private String startedActivity() {
        Intent next = shadowOf(helper()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loggedInRequestGetsItsDetail() throws Exception {
        login();
        String orderId = order("101", true, "com.tencent.mobileqq").orderId;
        final OrderPage[] page = new OrderPage[1];
        new OrderListRequest(helper()) {
            public void onResult(OrderPage p) { page[0] = p; }
            // Any error throws from the callback, so page[0] stays null and the wait below never
            // succeeds.
            public void onError(int c, String m) { throw new AssertionError(c + " " + m); }
        }.requestOrderList(1, 20, 0);
        await(() -> page[0] != null);
        assertEquals(1, page[0].getTotal());
        assertEquals(orderId, page[0].getOrders().get(0).getOrderId());
    }

    @Test
    public void invalidTokenLogsOutOpensLoginAndSaysSo() throws Exception {
        // Installs a token the platform never issued, skipping login, so the first authorized
        // request is refused.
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
        // Binding port 0 picks a free port. Closing the socket right after the base URL is set
        // leaves that port with no listener, so the request cannot connect.
        System.setProperty("flowcon.base.url", "http://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        final Outcome down = new Outcome();
        new DynamicMenuRequest(helper()) {
            public void onResult(FoundPage p) { result(down); }
            public void onError(int c, String m) { error(down, c, m); }
        }.requestMenu(1, 20);
        await(() -> down.done);
        assertEquals(Integer.valueOf(-2), down.code);
        assertEquals(app.getString(R.string.loading_net_fail_text), down.message);

        // Unparseable answer: a page that is not the JSON envelope.
        answerEverywhere("<html>maintenance</html>");
        // Every endpoint now returns the HTML page, which does not parse as the JSON envelope and
        // so gives -1.
        final Outcome junkAnswer = new Outcome();
        new DynamicMenuRequest(helper()) {
            public void onResult(FoundPage p) { result(junkAnswer); }
            public void onError(int c, String m) { error(junkAnswer, c, m); }
        }.requestMenu(1, 20);
        await(() -> junkAnswer.done);
        assertEquals(Integer.valueOf(-1), junkAnswer.code);
        assertEquals(app.getString(R.string.loading_platform_fail_text), junkAnswer.message);

        // Needs login, nobody logged in: -3, login opened, nothing sent.
        assertNull(app.getCurrentUser());
        // Records the platform's answered-request count so the later comparison shows that the
        // request needing login was never sent.
        int hits = answered.get();
        Outcome noUser = orderList();
        assertEquals(Integer.valueOf(-3), noUser.code);
        assertEquals(app.getString(R.string.loading_not_login_text), noUser.message);
        assertEquals(LoginActivity.class.getName(), startedActivity());
        // Gives any stray request time to reach the platform before the count is compared.
        Thread.sleep(200);
        assertEquals(hits, answered.get());
    }
}
