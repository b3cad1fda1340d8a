/*
 * Runs the app's ordering paths under Robolectric: the order tab's list of installed apps, the
 * suggested packages and an app's package list, the payment screen with each pay channel, and the
 * order result screens. Each test loads config, logs a number in and starts a screen. It waits for
 * asynchronous loads, moves between screens with follow(), and checks both what is shown and the
 * last order the platform recorded. The payment outcome of the alipay option comes from the static
 * PayTask.resultStatus, which tests change and the @After method resets, so no test depends on the
 * order tests run in.
 */
package com.cn21.flowcon.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;
import com.bestpay.app.PayActivity;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.adapter.OptionalAppAdapter;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.platform.PlatformServer;

/** The ordering jobs from their screens, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends ScreensTestBase {

    @After
    public void unpaid() {
        // resultStatus is static and shared by every test; resetting it to 6001 keeps a test that
        // set 9000 from making later payments succeed.
        PayTask.resultStatus = "6001";
    }

    private static FlowPackageEntity item(ListView list, int position) {
        return (FlowPackageEntity) list.getAdapter().getItem(position);
    }

    /** Taps the list row showing the package with this id. */
    private static void tap(ListView list, String packageId) {
        // Walks every adapter position, skipping header or footer items that are not
        // FlowPackageEntity, and clicks the first row whose id matches; the row view is built from
        // the adapter so the listener gets a real view.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FlowPackageEntity && packageId.equals(((FlowPackageEntity) item).getId())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        // Throwing when no row matches keeps a test from going on without the tap.
        throw new AssertionError("no package " + packageId);
    }

    private void pay(PaymentActivity pay, int mode) throws Exception {
        ((RadioButton) pay.findViewById(mode)).setChecked(true);
        pay.findViewById(R.id.payment_confirm_btn).performClick();
    }

    @Test
    public void orderTabListsThePackagesOfTheInstalledAppsSortsAndShowsTheUnsupported() throws Exception {
        loadConfig();
        loggedIn(MOBILE);
        install("com.tencent.mobileqq", "QQ");
        install("com.netease.cloudmusic", "网易云音乐");
        install("com.example.game", "小游戏");
        // intent_fragment_index 1 opens the order tab directly.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("intent_fragment_index", 1));
        final ListView list = main.findViewById(R.id.optional_app_content_lv);
        // The list's adapter is a HeaderViewListAdapter because of the footer; the wrapped
        // OptionalAppAdapter counts only app rows.
        final OptionalAppAdapter adapter = (OptionalAppAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Two of the three installed apps get rows; the third shows up only on the unsupported
        // screen below.
        await(() -> adapter.getCount() == 2);
        assertShows(app.getString(R.string.home_order_app_normal_name_text, "QQ"));
        assertShows(app.getString(R.string.home_order_app_normal_name_text, "网易云音乐"));
        main.findViewById(R.id.order_menu_sort_tv).performClick();
        clickId(R.id.sort_by_allowance_tv);
        // After sorting by allowance, the first row's minimum discount is not greater than the
        // second's.
        assertTrue(adapter.getDataList().get(0).getMinDiscount() <= adapter.getDataList().get(1).getMinDiscount());

        ListAdapter rows = list.getAdapter();
        rows.getView(rows.getCount() - 1, null, list).performClick(); // the "not supported apps" footer
        NotSupportAppActivity unsupported = follow(main, NotSupportAppActivity.class);
        // The unsupported screen is opened with TYPE_ORDER as its INTENT_TYPE.
        assertEquals(NotSupportAppActivity.TYPE_ORDER, unsupported.getIntent().getIntExtra(NotSupportAppActivity.INTENT_TYPE, -1));
        awaitShows("小游戏");
    }

    @Test
    public void suggestedPackagesSortAndLeadToThePackagesOfAnApp() throws Exception {
        loadConfig();
        loggedIn(MOBILE);
        OrderSuggestedActivity suggested = start(OrderSuggestedActivity.class, new Intent(app, OrderSuggestedActivity.class));
        final ListView list = suggested.findViewById(R.id.suggested_app_content_lv);
        await(() -> list.getAdapter().getCount() > 0);
        assertShows("社交组合包");
        suggested.findViewById(R.id.select_sort_type_suggest).performClick();
        clickId(R.id.sort_by_buynums_tv);
        // Each adjacent pair is compared: after sorting by buy numbers, order user counts never
        // increase down the list.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            assertTrue(((com.cn21.flowcon.model.OptionalPackageEntity) item(list, i - 1)).getOrderUserNums()
                    >= ((com.cn21.flowcon.model.OptionalPackageEntity) item(list, i)).getOrderUserNums());
        }

        tap(list, "101");
        // peek leaves the Intent in the queue for follow() and keeps a copy for reopening the
        // package list under another account at the end.
        Intent qq = shadowOf(suggested).peekNextStartedActivity();
        PackageToOrderActivity packages = follow(suggested, PackageToOrderActivity.class);
        final ListView rows = packages.findViewById(R.id.optional_package_content_lv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        assertShows(MOBILE);
        assertShows("上海中国电信");
        assertShows("新手体验包");

        tap(rows, "100"); // the free trial package: claimed with no payment
        PaymentActivity pay = follow(packages, PaymentActivity.class);
        assertShows(app.getString(R.string.payment_free_button_text));
        pay.findViewById(R.id.payment_confirm_btn).performClick();
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        follow(pay, OrderResultActivity.class);
        assertShows(app.getString(R.string.result_free_success_text));
        // The free claim leaves the order at status 3 straight away, the status the paid order
        // below also ends at.
        assertEquals(3, lastOrder().status);
        assertEquals("100", lastOrder().packageId);

        app.logout();
        loggedIn("18982345678"); // a 新疆 number: the platform answers 10006 with its text
        // Reopening the same package list under the other account shows the platform's refusal
        // text.
        start(PackageToOrderActivity.class, qq);
        awaitShows("新疆用户暂不支持订购专属流量");
    }

    @Test
    public void paymentAnswersUnpaidUntilPaidThenShowsTheResult() throws Exception {
        loadConfig();
        loggedIn(MOBILE);
        install("com.eg.android.AlipayGphone", "支付宝");
        install("com.tencent.mm", "微信");
        // The package is built from JSON so the Intent carries a full entity without going through
        // the list screens; salePrice 5 is shown as ￥5.0.
        FlowPackageEntity qqPack = new Gson().fromJson("{\"packageId\":\"101\",\"packageName\":\"QQ专属包\","
                + "\"packageFullName\":\"QQ专属500M流量包\",\"salePrice\":5,\"packageSize\":512000}", FlowPackageEntity.class);
        PaymentActivity pay = start(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra("intent_buy_package", qqPack));
        assertShows("QQ专属包");
        assertShows("￥5.0");
        // The pay_mode_surfing option must exist, since it is chosen below.
        assertNotNull(pay.findViewById(R.id.pay_mode_surfing));

        pay(pay, R.id.pay_mode_alipay); // Alipay answers 6001: cancelled, the order stays pending
        awaitShows(app.getString(R.string.pay_action_cancel_text));
        // The cancelled payment leaves the order at status 1 and records 7 as its pay channel.
        assertEquals(1, lastOrder().status);
        assertEquals(7, lastOrder().payChannel);

        pay(pay, R.id.pay_mode_surfing); // BestPay's page answers resultCode 0
        await(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(pay).getNextStartedActivityForResult();
        // 1000 is the request code the payment screen starts the page with.
        assertEquals(1000, page.requestCode);
        PayActivity bestPay = start(PayActivity.class, page.intent);
        // The page is started only to produce its result, which receiveResult then hands back to
        // the payment screen as that request's result.
        shadowOf(pay).receiveResult(page.intent, shadowOf(bestPay).getResultCode(), shadowOf(bestPay).getResultIntent());
        // Clearing the queue lets the next waits see only Intents started after this point.
        clearStarted();
        awaitShows(app.getString(R.string.pay_action_cancel_text));
        assertEquals(6, lastOrder().payChannel);

        pay(pay, R.id.pay_mode_weixin); // WeChat gets the pay request and comes back to WXPayEntryActivity with errCode -2
        // The request goes through the application context, so the app's shadow is watched; the
        // wait lasts until the queued Intent names a component.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && shadowOf(app).peekNextStartedActivity().getComponent() != null);
        WXPayEntryActivity wx = start(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(5, shadowOf(app).getNextStartedActivity().getIntExtra("wx_req_type", 0));
        // The entry activity is finishing by the time it has been started.
        assertTrue(wx.isFinishing());
        awaitShows(app.getString(R.string.pay_action_cancel_text));
        assertEquals(1, lastOrder().status);
        // The order is still pending, and the pay_mode_weixin channel is recorded as 13.
        assertEquals(13, lastOrder().payChannel);

        PayTask.resultStatus = "9000"; // the user pays in Alipay
        pay(pay, R.id.pay_mode_alipay);
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // With status 9000 the payment screen goes on to the result screen.
        OrderResultActivity result = follow(pay, OrderResultActivity.class);
        assertShows(app.getString(R.string.result_order_success_text));
        assertEquals(3, lastOrder().status);
        // The share popup: WeChat moments gets the order's link, which the share server answers with the order's page.
        result.findViewById(R.id.order_result_share_btn).performClick();
        // Clearing after the popup opens leaves only the Intents the share tap sends.
        clearStarted();
        clickText(app.getString(R.string.share_wechat_moments_text));
        idle();
        assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The share queues two app-level Intents: one naming WXPayEntryActivity, then one carrying
        // the share fields.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(1, sent.getIntExtra("wx_req_scene", -1));
        assertTrue(sent.getStringExtra("wx_msg_description").startsWith("分享给好友一起省流量")); // FC@sucOrderShare
        String link = sent.getStringExtra("wx_msg_url");
        // The link points at the share page on the platform's base URL and carries the number
        // masked as 189****5678.
        assertTrue(link, link.startsWith(PlatformServer.current().baseUrl() + "/weixinshare/jsp/share/fxindex.jsp?") && link.contains("mobile=189****5678"));
        String sharePage = fetch(link);
        // fetch() loads the link, and the page must show the package name and the masked number.
        assertTrue(sharePage, sharePage.contains("流量包：QQ专属包") && sharePage.contains("189****5678"));
        result.findViewById(R.id.order_result_help_btn).performClick();
        assertTrue(shadowOf(result).getNextStartedActivity().getStringExtra("WEB_URL").endsWith("/jsp/mine/question/hotQues.jsp"));
        result.onBackPressed();
        // Back from the result screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

        PaymentActivity again = start(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra("intent_buy_package", qqPack));
        // A fresh payment screen opened after the successful pay_mode_alipay payment has that
        // option checked.
        assertTrue(((RadioButton) again.findViewById(R.id.pay_mode_alipay)).isChecked());
    }

    @Test
    public void refusedOrderShowsTheServerMessageAndEachAppsResult() throws Exception {
        loadConfig();
        loggedIn(MOBILE);
        install("com.eg.android.AlipayGphone", "支付宝");
        // Set before buying so the payments in both rounds succeed.
        PayTask.resultStatus = "9000";
        OrderSuggestedActivity suggested = start(OrderSuggestedActivity.class, new Intent(app, OrderSuggestedActivity.class));
        final ListView list = suggested.findViewById(R.id.suggested_app_content_lv);
        await(() -> list.getAdapter().getCount() > 0);
        tap(list, "301"); // the QQ + WeChat + Weibo combination: the only row to buy
        PackageToOrderActivity packages = follow(suggested, PackageToOrderActivity.class);
        ListView rows = packages.findViewById(R.id.optional_package_content_lv);
        // Header and footer rows are subtracted, leaving only the package rows.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        OrderResultActivity result = null;
        for (int round = 0; round < 2; round++) { // bought, then back on the package list and bought again
            tap(rows, "301");
            PaymentActivity pay = follow(packages, PaymentActivity.class);
            pay(pay, R.id.pay_mode_alipay);
            await(() -> shadowOf(pay).peekNextStartedActivity() != null);
            result = follow(pay, OrderResultActivity.class);
        }
        // The second order of a package that cannot be ordered twice is refused, for each of its apps.
        assertShows(app.getString(R.string.result_order_fail_text));
        assertShows("该流量包不能重复订购");
        // The platform still holds only the first order; the refused second one added none.
        assertEquals(1, platform.orders(MOBILE).size());
        // The link text is the two strings joined, part1 filled with 3 for the package's three
        // apps.
        clickText(app.getString(R.string.order_result_detail_part1_text, 3) + app.getString(R.string.order_result_detail_part2_text));
        OrderResultDetailActivity detail = follow(result, OrderResultDetailActivity.class);
        assertShows("微博");
        // 0 is the number filled into each app's right tip.
        assertShows(app.getString(R.string.order_result_right_tip_text, 0));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.order_result_help_layout).getVisibility());
        result.findViewById(R.id.order_result_online_consult_tv).performClick();
        // Online consult opens a WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidPackageWithoutPayInfoIsAFailure() throws Exception {
        loadConfig();
        loggedIn(MOBILE);
        // Every request gets a success answer whose payInfo is empty, so an order id comes back
        // but there is nothing to pay with.
        answerEverywhere("{\"resCode\":10000,\"resMsg\":\"成功\",\"detail\":{\"orderId\":\"FC1\",\"payInfo\":\"\"}}");
        FlowPackageEntity paid = new Gson().fromJson("{\"packageId\":\"101\",\"packageName\":\"QQ专属包\",\"salePrice\":5}", FlowPackageEntity.class);
        PaymentActivity pay = start(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra("intent_buy_package", paid));
        // No channel is picked, so the confirm click uses whichever option is already checked.
        pay.findViewById(R.id.payment_confirm_btn).performClick();
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        follow(pay, OrderResultActivity.class);
        assertShows(app.getString(R.string.result_order_fail_text));
        // The result screen shows the order failure along with the missing pay info message.
        assertShows(app.getString(R.string.payment_pay_info_null_text));
    }
}
