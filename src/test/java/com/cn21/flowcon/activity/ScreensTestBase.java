package com.cn21.flowcon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.util.FlowCache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

/** Runs the screens against the platform stand-in: start, wait, read the screen, follow started screens. */
public abstract class ScreensTestBase {
    protected static final String MOBILE = "18912345678";
    protected FlowControlApplication app;
    protected Platform platform;

    @Before
    public void startPlatform() throws Exception {
        platform = PlatformServer.start(0).getPlatform();
        System.setProperty("flowcon.base.url", PlatformServer.current().baseUrl());
        app = (FlowControlApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPlatform() {
        NetworkController.getInstance(app).release();
        PlatformServer.stop();
        System.clearProperty("flowcon.base.url");
    }

    /** Runs the main looper (and the real network/task threads) until the condition holds. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + screen());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every text in every window on screen (activities, dialogs, toasts), plus the last plain toast. */
    protected String screen() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder(String.valueOf(ShadowToast.getTextOfLatestToast()));
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) texts(root, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    protected void assertShows(String text) {
        String s = screen();
        assertTrue("screen lacks '" + text + "': " + s, s.contains(text));
    }

    /** The windows on screen, the top one first. */
    private static List<View> topFirst() {
        List<View> roots = new java.util.ArrayList<>((List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews"));
        java.util.Collections.reverse(roots);
        return roots;
    }

    /** Clicks the shown view with this text (a button of a page or dialog). */
    protected void clickText(String text) {
        for (View root : topFirst()) {
            View v = find(root, text);
            if (v != null) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' on screen: " + screen());
    }

    /** Clicks the shown view with this id (in any window: page, dialog or popup). */
    protected void clickId(int id) {
        for (View root : topFirst()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("view not shown: " + id);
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

    /** An app the user installed, as the package manager reports it. */
    protected void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
