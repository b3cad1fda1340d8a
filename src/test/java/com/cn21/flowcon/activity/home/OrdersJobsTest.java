/*
 * Drives the order history, order detail, renew-order and package-rebind screens under Robolectric
 * after a login, with orders seeded on the platform through order(), pay() and addUsedBytes().
 * Each test builds an activity and uses await() to wait until asynchronous loading shows up,
 * either in views or in fields read by reflection. It then acts by clicking views or by calling
 * list listeners directly, and checks both the next started Intent and the order the platform
 * stores. Helpers find the visible history tab's list, count its rows without header and footer,
 * and tap an app icon by package name.
 */
package com.cn21.flowcon.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.order.OrderDetailActivity;
import com.cn21.flowcon.activity.order.OrderHistoryActivity;
import com.cn21.flowcon.activity.order.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.platform.Platform;

/** Order jobs: history, detail and cancel, renewable orders. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest extends ScreensTestBase {

    @Before
    public void signedIn() {
        // Runs before every test, so each screen built below loads orders for the account that
        // login() signs in.
        login();
    }

    private static String text(Activity a, int id) {
        // Searches from the window's decor view so ids anywhere in the activity's hierarchy are
        // found, then delegates to the View-taking overload.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The detail screen has its order from the platform. */
    private static boolean loaded(OrderDetailActivity detail) {
        // A non-null private mOrderDetail, read by reflection, is taken as the sign that the
        // detail data has arrived; tests combine it with button visibility inside await().
        return ReflectionHelpers.getField(detail, "mOrderDetail") != null;
    }

    /** Rows of the visible history tab's list (without the footer). */
    private static ListView historyList(OrderHistoryActivity a) {
        // Checks every fragment the support manager holds and keeps the last one that has a view
        // and reports itself user-visible, so after a tab switch the newly shown tab's list is
        // returned; null when none matches.
        ListView found = null;
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getUserVisibleHint()) found = (ListView) f.getView().findViewById(R.id.order_history_part_content_lv);
        }
        return found;
    }

    private static int rows(ListView list) {
        // The adapter count includes the load-more footer and any headers, so both are subtracted:
        // 21 adapter items with one footer give 20 rows. A missing list or adapter gives -1, which
        // never equals a wanted count, so await() keeps polling.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
    }

    @Test
    public void historyPagesFiltersAndOpensDetail() throws Exception {
        // 21 pending orders is one more than the 20 rows of the first page, so a second page is
        // needed; with the paid order the full list holds 22.
        for (int i = 0; i < 21; i++) order("101", false, "com.tencent.mobileqq");
        Platform.Order paid = order("102", true, "com.tencent.mm");

        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        await(() -> rows(historyList(history)) == 20);
        // Scrolled to the bottom: the load-more footer fetches page 2.
        final ListView all = historyList(history);
        assertEquals(1, all.getFooterViewsCount());
        // Instead of a touch gesture, the list's private scroll listener is fetched and called by
        // hand: first visible 0 with a visible count equal to the total count puts the last row on
        // screen.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(all, "mOnScrollListener");
        scroll.onScroll(all, 0, all.getAdapter().getCount(), all.getAdapter().getCount());
        // The idle-state callback comes after onScroll, in the same order a scroll that stops at
        // the bottom delivers them.
        scroll.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The same ListView is polled, so page 2 is shown in the same tab: 20 + 2 = 22 rows.
        await(() -> rows(all) == 22);

        // The "valid" tab holds the paid order only; its row opens the order detail.
        history.findViewById(R.id.order_history_header_valid_tv).performClick();
        // historyList is called again inside the lambda because the click changes which fragment
        // is visible.
        await(() -> rows(historyList(history)) == 1);
        ListView valid = historyList(history);
        // Positions skip header views, and the row is built from the adapter so performItemClick
        // hands the listener a real row view.
        View row = valid.getAdapter().getView(valid.getHeaderViewsCount(), null, valid);
        valid.performItemClick(row, valid.getHeaderViewsCount(), 0);
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen gets the order id under intent_ordered, the key the detail tests below
        // also start it with.
        assertEquals(paid.orderId, next.getStringExtra("intent_ordered"));
    }

    @Test
    public void detailCancelsPendingOrderAndShowsRefusalForPaidOne() throws Exception {
        // An unpaid order, so the detail screen should offer both the pay and the cancel button.
        Platform.Order pending = order("101", false, "com.tencent.mobileqq");
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("intent_ordered", pending.orderId)).setup().get();
        await(() -> loaded(detail) && detail.findViewById(R.id.order_detail_cancel_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_action_btn).getVisibility());

        // Pay: PaymentActivity for this order in renew mode.
        detail.findViewById(R.id.order_detail_action_btn).performClick();
        // getNextStartedActivity removes the recorded Intent, so later checks start from an empty
        // queue.
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(pending.orderId, pay.getStringExtra("intent_ordered"));

        detail.findViewById(R.id.order_detail_cancel_btn).performClick();
        // After the cancel the platform records status 7 for the order and the screen hides its
        // cancel button; both are polled together.
        await(() -> platform.orderStatus(pending.orderId) == 7
                && detail.findViewById(R.id.order_detail_cancel_btn).getVisibility() == View.GONE);
        await(() -> lastToast().contains(app.getString(R.string.order_cancel_success_text)));

        // Paid behind the screen's back: the server refuses the cancel and the screen says so.
        final Platform.Order other = order("101", false, "com.tencent.mobileqq");
        // A fresh screen loads the order while it is still pending, so its cancel button is shown.
        final OrderDetailActivity second = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("intent_ordered", other.orderId)).setup().get();
        await(() -> loaded(second) && second.findViewById(R.id.order_detail_cancel_btn).getVisibility() == View.VISIBLE);
        // Only the platform's copy changes; the screen still shows the pending state it loaded and
        // keeps offering cancel.
        pay(other.orderId);
        second.findViewById(R.id.order_detail_cancel_btn).performClick();
        await(() -> lastToast().contains("只有待支付的订单可以取消"));
        // The refused cancel leaves the order at 3, the status pay() gave it.
        assertEquals(3, platform.orderStatus(other.orderId));
        // Both orders created in this test are still listed for the account; the cancelled one is
        // not removed.
        assertTrue(platform.orders(MOBILE).size() >= 2);
    }

    @Test
    public void renewListOpensPaymentAndEmptyListLeadsToOrderTab() throws Exception {
        // None renewable yet: the empty page's button opens the order tab.
        final RenewOrderActivity empty = Robolectric.buildActivity(RenewOrderActivity.class).setup().get();
        // With no renewable order the screen shows its shade page with an action button in place
        // of the list.
        await(() -> empty.findViewById(R.id.fc_shade_action_tv).isShown());
        assertEquals(app.getString(R.string.renew_order_status_action_text), text(empty, R.id.fc_shade_action_tv));
        empty.findViewById(R.id.fc_shade_action_tv).performClick();
        Intent tab = shadowOf(empty).getNextStartedActivity();
        // Index 1 is the main screen's order tab, the same index OrderJobsTest uses to open that
        // tab.
        assertEquals(1, tab.getIntExtra("intent_fragment_index", -1));

        // A paid order whose flow is used up is renewable.
        Platform.Order used = order("102", true, "com.tencent.mm");
        // Adding exactly the order's remaining bytes as used leaves it with nothing left.
        platform.addUsedBytes(used.orderId, platform.order(used.orderId).remainingBytes());
        // A second instance is built so its list loads after the order was used up; the empty
        // screen above keeps its earlier state.
        final RenewOrderActivity renew = Robolectric.buildActivity(RenewOrderActivity.class).setup().get();
        final ListView list = (ListView) renew.findViewById(R.id.renew_order_content_lv);
        // One row: the used-up paid order is the only order here.
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.renew_order_memo_tv)).getText().length() > 0);
        list.performItemClick(row, 0, 0);
        Intent pay = shadowOf(renew).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // Unlike the detail screen's pay button, which passes the order id under intent_ordered,
        // the renew row passes the package id under intent_buy_package_id with
        // intent_from_continue set.
        assertTrue(pay.getBooleanExtra("intent_from_continue", false));
        assertEquals("102", pay.getStringExtra("intent_buy_package_id"));
    }

    /** Taps the icon of package pkg in an app logo grid. */
    static void tap(com.cn21.flowcon.ui.FCAppLogoLayout grid, String pkg) {
        // Only TextView children are icons; each carries a LogoItem tag whose app's package name
        // is compared.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (v instanceof TextView && ((com.cn21.flowcon.ui.FCAppLogoLayout.LogoItem) v.getTag()).app.getPackageName().equals(pkg)) {
                v.performClick();
                return;
            }
        }
        // Throwing when no icon matches keeps a test from passing without the tap.
        throw new AssertionError("no icon for " + pkg);
    }

    @Test
    public void rebindFromDetailUpToThePackageLimit() throws Exception {
        // Four apps give the chooser one more candidate than the package's limit of three.
        for (String p : new String[]{"com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo", "com.taobao.taobao"}) install(p, p);
        final Platform.Order order = order("201", true, "com.tencent.mobileqq");
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("intent_ordered", order.orderId)).setup().get();
        await(() -> loaded(detail) && detail.findViewById(R.id.order_detail_change_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.order_detail_change_btn).performClick();
        Intent rebind = shadowOf(detail).getNextStartedActivity();
        assertEquals(PackageToBindActivity.class.getName(), rebind.getComponent().getClassName());

        final PackageToBindActivity bind = Robolectric.buildActivity(PackageToBindActivity.class, rebind).setup().get();
        final com.cn21.flowcon.ui.FCAppLogoLayout choose = (com.cn21.flowcon.ui.FCAppLogoLayout) bind.findViewById(R.id.package_to_choose_layout);
        // The grid fills asynchronously, and tapping before its icons exist would throw from
        // tap().
        await(() -> choose.getChildCount() >= 8);
        assertEquals(app.getString(R.string.package_to_bind_chosen_num_text, 1, 3), text(bind, R.id.package_to_bind_chosen_num_tv));
        tap(choose, "com.tencent.mm");
        tap(choose, "com.sina.weibo");
        tap(choose, "com.taobao.taobao"); // over the package's limit of 3: refused
        // 1 already bound + 2 accepted taps = 3; the refused fourth tap leaves the count at 3 of
        // 3.
        assertEquals(app.getString(R.string.package_to_bind_chosen_num_text, 3, 3), text(bind, R.id.package_to_bind_chosen_num_tv));

        bind.findViewById(R.id.package_to_bind_action_tv).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The result screen starts only after the platform answers; peek leaves the Intent in the
        // queue for getNextStartedActivity below.
        await(() -> shadowOf(bind).peekNextStartedActivity() != null);
        Intent result = shadowOf(bind).getNextStartedActivity();
        assertEquals(BindResultActivity.class.getName(), result.getComponent().getClassName());
        // Bound apps are stored joined by '|' in the order chosen, with the app bound at purchase
        // first.
        assertEquals("com.tencent.mobileqq|com.tencent.mm|com.sina.weibo", platform.order(order.orderId).bindApps);
        // After this rebind the platform reports 2 rebinds remaining.
        assertEquals(2, platform.order(order.orderId).remainedRebindNum);

        BindResultActivity shown = Robolectric.buildActivity(BindResultActivity.class, result).setup().get();
        // The title carries the number of bound apps, 3.
        assertEquals(app.getString(R.string.result_bind_success_text, 3), text(shown, R.id.bind_result_title_tv));
    }
}
