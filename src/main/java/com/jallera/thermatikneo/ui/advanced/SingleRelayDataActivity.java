/*
 * Shows the advanced settings of one relay as a list whose rows depend on the relay's function
 * code, and keeps each row's value text current from device reads. onCreate builds the rows and
 * two maps keyed by property name. onResume registers the data receiver and asks the application
 * object to poll the properties in mProperties. onPause stops polling and unregisters. Each
 * incoming broadcast is matched by its property key to a row, formatted through that row's
 * InputItem and shown, and tapping a row opens either the numeric editor or the selection screen
 * for that property.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.OnListClickListener;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SingleRelayDataActivity extends AppCompatActivity {
    private GlobalAssistant globalAssistant;
    private Activity mActivity;
    private RecyclerView mRecyclerView;

    /**
     * Function code from the starting intent. Only 2 to 5 produce rows; any other code, including
     * the default 0, leaves the list empty and mProperties null.
     */
    private int mRelayFunction;
    private int mRelayNumber;

    /**
     * Rows in display order, shared with mListAdapter, so changes show only after
     * notifyDataSetChanged.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Both maps are keyed by property name, such as "_RelaySetTemp2" for relay 2, and are filled
     * together in setListItem so dataReceived can find both the input definition and the row for
     * one key.
     */
    private HashMap<String, InputItem> mHashOptionItems = new HashMap<>();
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();

    private TextView mSaveButton;
    private ListAdapter mListAdapter;
    private Utils mUtils;

    private IntentFilter mGattIntentFilter;
    /**
     * Property names to poll, set by whichever set...Items method matches the function code; it
     * must be filled before onResume calls startCommunication.
     */
    private String[] mProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = ((GlobalAssistant) getApplicationContext());
        mUtils = new Utils();
        mActivity = this;

        mRelayFunction = getIntent().getIntExtra("relayFunction", 0);
        mRelayNumber = getIntent().getIntExtra("relayNumber", 1);

        // Relay numbers outside 1 to 3 fall back to 1, so every numbered property name built below
        // ends in 1, 2 or 3; for example, relayNumber 7 gives "_RelaySetTemp1".
        if (mRelayNumber < 1 || mRelayNumber > 3)
            mRelayNumber = 1;

        // Only broadcasts with this action reach dataReceived, and only while the filter is
        // registered between onResume and onPause.
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(llm);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValue();
            }
        });

        setTexts();
        // Rows must exist before the first resume so startCommunication polls their properties and
        // dataReceived finds them in the maps.
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.stopGettingProperties();
        // Unregistering here pairs with the registration in onResume, so the receiver is active
        // only while this screen is in front.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // The permission argument limits senders to those holding
        // BLEConnector.RECEIVER_PERMISSION. Registering before polling starts lets the first
        // replies land here.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        startCommunication();
    }

    private void saveValue() {
        mSaveButton.setVisibility(View.GONE);
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(getString(R.string.relay) + " " + mRelayNumber);
        subtitleText.setText(R.string.advanced_settings);

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // Items depend on the relay function code
        switch (mRelayFunction) {
            case 2:
            case 3:
                setThermostatItems();
                break;
            case 4:
                setDifferentialThermostatItems();
                break;
            case 5:
                setTimerItems();
                break;
        }
        // Refreshes once after all rows are added; for an unmatched function code it refreshes an
        // empty list.
        mListAdapter.notifyDataSetChanged();
    }

    private void setThermostatItems() {
        //Temperature threshold
        setListItem(new InputItem("_RelaySetTemp" + mRelayNumber, 0,
                getString(R.string.temperature_treshold), getString(R.string.enter_number)));

        //Hysteresis
        setListItem(new InputItem("_RelayHyst" + mRelayNumber, 3,
                getString(R.string.hysteresis), getString(R.string.enter_number)));

        //Name of sensor
        setListItem(new InputItem("_RelaySensor" + mRelayNumber, 1,
                getString(R.string.name_of_sensor), getString(R.string.advanced_settings),
                "sensor_number_"));

        //Set properties
        mProperties = new String[]{
                "_RelaySetTemp" + mRelayNumber,
                "_RelayHyst" + mRelayNumber,
                "_RelaySensor" + mRelayNumber,
        };
    }

    /**
     * Six rows: two sensor selections (type 1), then four numeric values. The delta-t hysteresis
     * and alarm threshold keys carry no relay number, so every relay shares those two properties.
     */
    private void setDifferentialThermostatItems() {
        //Fireplace sensor
        setListItem(new InputItem("_RelaySensor" + mRelayNumber, 1,
                getString(R.string.fireplace_sensor_number), getString(R.string.advanced_settings),
                "sensor_number_"));

        //Buffer sensor
        setListItem(new InputItem("_RelayBuffSensor" + mRelayNumber, 1,
                getString(R.string.buffer_sensor_number), getString(R.string.advanced_settings),
                "sensor_number_"));

        //Temperature threshold
        setListItem(new InputItem("_RelaySetTemp" + mRelayNumber, 0,
                getString(R.string.temperature_treshold), getString(R.string.enter_number)));

        //Hysteresis
        setListItem(new InputItem("_RelayHyst" + mRelayNumber, 3,
                getString(R.string.hysteresis), getString(R.string.enter_number)));

        //Delta t hysteresis
        setListItem(new InputItem("_RelayHystDT", 2,
                getString(R.string.hysteresis_delta_t), getString(R.string.enter_number)));

        //Over heat protection
        setListItem(new InputItem("_RelayAlarmTemp", 0,
                getString(R.string.alarm_treshold), getString(R.string.enter_number)));

        //Set properties
        mProperties = new String[]{
                "_RelaySensor" + mRelayNumber,
                "_RelayBuffSensor" + mRelayNumber,
                "_RelaySetTemp" + mRelayNumber,
                "_RelayHyst" + mRelayNumber,
                "_RelayHystDT",
                "_RelayAlarmTemp",
        };
    }

    /**
     * A timer relay has a single numeric row of type 4.
     */
    private void setTimerItems() {
        //Timer duration
        setListItem(new InputItem("_RelayTime" + mRelayNumber, 4,
                getString(R.string.timer_duration), getString(R.string.enter_number)));

        //Set properties
        mProperties = new String[]{
                "_RelayTime" + mRelayNumber,
        };
    }

    /**
     * Wraps one InputItem in a row that shows "- - -" until dataReceived supplies a value, then
     * records the item in both maps. A second item with the same property name would add another
     * row but replace the first in the maps, so only the newer row would get updates.
     */
    private void setListItem(final InputItem inputItem) {
        ListItem listItem = new ListItem(2);
        listItem.setMainText("- - -");
        listItem.setDescription(inputItem.getTitle());
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem listItem) {
                Intent intent;
                // Type 1 is a selection, the others are numeric values
                switch (inputItem.getType()) {
                    case 0:
                    case 3:
                    case 2:
                    case 4:
                        // Types 0, 2, 3 and 4 open the four-digit editor; a type not listed here
                        // makes the tap do nothing.
                        intent = new Intent(mActivity, SingleValueActivity.class);
                        intent.putExtra("inputItem", inputItem);
                        mActivity.startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(mActivity, SingleSelectionActivity.class);
                        intent.putExtra("inputItem", inputItem);
                        // No minChoice is sent, so SingleSelectionActivity uses 0 and offers
                        // choices 0 to 4. Each choice appears only if a string named prefix plus
                        // number exists, such as "sensor_number_3".
                        intent.putExtra("maxChoice", 4);
                        mActivity.startActivity(intent);
                        break;
                }
            }
        });
        mListItems.add(listItem);
        mHashOptionItems.put(inputItem.getPropertyName(), inputItem);
        mHashListItems.put(inputItem.getPropertyName(), listItem);
    }

    private void startCommunication() {
        // Replaces the polled set with this screen's keys; mProperties is null when the function
        // code matched no case.
        globalAssistant.setCurrentProperties(mProperties);
        globalAssistant.startGettingProperties();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private void dataReceived(Intent intent) {
        // Broadcasts missing either extra are ignored.
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey"))
            return;

        String propertyKey = intent.getStringExtra("propertyKey");
        InputItem inputItem = mHashOptionItems.get(propertyKey);
        ListItem listItem = mHashListItems.get(propertyKey);
        // Keys for properties not shown on this screen have no map entry and are skipped.
        if (inputItem == null || listItem == null)
            return;

        int value = intent.getIntExtra("value", 0);
        // The InputItem turns the raw integer into display text, then the whole list is refreshed.
        listItem.setMainText(inputItem.formatValue(mActivity, value));
        mListAdapter.notifyDataSetChanged();
    }
}
