/*
 * Checks that the statistics screen reads controller addresses from 0x1000 in steps of two. Each
 * address becomes one row showing a temperature and a time. Reading starts over at the first
 * address after the last one, or when a zero value is met.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class StatisticsTest extends AppTestCase {

    @Test
    public void statisticsShowsTemperatureAndTimeOfEachAddressAndWraps() {
        // 50 x 4 = 200 °C over 125 minutes at the first address; every address holds a value.
        controller.set(0x1000, 50 | (125 << 8));
        // 0x1002 to 0x1578 in steps of two is 700 addresses; with 0x1000 that gives 701 rows. Each
        // holds 1 | 1 << 8, which shows as 4 °C and 00:01.
        for (int address = 0x1002; address <= 0x1578; address += 2) {
            controller.set(address, 1 | (1 << 8));
        }
        Activity statistics = openFromMenu(openHome(), R.string.statistics);
        idle(12000);

        RecyclerView list = statistics.findViewById(R.id.recyclerView);
        assertEquals(701, list.getAdapter().getItemCount());
        assertEquals("200 " + statistics.getString(R.string.celsius), rowText(statistics, 0, R.id.mainText));
        assertEquals("02:05", rowText(statistics, 0, R.id.descriptionText));
        assertEquals("4 " + statistics.getString(R.string.celsius), rowText(statistics, 1, R.id.mainText));
        assertEquals("00:01", rowText(statistics, 1, R.id.descriptionText));

        // Having wrapped, the first address is read again and its row updated.
        controller.set(0x1000, 2);
        idle(12000);
        assertEquals(701, list.getAdapter().getItemCount());
        assertEquals("8 " + statistics.getString(R.string.celsius), rowText(statistics, 0, R.id.mainText));
    }

    @Test
    public void aZeroValueRestartsAtTheFirstAddress() {
        // Only 0x1000 to 0x100a are seeded, six addresses. 0x100c reads as 0, which ends the list
        // at six rows.
        for (int address = 0x1000; address <= 0x100a; address += 2) {
            controller.set(address, 1);
        }
        Activity statistics = openFromMenu(openHome(), R.string.statistics);
        idle(3000);

        RecyclerView list = statistics.findViewById(R.id.recyclerView);
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
