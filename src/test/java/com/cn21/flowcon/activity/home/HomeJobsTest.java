/*
 * Robolectric tests of the Home screen inside MainActivity, run against a stub platform server
 * that the tests sign in to and place orders on. Static helpers locate the HomeFragment, fetch a
 * laid-out group row of the expandable order list and read the label of the action bar view;
 * instance helpers switch the network to Wi-Fi and pick out install offers. The tests cover the
 * ordered package rows and order detail, the network failure shade and its retry, an app download
 * through DownloadService followed by install offer, detail page and launch, a broken and resumed
 * download against a local HTTP host, and the forced version update from the mine tab.
 * DownloadService is never started by the app here: each test builds it with the intent from
 * downloadStart and runs startCommand itself.
 */
package com.cn21.flowcon.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.order.OrderDetailActivity;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cyrovio.multithread.sdk.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;

import stubs.platform.Platform;
import stubs.platform.PlatformServer;

/** Home jobs: ordered packages on Home (with the VPN switch state), app downloads, version update. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ScreensTestBase {

    /**
     * Returns the first HomeFragment among the activity's support fragments and fails the test if
     * none is attached.
     */
    static HomeFragment home(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        throw new AssertionError("no home fragment");
    }

    /** The group row of the home list at position (laid out the way the list draws it). */
    static View row(ExpandableListView list, int position) {
        // Runs pending main-looper work first so adapter changes are laid out; getChildAt counts
        // visible children only, hence the offset by the first visible position. When the row has
        // no laid-out child, the adapter builds the group view directly.
        shadowOf(Looper.getMainLooper()).idle();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        return v != null ? v : list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    @Test
    public void homeShowsOrderedPackagesAndOpensOrderDetail() throws Exception {
        login();
        // One valid order bound to two app packages, so the list must show one group with two
        // child rows.
        Platform.Order order = order("201", true, "com.tencent.mobileqq", "com.tencent.mm");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = home(main).getView();
        final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.home_content_lv);
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);

        // The package row with its two bound apps, its flow left and the header figures.
        OrderPackageEntity shown = (OrderPackageEntity) list.getExpandableListAdapter().getGroup(0);
        assertEquals(order.orderId, shown.getOrderId());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        View group = row(list, 0);
        assertEquals(shown.getShowName(), text(group, R.id.user_app_name_tv));
        assertTrue(text(group, R.id.user_app_memo_tv), text(group, R.id.user_app_memo_tv).contains(shown.getPackageSizeString()));
        // Child index 1 is the second bound app; its row must carry the expected display name.
        assertEquals("微信", text(list.getExpandableListAdapter().getChildView(0, 1, true, null, list), R.id.binded_app_name_tv));
        // With data loaded the status shade stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.home_status_sv).getVisibility());
        assertTrue(text(home, R.id.home_switch_total_tv).length() > 0);
        // With a valid order the VPN switch is ready to be opened.
        assertEquals(app.getString(R.string.home_switch_prepare_text), text(home, R.id.home_switch_title_tv));

        // Long press → the order detail bubble → OrderDetailActivity for this order.
        HomeOrderAdapter.BaseViewHolder holder = (HomeOrderAdapter.BaseViewHolder) group.getTag();
        // The long-click listener is called directly for group 0; the row's tag holds the view
        // holder that must point at the same order.
        list.getOnItemLongClickListener().onItemLongClick(list, group, 0, 0);
        assertEquals(order.orderId, holder.orderPackage.getOrderId());
        // The detail bubble is a private field of the fragment, read by reflection to check it is
        // showing and to click it.
        android.widget.PopupWindow popup = ReflectionHelpers.getField(home(main), "mOrderDetailPopupWindow");
        assertTrue(popup.isShowing());
        popup.getContentView().performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.orderId, next.getStringExtra("intent_ordered"));
        assertEquals(3, platform.orderStatus(order.orderId));
    }

    @Test
    public void platformDownShowsNetworkShadeAndRetryLoads() throws Exception {
        // The port is kept before the server stops because the app keeps using that address, and
        // the new server must listen on the same port.
        int port = PlatformServer.current().port();
        login();
        PlatformServer.stop(); // the app still points at its port: nothing listens there

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View home = home(main).getView();
        final View shade = home.findViewById(R.id.home_status_sv);
        // With nothing listening, the shade's description must come to show the network failure
        // title, the action reads retry and the VPN switch is marked invalid.
        await(() -> text(home, R.id.fc_shade_description_tv).contains(app.getString(R.string.loading_net_fail_title)));
        assertEquals(View.VISIBLE, shade.getVisibility());
        TextView retry = (TextView) home.findViewById(R.id.fc_shade_action_tv);
        assertEquals(app.getString(R.string.loading_retry_text), retry.getText().toString());
        assertEquals(app.getString(R.string.home_switch_invalid_text), text(home, R.id.home_switch_title_tv));

        // The platform is back (a fresh one: sign in and order again); retry loads the list.
        platform = startPlatform(port);
        login();
        order("101", true, "com.tencent.mobileqq");
        retry.performClick();
        final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.home_content_lv);
        await(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(View.GONE, shade.getVisibility());
    }

    /**
     * The action bar is not a TextView; its label is read from its private "text" field.
     */
    static String barText(View bar) {
        return ReflectionHelpers.getField(bar, "text");
    }

    /** On Wi-Fi, downloads and launches go ahead without the mobile-data questions. */
    void useWifi() {
        // Makes the active network a connected Wi-Fi network so downloads skip the mobile-data
        // prompts.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The install offer (ACTION_VIEW of an APK) started by the app, or null. */
    Intent installOffer(Activity a) {
        // Checks intents started by the activity, then by the application. Each call takes the
        // intent off the queue, so a non-VIEW intent found here is consumed and null is returned.
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) i = shadowOf(app).getNextStartedActivity();
        return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
    }

    /** Home with one paid single-app order, its app not installed: the row offers the download. */
    private ExpandableListView homeWithOneApp(MainActivity main) throws Exception {
        // Waits for the single order group and requires its action bar to offer the download.
        final ExpandableListView list = (ExpandableListView) home(main).getView().findViewById(R.id.home_content_lv);
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(app.getString(R.string.home_order_app_download_text), barText(row(list, 0).findViewById(R.id.user_app_action_pb)));
        return list;
    }

    @Test
    public void appOnHomeDownloadsOffersInstallAndOpensDetail() throws Exception {
        login();
        order("101", true, "com.tencent.mobileqq");
        useWifi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ExpandableListView list = homeWithOneApp(main);

        row(list, 0).findViewById(R.id.user_app_action_pb).performClick();
        // The download key of the start intent is the bound app's package name.
        Intent start = downloadStart();
        assertEquals("com.tencent.mobileqq", start.getStringExtra("download_key"));
        // Runs the download service by hand with create and startCommand, startId 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        final Intent[] offer = new Intent[1];
        // A one-element array lets the lambda keep the offer it found.
        await(() -> (offer[0] = installOffer(main)) != null);
        final LocalAppEntity qq = ((OrderPackageEntity) list.getExpandableListAdapter().getGroup(0)).getBindAppList().get(0);
        // Status 3 goes with the install label asserted below; the saved file must match the stub
        // server's APK byte for byte.
        assertEquals(3, qq.getStatus());
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + PlatformServer.current().port() + "/apk/com.tencent.mobileqq.apk").openStream()) {
            assertTrue(java.util.Arrays.equals(in.readAllBytes(), java.nio.file.Files.readAllBytes(new File(qq.getSavePath()).toPath())));
        }
        assertEquals(app.getString(R.string.home_order_app_install_text), barText(row(list, 0).findViewById(R.id.user_app_action_pb)));

        // The row opens the app's detail page, which shows the platform's page and the same state.
        View group = row(list, 0);
        list.performItemClick(group, 0, 0);
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, detailIntent).setup().get();
        String url = shadowOf((WebView) detail.findViewById(R.id.app_detail_content_wv)).getLastLoadedUrl();
        // The detail page must load appDetail.do from the stub platform's port with a sign
        // parameter in the query.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + PlatformServer.current().port() + "/vpn/api/v1/appDetail.do?") && url.contains("sign="));
        assertEquals(app.getString(R.string.app_detail_button_install_text), barText(detail.findViewById(R.id.app_detail_download_db)));

        // Installed: the row now launches the app.
        install("com.tencent.mobileqq", "com.tencent.mobileqq");
        // After the package is installed, a PACKAGE_ADDED broadcast tells the app; the status
        // drops to 0, the bar shows the launch label and a row click starts the app's own
        // component.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.tencent.mobileqq")));
        await(() -> qq.getStatus() == 0);
        assertEquals(app.getString(R.string.home_order_app_action_text), barText(row(list, 0).findViewById(R.id.user_app_action_pb)));
        list.performItemClick(row(list, 0), 0, 0);
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", launch.getComponent().getPackageName());
    }

    @Test
    public void downloadBrokenOffResumesAndARefusedFileIsFetchedAgain() throws Exception {
        // The real APK is fetched first so the served body can later be switched to it; until then
        // a random body of the same length (seed 7, so runs repeat) is served, which is not a
        // valid package.
        final byte[] real;
        try (java.io.InputStream in = new java.net.URL(PlatformServer.current().baseUrl() + "/apk/com.tencent.mm.apk").openStream()) {
            real = in.readAllBytes();
        }
        final byte[][] body = {new byte[real.length]};
        new java.util.Random(7).nextBytes(body[0]); // first served: bytes that are no package
        // Records the Range header of each ranged GET, in arrival order.
        final java.util.List<String> ranges = new java.util.ArrayList<>();
        // An APK host whose first ranged transfer breaks off half way.
        HttpServer apk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apk.createContext("/app1.apk", ex -> {
            byte[] served = body[0];
            String range = ex.getRequestHeaders().getFirst("Range");
            // Takes the start offset from a header like "bytes=1000-", giving 1000; without Range
            // the transfer starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // For a 4000-byte body from 1000 this sends "bytes 1000-3999/4000".
            if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (served.length - 1) + "/" + served.length);
            // HEAD answers with the full length and no body (length -1).
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(served.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            // Only the first ranged GET is cut: ranges is still empty when it arrives. It declares
            // the full remaining length but writes half, e.g. 2000 of 4000 bytes from 0, then
            // closes, so the client sees a short transfer.
            boolean cut = range != null && ranges.isEmpty();
            if (range != null) ranges.add(range);
            ex.sendResponseHeaders(range == null ? 200 : 206, served.length - from);
            try {
                ex.getResponseBody().write(served, from, cut ? (served.length - from) / 2 : served.length - from);
                ex.getResponseBody().flush();
            } catch (java.io.IOException ignored) {
            }
            ex.close();
        });
        apk.start();
        try {
            login();
            order("102", true, "com.tencent.mm");
            useWifi();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final ExpandableListView list = homeWithOneApp(main);
            final LocalAppEntity app1 = ((OrderPackageEntity) list.getExpandableListAdapter().getGroup(0)).getBindAppList().get(0);
            // Points the bound app at the local host before the download starts.
            app1.setDownloadUrl("http://127.0.0.1:" + apk.getAddress().getPort() + "/app1.apk");

            row(list, 0).findViewById(R.id.user_app_action_pb).performClick();
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    downloadStart()).create();
            service.startCommand(0, 1);
            // After the broken transfer the status is 2 and the bar offers the download again.
            await(() -> ranges.size() == 1 && app1.getStatus() == 2);
            assertEquals(app.getString(R.string.home_order_app_download_text), barText(row(list, 0).findViewById(R.id.user_app_action_pb)));

            // "Download" again resumes where the broken transfer stopped; the whole file is no package: refused.
            row(list, 0).findViewById(R.id.user_app_action_pb).performClick();
            // The same service controller gets a new start intent with startId 2.
            service.withIntent(downloadStart()).startCommand(0, 2);
            // The resumed request must not start at byte 0; the completed file is refused because
            // it is no package and deleted, leaving status 2.
            await(() -> ranges.size() == 2 && app1.getStatus() == 2 && !new File(app1.getSavePath()).exists());
            assertTrue(ranges.toString(), !ranges.get(1).startsWith("bytes=0-"));

            // The next download fetches the file again from the start and ends complete.
            body[0] = real;
            row(list, 0).findViewById(R.id.user_app_action_pb).performClick();
            service.withIntent(downloadStart()).startCommand(0, 3);
            await(() -> app1.getStatus() == 3);
            assertTrue(ranges.toString(), ranges.size() == 3 && ranges.get(2).startsWith("bytes=0-"));
            assertTrue(java.util.Arrays.equals(real, java.nio.file.Files.readAllBytes(new File(app1.getSavePath()).toPath())));
        } finally {
            // Stopped in finally so the local port is released even when an assertion fails.
            apk.stop(0);
        }
    }

    @Test
    public void forcedUpdateOnMineTabDownloadsWithProgressAndOffersInstall() throws Exception {
        // Raises the stub platform's minimum version number to 2 in its private data, above this
        // build, so the update is forced.
        com.google.gson.JsonObject data = ReflectionHelpers.getField(platform, "data");
        data.getAsJsonObject("version").addProperty("minVersionNo", 2); // this build (1) is below: forced
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((com.cn21.lib.ui.CN21TabBar) main.findViewById(R.id.main_tab_bar)).performSelect(3);
        await(() -> shown(R.id.dialog_download_right_btn) != null);
        // A forced update dialog has no left button, so it cannot be dismissed.
        assertEquals(null, shown(R.id.dialog_download_left_btn));
        View update = shown(R.id.dialog_download_right_btn);
        update.performClick();
        Intent start = downloadStart();
        assertEquals("40", start.getStringExtra("download_key"));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        final Intent[] offer = new Intent[1];
        await(() -> (offer[0] = installOffer(main)) != null);
        // The install offer must carry the APK MIME type, and the dialog stays on screen
        // afterwards.
        assertEquals("application/vnd.android.package-archive", offer[0].getType());
        assertTrue(update.isShown());

        // Back does not leave the dialog for the app: the app closes.
        ((Dialog) ReflectionHelpers.getField(main, "mFCDialog")).onBackPressed();
        await(main::isFinishing);
    }
}
