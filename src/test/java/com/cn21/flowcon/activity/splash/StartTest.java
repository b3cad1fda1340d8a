/*
 * Drives the launch flow twice in one test. On the first start, the splash leads to the guide.
 * Paging to the last guide page exposes the enter button, and entering opens the main screen
 * showing the third tab label. On the second start, the splash goes directly to the main screen,
 * relying on what the first run left behind.
 */
package com.cn21.flowcon.activity.splash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start shows the guide and "enter" opens the main screen; the next start goes straight to it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreensTestBase {

    /**
     * Polls, calling idleFor(100) before each check, until the splash screen has queued a started
     * activity, so its delayed navigation runs without real waiting.
     */
    private void throughSplash(final Activity welcome) throws Exception {
        await(() -> {
            idleFor(100);
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
    }

    @Test
    public void guideOnFirstStartThenStraightToMain() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class, null);
        throughSplash(welcome);
        GuideActivity guide = follow(welcome, GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        View enter = guide.findViewById(R.id.guide_enter);
        assertTrue(enter.isShown());
        enter.performClick();
        follow(guide, MainActivity.class);
        assertShows(app.getResources().getStringArray(R.array.main_tab_item_labels)[2]);

        WelcomeActivity again = start(WelcomeActivity.class, null);
        throughSplash(again);
        follow(again, MainActivity.class);
    }
}
