package com.cn21.flowcon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.OrderPackageRequest;
import com.cn21.flowcon.net.PayNotifyRequest;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.lib.ui.toast.CN21Toast;
import com.cyrovio.multithread.sdk.DownloadDatabase;
import com.cyrovio.multithread.sdk.DownloadService;
import com.cyrovio.multithread.sdk.NotificationHelper;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

/**
 * The one test rig: the platform stand-in on a free port, fresh singletons, a signed-in user, orders placed
 * through the app's requests, and the screen read, clicked and followed.
 */
public abstract class ScreensTestBase {
    protected static final String MOBILE = "18912345678";
    protected FlowControlApplication app;
    protected Platform platform;
    private Activity helper;
    private HttpServer answering;
    /** Requests the server of answerEverywhere has had. */
    protected final AtomicInteger answered = new AtomicInteger();

    @Before
    public void setUpRig() throws Exception {
        app = (FlowControlApplication) RuntimeEnvironment.getApplication();
        clean();
        platform = startPlatform(0);
    }

    /**
     * Lets the app's background tasks end first: they wait for answers delivered on the main looper, which
     * Robolectric clears between tests, and the one task thread of every test would wait for good. Also drops
     * the local broadcasts, which the application registers before a test starts.
     */
    @After
    public void tearDownRig() throws Exception {
        final Object tasks = android.os.AsyncTask.SERIAL_EXECUTOR;
        await(() -> ReflectionHelpers.getField(tasks, "mActive") == null
                && ((java.util.Collection<?>) ReflectionHelpers.getField(tasks, "mTasks")).isEmpty());
        clean();
        if (answering != null) answering.stop(0);
        PlatformServer.stop();
        System.clearProperty("flowcon.base.url");
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Drops the singletons a test's app must not inherit from an earlier test in this sandbox. */
    private void clean() {
        NetworkController.getInstance(app).release();
        ReflectionHelpers.setStaticField(CN21Toast.class, "sCurrentToast", null);
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts the platform stand-in on port (0: any free one) and points the app at it. */
    protected static Platform startPlatform(int port) throws Exception {
        System.setProperty("flowcon.base.url", PlatformServer.start(port).baseUrl());
        return PlatformServer.platform();
    }

    /** Points the app at a server (not the platform) that answers every path with this body. */
    protected void answerEverywhere(String body) throws Exception {
        final byte[] bytes = body.getBytes("UTF-8");
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", ex -> {
            answered.incrementAndGet();
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        answering.start();
        System.setProperty("flowcon.base.url", "http://127.0.0.1:" + answering.getAddress().getPort());
    }

    /** Runs the main looper (and the real network/task threads) until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + screen());
            idleFor(10);
            Thread.sleep(10);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<View> windows() {
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    /** Every text in every window on screen (activities, dialogs, toasts), plus the last plain toast. */
    protected static String screen() {
        idle();
        StringBuilder sb = new StringBuilder(String.valueOf(ShadowToast.getTextOfLatestToast()));
        for (View root : windows()) texts(root, sb, true);
        return sb.toString();
    }

    /** The text of the last toast (CN21Toast's own window, else a plain Toast). */
    protected static String lastToast() {
        Object tn = ReflectionHelpers.getStaticField(CN21Toast.class, "sCurrentToast");
        if (tn == null) return String.valueOf(ShadowToast.getTextOfLatestToast());
        StringBuilder b = new StringBuilder();
        texts((View) ReflectionHelpers.getField(tn, "mToastView"), b, false);
        return b.toString();
    }

    private static void texts(View v, StringBuilder sb, boolean shownOnly) {
        if (v == null || (shownOnly && v.getVisibility() != View.VISIBLE)) return;
        if (v instanceof TextView) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb, shownOnly);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void awaitShows(final String text) throws Exception {
        await(() -> screen().contains(text));
    }

    protected void assertShows(String text) {
        String s = screen();
        assertTrue("screen lacks '" + text + "': " + s, s.contains(text));
    }

    /** The windows on screen, the top one first. */
    private static List<View> topFirst() {
        List<View> roots = new java.util.ArrayList<>(windows());
        java.util.Collections.reverse(roots);
        return roots;
    }

    /** Clicks the shown view with this text (a button of a page or dialog, or an item of a list or grid). */
    protected void clickText(String text) {
        idle(); // lays out what was just shown
        for (View root : topFirst()) {
            View v = find(root, text);
            if (v != null && v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            } else if (v != null) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' on screen: " + screen());
    }

    /** The shown view with this id in any window (page, dialog or popup), the top one first, or null. */
    protected static View shown(int id) {
        for (View root : topFirst()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    protected void clickId(int id) {
        View v = shown(id);
        if (v == null) throw new AssertionError("view not shown: " + id);
        v.performClick();
    }

    /** The page at this address, fetched as a web view would (unsafe characters of the address escaped, escapes kept); must answer 200. */
    protected static String fetch(String address) throws Exception {
        StringBuilder escaped = new StringBuilder();
        for (byte b : address.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            escaped.append(b < 0 || " \"<>\\^`{|}".indexOf(b) >= 0 ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(escaped.toString()).openConnection();
        assertEquals(address, 200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Forgets the screens started so far (one queue for every context). */
    protected void clearStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The platform's config (getSysParams.do), fetched and cached as the start does. */
    protected void loadConfig() throws Exception {
        app.checkConfigUpdate(null);
        await(() -> new FlowCache(app).loadConfig() != null);
    }

    /** Signs in from the login screen opened on its own. */
    protected void loggedIn(String mobile) throws Exception {
        simNumber(mobile);
        final LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        await(() -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
        idleFor(2000);
    }

    /** Logs MOBILE in with a token the platform issued, without the login screen; returns the token. */
    protected String login() {
        String token = platform.issueToken(MOBILE);
        app.login(new Gson().fromJson("{\"accessToken\":\"" + token + "\",\"phoneId\":\"" + MOBILE
                + "\",\"expiresIn\":7200,\"operator\":1}", LoginToken.class));
        return token;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, started from the intent the app sent. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** The SIM's number, as the China Telecom sign-in reads it. */
    protected void simNumber(String mobile) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(mobile);
    }

    /** Follows the login screen the activity opened, signs in and hands its result back. */
    protected LoginActivity signIn(Activity from, String mobile) throws Exception {
        simNumber(mobile);
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        final LoginActivity login = follow(from, LoginActivity.class);
        await(() -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
        assertShows(app.getString(R.string.login_login_success_text));
        idleFor(2000);
        assertTrue(login.isFinishing());
        shadowOf(from).receiveResult(next, shadowOf(login).getResultCode(), null);
        return login;
    }

    /** The mobile number a live access token of the platform stand-in belongs to, else null. */
    protected String tokenOwner(String token) {
        java.util.Map<String, Object[]> tokens = ReflectionHelpers.getField(platform, "tokens");
        synchronized (platform) {
            Object[] t = tokens.get(token);
            return t == null ? null : (String) t[0];
        }
    }

    protected void install(String pkg, String label) {
        install(pkg, label, 0);
    }

    /** An app the user installed (with the INTERNET permission and a launcher activity), as the package manager reports it. */
    protected void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** A plain activity the requests below are sent from. */
    protected Activity helper() {
        if (helper == null) helper = Robolectric.buildActivity(Activity.class).setup().get();
        return helper;
    }

    /** MOBILE orders package pkgId for apps through OrderPackageRequest (Alipay), paid through payNotify when asked. */
    protected Platform.Order order(String pkgId, boolean paid, String... apps) throws Exception {
        final int before = platform.orders(MOBILE).size();
        FlowPackageEntity pkg = new FlowPackageEntity();
        pkg.setId(pkgId);
        LocalAppEntity[] locals = new LocalAppEntity[apps.length];
        for (int i = 0; i < apps.length; i++) locals[i] = new LocalAppEntity(helper(), apps[i], apps[i]);
        new OrderPackageRequest(helper()) {
            public void onResult(OrderFinalResultEntity r) { }
            public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        }.requestOrderPackage(pkg, 7, null, locals);
        await(() -> platform.orders(MOBILE).size() > before);
        String orderId = lastOrder().orderId;
        if (paid) pay(orderId);
        return platform.order(orderId);
    }

    protected Platform.Order lastOrder() {
        List<Platform.Order> orders = platform.orders(MOBILE);
        return orders.get(orders.size() - 1);
    }

    /** Reports the order paid (payNotify.do), as the payment screen does after the SDK's answer. */
    protected void pay(final String orderId) throws Exception {
        new PayNotifyRequest(helper()) {
            public void onResult(Void v) { }
            public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        }.requestPayNotify(orderId, 7);
        await(() -> platform.orderStatus(orderId) == 3);
    }

    /** The next start of the download service (other services the app starts are passed over). */
    protected Intent downloadStart() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("download service not started");
    }
}
