/*
 * Shows the motor type and motor run time as reported by the device, and opens an editor screen
 * for either one when tapped. onResume registers a receiver for data-available broadcasts and asks
 * the shared GlobalAssistant to start getting the two motor properties; onPause stops that and
 * unregisters the receiver, so the two steps must stay paired. Each broadcast with a property key
 * and an integer value updates the main text of the matching item. The type item opens
 * SingleSelectionActivity limited to choices 1 to 2, and the run time item opens
 * SingleValueActivity, each given an InputItem for its property.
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
import java.util.List;

/**
 * Motor menu, with menu items: motor type and motor run time
 */

public class MotorsActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;

    private Utils mUtils;

    private static final String TYPE_PROPERTY = "MotorType";
    private static final String RUN_TIME_PROPERTY = "MotorRunTime";
    /**
     * These keys are both the properties requested in startCommunication and the propertyKey
     * values dataReceived switches on.
     */
    private static final String[] PROPERTIES = { TYPE_PROPERTY, RUN_TIME_PROPERTY };

    /**
     * Kept so the anonymous click listeners can start activities from this screen.
     */
    private Activity mActivity;

    private List<ListItem> mListItems = new ArrayList<>();

    private ListAdapter mListAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Kept so dataReceived can change each item's main text directly.
     */
    private ListItem mTypeItem, mRunTimeItem;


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
        // The adapter is created over the still empty list; setListItems adds both items
        // afterwards and then calls notifyDataSetChanged.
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
        title.setText(R.string.motor_menu);
        subtitle.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems(){

        mTypeItem = new ListItem(2);
        // Here the main text holds the device value and the description holds the label, the
        // reverse of the door switch list.
        mTypeItem.setMainText("- - - ");
        mTypeItem.setDescription(getString(R.string.type));
        mTypeItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                // The "motor_type_" prefix matches the prefix dataReceived uses to build the type
                // strings.
                InputItem inputItem = new InputItem(TYPE_PROPERTY, 0, getString(R.string.motor_type), getString(R.string.advanced_settings), "motor_type_");
                Intent intent = new Intent(mActivity, SingleSelectionActivity.class);
                intent.putExtra("inputItem", inputItem);
                // The choice range 1 to 2 matches the two type strings dataReceived can show.
                intent.putExtra("minChoice", 1);
                intent.putExtra("maxChoice", 2);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(mTypeItem);

        mRunTimeItem = new ListItem(2);
        mRunTimeItem.setMainText("- - -");
        mRunTimeItem.setDescription(getString(R.string.motor_run_time));
        mRunTimeItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                // Unlike the type item, this InputItem is built without a selection prefix.
                InputItem inputItem = new InputItem(RUN_TIME_PROPERTY, 0, getString(R.string.motor_run_time), getString(R.string.enter_number));
                Intent intent = new Intent(mActivity, SingleValueActivity.class);
                intent.putExtra("inputItem", inputItem);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(mRunTimeItem);


        mListAdapter.notifyDataSetChanged();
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
            // A key other than the two motor keys changes no item, though the adapter is still
            // refreshed.
            switch (propertyKey) {
                case TYPE_PROPERTY:
                    // Any value other than 1 is shown as motor type 2
                    String typeString = getString(getResources().getIdentifier("motor_type_"+(value!=1?2:value),"string", getPackageName()));
                    mTypeItem.setMainText(typeString);
                    break;
                case RUN_TIME_PROPERTY:
                    // The value is shown as received followed by the "seconds" string, e.g. 45
                    // becomes "45 " plus that string; no range check is applied.
                    String valueString = value + " " + getString(getResources().getIdentifier("seconds","string", getPackageName()));
                    mRunTimeItem.setMainText(valueString);
                    break;
            }
            // Runs for every broadcast that has both extras, whichever item changed.
            mListAdapter.notifyDataSetChanged();
        }
    }
}
