/*
 * Runs the home screen and the application-level Bluetooth logic against the controller, seeded
 * per test. Tests either use `openHome`, which brings the controller into range and waits for it
 * to connect, or open the launcher intent without it to watch scanning. They then move the clock
 * with `idle` and check the scanner, title, circles, icons and written values. `AppTestCase`
 * shares the app, the controller and the screen stack across all of them.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.jallera.thermatikneo.ui.HomeActivity;
import com.jallera.thermatikneo.utils.OnDoorOpenTimerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HomeTest extends AppTestCase {

    @Test
    public void startOpensHomeThroughTheApplication() {
        // `openHome` brings the controller into range and waits five seconds, so the app has
        // connected and bonded by now.
        HomeActivity home = openHome();

        assertTrue(Bugsnag.isStarted());
        assertEquals(app, home.getApplicationContext());
        assertEquals(BluetoothDevice.BOND_BONDED, app.getDevice().getBondState());
    }

    @Test
    public void homeRescansEveryFourSecondsUntilItConnects() {
        // Opened without bringing the controller into range, so home shows the no-device message.
        HomeActivity home = (HomeActivity) open(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(home.getString(R.string.no_device_title), text(home, R.id.errorMessageText));
        assertTrue(scans().isEmpty());

        // The first scan starts only after four seconds.
        idle(4000);
        assertEquals(1, scans().size());
        // A failed scan is started again at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // Ten milliseconds after the failure one scan is active again.
        idle(10);
        assertEquals(1, scans().size());
        // A scan runs its period out, and the next one starts four seconds after it ends.
        controller.set("cControllerStatus", 2);
        controller.comeIntoRange();
        // 10.1 seconds outlasts the scan period, so no scan is active. The next 4.5 seconds cover
        // the four-second gap plus connecting.
        idle(10100);
        assertTrue(scans().isEmpty());
        idle(4500);

        assertTrue(app.checkDeviceConnected(app.getDevice()));
        assertEquals(View.GONE, home.findViewById(R.id.errorMessage).getVisibility());
        assertEquals(home.getString(R.string.home_step_2), text(home, R.id.homeTitleText));
    }

    private List<?> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void homeShowsStatusByPriority() {
        controller.set("cControllerStatus", 5);
        controller.set("cAmbientTemp", -3);
        controller.set("vTcTemp1", 180);
        controller.set("cAirSliderInitialized", 1);
        controller.set("cAirSlider", 50);
        HomeActivity home = openHome();

        // Status 5 is chamber flush, the step after refill, which lights glowing as the current
        // step; the steps before it are done.
        assertEquals(home.getString(R.string.home_step_6), text(home, R.id.homeTitleText));
        assertDrawable(home, R.drawable.home_circle_red, home.findViewById(R.id.fallingCircle).getBackground());
        assertDrawable(home, R.drawable.home_circle_yellow, home.findViewById(R.id.glowingCircle).getBackground());
        assertDrawable(home, R.drawable.home_circle, home.findViewById(R.id.chamber_flushCircle).getBackground());
        // The negative room temperature keeps its sign, and the exhaust value 180 is shown as it
        // is.
        assertEquals("-3", text(home, R.id.currentTempText));
        assertEquals("180", text(home, R.id.exhaustTempText));
        assertEquals("50", text(home, R.id.airSliderText));
        // A slider value of 50 is expected to pick `ic_air_slider_2`.
        assertDrawable(home, R.drawable.ic_air_slider_2, ((ImageView) home.findViewById(R.id.airSliderIcon)).getDrawable());

        // Sensor errors on the room (bit 4) and exhaust (bit 3) sensors hide their temperatures.
        controller.set("cSensorError", 0b11000);
        // With `cAirSliderInitialized` at 0 the slider value is replaced by the same dashes as a
        // failed sensor.
        controller.set("cAirSliderInitialized", 0);
        idle(1000);
        assertEquals("- - -", text(home, R.id.currentTempText));
        assertEquals("- - -", text(home, R.id.exhaustTempText));
        assertEquals("- - -", text(home, R.id.airSliderText));

        // Overheat blinks the title in the alert colour.
        controller.set("cSensorError", 0);
        controller.set("cControllerStatus", 7);
        idle(1000);
        TextView title = home.findViewById(R.id.homeTitleText);
        assertEquals(home.getString(R.string.home_step_8), title.getText().toString());
        assertBlinks(title);

        // Refill takes over the status and blinks its arc; manual mode goes above it, and an open
        // door above both.
        controller.set("cRefillStatus", 1);
        idle(1000);
        assertEquals(home.getString(R.string.refill), title.getText().toString());
        assertBlinks(home.findViewById(R.id.arcRefill));
        controller.set("cAirSliderAutoManual", 1);
        idle(1000);
        assertEquals(home.getString(R.string.manual), title.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.handIcon).getVisibility());
        // The door-open state uses the alert colour and its own marker, whatever refill and manual
        // mode show.
        controller.set("_bDoorOpen", 1);
        idle(1000);
        assertEquals(home.getString(R.string.door_open), title.getText().toString());
        assertEquals(home.getColor(R.color.homeTitleAlert), title.getCurrentTextColor());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeDoorOpened).getVisibility());
        controller.set("_bDoorOpen", 0);
        controller.set("cAirSliderAutoManual", 0);
        idle(1000);
        // Clearing manual mode hides the hand icon again.
        assertEquals(View.GONE, home.findViewById(R.id.handIcon).getVisibility());
    }

    /**
     * Samples the alpha four times 250 ms apart, one second in all. A view that blinks must show
     * both 0 and 1 among them. The sample list is the failure message.
     */
    private static void assertBlinks(View view) {
        List<Float> alphas = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            idle(250);
            alphas.add(view.getAlpha());
        }
        assertTrue(alphas.toString(), alphas.contains(0f) && alphas.contains(1f));
    }

    @Test
    public void homeCyclesActiveErrorsAndShowsMotorCleanSuccess() {
        // Sets bits 13, 5 and 0 together. The test checks that the messages for bits 13 and 5 both
        // appear in turn.
        controller.set("cSensorError", (1 << 13) | (1 << 5) | 1);
        HomeActivity home = openHome();
        TextView error = home.findViewById(R.id.errorMessageText);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeError).getVisibility());

        List<String> shown = new ArrayList<>();
        // Reads the message four times, five seconds apart. The rotation is expected to show a
        // different error by the second read.
        for (int i = 0; i < 4; i++) {
            shown.add(error.getText().toString());
            idle(5000);
        }
        assertTrue(shown.contains(home.getString(R.string.home_error_13)));
        assertTrue(shown.contains(home.getString(R.string.home_error_5)));
        assertNotEquals(shown.get(0), shown.get(1));

        controller.set("cSensorError", 0);
        idle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.errorMessage).getVisibility());

        // Motor bit 7 rising is the motor-clean success, shown in place of the stages.
        controller.set("cMotorError", 1 << 7);
        // Polls every 5 ms for up to 100 steps (500 ms), to catch the success view as soon as it
        // appears.
        boolean successShown = false;
        for (int i = 0; i < 100 && !successShown; i++) {
            idle(5);
            successShown = home.findViewById(R.id.homeMotorSuccess).getVisibility() == View.VISIBLE;
        }
        assertTrue(successShown);
        // It stays through the polls of its five seconds, then goes.
        idle(3000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeMotorSuccess).getVisibility());
        // Visible at three seconds and gone by six, which brackets its five-second span.
        idle(3000);
        assertEquals(View.GONE, home.findViewById(R.id.homeMotorSuccess).getVisibility());
    }

    @Test
    public void flameTapsCycleThePowerAndHomeLeavesTestModeOnce() {
        // Test mode is set before home opens, and home is expected to write 0 on opening.
        controller.set("cTest", 1);
        controller.set("cPowerIcon", 2);
        HomeActivity home = openHome();
        ImageView left = home.findViewById(R.id.leftFire);
        ImageView center = home.findViewById(R.id.centerFire);
        assertDrawable(home, R.drawable.ic_fire_red, center.getDrawable());
        assertDrawable(home, R.drawable.ic_fire, left.getDrawable());
        assertEquals(0, controller.get("cTest"));

        // Starting from 2, each left-flame tap steps the power up and wraps after 3: 2, 3, 1, 2,
        // 3, 1.
        int[] expected = {3, 1, 2, 3, 1};
        for (int power : expected) {
            left.performClick();
            idle(500);
            assertEquals(power, controller.get("cPowerIcon"));
        }

        // Setting test mode again after home has opened stays 1, so home clears it only on
        // opening.
        controller.set("cTest", 1);
        idle(1000);
        assertEquals(1, controller.get("cTest"));
    }

    @Test
    public void doorOpenTimerTicksEverySecondThenFinishes() {
        List<Long> ticks = new ArrayList<>();
        // A one-element array, since the anonymous listener can only capture effectively final
        // locals.
        boolean[] finished = {false};
        app.setDoorOpenTimerListener(new OnDoorOpenTimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });

        // A count of 3 with 3.5 seconds of clock gives three ticks and then the finish.
        app.startDoorOpenTimer(3);
        idle(3500);

        assertEquals(3, ticks.size());
        assertTrue(finished[0]);
    }

    @Test
    public void scanWaitsForPermissionsAndBluetoothAndSkipsWhileSusiShows() {
        HomeActivity home = (HomeActivity) open(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With scan permission denied, a scan request makes home ask for that permission instead
        // of scanning.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        app.scanLeDevice(true, false);
        assertEquals(android.Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        // With the permission granted but the adapter off, the scan request starts the system
        // enable-Bluetooth activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.scanLeDevice(true, false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // While SUSI shows, five seconds with the controller in range bring no connection. An
        // explicit `scanLeDevice` call still connects within a second.
        app.shouldBeShowingSUSI(true);
        controller.comeIntoRange();
        idle(5000);
        assertFalse(app.checkDeviceConnected(app.getDevice()));
        app.scanLeDevice(true, false);
        idle(1000);
        assertTrue(app.checkDeviceConnected(app.getDevice()));
    }

    @Test
    public void pollingSkipsUnknownKeysAndANullQueue() {
        openHome();
        // After the cache is cleared, the next polls refill it with `cAmbientTemp` only, so the
        // unknown key is skipped rather than stored.
        app.setCurrentProperties(new String[]{"cUnknown", "cAmbientTemp"});
        idle(100);
        app.clearCachedValues();
        idle(500);
        assertEquals(java.util.Collections.singleton("cAmbientTemp"), app.getCachedValues().keySet());

        // A null property list leaves polling running but stores nothing.
        app.setCurrentProperties(null);
        idle(100);
        app.clearCachedValues();
        idle(500);
        assertTrue(app.getCachedValues().isEmpty());
    }
}
