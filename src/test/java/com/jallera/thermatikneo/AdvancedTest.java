/*
 * Checks the advanced settings screens from the controller's side. Each test seeds values on
 * `controller`, opens home, picks a header-menu entry and clicks rows to open the screens they
 * start. It then checks that the seeded values are shown and that edits or picks are written back.
 * All tests share the screen stack and clock kept by `AppTestCase`. Each `idle` call gives polls
 * and writes time to travel, so every assertion on device data comes after one.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ui.advanced.SingleDoorSwitchActivity;
import com.jallera.thermatikneo.ui.advanced.SingleRelayActivity;
import com.jallera.thermatikneo.ui.advanced.SingleRelayDataActivity;
import com.jallera.thermatikneo.ui.advanced.SingleSelectionActivity;
import com.jallera.thermatikneo.ui.advanced.SingleValueActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class AdvancedTest extends AppTestCase {

    @Test
    public void systemRowsOpenTheValueEditor() {
        Activity system = openFromMenu(openHome(), R.string.system);
        assertEquals(system.getString(R.string.advanced_password), rowText(system, 0, R.id.mainText));
        assertEquals(system.getString(R.string.bluetooth_pin), rowText(system, 1, R.id.mainText));

        // Clicking the PIN row starts a value editor, and its title is expected to repeat the
        // row's label.
        row(system, 1).performClick();
        Activity editor = openNext(system);
        assertEquals(SingleValueActivity.class, editor.getClass());
        assertEquals(system.getString(R.string.bluetooth_pin), text(editor, R.id.titleText));
    }

    @Test
    public void valueEditorShiftsDigitsAndWritesTheNumber() {
        // Seeding before the editor opens lets its first poll read 42. The idle lets that reply
        // arrive before the digits are read.
        controller.set("cBluetoothPin", 42);
        Activity system = openFromMenu(openHome(), R.string.system);
        row(system, 1).performClick();
        Activity editor = openNext(system);
        idle(500);
        assertEquals("0042", digits(editor));

        // A typed digit enters at the right and shifts the rest left: 0042 with a 1 becomes 0421.
        key(editor, KeyEvent.KEYCODE_1);
        assertEquals("0421", digits(editor));
        // Delete drops the rightmost digit and shifts right, so 0421 becomes 0042. Numpad 5 then
        // counts as a plain 5, giving 0425.
        key(editor, KeyEvent.KEYCODE_DEL);
        key(editor, KeyEvent.KEYCODE_NUMPAD_5);
        assertEquals("0425", digits(editor));
        // Save writes the four places as one number, so the leading zero falls away: 0425 is
        // stored as 425.
        editor.findViewById(R.id.actionText).performClick();
        idle(500);
        assertEquals(425, controller.get("cBluetoothPin"));

        // All four places in use: further digits are ignored, and Enter saves too.
        key(editor, KeyEvent.KEYCODE_9);
        // From 0425 the 9 shifts in to give 4259, with no leading zero left. The 3 would need a
        // fifth place.
        key(editor, KeyEvent.KEYCODE_3);
        assertEquals("4259", digits(editor));
        key(editor, KeyEvent.KEYCODE_ENTER);
        idle(500);
        assertEquals(4259, controller.get("cBluetoothPin"));

        // After Save the editor follows the device again.
        controller.set("cBluetoothPin", 7);
        // The editor reads the device again after Save, so a new value of 7 shows as 0007.
        idle(500);
        assertEquals("0007", digits(editor));
    }

    /**
     * Joins the four digit views from left to right, so the result reads as the number on screen.
     */
    private static String digits(Activity editor) {
        return text(editor, R.id.firstNumber) + text(editor, R.id.secondNumber)
                + text(editor, R.id.thirdNumber) + text(editor, R.id.fourthNumber);
    }

    /**
     * Sends a down then an up event, the pair a hardware key press produces.
     */
    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void selectionEditorChecksTheDeviceValueAndWritesThePick() {
        // Value 2 is expected on row 1, so in the motor type list row n stands for value n+1.
        controller.set("MotorType", 2);
        Activity motors = openFromMenu(openHome(), R.string.motor_menu);
        row(motors, 0).performClick();
        Activity selection = openNext(motors);
        idle(500);

        assertEquals(selection.getString(R.string.motor_type_1), rowSwitch(selection, 0).getText().toString());
        assertTrue(rowSwitch(selection, 1).isChecked());
        // Save waits for a pick, so the device's value is not written over by a default.
        assertEquals(View.GONE, selection.findViewById(R.id.actionText).getVisibility());
        // Picking row 0 unchecks row 1, so only one choice is checked at a time, and the pick
        // reveals Save.
        tap(rowSwitch(selection, 0));
        assertFalse(rowSwitch(selection, 1).isChecked());
        assertEquals(View.VISIBLE, selection.findViewById(R.id.actionText).getVisibility());
        selection.findViewById(R.id.actionText).performClick();
        idle(500);
        // Row 0 is saved as value 1, following the n+1 mapping.
        assertEquals(1, controller.get("MotorType"));

        // After Save the screen follows the device again.
        controller.set("MotorType", 2);
        idle(500);
        assertTrue(rowSwitch(selection, 1).isChecked());
    }

    @Test
    public void doorSwitchRowsShowTheirModeAndTheSingleSwitchSavesAndCloses() {
        // Door switch 1 reads `DoorSwMode1` and switch 2 reads `DoorSwMode2`. Each row's
        // description names its mode.
        controller.set("DoorSwMode1", 2);
        controller.set("DoorSwMode2", 3);
        Activity doors = openFromMenu(openHome(), R.string.doorswitch_menu);
        idle(500);
        assertEquals(doors.getString(R.string.doorswitch_mode_2), rowText(doors, 0, R.id.descriptionText));
        assertEquals(doors.getString(R.string.doorswitch_mode_3), rowText(doors, 1, R.id.descriptionText));

        row(doors, 0).performClick();
        Activity single = openNext(doors);
        idle(500);
        // The single switch screen has four rows and checks row 2 for mode 2, so here row n is
        // mode n, unlike the motor list. Save is already shown because the device's value has
        // arrived.
        assertEquals(4, ((RecyclerView) single.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(rowSwitch(single, 2).isChecked());
        assertEquals(View.VISIBLE, single.findViewById(R.id.actionText).getVisibility());
        tap(rowSwitch(single, 1));
        single.findViewById(R.id.actionText).performClick();
        idle(500);
        // Only the opened switch is written, switch 2 keeps 3, and Save also finishes the screen.
        assertEquals(1, controller.get("DoorSwMode1"));
        assertEquals(3, controller.get("DoorSwMode2"));
        assertTrue(single.isFinishing());
    }

    @Test
    public void singleSwitchAndRelayOfferNoSaveBeforeAReplyOrAPick() {
        // The controller is not in range, so no value arrives.
        Activity single = open(new Intent(app, SingleDoorSwitchActivity.class).putExtra("switchNumber", 1));
        assertEquals(View.GONE, single.findViewById(R.id.actionText).getVisibility());
        tap(rowSwitch(single, 1));
        assertEquals(View.VISIBLE, single.findViewById(R.id.actionText).getVisibility());

        // The relay screen follows the same rule with no reply and no pick.
        Activity relay = open(new Intent(app, SingleRelayActivity.class).putExtra("relayNumber", 1));
        assertEquals(View.GONE, relay.findViewById(R.id.actionText).getVisibility());
    }

    @Test
    public void motorRowsShowTypeAndRunTimeAndOpenTheirEditors() {
        controller.set("MotorType", 1);
        controller.set("MotorRunTime", 45);
        Activity motors = openFromMenu(openHome(), R.string.motor_menu);
        idle(500);
        assertEquals(motors.getString(R.string.motor_type_1), rowText(motors, 0, R.id.mainText));
        // A run time of 45 is shown as the number, a space and the seconds string.
        assertEquals("45 " + motors.getString(R.string.seconds), rowText(motors, 1, R.id.mainText));

        row(motors, 1).performClick();
        // The run-time row is only checked by the activity it starts; that activity is not opened.
        assertEquals(SingleValueActivity.class.getName(),
                shadowOf(motors).getNextStartedActivity().getComponent().getClassName());

        // The type screen offers 1 and 2 only, and a 0 from the controller leaves the selection.
        controller.set("MotorType", 2);
        row(motors, 0).performClick();
        Activity selection = openNext(motors);
        idle(500);
        assertEquals(2, ((RecyclerView) selection.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // A 0 has no row, so row 1 (value 2) stays checked and Save writes 2 back.
        controller.set("MotorType", 0);
        idle(500);
        assertTrue(rowSwitch(selection, 1).isChecked());
        selection.findViewById(R.id.actionText).performClick();
        idle(500);
        assertEquals(2, controller.get("MotorType"));
    }

    @Test
    public void relayFunctionIsWrittenAndTheTimerOpensItsData() {
        // The relay keys carry the relay number as a suffix, so relay 1 (row 0) reads
        // `_RelayFunct1` and `_RelayTime1`.
        controller.set("_RelayFunct1", 4);
        controller.set("_RelayTime1", 30);
        Activity relays = openFromMenu(openHome(), R.string.relay_menu);
        idle(500);
        assertEquals(relays.getString(R.string.relay_function_4), rowText(relays, 0, R.id.descriptionText));

        row(relays, 0).performClick();
        Activity relay = openNext(relays);
        idle(500);
        // Function 4 is checked on row 4. Tapping row 5 and saving writes 5, so row n is function
        // n.
        assertTrue(rowSwitch(relay, 4).isChecked());
        assertEquals(View.VISIBLE, relay.findViewById(R.id.actionText).getVisibility());
        tap(rowSwitch(relay, 5));
        relay.findViewById(R.id.actionText).performClick();
        idle(500);
        assertEquals(5, controller.get("_RelayFunct1"));

        // After Save the relay screen starts its data screen. Its first row is expected to show
        // the timer duration from `_RelayTime1`, here 30 seconds.
        Activity data = openNext(relay);
        assertEquals(SingleRelayDataActivity.class, data.getClass());
        idle(500);
        assertEquals("30 " + data.getString(R.string.seconds), rowText(data, 0, R.id.mainText));
        assertEquals(data.getString(R.string.timer_duration), rowText(data, 0, R.id.descriptionText));
    }

    @Test
    public void relayDataRowsFormatEachTypeAndOpenTheirEditors() {
        controller.set("_RelayFunct2", 4);
        controller.set("_RelaySensor2", 3);
        controller.set("_RelayBuffSensor2", 7);
        controller.set("_RelaySetTemp2", 60);
        // `_RelayHystDT` has no relay number, unlike the other seeded keys.
        controller.set("_RelayHystDT", 4);
        Activity relays = openFromMenu(openHome(), R.string.relay_menu);
        row(relays, 1).performClick();
        Activity relay = openNext(relays);
        idle(500);
        // Save with the device's function left unchanged still opens the data screen.
        relay.findViewById(R.id.actionText).performClick();
        Activity data = openNext(relay);
        idle(1000);

        String celsius = data.getString(R.string.celsius);
        assertEquals(data.getString(R.string.sensor_number_3), rowText(data, 0, R.id.mainText));
        // A selection with no string for its value shows the number.
        assertEquals("7", rowText(data, 1, R.id.mainText));
        // Temperatures are shown as the number, a space and the Celsius string. Row 3 is not
        // checked.
        assertEquals("60 " + celsius, rowText(data, 2, R.id.mainText));
        assertEquals("4 " + celsius, rowText(data, 4, R.id.mainText));

        // The sensor row opens a selection with five choices. `closeTop` then returns to the data
        // screen so its next started activity can be read.
        row(data, 0).performClick();
        Activity selection = openNext(data);
        assertEquals(SingleSelectionActivity.class, selection.getClass());
        assertEquals(5, ((RecyclerView) selection.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        closeTop();
        row(data, 2).performClick();
        assertEquals(SingleValueActivity.class.getName(),
                shadowOf(data).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testScreenDrivesRelaysResetAndSliderAndRestoresOnLeaving() {
        controller.set("cAirSlider", 40);
        Activity test = openFromMenu(openHome(), R.string.test);
        idle(500);
        // Entering the test screen sets `cTest` to 1.
        assertEquals(1, controller.get("cTest"));
        // Only senders holding the app's signature permission reach the screen's receiver.
        List<String> permissions = new ArrayList<>();
        // Collects the permission of each registered receiver that listens for
        // `ACTION_DATA_AVAILABLE`. Exactly one such receiver, guarded by `RECEIVER_PERMISSION`, is
        // expected.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(BLEConnector.ACTION_DATA_AVAILABLE)) {
                permissions.add(receiver.broadcastPermission);
            }
        }
        assertEquals(Collections.singletonList(BLEConnector.RECEIVER_PERMISSION), permissions);

        tap(rowSwitch(test, 0));
        tap(rowSwitch(test, 2));
        idle(500);
        // 0b1011 keeps bit 0 from entering the screen and adds bits 1 and 3 for rows 0 and 2, so
        // row n sets bit n+1.
        assertEquals(0b1011, controller.get("cTest"));

        tap(rowSwitch(test, 3));
        idle(500);
        // The reset row writes 0xaa to `cControllerReset`. It stays checked for a while and is
        // unchecked again within six more seconds.
        assertEquals(0xaa, controller.get("cControllerReset"));
        assertTrue(rowSwitch(test, 3).isChecked());
        idle(6000);
        assertFalse(rowSwitch(test, 3).isChecked());

        SeekBar slider = row(test, 4).findViewById(R.id.seekBar);
        // Dragging the row 4 slider to 80 writes 80 to `cAirSlider` and sets
        // `cAirSliderAutoManual` to 1.
        drag(slider, 80);
        idle(500);
        assertEquals(80, controller.get("cAirSlider"));
        assertEquals(1, controller.get("cAirSliderAutoManual"));

        // Leaving the screen clears test mode and the manual flag and puts the slider back to 40,
        // the value it held on entering.
        closeTop();
        assertEquals(0, controller.get("cTest"));
        assertEquals(0, controller.get("cAirSliderAutoManual"));
        assertEquals(40, controller.get("cAirSlider"));
    }
}
