/* Stand-in for the Android host: starts the app the way Android does, under Robolectric. */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.PlatformServer;

/**
 * Stand-in for the Android host: starts the platform stand-in, then launches the app the way Android does
 * (the application class from the manifest, then the activity that answers MAIN/LAUNCHER), runs the main
 * looper through the splash, follows the screens it starts, runs the services it starts, prints the visible
 * views of the screen and of the windows opened on it, and writes a PNG of them. A screen of another app (an
 * installer, WeChat) is printed as its intent, not followed.
 * Run: mvn -q test -Dtest=AppStart [-Dflowcon.tap=swipe,swipe,guide_enter] [-Dflowcon.png=target/flowcon-start.png]
 * (or its main through JUnitCore). flowcon.tap: ids or texts of views to click once they show in the top window,
 * or "swipe" (the pager in the top window to its next page), comma separated.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public static void main(String[] args) throws IOException {
        startPlatform();
        Result result = JUnitCore.runClasses(AppStart.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void startPlatform() throws IOException {
        if (PlatformServer.current() == null) {
            int port = Integer.getInteger("flowcon.port", PlatformServer.DEFAULT_PORT);
            try {
                PlatformServer.start(port);
            } catch (IOException inUse) {
                System.out.println("platform port busy, using the server already there: " + inUse.getMessage());
            }
            // The app calls the stand-in on that port, as the tests' rig points it at theirs.
            if (System.getProperty("flowcon.base.url") == null) System.setProperty("flowcon.base.url", "http://127.0.0.1:" + port);
            try {
                stubs.vpn.CarrierProxy.start(Integer.getInteger("flowcon.proxy.port", stubs.vpn.CarrierProxy.DEFAULT_PORT));
            } catch (IOException inUse) {
                System.out.println("proxy port busy, using the proxy already there: " + inUse.getMessage());
            }
        }
    }

    @Test
    public void start() throws Exception {
        startPlatform();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        launch.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity current = open(launch);

        String[] taps = System.getProperty("flowcon.tap", "").split(",");
        int tap = 0;
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                run(service);
                quietSince = System.currentTimeMillis();
                continue;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("start in another app: " + next + " " + next.getExtras());
                quietSince = System.currentTimeMillis();
                continue;
            } else if (next != null) {
                print(current);
                current = open(next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            List<View> shownOnScreen = windowsOf(current);
            View top = shownOnScreen.get(shownOnScreen.size() - 1);
            if (tap < taps.length && taps[tap].equals("swipe")) {
                ViewPager pager = find(top, ViewPager.class);
                if (pager != null && pager.isShown()) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    System.out.println("swipe");
                    tap++;
                    quietSince = System.currentTimeMillis();
                }
            } else if (tap < taps.length && !taps[tap].isEmpty()) {
                int id = app.getResources().getIdentifier(taps[tap], "id", app.getPackageName());
                View v = shown(top, id, taps[tap]);
                if (v != null) {
                    System.out.println("tap " + taps[tap]);
                    touch(top, v);
                    tap++;
                    quietSince = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - quietSince > 4000) {
                break;
            }
        }
        print(current);
        String png = System.getProperty("flowcon.png", "target/flowcon-start.png");
        snapshot(current, png);
        System.out.println("screen written to " + png);
    }

    private ActivityController<? extends Activity> shown;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Hands the intent to its service, created on its first start, as Android does. */
    private void run(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("service " + name + " " + intent.getExtras());
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** A finger's tap on the middle of the view, given to its window as Android does. */
    private static void touch(View root, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown view under v with this id, or else with this text, or null. */
    private static View shown(View v, int id, String text) {
        if (!v.isShown()) return null;
        if ((id != 0 && v.getId() == id) || (v instanceof TextView && text.equals(((TextView) v).getText().toString()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts the screen; the one before goes to the background, or away when it has finished. */
    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start " + screen.getName());
        ActivityController<? extends Activity> before = shown;
        shown = Robolectric.buildActivity(screen, intent).setup();
        if (before != null) {
            before.pause().stop();
            if (before.get().isFinishing()) before.destroy();
        }
        return shown.get();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The screen's window, then the shown windows opened on it (dialogs, popups) in the order they came. */
    private static List<View> windowsOf(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        List<View> on = new ArrayList<>();
        on.add(decor);
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && owner != screen) owner = ((ContextWrapper) owner).getBaseContext();
            if (root != decor && owner == screen && root.isShown()) on.add(root);
        }
        return on;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : "") + " ==");
        for (View root : windowsOf(screen)) print(root, "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        String id = "";
        try {
            if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException noName) {
            // ids made in code have no name
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty() || v instanceof ViewGroup && indent.length() < 2) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static void snapshot(Activity screen, String file) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : windowsOf(screen)) {
            if (root == decor || root.getWidth() == 0) continue;
            canvas.drawColor(Color.argb(100, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
