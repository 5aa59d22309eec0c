/*
 * Shows a list of two system settings, and tapping either opens SingleValueActivity with that
 * setting's InputItem passed as the "inputItem" extra. onCreate connects the RecyclerView to an
 * adapter over mListItems, fills the header texts, then adds the rows and tells the adapter.
 * onResume registers this screen with the application-wide GlobalAssistant.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.models.ListItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ListAdapter;
import com.jallera.thermatikneo.utils.OnListClickListener;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SystemActivity extends AppCompatActivity {

    private Activity mActivity;
    /**
     * This is the same list instance the adapter was built with, so rows added here only show
     * after notifyDataSetChanged is called.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private Utils mUtils;
    private GlobalAssistant globalAssistant;

    private ListAdapter mListAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // The cast requires the application object to be a GlobalAssistant; any other Application
        // class throws ClassCastException here.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        // Kept so the row click listeners, which are anonymous classes, can start the next
        // activity from this screen.
        mActivity = SystemActivity.this;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        setTexts();

        setListItems();

        mUtils.setBackListener(SystemActivity.this);
        mUtils.setMenuClickListeners(SystemActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from SingleValueActivity makes this screen the
        // active one again.
        globalAssistant.setActiveActivity(SystemActivity.this);
    }

    private void setTexts() {
        TextView title = findViewById(R.id.titleText);
        TextView subtitle = findViewById(R.id.subtitleText);
        LinearLayout layout = findViewById(R.id.subtitleLayout);

        title.setText(R.string.system);
        subtitle.setText(R.string.advanced_settings);
        layout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        setListItem(new InputItem("cAdvancedPassword", 0, getString(R.string.advanced_password),
                getString(R.string.advanced_password_description)));
        setListItem(new InputItem("cBluetoothPin", 0, getString(R.string.bluetooth_pin),
                getString(R.string.bluetooth_pin_description)));
        // Both rows go straight into the backing list, so one notification after the last add
        // refreshes the list.
        mListAdapter.notifyDataSetChanged();
    }

    private void setListItem(final InputItem inputItem) {
        ListItem listItem = new ListItem(2);
        listItem.setMainText(inputItem.getTitle());
        listItem.setDescription(inputItem.getDescription());
        // The listener captures its own final inputItem, so each row opens the editor for its own
        // setting; the clicked ListItem argument is not used.
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem listItem) {
                Intent intent = new Intent(mActivity, SingleValueActivity.class);
                intent.putExtra("inputItem", inputItem);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(listItem);
    }
}
