package com.cn21.flowcon.activity.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.OrderPackageRequest;
import com.cn21.flowcon.net.PayNotifyRequest;
import com.cn21.lib.ui.toast.CN21Toast;
import com.cyrovio.multithread.sdk.DownloadDatabase;
import com.cyrovio.multithread.sdk.NotificationHelper;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

/** Test rig for the home and order jobs: the platform stand-in, a signed-in user and orders placed through the app's requests. */
class PlatformRig {
    static final String MOBILE = "18900002222";

    /** Starts the platform stand-in on port (0: any free one) and points the app at it. */
    static Platform start(int port) throws Exception {
        System.setProperty("flowcon.base.url", PlatformServer.start(port).baseUrl());
        return PlatformServer.platform();
    }

    /**
     * Drops the singletons a test's app must not inherit from an earlier test in this sandbox (request
     * queue, toast, download database, file provider roots); after a test also the local broadcasts.
     */
    static void clean(boolean afterTest) {
        NetworkController.getInstance(RuntimeEnvironment.getApplication()).release();
        ReflectionHelpers.setStaticField(CN21Toast.class, "sCurrentToast", null);
        ReflectionHelpers.setStaticField(DownloadDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        if (afterTest) {
            stop();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    static int port() {
        return PlatformServer.current().port();
    }

    static void stop() {
        PlatformServer.stop();
        System.clearProperty("flowcon.base.url");
    }

    static void login(FlowControlApplication app) {
        String token = PlatformServer.platform().issueToken(MOBILE);
        app.login(new Gson().fromJson("{\"accessToken\":\"" + token + "\",\"phoneId\":\"" + MOBILE
                + "\",\"expiresIn\":7200,\"operator\":1}", LoginToken.class));
    }

    private static List<View> windows() {
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    static String screen() {
        StringBuilder b = new StringBuilder();
        for (View root : windows()) texts(root, b.append(" |"));
        return b + " toast: " + lastToast();
    }

    /** The shown view with this id in any window (page, dialog, popup), or null. */
    static View shown(int id) {
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** Clicks the shown text view (a dialog's or page's button) with exactly this text, waiting for it. */
    static void clickText(final String text) throws Exception {
        final View[] hit = new View[1];
        until(() -> {
            for (View root : windows()) if (root.isShown() && (hit[0] = find(root, text)) != null) return true;
            return false;
        });
        hit[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The text of the last toast (CN21Toast's own window, else a plain Toast). */
    static String lastToast() {
        Object tn = ReflectionHelpers.getStaticField(CN21Toast.class, "sCurrentToast");
        if (tn == null) return String.valueOf(ShadowToast.getTextOfLatestToast());
        StringBuilder b = new StringBuilder();
        texts((View) ReflectionHelpers.getField(tn, "mToastView"), b, false);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        texts(v, b, true);
    }

    private static void texts(View v, StringBuilder b, boolean shownOnly) {
        if (v == null || (shownOnly && v.getVisibility() != View.VISIBLE)) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b, shownOnly);
    }

    /** Runs the main looper until cond holds (20 s at most). */
    static void until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on screen:" + screen());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Installs packages (with the INTERNET permission and a launcher activity) on the device. */
    static void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p;
            info.applicationInfo.nonLocalizedLabel = p;
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.installPackage(info);
            ComponentName main = new ComponentName(p, p + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
        }
    }

    /** Orders package pkgId for apps through OrderPackageRequest (Alipay), paid through PayNotifyRequest when asked. */
    static Platform.Order order(Activity activity, String pkgId, boolean paid, String... apps) throws Exception {
        final Platform platform = PlatformServer.platform();
        final int before = platform.orders(MOBILE).size();
        FlowPackageEntity pkg = new FlowPackageEntity();
        pkg.setId(pkgId);
        LocalAppEntity[] locals = new LocalAppEntity[apps.length];
        for (int i = 0; i < apps.length; i++) locals[i] = new LocalAppEntity(activity, apps[i], apps[i]);
        new OrderPackageRequest(activity) {
            public void onResult(OrderFinalResultEntity r) { }
            public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        }.requestOrderPackage(pkg, 7, null, locals);
        until(() -> platform.orders(MOBILE).size() > before);
        List<Platform.Order> all = platform.orders(MOBILE);
        final Platform.Order o = all.get(all.size() - 1);
        if (paid) {
            new PayNotifyRequest(activity) {
                public void onResult(Void v) { }
                public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
            }.requestPayNotify(o.orderId, 7);
            until(() -> platform.orderStatus(o.orderId) == 3);
        }
        return platform.order(o.orderId);
    }
}
