/*
 * Shows one row per relay, three in all, and fills each row's description with that relay's
 * current function as reported by the device over BLE. The shared GlobalAssistant application
 * object polls the three relay keys while the screen is resumed. Replies arrive as data-available
 * broadcasts, and dataReceived routes each one to its row by property key. The value picks a
 * string resource named relay_function_N. Tapping a row opens SingleRelayActivity for that relay.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.OnListClickListener;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RelaysActivity extends AppCompatActivity {

    private static final String RELAY1_PROPERTY = "_RelayFunct1";
    private static final String RELAY2_PROPERTY = "_RelayFunct2";
    private static final String RELAY3_PROPERTY = "_RelayFunct3";

    /**
     * The keys handed to GlobalAssistant on each resume; dataReceived matches replies against the
     * same three constants.
     */
    private static final String[] PROPERTIES = {
            RELAY1_PROPERTY,
            RELAY2_PROPERTY,
            RELAY3_PROPERTY
    };

    /**
     * Highest function value accepted; dataReceived drops anything outside 0..6 before looking up
     * relay_function_N.
     */
    private static final int MAX_CHOICE = 6;

    private RecyclerView mRecyclerView;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;
    /**
     * The adapter is built on this same list, so rows appended here appear once
     * notifyDataSetChanged is called.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private ListAdapter mListAdapter;

    /**
     * List items
     */
    private ListItem mRelay1Item;
    /**
     * Rows are kept in fields so dataReceived can update a description without searching the list.
     */
    private ListItem mRelay2Item;
    private ListItem mRelay3Item;

    /***
     * Initialization
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        // The cast requires the application class to be GlobalAssistant; any other class throws
        // ClassCastException here.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;
        // Only broadcasts with this action reach dataReceived.
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        // The adapter starts on the empty list; setListItems fills it and then notifies.
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(llm);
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
        // Undoes the registration made in onResume; the two must stay paired, since unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
         * Save current activity for BLE global service
         */
        globalAssistant.setActiveActivity(this);
        // The permission argument means Android delivers only broadcasts whose sender holds
        // BLEConnector.RECEIVER_PERMISSION.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        // Polling starts after the receiver is registered, so replies that come back at once are
        // not lost.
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
     * Set header texts
     */
    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.relay_menu);
        subtitleText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Load list items stuff
     * Descriptions show "- - -" until data is received
     */
    private void setListItems() {
        mRelay1Item = setRelayListItem(1);
        mRelay2Item = setRelayListItem(2);
        mRelay3Item = setRelayListItem(3);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Set relay List Item
     *
     * @param relayNumber int
     * @return ListItem listItem
     */
    private ListItem setRelayListItem(final int relayNumber) {
        ListItem listItem = new ListItem(6);
        listItem.setNumber(relayNumber + "");
        listItem.setMainText(getString(R.string.relay) + " " + relayNumber);
        listItem.setDescription("- - -");
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, SingleRelayActivity.class);
                // With NO_HISTORY, the relay screen is dropped from the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // SingleRelayActivity reads this key with a default of 0; here it is always 1, 2
                // or 3.
                intent.putExtra("relayNumber", relayNumber);
                mActivity.startActivity(intent);
            }
        });
        // Rows are appended in the order 1, 2, 3, so they occupy list positions 0 to 2.
        mListItems.add(listItem);
        return listItem;
    }

    /**
     * Start communication
     */
    private void startCommunication() {
        /*
         * Set properties for requests
         */
        globalAssistant.setCurrentProperties(PROPERTIES);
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
        // A broadcast missing either extra is ignored and leaves the descriptions unchanged.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyName = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            // The range check keeps the resource name within relay_function_0 to relay_function_6.
            // A lookup for a missing name returns id 0, and getString then throws
            // Resources.NotFoundException.
            if (value < 0 || value > MAX_CHOICE) {
                return;
            }
            // For example, value 4 builds the name "relay_function_4", which is resolved at run
            // time in this app's package.
            @SuppressLint("DiscouragedApi") String functionString = getString(getResources().getIdentifier("relay_function_" + value, "string", this.getPackageName()));
            // A key that matches none of the three cases changes no row, but the list is still
            // redrawn.
            switch (propertyName) {
                case RELAY1_PROPERTY:
                    mRelay1Item.setDescription(functionString);
                    break;
                case RELAY2_PROPERTY:
                    mRelay2Item.setDescription(functionString);
                    break;
                case RELAY3_PROPERTY:
                    mRelay3Item.setDescription(functionString);
                    break;
            }
            mListAdapter.notifyDataSetChanged();
        }
    }
}
