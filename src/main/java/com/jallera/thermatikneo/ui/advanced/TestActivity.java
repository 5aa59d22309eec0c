/*
 * Runs a test mode on the connected BLE device: three relays are driven through bits of the cTest
 * property, a switch triggers a controller reset, and a seek bar sets the air slider. onCreate
 * builds the rows and writes TEST_ACTIVE; onResume registers for ACTION_DATA_AVAILABLE broadcasts
 * and starts polling PROPERTIES, and onPause undoes both. dataReceived mirrors polled values into
 * the rows, while user touches stop polling and write new values. onDestroy writes 0 to cTest and
 * writes back the first auto/manual and slider readings if the current values differ from them.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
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

public class TestActivity extends AppCompatActivity {

    private static final String MAIN_PROPERTY = "cTest";
    /**
     * cTest bit layout: bit 0 keeps test mode on and bits 1 to 3 drive relays 1 to 3, so test mode
     * with relays 1 and 3 on is 0b1011 = 11.
     */
    private static final int TEST_ACTIVE = 0b00000001;
    private static final int TEST_RELAY_1 = 0b00000010;
    private static final int TEST_RELAY_2 = 0b00000100;
    private static final int TEST_RELAY_3 = 0b00001000;
    /**
     * Milliseconds, 6000, before the reset switch is unchecked again after a reset is sent.
     */
    private static final int CONTROLLER_RESET_TIME = 6 * 1000;
    private static final String CONTROLLER_RESET_PROPERTY = "cControllerReset";
    private static final String AUTO_MANUAL_PROPERTY = "cAirSliderAutoManual";
    private static final String SLIDER_PROPERTY = "cAirSlider";

    private BLEProperty mMainProperty;
    private BLEProperty mResetControllerProperty;
    private BLEProperty mAutoManualProperty;
    private BLEProperty mSliderProperty;
    private BLEProperties mBLEProperties;
    private Activity mActivity;
    private List<ListItem> mListItems = new ArrayList<>();
    private Utils mUtils;
    private GlobalAssistant globalAssistant;

    private ListAdapter mListAdapter;
    private RecyclerView mRecyclerView;

    private IntentFilter mGattIntentFilter;
    /**
     * The property keys polled while this screen is resumed; dataReceived handles each of them.
     */
    private static final String[] PROPERTIES = {MAIN_PROPERTY, CONTROLLER_RESET_PROPERTY,
            SLIDER_PROPERTY, AUTO_MANUAL_PROPERTY};
    private static final String TYPE_CONTROLLER = "typeController";
    private static final String TYPE_RELAY = "typeRelay";

    /**
     * Row references are kept so their switch and seek bar views can be read and set by row.
     */
    private ListItem mTestRelay1, mTestRelay2, mTestRelay3, mControllerReset, mProgressItem;
    private Handler mHandler;

    /**
     * -1 means no reading yet. The initial fields keep the first value the device reports so
     * onDestroy can write it back.
     */
    private int mAutoManualInitialValue = -1;
    private int mSliderInitialValue = -1;
    private int mAutoManualValue = -1;
    private int mSliderValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mHandler = new Handler();
        mActivity = TestActivity.this;
        mBLEProperties = new BLEProperties();
        mMainProperty = mBLEProperties.getProperty(MAIN_PROPERTY);
        mResetControllerProperty = mBLEProperties.getProperty(CONTROLLER_RESET_PROPERTY);
        mSliderProperty = mBLEProperties.getProperty(SLIDER_PROPERTY);
        mAutoManualProperty = mBLEProperties.getProperty(AUTO_MANUAL_PROPERTY);
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        setTexts();

        setListItems();

        mUtils.setBackListener(TestActivity.this);
        mUtils.setMenuClickListeners(TestActivity.this);

        // Starts test mode with every relay bit clear.
        globalAssistant.writeData(mMainProperty, TEST_ACTIVE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // screen is in front.
        unregisterReceiver(mGattUpdateReceiver);
        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        globalAssistant.writeData(mMainProperty, 0);

        // If no reading ever arrived, both fields are still -1 and nothing is written. Example: a
        // first reading of 0 sets the initial value to 0 and the current value to 1 in
        // dataReceived, so 0 is written back here.
        if (mAutoManualInitialValue != mAutoManualValue) {
            globalAssistant.writeData(mAutoManualProperty, mAutoManualInitialValue);
        }

        // The first reading sets both fields to the same value, so they differ only after a drag
        // or a later changed reading.
        if (mSliderInitialValue != mSliderValue) {
            globalAssistant.writeData(mSliderProperty, mSliderInitialValue);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(TestActivity.this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        startCommunication();
    }

    private void saveRelayTestValues() {
        // Starts from TEST_ACTIVE so the write keeps test mode on, then ORs in one bit per checked
        // relay. A row with no view counts as unchecked.
        int newValue = TEST_ACTIVE;

        if (getSwitchValue(mTestRelay1)) {
            newValue |= TEST_RELAY_1;
        }

        if (getSwitchValue(mTestRelay2)) {
            newValue |= TEST_RELAY_2;
        }

        if (getSwitchValue(mTestRelay3)) {
            newValue |= TEST_RELAY_3;
        }

        globalAssistant.writeData(mMainProperty, newValue);
    }

    private void saveSliderValue() {
        // When the slider row has no view, nothing is read or written.
        final View view = mProgressItem.getView();

        if (view == null) {
            return;
        }

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        if (seekBar == null) {
            return;
        }

        mSliderValue = seekBar.getProgress();
        globalAssistant.writeData(mSliderProperty, mSliderValue);
    }

    private void saveControllerResetValue() {
        final View view = mControllerReset.getView();

        if (view == null) {
            return;
        }

        final SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);

        if (switchCompat == null) {
            return;
        }

        // Only turning the switch on sends a reset. The delayed uncheck is made in code, so
        // isPressed is false and the checked-change listener writes nothing.
        if (switchCompat.isChecked()) {
            globalAssistant.writeData(mResetControllerProperty, 0xaa);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchCompat.setChecked(false);
                }
            }, CONTROLLER_RESET_TIME);
        }
    }

    private void setTexts() {
        TextView title = findViewById(R.id.titleText);
        TextView subtitle = findViewById(R.id.subtitleText);
        LinearLayout layout = findViewById(R.id.subtitleLayout);

        title.setText(R.string.test);
        subtitle.setText(R.string.advanced_settings);
        layout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        mTestRelay1 = setCheckListItem(getString(R.string.relay) + " 1", TYPE_RELAY);
        mTestRelay2 = setCheckListItem(getString(R.string.relay) + " 2", TYPE_RELAY);
        mTestRelay3 = setCheckListItem(getString(R.string.relay) + " 3", TYPE_RELAY);
        mControllerReset = setCheckListItem(getString(R.string.controller_reset), TYPE_CONTROLLER);

        // Until the device reports a value, the row shows the "--%" placeholder and the level-0
        // icon.
        mProgressItem = new ListItem(3);
        mProgressItem.setMainText("--%");
        mProgressItem.setMainIcon(ContextCompat.getDrawable(TestActivity.this, R.drawable.ic_air_slider_0));
        mProgressItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress in dataReceived alike, so the label and
                // icon follow both.
                final View view = mProgressItem.getView();

                if (view == null) {
                    return;
                }

                TextView mainText = view.findViewById(R.id.mainText);
                if (mainText != null) {
                    mainText.setText(progress + "%");
                }

                setSliderIcon(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops while the finger is on the bar and is started again only by
                // startCommunication on the next onResume.
                globalAssistant.stopGettingProperties();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the position at release is written, one write per drag.
                saveSliderValue();
            }
        });
        mListItems.add(mProgressItem);

        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setCheckListItem(String title, final String itemType) {
        ListItem listItem = new ListItem(4);
        listItem.setMainText(title);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out changes made in code by setSwitchValue and by the delayed
                // reset, so only taps write to the device.
                if (buttonView.isPressed()) {
                    globalAssistant.stopGettingProperties();

                    // A relay tap rebuilds the whole cTest mask from all three switches rather
                    // than flipping one bit.
                    switch (itemType) {
                        case TYPE_RELAY:
                            saveRelayTestValues();
                            break;
                        case TYPE_CONTROLLER:
                            saveControllerResetValue();
                            break;
                    }
                }
            }
        });
        mListItems.add(listItem);
        return listItem;
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        // Both extras must be present, so the default of 0 is never what gets used.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);

            switch (propertyKey) {
                case MAIN_PROPERTY:
                    // Each relay bit sets its own switch; the TEST_ACTIVE bit is not shown.
                    if ((value & TEST_RELAY_1) == TEST_RELAY_1) {
                        setSwitchValue(mTestRelay1, true);
                    } else {
                        setSwitchValue(mTestRelay1, false);
                    }

                    if ((value & TEST_RELAY_2) == TEST_RELAY_2) {
                        setSwitchValue(mTestRelay2, true);
                    } else {
                        setSwitchValue(mTestRelay2, false);
                    }

                    if ((value & TEST_RELAY_3) == TEST_RELAY_3) {
                        setSwitchValue(mTestRelay3, true);
                    } else {
                        setSwitchValue(mTestRelay3, false);
                    }
                    break;
                case CONTROLLER_RESET_PROPERTY:
                    // Any reading of the reset property unchecks the reset switch.
                    setSwitchValue(mControllerReset, false);
                    break;
                case AUTO_MANUAL_PROPERTY:
                    if (mAutoManualInitialValue < 0) {
                        mAutoManualInitialValue = value;
                    }

                    // When a reading differs from the last value written, 1 is written. Example: a
                    // first reading of 0 differs from -1, so 1 is stored and written; a later
                    // reading of 1 matches and writes nothing.
                    if (mAutoManualValue != value) {
                        mAutoManualValue = 1;
                        globalAssistant.writeData(mAutoManualProperty, mAutoManualValue);
                    }
                    break;
                case SLIDER_PROPERTY:
                    if (mSliderInitialValue < 0) {
                        mSliderInitialValue = value;
                    }

                    // The icon is refreshed on every reading, even when the value has not changed.
                    setSliderIcon(value);

                    if (mSliderValue != value) {
                        mSliderValue = value;
                        final View view = mProgressItem.getView();

                        if (view == null) {
                            // Leaves dataReceived entirely. mSliderValue is already updated, so a
                            // later identical reading does not repeat the view update.
                            return;
                        }

                        SeekBar seekBar = view.findViewById(R.id.seekBar);
                        if (seekBar != null) {
                            seekBar.setProgress(mSliderValue);
                        }

                        TextView mainText = view.findViewById(R.id.mainText);
                        if (mainText != null) {
                            mainText.setText(mSliderValue + "%");
                        }
                    }
                    break;
            }
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private void setSliderIcon(int value) {
        int iconResource;

        // Thresholds: 80 gives level 3, 60 gives level 2, and 10 gives level 1. The level-0 icon
        // appears only as the row's starting icon.
        if (value >= 75) iconResource = R.drawable.ic_air_slider_3;
        else if (value >= 50) iconResource = R.drawable.ic_air_slider_2;
        else iconResource = R.drawable.ic_air_slider_1;

        final View view = mProgressItem.getView();

        if (view == null) {
            return;
        }

        ImageView sliderIcon = view.findViewById(R.id.mainIcon);
        if (sliderIcon == null) {
            return;
        }

        // The theme-aware getDrawable overload exists from API 21; older versions use the overload
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sliderIcon.setImageDrawable(getResources().getDrawable(iconResource, mActivity.getTheme()));
        } else {
            sliderIcon.setImageDrawable(getResources().getDrawable(iconResource));
        }
    }

    /**
     * Does nothing when the row has no view or the view has no switch.
     */
    private void setSwitchValue(ListItem listItem, Boolean state) {
        final View view = listItem.getView();

        if (view == null) {
            return;
        }

        final SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);

        if (switchCompat == null) {
            return;
        }

        switchCompat.setChecked(state);
    }

    /**
     * Reports false when the row has no view or no switch.
     */
    private Boolean getSwitchValue(ListItem listItem) {
        final View view = listItem.getView();

        if (view == null) {
            return false;
        }

        final SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);

        if (switchCompat == null) {
            return false;
        }

        return switchCompat.isChecked();
    }
}
