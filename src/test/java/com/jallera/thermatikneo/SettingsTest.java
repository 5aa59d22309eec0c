/*
 * Checks settings screens against controller values. It covers the auto/manual screen's save
 * rules, the SUSI readout and LED colours, and the scheme screen's temperatures, error dashes and
 * vent animation. It also checks that sensor selection writes back only its own bits of
 * cSchemeData. Each test seeds values before opening Home, opens the screen from the menu, and
 * lets time pass so the screen polls. It then asserts on rows and on the values written back.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.jallera.thermatikneo.ui.HomeActivity;
import com.jallera.thermatikneo.ui.settings.SchemeSelectionSensorActivity;

import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends AppTestCase {

    @Test
    public void operationScreenSavesTheSwitchAndTheSliderWhenOn() {
        controller.set("cAirSlider", 40);
        HomeActivity home = openHome();
        Activity operation = openFromMenu(home, R.string.operation_auto_manual);
        idle(500);
        // Row 0 holds the slider, row 1 shows its value as a percentage, and row 2 holds the
        // auto/manual switch. The switch starts off because cAirSliderAutoManual is unseeded and
        // reads as 0.
        SeekBar slider = row(operation, 0).findViewById(R.id.seekBar);
        assertEquals(40, slider.getProgress());
        assertEquals("40%", rowText(operation, 1, R.id.numberText));
        assertFalse(rowSwitch(operation, 2).isChecked());
        assertEquals(View.GONE, operation.findViewById(R.id.actionText).getVisibility());

        // The save action stays hidden until something is changed on the screen; dragging to 70
        // reveals it.
        drag(slider, 70);
        assertEquals(View.VISIBLE, operation.findViewById(R.id.actionText).getVisibility());
        operation.findViewById(R.id.actionText).performClick();
        idle(500);
        // With the switch off only the switch is written, and polling shows the device's slider.
        assertEquals(40, controller.get("cAirSlider"));
        assertEquals(40, slider.getProgress());

        // With the switch turned on first, the same drag and save writes both fields: 1 for the
        // switch and 70 for the slider.
        tap(rowSwitch(operation, 2));
        drag(slider, 70);
        operation.findViewById(R.id.actionText).performClick();
        idle(500);
        assertEquals(1, controller.get("cAirSliderAutoManual"));
        assertEquals(70, controller.get("cAirSlider"));
    }

    @Test
    public void susiShowsTheValueInTenthsAndItsLedsAndClosesWhenOff() {
        controller.set("cSusi", 1);
        // The value is in tenths, so -37 is shown as "-", "3," and "7", which reads as -3,7 with a
        // decimal comma. The next assertion fixes the order of those three views within their row.
        controller.set("cSusiValue", -37);
        controller.set("cSusiStatuses", 7);
        HomeActivity home = openHome();
        Activity susi = openFromMenu(home, R.string.susi);
        idle(500);

        assertEquals("-", text(susi, R.id.susiOperatorTV));
        assertEquals("3,", text(susi, R.id.susiLeftValueTV));
        assertEquals("7", text(susi, R.id.susiRightValueTV));
        ViewGroup valueRow = (ViewGroup) susi.findViewById(R.id.susiOperatorTV).getParent();
        assertEquals(Arrays.asList(R.id.susiOperatorTV, R.id.susiLeftValueTV, R.id.susiRightValueTV),
                Arrays.asList(valueRow.getChildAt(0).getId(), valueRow.getChildAt(1).getId(), valueRow.getChildAt(2).getId()));
        // Status 7: steady green, blinking green, steady green.
        assertDrawable(susi, R.drawable.green_circle, susi.findViewById(R.id.susiValue1RL).getBackground());
        assertDrawable(susi, R.drawable.green_circle, susi.findViewById(R.id.susiValue2RL).getBackground());
        assertNull(susi.findViewById(R.id.susiValue1RL).getAnimation());
        assertNotNull(susi.findViewById(R.id.susiValue2RL).getAnimation());

        // A new status word takes effect on the next poll. With 10, the first LED turns red and
        // the second white.
        controller.set("cSusiStatuses", 10);
        idle(500);
        assertDrawable(susi, R.drawable.red_circle, susi.findViewById(R.id.susiValue1RL).getBackground());
        assertDrawable(susi, R.drawable.white_circle, susi.findViewById(R.id.susiValue2RL).getBackground());

        // Once cSusi reads 0, the screen finishes itself on its next poll.
        controller.set("cSusi", 0);
        idle(500);
        assertTrue(susi.isFinishing());
    }

    @Test
    public void schemeShowsTheChosenSensorsAndOpensTheSelection() {
        // Sensor values are tenths of a degree: 235 shows as "23,5°", -50 as "-5,0°" and 600 as
        // "60,0°".
        controller.set("_vPtTempDec1", 235);
        controller.set("_vPtTempDec2", -50);
        controller.set("_vPtTempDec3", 600);
        // Top box PT2, bottom box PT3, stove PT1.
        controller.set("cSchemeData", 0b001_011_010);
        // With _RelayStatus at 1, the vent image is animated.
        controller.set("_RelayStatus", 1);
        HomeActivity home = openHome();
        Activity scheme = openFromMenu(home, R.string.scheme);
        idle(1000);

        assertEquals("-5,0°", text(scheme, R.id.topContainerTempTextView));
        assertEquals("60,0°", text(scheme, R.id.bottomContainerTempTextView));
        assertEquals("23,5°", text(scheme, R.id.stoveTempTextView));
        assertNotNull(scheme.findViewById(R.id.ventImageView).getAnimation());

        // PT1's error bit hides its value; the pump stopping stops the vent.
        controller.set("cSensorError", 1);
        controller.set("_RelayStatus", 0);
        idle(1000);
        assertEquals("- - -", text(scheme, R.id.stoveTempTextView));
        assertNull(scheme.findViewById(R.id.ventImageView).getAnimation());

        scheme.findViewById(R.id.bottomContainerTempTextView).performClick();
        // The bottom box is field index 1, the middle three bits, so its selection screen gets
        // `sensorIndex` 1.
        assertEquals(1, shadowOf(scheme).getNextStartedActivity().getIntExtra("sensorIndex", -1));
    }

    @Test
    public void sensorSelectionWritesOnlyItsOwnField() {
        // Bit 12 is set above the three fields and must survive the write. The bottom field 011 is
        // sensor 3, so row 2 is checked, which means the row index is the sensor number minus one.
        controller.set("cSchemeData", 0b1000_001_011_010);
        HomeActivity home = openHome();
        Activity scheme = openFromMenu(home, R.string.scheme);
        scheme.findViewById(R.id.bottomContainerTempTextView).performClick();
        Activity selection = openNext(scheme);
        assertEquals(SchemeSelectionSensorActivity.class, selection.getClass());
        idle(1000);
        assertFalse(rowSwitch(selection, 0).isChecked());
        assertTrue(rowSwitch(selection, 2).isChecked());

        // Picking row 0 unchecks row 2, because only one sensor can be chosen.
        tap(rowSwitch(selection, 0));
        assertFalse(rowSwitch(selection, 2).isChecked());
        selection.findViewById(R.id.actionText).performClick();
        idle(500);

        // Only the middle field changes, from 011 to 001, and bit 12 and the other two fields stay
        // as they were.
        assertEquals(0b1000_001_001_010, controller.get("cSchemeData"));
        assertTrue(selection.isFinishing());

        // A word polled after a pick, as when the screen comes back, is saved as it came.
        closeTop();
        scheme.findViewById(R.id.bottomContainerTempTextView).performClick();
        selection = openNext(scheme);
        idle(1000);
        // The pick of row 1 is overwritten by the polled field 001, which checks row 0 again, so
        // saving writes the word unchanged.
        tap(rowSwitch(selection, 1));
        leaveAndComeBack();
        idle(1000);
        assertTrue(rowSwitch(selection, 0).isChecked());
        selection.findViewById(R.id.actionText).performClick();
        idle(500);
        assertEquals(0b1000_001_001_010, controller.get("cSchemeData"));
    }
}
