/*
 * Shows combustion statistics read from a Bluetooth LE device by stepping through a range of raw
 * addresses in batches of five. setNextAddresses builds each batch from mCurrentAddress, wrapping
 * past the maximum back to the first address, and hands it to GlobalAssistant as the raw read
 * queue. Each data broadcast reaches dataReceived, which decodes the value into a temperature and
 * a time, then updates or appends a row keyed by property key. Once five broadcasts are counted it
 * requests the next batch. onResume registers the receiver and resumes reading; onPause reverses
 * both.
 */
package com.jallera.thermatikneo.ui.statistics;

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
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatisticsActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Rows by property key, so a key read again on a later pass updates its row instead of adding
     * a duplicate.
     */
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();
    private Utils mUtils;

    private static final int NUM_ADDRESSES = 5;
    private static final int VALUE_BYTES = 2; //size of every property element

    private static final String INITIAL_PROPERTY = "1000";
    private static final String MAX_PROPERTY = "1578";

    /**
     * Hex text of the first address of the next batch, written in lowercase by
     * Integer.toHexString.
     */
    private String mCurrentAddress = INITIAL_PROPERTY;
    /**
     * Broadcasts counted in the current batch; setNextAddresses resets it to zero.
     */
    private int mReceivedValues = 0;
    /**
     * Running count of broadcasts used as the row number; it is never reset, so skipped broadcasts
     * leave gaps in row numbers.
     */
    private int mCurrentNumber = 0;

    /**
     * Both bounds are parsed as hexadecimal, giving 4096 and 5496.
     */
    private static final int MIN_ADDRESS_NUM = (int) Long.parseLong(INITIAL_PROPERTY, 16);
    private static final int MAX_ADDRESS_NUM = (int) Long.parseLong(MAX_PROPERTY, 16);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        // Set here so that onResume, which always runs after onCreate, can register the receiver
        // with it.
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        recyclerView.setAdapter(mListAdapter);
        recyclerView.setLayoutManager(layoutManager);

        setTexts();
        setNextAddresses();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    private IntentFilter mGattIntentFilter;

    @Override
    protected void onPause() {
        super.onPause();

        // Reading pauses while the screen is hidden, and the receiver registered in onResume is
        // removed so each registration is matched.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(StatisticsActivity.this);

        // Only senders holding BLEConnector.RECEIVER_PERMISSION can deliver broadcasts to this
        // receiver.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        globalAssistant.startGettingProperties();
    }

    /**
     * Queues five addresses two apart, starting at mCurrentAddress, then stores the address after
     * the last one for the next call. From "1000" it queues 1000, 1002, 1004, 1006 and 1008 and
     * stores "100a". From "1576", 1576 and 1578 fit, but 157a is past the maximum and becomes
     * 1000. That gives 1576, 1578, 1000, 1002 and 1004, and it stores "1006".
     */
    private void setNextAddresses(){

        //SET THE LAST ADDRESS AS INITIAL
        List<String> addresses = new ArrayList<>();
        int currentAddress = (int) Long.parseLong(mCurrentAddress, 16);
        // Counting restarts for the new batch; dataReceived asks for the next batch when this
        // reaches NUM_ADDRESSES.
        mReceivedValues = 0;

        for (int i = 0; i < NUM_ADDRESSES; i++) {
            // The check runs before each add, so the stored next address may lie past the maximum
            // and is wrapped on the following call.
            if (currentAddress > MAX_ADDRESS_NUM) {
                currentAddress = MIN_ADDRESS_NUM;
            }
            //TRANSFORM INTO HEXADECIMAL
            addresses.add(Integer.toHexString(currentAddress));
            currentAddress += VALUE_BYTES;
        }

        mCurrentAddress = Integer.toHexString(currentAddress);

        String[] names = new String[addresses.size()];
        globalAssistant.setCurrentRawProperties(addresses.toArray(names));
        // Rows appended or changed in dataReceived only appear here, once per batch, because
        // dataReceived does not notify the adapter itself.
        mListAdapter.notifyDataSetChanged();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.statistics);
        subtitleText.setText(R.string.combustion_statistics);

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private ListItem setListItem(String mainText, String description, String number){
        ListItem listItem;

        // the first entry uses the statistics header item type (71), the rest the statistics type (7)
        if (number.equals("0")) {
            listItem = new ListItem(71);
        } else {
            listItem = new ListItem(7);
        }
        listItem.setMainText(mainText);
        listItem.setDescription(description);
        listItem.setNumber(number);

        // The row joins the list shared with the adapter and shows on the next
        // notifyDataSetChanged.
        mListItems.add(listItem);
        return listItem;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private void dataReceived(Intent data) {
        // The number is taken and advanced for every broadcast, including those without extras or
        // with a zero value.
        String number = "" + mCurrentNumber;
        mCurrentNumber++;

        // A broadcast missing either extra adds no row but still counts toward the batch.
        if (data.hasExtra("value") && data.hasExtra("propertyKey")) {
            String key = data.getStringExtra("propertyKey");
            int propertyValue = data.getIntExtra("value", 0);

            // A zero value restarts from the first address without being counted, since
            // setNextAddresses resets the batch count.
            if (propertyValue == 0) {
                mCurrentAddress = INITIAL_PROPERTY;
                setNextAddresses();
                return;
            }

            boolean[] propertyBits = mUtils.getBitsArray(propertyValue);
            // Temperature is the field from bits 0 to 7 scaled by four, so a field of 50 shows as
            // 200. The field from bits 8 to 15 is taken as minutes, so 135 becomes "02:15".
            int temperature = mUtils.getBitsValue(propertyBits, 0, 7) * 4;
            int time = mUtils.getBitsValue(propertyBits, 8, 15);
            int hours = time / 60;
            int minutes = time % 60;

            String mainText = "" + temperature + " " + getResources().getString(R.string.celsius);
            String description = String.format("%02d:%02d", hours, minutes);

            // An existing row for this key gets the new texts but keeps its original number.
            ListItem listItem = mHashListItems.get(key);
            if (listItem != null) {
                listItem.setMainText(mainText);
                listItem.setDescription(description);
            } else {
                listItem = setListItem(mainText, description, number);
                mHashListItems.put(key, listItem);
            }
        }

        // After the fifth counted broadcast the next batch is queued.
        mReceivedValues++;
        if (mReceivedValues == NUM_ADDRESSES){
            setNextAddresses();
        }
    }

}
