/*
 * Lets the user pick one numbered option for a single device property and write it back. The
 * starting intent supplies the InputItem and the allowed range minChoice to maxChoice. Each number
 * in that range that has a string resource named by the item's selection prefix becomes a switch
 * row. Polling of the property starts on resume, and a received value checks only its matching
 * switch. A user tap stops polling, unchecks the other rows and shows Save, which writes the
 * chosen number and restarts polling.
 */
package com.jallera.thermatikneo.ui.advanced;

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
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSelectionActivity extends AppCompatActivity {
    private GlobalAssistant globalAssistant;
    private RecyclerView mRecyclerView;

    /**
     * Inclusive range of numbers offered. minChoice defaults to 0, and a missing maxChoice gives
     * -1, which makes onCreate finish.
     */
    private int mMinChoice = 0;
    private int mMaxChoice = 0;

    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * One row per offered number. Numbers without a string resource have no entry, so a received
     * number can be in range yet check no switch.
     */
    private Map<Integer, ListItem> mHashListItems = new HashMap<>();

    private InputItem mInputItem;
    private BLEProperty mMainProperty;
    private String mMainPropertyName;

    private TextView mSaveButton;
    private ListAdapter mListAdapter;
    private Utils mUtils;

    private IntentFilter mGattIntentFilter;
    private String[] mProperties;

    /**
     * Number written on Save: set by a user tap or by the last in-range value received.
     */
    private int mSelectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = ((GlobalAssistant) getApplicationContext());
        mUtils = new Utils();

        mInputItem = getIntent().getParcelableExtra("inputItem");
        mMinChoice = getIntent().getIntExtra("minChoice", 0);
        mMaxChoice = getIntent().getIntExtra("maxChoice", -1);

        // Finishing inside onCreate sends the activity straight to onDestroy without onResume or
        // onPause, so the receiver is never registered and the fields left unset are never read.
        if (mInputItem == null || mMaxChoice < 0 || mMaxChoice < mMinChoice
                || mInputItem.getSelectionPrefix().equals("")) {
            finish();
            return;
        }

        //Get property item
        BLEProperties properties = new BLEProperties();
        mMainPropertyName = mInputItem.getPropertyName();
        mMainProperty = properties.getProperty(mMainPropertyName);
        // Only the edited property is polled while this screen is in front.
        mProperties = new String[]{
                mMainPropertyName,
        };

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
        // Save shows once the user picks a row, so no number is written before one is chosen.
        mSaveButton.setVisibility(View.GONE);

        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        startCommunication();
    }

    /**
     * Writes the last number chosen or received. Save shows only after a choice.
     */
    private void saveValue() {
        mSaveButton.setVisibility(View.GONE);
        globalAssistant.writeData(mMainProperty, mSelectedItem);
        // Polling was stopped when the user tapped a row, so it is restarted here.
        startCommunication();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(mInputItem.getTitle());
        subtitleText.setText(mInputItem.getDescription());

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // Both bounds are included; for example, min 0 and max 4 try five numbers, 0 to 4.
        for (int i = mMinChoice; i <= mMaxChoice; i++) {
            setSelectionListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void setSelectionListItem(final int listItemNumber) {
        // getIdentifier returns 0 when no string with that name exists. For example, prefix
        // "sensor_number_" and number 2 look up "sensor_number_2", and a number with no such
        // string gets no row.
        int resid = getResources().getIdentifier(mInputItem.getSelectionPrefix() + listItemNumber,
                "string", getPackageName());
        if (resid == 0)
            return;
        String resName = getString(resid);

        ListItem listItem = new ListItem(4);
        listItem.setMainText(resName);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isActivated) {
                // Only touches count. setSwitchValue calls setChecked itself, and without this
                // test those programmatic changes would stop polling and show Save again.
                if (!compoundButton.isPressed())
                    return;

                // Polling stays stopped from the first tap until saveValue restarts it.
                globalAssistant.stopGettingProperties();
                mSelectedItem = listItemNumber;
                mSaveButton.setVisibility(View.VISIBLE);

                //Set all other items not checked
                for (Map.Entry<Integer, ListItem> item : mHashListItems.entrySet()) {
                    // Keys are Integer and listItemNumber is int, so the key is unboxed and
                    // compared by value.
                    if (item.getKey() == listItemNumber)
                        continue;
                    setSwitchValue(item.getValue(), false);
                }
            }
        });
        mListItems.add(listItem);
        mHashListItems.put(listItemNumber, listItem);
    }

    private void startCommunication() {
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
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey"))
            return;

        String propertyKey = intent.getStringExtra("propertyKey");
        // Reads for other properties are ignored.
        if (!propertyKey.equals(mMainPropertyName))
            return;

        int value = intent.getIntExtra("value", 0);
        // Values outside the range leave the selection unchanged, for example 7 when maxChoice is
        // 4.
        if (value < mMinChoice || value > mMaxChoice)
            return;

        mSelectedItem = value;

        //Check only the selected item
        for (Map.Entry<Integer, ListItem> item : mHashListItems.entrySet()) {
            // Only the row for the selected number is checked; every other row with a view is
            // cleared.
            setSwitchValue(item.getValue(), (item.getKey() == mSelectedItem));
        }
    }

    private void setSwitchValue(ListItem listItem, Boolean checked) {
        View view = listItem.getView();
        // Rows without a bound view are skipped, so their switch keeps its state.
        if (view == null)
            return;
        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null)
            return;
        switchCompat.setChecked(checked);
    }
}
