/*
 * Builds rows straight from `ListAdapter`, without a screen. It checks that binding a holder to a
 * plain item drops the listeners of the item bound before. It also checks that binding and
 * clicking a null item does not throw.
 */
package com.jallera.thermatikneo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ListAdapterTest extends AppTestCase {

    @Test
    public void aReboundRowKeepsNoEarlierListenerAndANullItemBindsNothing() {
        FrameLayout parent = new FrameLayout(app);
        ListAdapter adapter = new ListAdapter(app, new ArrayList<>());

        ListItem slider = new ListItem(3);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // View type 3 gives a row with a seek bar. Rebinding it to an item with no listener must
        // leave the bar with none.
        ListAdapter.ListViewHolder sliderRow = adapter.onCreateViewHolder(parent, 3);
        sliderRow.bindListItem(slider);
        sliderRow.bindListItem(new ListItem(3));
        assertNull(shadowOf(sliderRow.mSeekBar).getOnSeekBarChangeListener());

        List<Boolean> toggles = new ArrayList<>();
        ListItem toggle = new ListItem(4);
        toggle.setOnCheckedChangeListener((button, checked) -> toggles.add(checked));
        ListAdapter.ListViewHolder switchRow = adapter.onCreateViewHolder(parent, 4);
        switchRow.bindListItem(toggle);
        // The switch row is rebound the same way. The click after it must not reach the first
        // item's listener, so nothing is recorded.
        switchRow.bindListItem(new ListItem(4));
        switchRow.mSwitchCompat.performClick();
        assertTrue(toggles.isEmpty());

        ListAdapter withNull = new ListAdapter(app, Collections.singletonList((ListItem) null));
        ListAdapter.ListViewHolder nullRow = withNull.onCreateViewHolder(parent, withNull.getItemViewType(0));
        withNull.onBindViewHolder(nullRow, 0);
        // Passes as long as binding the null entry and clicking its row throw nothing.
        nullRow.itemView.performClick();
    }
}
