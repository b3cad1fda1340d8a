/*
 * Walks a first launch from the welcome screen through the guide into the main screen, with the
 * platform config loaded first. It checks that the announcement appears, that confirming it brings
 * up the picture dialog, and that tapping the picture opens login and uses up the offer.
 */
package com.cn21.flowcon.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.splash.GuideActivity;
import com.cn21.flowcon.activity.splash.WelcomeActivity;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.ui.MaterialDialog;
import com.cn21.flowcon.util.FlowCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The platform's announcement, then the new-user package picture that leads to login. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends ScreensTestBase {

    @Test
    public void announcementThenNewUserPictureLeadsToLogin() throws Exception {
        loadConfig();
        final WelcomeActivity welcome = start(WelcomeActivity.class, null);
        // idleFor runs inside the lambda, so each poll advances time until the welcome screen
        // starts its next activity.
        await(() -> {
            idleFor(100);
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
        GuideActivity guide = follow(welcome, GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        guide.findViewById(R.id.guide_enter).performClick();
        MainActivity main = follow(guide, MainActivity.class);
        await(() -> screen().contains("专属流量服务已全面开通，欢迎使用"));

        // Confirming the announcement is what brings up the picture dialog, so the wait below asks
        // for a showing MaterialDialog, not just any latest dialog.
        clickText(app.getString(R.string.default_dialog_confirm_text));
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog picture = ShadowDialog.getLatestDialog();
        picture.findViewById(R.id.dialog_material_content_iv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // loadUserAction(2) reads false once the picture has been tapped, which marks the offer as
        // used.
        assertTrue("the picture is offered once", !new FlowCache(app).loadUserAction(2));
    }
}
