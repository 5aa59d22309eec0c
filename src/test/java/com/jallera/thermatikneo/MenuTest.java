/*
 * Drives the side menu from Home and checks which activity each entry opens and that its back
 * button finishes it. It then checks that the user-data button acts only on a press held past
 * three seconds, and that two screens started without extras finish at once. Every test leans on
 * helpers and on the shared `controller` values inherited from AppTestCase. The milliseconds
 * passed to `idle` are the time the hold and polling checks measure.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jallera.thermatikneo.ui.HomeActivity;
import com.jallera.thermatikneo.ui.advanced.ButtonActivity;
import com.jallera.thermatikneo.ui.advanced.DoorSwitchActivity;
import com.jallera.thermatikneo.ui.advanced.MotorsActivity;
import com.jallera.thermatikneo.ui.advanced.RelaysActivity;
import com.jallera.thermatikneo.ui.advanced.SystemActivity;
import com.jallera.thermatikneo.ui.advanced.TestActivity;
import com.jallera.thermatikneo.ui.settings.OperationAutoManualActivity;
import com.jallera.thermatikneo.ui.settings.SUSIActivity;
import com.jallera.thermatikneo.ui.settings.SchemeActivity;
import com.jallera.thermatikneo.ui.statistics.StatisticsActivity;

import org.junit.Test;

public class MenuTest extends AppTestCase {

    @Test
    public void menuReachesEveryScreenAndBackLeavesIt() {
        // `titles` and `screens` are parallel arrays: the entry at index i must open `screens[i]`,
        // so a new menu entry needs an item at the same position in both. Save and load user data
        // both open ButtonActivity.
        int[] titles = {R.string.operation_auto_manual, R.string.susi, R.string.scheme,
                R.string.statistics, R.string.save_user_data, R.string.load_user_data, R.string.system,
                R.string.doorswitch_menu, R.string.motor_menu, R.string.relay_menu, R.string.test};
        Class<?>[] screens = {OperationAutoManualActivity.class, SUSIActivity.class, SchemeActivity.class,
                StatisticsActivity.class, ButtonActivity.class, ButtonActivity.class, SystemActivity.class,
                DoorSwitchActivity.class, MotorsActivity.class, RelaysActivity.class, TestActivity.class};
        HomeActivity home = openHome();

        // Each pass opens one entry from Home, checks its class and clicks back. `closeTop` then
        // drops the finished screen, so the next entry is chosen from Home again.
        for (int i = 0; i < titles.length; i++) {
            Activity screen = openFromMenu(home, titles[i]);
            assertEquals(screens[i], screen.getClass());
            screen.findViewById(R.id.backButton).performClick();
            assertTrue(screen.isFinishing());
            closeTop();
        }

        // Home's own entry leaves Home as it is; from another screen it brings Home back.
        chooseFromMenu(home, R.string.home);
        // `getNextStartedActivity` is null here because choosing Home while on Home starts
        // nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        Activity system = openFromMenu(home, R.string.system);
        assertEquals(HomeActivity.class, openFromMenu(system, R.string.home).getClass());
        assertTrue(system.isFinishing());
    }

    @Test
    public void holdingTheUserDataButtonThreeSecondsWritesOne() {
        // 3100 ms is just over the three-second hold, so releasing writes 1 to cSaveUserData.
        HomeActivity home = openHome();
        Activity save = openFromMenu(home, R.string.save_user_data);
        assertEquals(home.getString(R.string.save_user_data_instructions), text(save, R.id.buttonTopText));
        press(save, MotionEvent.ACTION_DOWN);
        idle(3100);
        press(save, MotionEvent.ACTION_UP);
        idle(500);
        assertEquals(1, controller.get("cSaveUserData"));
        closeTop();

        Activity load = openFromMenu(home, R.string.load_user_data);
        press(load, MotionEvent.ACTION_DOWN);
        // A 2000 ms hold is too short. cLoadUserData stays 0 even after 3000 ms more, because time
        // after release does not count toward the hold.
        idle(2000);
        press(load, MotionEvent.ACTION_UP);
        idle(3000);
        assertEquals(0, controller.get("cLoadUserData"));

        // A cancelled gesture is no hold either.
        press(load, MotionEvent.ACTION_DOWN);
        idle(1000);
        press(load, MotionEvent.ACTION_CANCEL);
        idle(3000);
        assertEquals(0, controller.get("cLoadUserData"));
    }

    /**
     * Both the down time and the event time are set to now, so an up event keeps no trace of when
     * the down began. A hold can only show through the time passed between calls. The event lands
     * at (1,1) with no meta state.
     */
    private static void press(Activity activity, int action) {
        View button = activity.findViewById(R.id.mainButton);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void screensOpenedWithoutTheirExtrasClose() {
        openHome();
        // ButtonActivity and SingleSelectionActivity are started from bare Intents with no extras.
        // Each must finish, and the selection screen must start nothing else.
        Activity button = open(new android.content.Intent(app, ButtonActivity.class));
        assertTrue(button.isFinishing());
        Activity selection = open(new android.content.Intent(app,
                com.jallera.thermatikneo.ui.advanced.SingleSelectionActivity.class));
        assertTrue(selection.isFinishing());
        assertNull(shadowOf(selection).getNextStartedActivity());
    }
}
