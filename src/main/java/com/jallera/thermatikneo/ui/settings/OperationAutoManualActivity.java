/*
 * Shows an air slider and an auto/manual switch as list rows and keeps them in sync with two
 * polled BLE properties. onResume registers a broadcast receiver and starts polling through the
 * global assistant. dataReceived copies each incoming value into the matching row. When the user
 * touches either control, polling stops and a save button appears. Saving writes the switch state
 * and, only when the switch is checked, the slider position, then restarts polling so the rows
 * show the device's values again.
 */
package com.jallera.thermatikneo.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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

public class OperationAutoManualActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private Activity mActivity;

    /**
     * Backing list shared with the adapter. Items are appended in setListItems, so the rows appear
     * in insertion order: slider, motor position, switch.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;

    private ListItem mMotorPositionItem, mAutoManualItem, mProgressItem;
    private TextView mSaveButton;

    // BLE
    private BLEProperty mAirSliderProperty, mAutoManualProperty;
    private static final String SLIDER_PROPERTY = "cAirSlider";
    private static final String AUTO_MANUAL_PROPERTY = "cAirSliderAutoManual";
    /**
     * Keys handed to the global assistant on every start of polling; dataReceived matches the
     * incoming "propertyKey" extra against the same two strings.
     */
    private static final String[] PROPERTIES = {SLIDER_PROPERTY, AUTO_MANUAL_PROPERTY};
    private IntentFilter mGattIntentFilter;
    /**
     * Gets every data-available broadcast while the screen is resumed; it is registered in
     * onResume and unregistered in onPause, so those two calls must stay paired.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // Get global assistant and utils
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        // Get activity
        mActivity = this;

        // BLE properties
        BLEProperties properties = new BLEProperties();
        mAirSliderProperty = properties.getProperty(SLIDER_PROPERTY);
        mAutoManualProperty = properties.getProperty(AUTO_MANUAL_PROPERTY);

        // BLE intent filter
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());

        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(this.getApplicationContext(), mListItems);

        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValues();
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

        // Polling is halted together with unregistering, so reads stop for a screen that is no
        // longer in front.
        globalAssistant.stopGettingProperties();

        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(this);

        // Only broadcasts from senders holding BLEConnector.RECEIVER_PERMISSION are delivered.
        // Polling restarts afterwards, which also resumes reads that an unsaved edit had stopped.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);

        startCommunication();
    }

    /**
     * Hides the save button until the user edits the slider or the switch again, and polls the
     * device's values again.
     */
    private void saveValues() {
        mSaveButton.setVisibility(View.GONE);
        saveAutoManualValue();
        // Polling restarts after the writes, so the controls are refreshed from the device instead
        // of keeping the user's values.
        startCommunication();
    }

    private void saveAutoManualValue() {
        View view = mAutoManualItem.getView();
        if (view == null) return;

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null) return;

        // A checked switch is written as 1, an unchecked one as 0.
        int autoManual = switchCompat.isChecked() ? 1 : 0;

        globalAssistant.writeData(mAutoManualProperty, autoManual);

        // With the switch unchecked only the 0 is sent and the slider position is not written.
        if (autoManual == 1) saveSliderValue();
    }

    private void saveSliderValue() {
        View view = mProgressItem.getView();
        if (view == null) return;

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        if (seekBar == null) return;

        // Progress is written unchanged; for example, 40 is sent as 40, the same number
        // dataReceived later shows as "40%".
        int progress = seekBar.getProgress();

        globalAssistant.writeData(mAirSliderProperty, progress);
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.operation_auto_manual);
        subtitleText.setText(R.string.user_settings);

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        mMotorPositionItem = new ListItem(9);
        mMotorPositionItem.setMainText(getString(R.string.operation_motor_position));
        // Placeholder text until the first slider value arrives.
        mMotorPositionItem.setNumber("---%");
        mProgressItem = new ListItem(8);
        mProgressItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for setProgress calls made in dataReceived, so the
                // percentage text follows either source.
                setMotorPosition(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Only a user touch gets here. Polling stops so incoming values cannot move the
                // slider while it is being edited; saving restarts it.
                globalAssistant.stopGettingProperties();
                mSaveButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        mListItems.add(mProgressItem);
        mListItems.add(mMotorPositionItem);
        mAutoManualItem = new ListItem(4);
        mAutoManualItem.setMainText(getString(R.string.operation_auto_manual));
        mAutoManualItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // setChecked calls from dataReceived also fire this listener; the isPressed check
                // limits the stop-and-show-save step to taps by the user.
                if (compoundButton.isPressed()) {
                    globalAssistant.stopGettingProperties();
                    mSaveButton.setVisibility(View.VISIBLE);
                }
            }
        });
        mListItems.add(mAutoManualItem);

        // Needed because the items were added after the adapter was built with the same list.
        mListAdapter.notifyDataSetChanged();
    }

    // BLUETOOTH
    private void startCommunication() {
        // Sets which keys to read before starting. Both onResume and each save go through here.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        // Broadcasts missing either extra are ignored.
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey")) return;

        View view;
        String key = intent.getStringExtra("propertyKey");
        int value = intent.getIntExtra("value", 0);

        switch (key) {
            case AUTO_MANUAL_PROPERTY:
                view = mAutoManualItem.getView();
                if (view == null) return;
                SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
                if (switchCompat == null) return;

                // Any positive value checks the switch; 0 or a negative value unchecks it.
                switchCompat.setChecked(value > 0);
                break;
            case SLIDER_PROPERTY:
                view = mProgressItem.getView();
                // The percentage text is set before the null check, so it still changes when the
                // slider row has no view.
                setMotorPosition(value + "%");

                if (view == null) return;

                SeekBar seekBar = view.findViewById(R.id.seekBar);
                // setProgress also fires onProgressChanged, which writes the same percentage text
                // again.
                if (seekBar != null) seekBar.setProgress(value);

                setSliderIcon(value);
                break;
        }
    }

    private void setSliderIcon(int value) {
        int resource;

        // Values of 75 and up give the third icon, 50 to 74 the second, and anything lower the
        // first; for example, 60 selects ic_air_slider_2.
        if (value >= 75) resource = R.drawable.ic_air_slider_3;
        else if (value >= 50) resource = R.drawable.ic_air_slider_2;
        else resource = R.drawable.ic_air_slider_1;

        View view = mProgressItem.getView();
        if (view == null) return;
        ImageView icon = view.findViewById(R.id.mainIcon);
        if (icon == null) return;
        // On API 21 and later the drawable is resolved against the activity's theme; older
        // versions use the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon.setImageDrawable(getResources().getDrawable(resource, mActivity.getTheme()));
        } else {
            icon.setImageDrawable(getResources().getDrawable(resource));
        }
    }

    private void setMotorPosition(String text) {
        // Nothing is written while the motor position row has no view.
        View view = mMotorPositionItem.getView();
        if (view == null) return;

        TextView numberText = view.findViewById(R.id.numberText);
        numberText.setText(text);
    }
}
