/*
 * Exercises the account screens end to end: sign-in and logout from the user detail screen, a
 * refused login, the settings toggles and about page, the help pages, the share dialog, and the
 * traffic page with its retry and expired-token path. Each test starts its screen through the base
 * class helpers and drives views by id. Outcomes are checked through the application's current
 * user, the FlowCache copy of the user, the platform's token records, started intents, toasts and
 * text on screen. Tests that need configuration call loadConfig first.
 */
package com.cn21.flowcon.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.activity.splash.GuideActivity;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.wxapi.WXPayEntryActivity;
import com.cn21.lib.ui.CN21TabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.platform.PlatformServer;

/** The account jobs from their screens, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends ScreensTestBase {

    @Test
    public void userDetailAsksLoginShowsTheUserAndLogsOut() throws Exception {
        UserDetailActivity detail = start(UserDetailActivity.class, new Intent(app, UserDetailActivity.class));
        signIn(detail, MOBILE);
        // The token is kept so that, after logout, the test can check that the platform no longer
        // maps it to the number.
        String token = app.getCurrentUser().getAccessToken();
        assertEquals(MOBILE, tokenOwner(token));
        assertEquals(MOBILE, new FlowCache(app).loadUser(app.getAppSecret()).getPhoneId());
        assertShows(MOBILE);
        assertShows("上海");
        assertShows("中国电信");

        detail.findViewById(R.id.logout).performClick();
        // Logout finishes the screen asynchronously, so the test polls in 500 ms steps before
        // checking that the current user, the cached user and the token owner are all gone.
        await(() -> { idleFor(500); return detail.isFinishing(); });
        assertNull(app.getCurrentUser());
        assertNull(new FlowCache(app).loadUser(app.getAppSecret()));
        assertNull(tokenOwner(token));
    }

    @Test
    public void refusedLoginShowsItsTextAndNobodyIsLoggedIn() throws Exception {
        simNumber("13012345678"); // not a China Telecom number: userLogin.do answers 10002
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The refusal text appears first. After idleFor(2000) the screen must have finished by
        // itself, with a cancelled result and no current user.
        awaitShows(app.getString(R.string.login_mobile_wrong_text));
        idleFor(2000);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(app.getCurrentUser());
    }

    @Test
    public void settingsAreSavedAndAboutWorks() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FlowCache cache = new FlowCache(app);
        // Reads the flags at indexes 3, 4 and 5 before clicking, because each click inverts one of
        // them and the end of the test compares against these starting values. The text after the
        // order alert click also depends on the old alert value: close text when it was on, open
        // text when it was off.
        boolean renew = cache.loadUserAction(3), feedback = cache.loadUserAction(4), alert = cache.loadUserAction(5);
        // Built through an ActivityController rather than start so the test can later pause, stop
        // and destroy it, which is when the flags are checked.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        SettingActivity settings = screen.get();
        assertShows(app.getString(R.string.latest_version));
        settings.findViewById(R.id.setting_renew).performClick();
        settings.findViewById(R.id.setting_notification_feedback).performClick();
        settings.findViewById(R.id.setting_order_alert).performClick();
        assertShows(app.getString(alert ? R.string.setting_order_close_text : R.string.setting_order_open_text));

        settings.findViewById(R.id.setting_about).performClick();
        AboutActivity about = follow(settings, AboutActivity.class);
        assertShows(app.getString(R.string.app_name) + " v1.0");
        // Clicking the public account item copies its name to the clipboard and opens a dialog.
        // Confirming that dialog tries to open the chat app, which is not installed, so the
        // uninstalled text appears.
        about.findViewById(R.id.itemWxPublic).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(app.getString(R.string.wx_public_signal), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Lets the dialog from the click appear before the latest dialog is fetched.
        idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertShows(app.getString(R.string.wx_uninstalled));
        about.findViewById(R.id.itemUserAgreement).performClick();
        // The agreement item opens a web screen whose WEB_URL extra is built from the platform's
        // base URL.
        assertEquals(PlatformServer.current().baseUrl() + "/jsp/mine/agreement.jsp",
                shadowOf(about).getNextStartedActivity().getStringExtra("WEB_URL"));
        about.findViewById(R.id.itemGuide).performClick();
        Intent guide = shadowOf(about).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("intent_from_about", false));

        settings.findViewById(R.id.setting_update).performClick();
        // The update check is answered over the network, so the test polls in 500 ms steps until
        // the screen shows the update button text.
        await(() -> { idleFor(500); return screen().contains(app.getString(R.string.update_now)); });

        // After destroy, each saved flag must be the inverse of its starting value, and the screen
        // must have started MainActivity with intent_setting_change set.
        screen.pause().stop().destroy();
        assertEquals(!renew, cache.loadUserAction(3));
        assertEquals(!feedback, cache.loadUserAction(4));
        assertEquals(!alert, cache.loadUserAction(5));
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("intent_setting_change", false));
    }

    @Test
    public void helpPagesAndQqGroup() throws Exception {
        // Config is loaded before the screen starts so that the number shown on the help screen
        // can be asserted.
        loadConfig();
        HelpFeedbackActivity help = start(HelpFeedbackActivity.class, new Intent(app, HelpFeedbackActivity.class));
        assertShows("100000001");
        help.findViewById(R.id.fresh_man).performClick();
        WebViewActivity page = follow(help, WebViewActivity.class);
        assertEquals(PlatformServer.current().baseUrl() + "/jsp/mine/beginners.jsp", page.getIntent().getStringExtra("WEB_URL"));
        help.findViewById(R.id.help_center).performClick();
        assertTrue(shadowOf(help).getNextStartedActivity().getStringExtra("WEB_URL").endsWith("/jsp/mine/faq_list.jsp"));
        help.findViewById(R.id.user_feedback).performClick();
        String feedback = follow(help, WebViewActivity.class).getIntent().getStringExtra("WEB_URL");
        // The feedback URL carries a pID query value after the base path. Fetching it checks that
        // the platform really serves the feedback page.
        assertTrue(feedback, feedback.startsWith(PlatformServer.current().baseUrl() + "/feedback/wapFeedback.do?pID="));
        assertTrue(fetch(feedback).contains("意见反馈"));
        help.findViewById(R.id.qq_group).performClick();
        assertShows(app.getString(R.string.qq_uninstalled));
    }

    @Test
    public void shareDialogHandsTheShareToTheChosenApp() throws Exception {
        loadConfig();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((CN21TabBar) ReflectionHelpers.getField(main, "mTabBar")).performSelect(MainActivity.FRAGMENT_USER);
        idleFor(100);
        // Counts toasts before the two clicks, so the check below needs exactly two new ones, one
        // per missing app.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.share_to).performClick();
        clickId(R.id.share_weixinhaoyou); // neither WeChat nor QQ is installed
        main.findViewById(R.id.share_to).performClick();
        clickId(R.id.share_qqhaoyou);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertShows(app.getString(R.string.share_app_uninstalled_text));

        // WeChat gets the SDK's web page request, to a friend (scene 0) or to moments (scene 1), and answers.
        install("com.tencent.mm", "微信");
        // The index into targets equals the scene value expected in the intent: 0 for the friend
        // button, 1 for the moments button.
        int[] targets = {R.id.share_weixinhaoyou, R.id.share_weixinpengyouquan};
        for (int scene = 0; scene < 2; scene++) {
            // Clears earlier started intents so the two intents read below come from this round.
            clearStarted();
            main.findViewById(R.id.share_to).performClick();
            clickId(targets[scene]);
            idle();
            // Each share starts two intents in order: first WXPayEntryActivity inside the app,
            // then one addressed to the com.tencent.mm package carrying the scene and the share
            // page URL.
            assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getPackage());
            assertEquals(scene, sent.getIntExtra("wx_req_scene", -1));
            assertEquals(PlatformServer.current().baseUrl() + "/vpn/api/common/querySharePage.do", sent.getStringExtra("wx_msg_url"));
        }
    }

    @Test
    public void myTrafficLoadsThePageRetriesAndAsksLogin() throws Exception {
        UserMobileTrafficActivity traffic = start(UserMobileTrafficActivity.class, new Intent(app, UserMobileTrafficActivity.class));
        signIn(traffic, MOBILE);
        WebView web = traffic.findViewById(R.id.mobile_traffic_main_fw);
        // The page arrives through loadDataWithBaseURL rather than a URL load. The test waits for
        // that call, then checks that the data mentions the signed-in number.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(MOBILE));

        // Points the client at a port with no listener so the load fails and the retry text
        // appears. The saved value is restored before retry is clicked, so the retry load
        // succeeds.
        String base = System.getProperty("flowcon.base.url");
        System.setProperty("flowcon.base.url", "http://127.0.0.1:1"); // nothing listens there
        traffic = start(UserMobileTrafficActivity.class, new Intent(app, UserMobileTrafficActivity.class));
        WebView failed = traffic.findViewById(R.id.mobile_traffic_main_fw);
        awaitShows(app.getString(R.string.loading_retry_text));
        // A failed load must leave the web view without any loaded data.
        assertNull(shadowOf(failed).getLastLoadDataWithBaseURL());
        System.setProperty("flowcon.base.url", base);
        clickText(app.getString(R.string.loading_retry_text));
        await(() -> shadowOf(failed).getLastLoadDataWithBaseURL() != null);

        platform.advanceClock(3 * 3600 * 1000L); // past the token's expiresIn: the platform answers 10014
        // Clears started intents so the next one read from the expired screen is the login screen
        // it opens.
        clearStarted();
        UserMobileTrafficActivity expired = start(UserMobileTrafficActivity.class, new Intent(app, UserMobileTrafficActivity.class));
        // Logout follows the platform's refusal asynchronously, so the test waits for the current
        // user to clear before checking the started screen.
        await(() -> app.getCurrentUser() == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }
}
