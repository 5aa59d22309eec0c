/*
 * Lists two door switches and shows each one's current mode, as reported by the device while the
 * screen is in the foreground. onResume registers a receiver for data-available broadcasts and
 * asks the shared GlobalAssistant to start getting the two door switch properties; onPause stops
 * that and unregisters the receiver, so the two steps must stay paired. Each broadcast carries a
 * property key and an integer mode, and modes 0 to 5 are turned into a string resource shown as
 * the matching item's description. Tapping an item opens SingleDoorSwitchActivity with that
 * switch's number.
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
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.OnListClickListener;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Door switch menu, with one menu item per door switch
 */

public class DoorSwitchActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;

    private Utils mUtils;

    private static final String DOORSWITCH1_PROPERTY = "DoorSwMode1";
    private static final String DOORSWITCH2_PROPERTY = "DoorSwMode2";
    /**
     * These keys are both the properties requested in startCommunication and the propertyKey
     * values dataReceived compares against.
     */
    private static final String[] PROPERTIES = { DOORSWITCH1_PROPERTY, DOORSWITCH2_PROPERTY };

    /**
     * Kept so the anonymous click listeners can start activities from this screen.
     */
    private Activity mActivity;

    private List<ListItem> mListItems = new ArrayList<>();

    private ListAdapter mListAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Kept so dataReceived can change each switch's description directly instead of searching the
     * list.
     */
    private ListItem mSwitch1Item, mSwitch2Item;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mActivity = this;

        // Built before onResume registers the receiver with it; the action string must match the
        // one the broadcasts are sent with.
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");


        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        // The adapter is created over the still empty list; setListItems adds the items afterwards
        // and then calls notifyDataSetChanged.
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);


        setTexts();
        setListItems();

        // Set listener to back button
        mUtils.setBackListener(this);

        // Set listener to menu request button
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        globalAssistant.stopGettingProperties();
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set this activity as the current active activity
        globalAssistant.setActiveActivity(this);

        // Only broadcasts from senders holding BLEConnector.RECEIVER_PERMISSION are delivered, and
        // the null scheduler runs onReceive on the main thread, which lets dataReceived touch the
        // list items.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);

        // Started after the receiver is registered, so values reported right away are not missed.
        startCommunication();
    }

    private void setTexts(){
        TextView title = findViewById(R.id.titleText);
        TextView subtitle = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        title.setText(R.string.doorswitch_menu);
        subtitle.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems(){
        // The call order fixes the list order, switch 1 above switch 2.
        mSwitch1Item = setSwitchListItem(1);
        mSwitch2Item = setSwitchListItem(2);
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setSwitchListItem(final int switchNumber) {
        ListItem switchItem = new ListItem(2);
        switchItem.setNumber(""+switchNumber);
        // E.g. switch number 2 gives the switch_title string followed by " 2".
        switchItem.setMainText(String.format("%s %d", getResources().getString(R.string.switch_title),switchNumber));
        // Placeholder shown until the first value for this switch arrives.
        switchItem.setDescription("- - -");
        switchItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, SingleDoorSwitchActivity.class);
                // With NO_HISTORY the detail screen is not kept on the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("switchNumber",switchNumber);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(switchItem);
        return switchItem;
    }

    /**
     * Intents and broadcast receiver to manage the services and respective intents
     */


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private IntentFilter mGattIntentFilter;

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent){
        if(intent.hasExtra("value") && intent.hasExtra("propertyKey")){
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            // Only modes 0 to 5 are shown, e.g. value 3 looks up "doorswitch_mode_3"; an
            // out-of-range value is ignored and the previous description stays.
            if(value >= 0 && value <=5) {
                String valueString = getString(getResources().getIdentifier("doorswitch_mode_" + value, "string", getPackageName()));
                // A key other than the two door switch keys changes no item, though the adapter is
                // still refreshed below.
                switch (propertyKey) {
                    case DOORSWITCH1_PROPERTY:
                        mSwitch1Item.setDescription(valueString);
                        break;
                    case DOORSWITCH2_PROPERTY:
                        mSwitch2Item.setDescription(valueString);
                        break;
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
}
