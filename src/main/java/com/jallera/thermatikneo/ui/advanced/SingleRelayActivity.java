/*
 * Lets the user choose one function, 0 to 6, for a single relay. The relay number from the intent
 * builds the key "_RelayFunct" plus N, the same keys RelaysActivity lists. The key is polled while
 * the screen is resumed. Device replies and user taps both set mSelectedFunction and keep exactly
 * one switch row checked. A tap also stops polling. Save writes the function, then either closes
 * the screen or opens SingleRelayDataActivity to configure the chosen function.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.annotation.SuppressLint;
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

public class SingleRelayActivity extends AppCompatActivity {

    /**
     * Suffixed in onCreate; for example, relay 1 gives "_RelayFunct1", matching RELAY1_PROPERTY in
     * RelaysActivity.
     */
    private String mMainProperty = "_RelayFunct";
    private String[] mProperties;
    private BLEProperty mFunctProperty;

    /**
     * Rows 0..6 inclusive, seven in all, each labelled from relay_function_N.
     */
    private static final int MAX_CHOICE = 6;

    private RecyclerView mRecyclerView;
    /**
     * A row's list index equals its function value; replies and taps rely on this.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private ListAdapter mListAdapter;
    private TextView mSaveButton;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    /**
     * Used as the context when saveValue opens SingleRelayDataActivity.
     */
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;

    /**
     * Passed in by RelaysActivity as 1 to 3; 0 if the extra is missing.
     */
    private int mRelayNumber=0;
    /**
     * Written by saveValue; it holds the last device reply or the last tapped row.
     */
    private int mSelectedFunction=0;

    /***
     * Initialization
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;
        BLEProperties bleProperties = new BLEProperties();
        mRelayNumber = getIntent().getIntExtra("relayNumber", 0);
        mMainProperty = mMainProperty + mRelayNumber;
        mProperties = new String[]{ mMainProperty };
        // This property object is what writeData receives when the user saves.
        mFunctProperty = bleProperties.getProperty(mMainProperty);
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
        // The value is written before the branch, so both paths send it to the device.
        globalAssistant.writeData(this.mFunctProperty, mSelectedFunction);
        // Functions 0, 1 and 6 need no further settings, so the screen simply closes. Every other
        // value, 2 to 5, opens the data screen.
        switch (mSelectedFunction){
            case 0:
            case 1:
            case 6:
                finish();
                break;
            // This branch does not call finish. When the screen was started with
            // FLAG_ACTIVITY_NO_HISTORY, as RelaysActivity does, Android drops it once the new
            // screen covers it.
            default:
                //Open data settings for the new function
                Intent intent = new Intent(mActivity, SingleRelayDataActivity.class);
                // Both extras carry the relay number and the function just written, for example
                // relay 2 with function 3.
                intent.putExtra("relayNumber", mRelayNumber);
                intent.putExtra("relayFunction", mSelectedFunction);
                mActivity.startActivity(intent);
                break;
        }
    }

    /**
     * Set header texts
     */
    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // For example, relay 3 shows the relay string followed by " 3".
        titleText.setText(getString(R.string.relay) + " " + mRelayNumber);
        subtitleText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Load list items
     */
    private void setListItems() {

        // The inclusive bound creates seven rows, 0 to 6.
        for (int i = 0; i <= MAX_CHOICE; i++) {
            setRelayListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Set List Item Switch
     *
     * @param listItemNumber int
     * @return ListItem listItem
     */
    private ListItem setRelayListItem(final int listItemNumber) {
        // A missing relay_function_N resource would make getString throw while the list is being
        // built.
        @SuppressLint("DiscouragedApi") String functionString = getString(getResources().getIdentifier("relay_function_" + listItemNumber, "string", this.getPackageName()));
        ListItem listItem = new ListItem(4);
        listItem.setMainText(functionString);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only real touches pass isPressed; switches checked by setSwitchValue do not
                // re-enter this branch.
                if (buttonView.isPressed()) {
                    mSelectedFunction = listItemNumber;
                    mSaveButton.setVisibility(View.VISIBLE);
                    // Unchecks the other rows, then halts polling so a later reply cannot undo the
                    // user's choice.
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

        // Ascending creation on an empty list makes this index equal the current size, so each row
        // is appended at its function's position.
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
            // Ignores replies for other relays' keys.
            if (!propertyName.equals(mMainProperty))
                return;
            int value = intent.getIntExtra("value", 0);
            // Values outside 0..6, such as 7, are dropped and the current selection is kept.
            if (value < 0 || value >= mListItems.size() )
                return;
            mSelectedFunction = value;
            mSaveButton.setVisibility(View.VISIBLE);
            for (int i = 0; i < mListItems.size(); i++) {
                // Checks only the reported function's row; for example, value 5 checks row 5 and
                // clears the other six.
                setSwitchValue(mListItems.get(i), i == mSelectedFunction);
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
        // Rows without a view yet are skipped, and their switches keep whatever state they later
        // get bound with.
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
