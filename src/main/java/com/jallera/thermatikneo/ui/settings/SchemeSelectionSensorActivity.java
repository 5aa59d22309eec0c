/*
 * Lets the user choose which of three sensors (PT1, PT2, PT3) feeds one 3-bit field of the
 * cSchemeData bit field; the sensorIndex extra picks the field. Incoming cSchemeData broadcasts
 * set three switches to match that field and keep the raw bits. When the user presses a switch,
 * polling stops so later data can't overwrite the choice, the other switches are turned off, and
 * saveSensorValues rebuilds the whole value with the new field. The save button writes that value
 * back to cSchemeData and closes the screen. The receiver and polling are active only between
 * onResume and onPause.
 */
package com.jallera.thermatikneo.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperties;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SchemeSelectionSensorActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;
    private Utils mUtils;

    private static final String[] PROPERTIES = new String[]{"_RelayStatus", "_vPtTempDec1", "_vPtTempDec2", "_vPtTempDec3", "_RelayFunct2", "_RelayFunct3", "cSchemeData", "cSensorError", "cSensorStatus"};
    private static final String RELAY_STATUS = "_RelayStatus";
    private static final String PT1 = "_vPtTempDec1";
    private static final String PT2 = "_vPtTempDec2";
    private static final String PT3 = "_vPtTempDec3";

    private ListAdapter mListAdapter;
    private RecyclerView mRecyclerView;
    private List<ListItem> mListItems;
    private TextView mSaveButton;
    private ListItem pt1Item, pt2Item, pt3Item;

    private int mPtIndex = 0;
    /**
     * Last decoded cSchemeData bits, with index 0 the lowest bit; saveSensorValues edits this same
     * array in place.
     */
    private boolean[] mBitsArray = new boolean[16];
    /**
     * The value written on save: it mirrors the last received cSchemeData until a switch press
     * recomputes it, and stays 0 if nothing has arrived.
     */
    private int mSaveValue = 0;

    private BLEProperties mBLEProperties;
    private BLEProperty mMainProperty;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    /**
     * Created here so the adapter built in onCreate and the items added by setCheckListItem share
     * one list.
     */
    public SchemeSelectionSensorActivity() {
        mListItems = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;
        mBLEProperties = new BLEProperties();
        mMainProperty = mBLEProperties.getProperty("cSchemeData");
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        mRecyclerView = findViewById(R.id.recyclerView);

        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        int sensorIndex = getIntent().getIntExtra("sensorIndex", 0);
        // Bit offset of the edited field: 0, 3 or 6 for indexes 0, 1 and 2. A missing extra gives
        // field 0.
        mPtIndex = sensorIndex * 3;

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setText(R.string.save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole value is written, so the other fields carry the bits last read from
                // the device.
                globalAssistant.writeData(mMainProperty, mSaveValue);
                finish();
            }
        });

        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);

        startCommunication();
    }

    private void setTexts() {
        TextView title = findViewById(R.id.titleText);
        TextView subtitle = findViewById(R.id.subtitleText);
        LinearLayout subtitleLL = findViewById(R.id.subtitleLayout);

        title.setText(R.string.service_settings);
        subtitle.setText(R.string.sensor_settings);

        subtitleLL.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        pt1Item = setCheckListItem(getString(R.string.sensor_number_0), "PT1");
        pt2Item = setCheckListItem(getString(R.string.sensor_number_1), "PT2");
        pt3Item = setCheckListItem(getString(R.string.sensor_number_2), "PT3");

        // Called once, after all three items have been added to the shared list.
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setCheckListItem(String text, String itemType) {
        ListItem item = new ListItem(4);
        item.setMainText(text);
        item.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // setSwitchValue calls setChecked, which fires this listener too; the
                        // isPressed check limits the reaction to user taps, so changes made in
                        // code don't stop polling or recurse.
                        if (buttonView.isPressed()) {
                            // Stopping here keeps a later cSchemeData broadcast from resetting the
                            // switches before save; polling restarts only through onResume.
                            globalAssistant.stopGettingProperties();
                            mSaveButton.setVisibility(View.VISIBLE);
                            switch (itemType) {
                                case "PT1":
                                    setSwitchValue(pt2Item, false);
                                    setSwitchValue(pt3Item, false);
                                    // Runs after the other switches are cleared, so at most one
                                    // switch reads true when the field is rebuilt. If the user
                                    // unchecks the only checked switch, none is true and the field
                                    // keeps its previous bits.
                                    saveSensorValues();
                                    break;
                                case "PT2":
                                    setSwitchValue(pt1Item, false);
                                    setSwitchValue(pt3Item, false);
                                    saveSensorValues();
                                    break;
                                case "PT3":
                                    setSwitchValue(pt1Item, false);
                                    setSwitchValue(pt2Item, false);
                                    saveSensorValues();
                                    break;
                            }
                        }
                    }
                }
        );

        mListItems.add(item);

        return item;
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent data) {
        if (data.hasExtra("value") && data.hasExtra("propertyKey")) {
            String propertyKey = data.getStringExtra("propertyKey");
            int value = data.getIntExtra("value", 0);

            switch (propertyKey) {
                case "cSchemeData":
                    setSensorStatuses(value);
                    break;
            }
        }
    }

    private void setSwitchValue(ListItem listItem, Boolean value) {
        View view = listItem.getView();
        // The item has no view while its row isn't bound, and then the change is skipped.
        if (view == null) return;

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null) return;

        switchCompat.setChecked(value);
    }

    private Boolean getSwitchValue(ListItem listItem) {
        View view = listItem.getView();
        // An item without a bound view or switch counts as unchecked.
        if (view == null) return false;

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null) return false;

        return switchCompat.isChecked();
    }

    private void setSensorStatuses(int value) {
        boolean[] bitsArray = new boolean[16];
        for (int i = bitsArray.length - 1; i >= 0; i--) {
            bitsArray[i] = (value & (1 << i)) != 0;
        }

        // Kept so saveSensorValues can rebuild the full value with only this screen's field
        // changed.
        mBitsArray = bitsArray;
        mSaveValue = value;

        // Uses the same field codes as the main scheme screen; any other code leaves the switches
        // as they are. Example: sensorIndex 2 (mPtIndex 6) with bits 6 and 7 set and bit 8 clear
        // checks PT3.
        if (!bitsArray[mPtIndex + 2] && !bitsArray[mPtIndex + 1] && bitsArray[mPtIndex]) { // PT1
            setSwitchValue(pt1Item, true);
            setSwitchValue(pt2Item, false);
            setSwitchValue(pt3Item, false);
        } else if (!bitsArray[mPtIndex + 2] && bitsArray[mPtIndex + 1] && !bitsArray[mPtIndex]) { // PT2
            setSwitchValue(pt1Item, false);
            setSwitchValue(pt2Item, true);
            setSwitchValue(pt3Item, false);
        } else if (!bitsArray[mPtIndex + 2] && bitsArray[mPtIndex + 1] && bitsArray[mPtIndex]) { // PT3
            setSwitchValue(pt1Item, false);
            setSwitchValue(pt2Item, false);
            setSwitchValue(pt3Item, true);
        }
    }

    /**
     * Encodes the chosen sensor into the field, with the lowest bit at mPtIndex: PT1 is 001, PT2
     * 010, PT3 011. For example, sensorIndex 1 with PT3 sets bits 3 and 4 and clears bit 5.
     */
    private void saveSensorValues() {
        // Aliases mBitsArray, so edits stay in place between presses and apply to later
        // recomputations.
        boolean[] valuesArray = mBitsArray;
        if (getSwitchValue(pt1Item)) {
            valuesArray[mPtIndex] = true;
            valuesArray[mPtIndex + 1] = false;
            valuesArray[mPtIndex + 2] = false;
        }

        if (getSwitchValue(pt2Item)) {
            valuesArray[mPtIndex] = false;
            valuesArray[mPtIndex + 1] = true;
            valuesArray[mPtIndex + 2] = false;
        }

        if (getSwitchValue(pt3Item)) {
            valuesArray[mPtIndex] = true;
            valuesArray[mPtIndex + 1] = true;
            valuesArray[mPtIndex + 2] = false;
        }

        // The copy is reversed so index 0 holds bit 15 and the last index holds bit 0, putting the
        // highest bit first for the conversion.
        boolean[] valuesReversed = new boolean[valuesArray.length];

        int i = 0;
        for (int z = valuesArray.length - 1; z >= 0; z--) {
            valuesReversed[i] = valuesArray[z];
            i++;
        }

        mSaveValue = mUtils.getIntegerFromBitsArray(valuesReversed);
    }
}
