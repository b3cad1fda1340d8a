/*
 * Checks the main screen's tab bar and the app-wide handling of uncaught exceptions under
 * Robolectric. Tabs are switched with synthetic touch events, and after each switch the view
 * pager, the activity's fragment position and the toolbar title are compared.
 */
package com.cn21.flowcon.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.ScreensTestBase;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.lib.ui.CN21TabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends ScreensTestBase {

    /**
     * Sends a down and then an up event at the view's centre, 50 ms apart, so the tab bar's touch
     * handling sees a complete tap.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The four tabs switch; the order tab asks for login when nobody is logged in. */
    @Test
    public void tabsSwitchAndOrdersAskForLogin() {
        MainActivity main = start(MainActivity.class, null);
        CN21TabBar bar = (CN21TabBar) main.findViewById(R.id.main_tab_bar);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_content_vp);
        for (int tab : new int[]{2, 3, 0}) {
            tap(bar.getChildAt(tab));
            // idleFor(100) lets the switch settle before the pager and the activity are read.
            idleFor(100);
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(tab, main.getCurrentFragmentPosition());
        }
        tap(bar.getChildAt(2));
        assertEquals(app.getResources().getStringArray(R.array.main_tab_item_labels)[2], main.getActivityToolbar().getTitle().toString());

        tap(bar.getChildAt(1));
        // With nobody logged in, tab 1 starts LoginActivity for a result with request code 4, and
        // the pager and tab bar stay on tab 2, the tab selected before the tap.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(4, login.requestCode);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, bar.getCurrentSelected());
    }

    /** An uncaught exception is logged and the user told. */
    @Test
    public void uncaughtExceptionIsLoggedAndUserTold() throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom-j27");
            }
        });
        worker.start();
        // The timeout keeps a stuck thread from hanging the test; the uncaught handler runs on the
        // worker as it dies, so logs and toast are checked after join.
        worker.join(10000);
        boolean logged = false;
        // The unique message marks the entry, and String.valueOf copes with a null msg.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= String.valueOf(item.msg).contains("boom-j27");
        assertTrue("not logged", logged);
        assertEquals(app.getString(R.string.system_uncaught_exception_text), ShadowToast.getTextOfLatestToast());
    }
}
