/*
 * Lets the user pick one mode for a single door switch from four mutually exclusive switch rows,
 * modes 0 to 3. The switch number from the launching intent turns "DoorSwMode" into the full
 * property key, which is polled while the screen is resumed. A device reply checks the matching
 * row. A user tap checks the tapped row, unchecks the rest and stops polling, so later replies
 * cannot override the pick. Save writes the selected mode through GlobalAssistant and closes the
 * screen.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.annotation.SuppressLint;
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

public class SingleDoorSwitchActivity extends AppCompatActivity {

    /**
     * The suffix is added in onCreate; for example, switch number 2 gives "DoorSwMode2". Replies
     * are compared against the suffixed key.
     */
    private String mMainProperty = "DoorSwMode";
    private String[] mProperties;
    private BLEProperty mModeProperty;

    /**
     * setListItems loops up to and including this value, so the list has four rows, 0 to 3.
     */
    private static final int MAX_CHOICE = 3;

    private RecyclerView mRecyclerView;
    /**
     * A row's list index equals its mode value; dataReceived and the tap handler both depend on
     * that.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private ListAdapter mListAdapter;
    private TextView mSaveButton;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    private IntentFilter mGattIntentFilter;

    /**
     * Defaults to 0 when the intent lacks "switchNumber", which gives the key "DoorSwMode0".
     */
    private int mSwitchNumber=0;
    /**
     * Save stays hidden until a reply or a tap sets this.
     */
    private int mSelectedMode=0;

    /***
     * Initialization
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        BLEProperties bleProperties = new BLEProperties();
        mSwitchNumber = getIntent().getIntExtra("switchNumber", 0);
        // This must run before mProperties and mModeProperty are built, because both use the full
        // key.
        mMainProperty = mMainProperty + mSwitchNumber;
        mProperties = new String[]{ mMainProperty };
        // The property object that saveValue passes to writeData; it is looked up by the same
        // suffixed key.
        mModeProperty = bleProperties.getProperty(mMainProperty);
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(llm);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveValue();
            }
        });
        // Save shows once the device's value or the user's pick is known, so no default is
        // written over the real setting.
        mSaveButton.setVisibility(View.GONE);

        setTexts();
        setListItems();
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /*
        * Stop Getting data from device by BLE
        */
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
        * Save current activity for BLE global service
        */
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        startCommunication();
    }

    /**
     * Handles data received from the device.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    /**
     * Save Value
     */
    private void saveValue(){
        mSaveButton.setVisibility(View.GONE);
        // Writes whichever came last, the device's reported mode or the user's tapped row.
        globalAssistant.writeData(this.mModeProperty, mSelectedMode);
        // The screen closes right after the write is requested.
        finish();
    }

    /**
     * Set header texts
     */
    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // The %d uses the default locale, so the number's digits follow the device language.
        titleText.setText(String.format("%s %d", getResources().getString(R.string.switch_title), mSwitchNumber));
        subtitleText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Load list items
     */
    private void setListItems() {
        // The bound is inclusive: 0..3 creates four rows.
        for (int i = 0; i <= MAX_CHOICE; i++) {
            setSwitchListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Set List Item Switch
     *
     * @param listItemNumber int
     * @return ListItem listItem
     */
    private ListItem setSwitchListItem(final int listItemNumber) {
        // Each mode index needs a doorswitch_mode_N string resource; getString throws if the name
        // is missing.
        @SuppressLint("DiscouragedApi") String modeString = getString(getResources().getIdentifier("doorswitch_mode_" + listItemNumber, "string", this.getPackageName()));
        ListItem listItem = new ListItem(4);
        listItem.setMainText(modeString);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only during a user touch. Checks set in code by setSwitchValue
                // are therefore ignored here, and replies cannot trigger this branch.
                if (buttonView.isPressed()) {
                    mSelectedMode = listItemNumber;
                    mSaveButton.setVisibility(View.VISIBLE);
                    // Clears every row except the tapped one to keep a single choice. Stopping the
                    // poll after this keeps the pick from being replaced by the next device reply.
                    for (int i = 0; i < mListItems.size(); i++) {
                        if (i != listItemNumber)
                            setSwitchValue(mListItems.get(i), false);
                    }
                    /*
                     * Stop getting data from device
                     */
                    globalAssistant.stopGettingProperties();
                }
            }
        });
        // Rows are created in ascending order on an empty list, so index equals size and this is
        // an append. Adding out of order would throw IndexOutOfBoundsException.
        mListItems.add(listItemNumber, listItem);
        return listItem;
    }

    /**
     * Start communication
     */
    private void startCommunication() {
        /*
        * Set properties for requests
        */
        globalAssistant.setCurrentProperties(mProperties);
        /*
        * Start getting data from service
        */
        globalAssistant.startGettingProperties();
    }

    /**
     * Save received data
     *
     * @param intent intent
     */
    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyName = intent.getStringExtra("propertyKey");
            // Replies for any other key, including another switch's key, are ignored.
            if (!propertyName.equals(mMainProperty))
                return;
            int value = intent.getIntExtra("value", 0);
            // The check uses the list size, four rows, so for example value 4 or -1 is dropped and
            // the selection stays as it was.
            if (value < 0 || value >= mListItems.size() )
                return;
            mSelectedMode = value;
            mSaveButton.setVisibility(View.VISIBLE);
            for (int i = 0; i < mListItems.size(); i++) {
                // Checks exactly one row; for example, value 2 checks row 2 and clears rows 0, 1
                // and 3.
                setSwitchValue(mListItems.get(i), i == mSelectedMode);
            }
        }
    }

    /**
     * Set switch value
     *
     * @param switchItem ListItem
     * @param value boolean
     */
    private void setSwitchValue(ListItem switchItem, Boolean value) {
        // A row with no view yet is skipped, so its switch is not updated by this call.
        View view = switchItem.getView();
        if (view == null) {
            return;
        }
        SwitchCompat switchCp = view.findViewById(R.id.switchCompat);
        if (switchCp == null) {
            return;
        }
        switchCp.setChecked(value);
    }
}
