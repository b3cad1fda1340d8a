/*
 * Robolectric tests drive the discovery tab of the main screen, the in-app web page and the QR
 * scanner against the test platform set up by the shared base class. The discoveryTab helper is
 * the common entry: it waits for the downloaded config before the tab is selected, and two of the
 * tests start from it. Each test then acts on real views and shadows (list clicks, web client
 * callbacks, camera preview frames) and checks the intent that comes out. The scan test builds its
 * own NV21 camera frames with an encoded QR code, so decoding runs on pixel data rather than on a
 * canned result.
 */
package com.cn21.flowcon.activity.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.ui.CN21TabBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest extends ScreensTestBase {

    /**
     * Triggers a config check and waits until the saved config has a non-empty discovery title, so
     * the tab is built with its heading before MainActivity starts and the discovery tab is
     * selected.
     */
    private MainActivity discoveryTab() throws Exception {
        app.checkConfigUpdate(null);
        await(() -> !android.text.TextUtils.isEmpty(FlowUtils.loadConfig(app).getFoundHeadName()));
        MainActivity main = start(MainActivity.class, null);
        ((CN21TabBar) main.findViewById(R.id.main_tab_bar)).performSelect(MainActivity.FRAGMENT_DISCOVERY);
        return main;
    }

    /** The discovery list: the menu pages from getDynamicMenu.do under the configured title; a row opens its page with share data. */
    @Test
    public void discoveryListOpensRows() throws Exception {
        MainActivity main = discoveryTab();
        final ListView list = (ListView) main.findViewById(R.id.discovery_lv);
        // The list fills in asynchronously; the test expects exactly five menu rows once loaded.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertShows(FlowUtils.loadConfig(app).getFoundHeadName());
        // The row at position 1 is built straight from the adapter and clicked with position 1 and
        // id 1; that row is expected to open the FAQ page with web type 2.
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkController.getInstance(app).buildUrl("/jsp/mine/faq_list.jsp"), web.getStringExtra(WebViewActivity.WEB_URL));
        assertNotNull(web.getStringExtra(WebViewActivity.WEB_SHARE_TITLE));
        assertEquals(2, web.getIntExtra(WebViewActivity.WEB_TYPE, 0));
    }

    /** The web page: it loads its URL; a failed load shows the retry shade; the bridge's 10014 asks for login. */
    @Test
    public void webPageRetriesAndBridgeAsksForLogin() throws Exception {
        String url = NetworkController.getInstance(app).buildUrl("/jsp/mine/beginners.jsp");
        WebViewActivity web = start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.WEB_URL, url));
        WebView view = (WebView) web.findViewById(R.id.fc_web_main_wv);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // Reports a failed load with code -2 (the WebViewClient host lookup error) for the page's
        // own URL.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host down", url);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100); // the web view's own error page ends loading
        idleFor(100);
        assertShows(app.getString(R.string.loading_retry_text));
        // The retry action in the shade must reload the web view exactly once; a following
        // progress of 100 with no new error must clear the shade.
        view.findViewById(R.id.fc_shade_action_tv).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        idleFor(100);
        assertFalse(screen().contains(app.getString(R.string.loading_retry_text)));

        // The page bridge is looked up under its registered name "webview"; setAccessible lets the
        // reflective call work even when the bridge class itself is not public.
        Object bridge = shadowOf(view).getJavascriptInterface("webview");
        Method handle = bridge.getClass().getMethod("handleResult", int.class);
        handle.setAccessible(true);
        handle.invoke(bridge, 10014);
        idleFor(100);
        // Login is expected to be started for a result, so the web page can continue after
        // sign-in.
        ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    /**
     * Builds an NV21 frame: w*h luma bytes set to white (255) and w*h/2 chroma bytes set to
     * neutral (128). With text, dark QR modules are drawn as luma 0 in a centred square of side
     * h*3/4; e.g. 640x480 gives a 460800-byte frame and a 360-pixel code starting 60 rows down and
     * 140 columns in. The square assumes w is at least h*3/4. Null text yields a blank white
     * frame.
     */
    private static byte[] frame(int w, int h, String text) throws Exception {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            int side = h * 3 / 4;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (qr.get(x, y)) nv21[((h - side) / 2 + y) * w + (w - side) / 2 + x] = 0;
        }
        return nv21;
    }

    /** The QR scan: scan row -> CAMERA asked -> CaptureActivity; a frame without a code keeps scanning, a QR link opens. */
    @Test
    public void scanOpensDecodedLink() throws Exception {
        // Registers a back-facing camera as id 0 so the capture screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = discoveryTab();
        main.findViewById(R.id.scan_item).performClick();
        // The permission result is not delivered on its own under Robolectric, so the CAMERA grant
        // is fed back with the request code the activity used.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        final CaptureActivity capture = follow(main, CaptureActivity.class);
        // Cleared so later checks only see activities started by the capture screen.
        shadowOf(main).clearNextStartedActivities();
        assertNull(capture.mOpenCamera); // the preview waits for its surface
        SurfaceView preview = capture.findViewById(R.id.capture_preview_sv);
        // The camera opens only when the preview surface exists, so every registered holder
        // callback is told the surface was created.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        Camera camera = capture.mOpenCamera.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame must not decode; the sleep gives decoding time to run before the looper is
        // idled, then the screen must still be scanning.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null));
        Thread.sleep(500);
        idleFor(100);
        assertNull(shadowOf(capture).peekNextStartedActivity());
        assertNotNull(capture.mOpenCamera);

        String link = NetworkController.getInstance(app).buildUrl("/jsp/mine/agreement.jsp");
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, link));
        // The QR frame must end in a web page for the decoded link, and the capture screen
        // finishes itself.
        await(() -> shadowOf(capture).peekNextStartedActivity() != null);
        assertEquals(link, shadowOf(capture).getNextStartedActivity().getStringExtra(WebViewActivity.WEB_URL));
        assertTrue(capture.isFinishing());
    }
}
