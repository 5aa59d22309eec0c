/*
 * Shows one hold-to-confirm button for a single device property and writes the value 1 to it once
 * the button has been held for three seconds. onCreate reads the InputItem extra, looks up its
 * property through BLEProperties, fills the texts and installs the touch listener. The write is
 * posted on a Handler when the finger goes down and removed on release or cancel, so a shorter
 * press writes nothing. The instructions text and the arrow direction both depend on the item's
 * selection prefix.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEProperties;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.Utils;

public class ButtonActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    /**
     * Created on the main thread in onCreate; it holds the pending write posted by the touch
     * listener until it runs or is removed.
     */
    private Handler mHandler;

    private FrameLayout mButton;
    private ImageView mButtonArrow;

    private InputItem mInputItem;
    private String mMainPropertyName;
    private BLEProperty mMainProperty;
    /**
     * Delay in milliseconds passed to postDelayed, so the finger must stay down for three seconds
     * before saveValue runs.
     */
    private static final int HOLD_BUTTON_TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mHandler = new Handler();

        Intent intent = getIntent();
        mInputItem = intent.getParcelableExtra("inputItem");
        // Without the "inputItem" extra the activity finishes and returns at once, so no texts,
        // listeners or property are set up.
        if (mInputItem == null){
            finish();
            return;
        }

        BLEProperties properties = new BLEProperties();
        mMainPropertyName = mInputItem.getPropertyName();
        // The property found here is the one saveValue writes to.
        mMainProperty = properties.getProperty(mMainPropertyName);


        setTexts();
        setInputListeners();


        // Set listener to back button
        mUtils.setBackListener(this);

        // Set listener to menu request button
        mUtils.setMenuClickListeners(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set this activity as the current active activity
        globalAssistant.setActiveActivity(this);
    }

    private void saveValue(){
        // The written value is always the constant 1; the screen only triggers the property and
        // takes no value from the user.
        globalAssistant.writeData(mMainProperty, 1);
    }

    private void setTexts(){
        TextView title = findViewById(R.id.titleText);
        TextView textTitle = findViewById(R.id.buttonTopTextTitle);
        TextView textDescription = findViewById(R.id.buttonTopText);
        // The resource name is built from the prefix, e.g. prefix "save_user_data" looks up
        // "save_user_data_instructions"; if no such string exists getIdentifier returns 0 and
        // getString throws Resources.NotFoundException.
        String textDescriptionString = getString(getResources().getIdentifier(mInputItem.getSelectionPrefix() + "_instructions", "string", getPackageName()));

        title.setText(mInputItem.getTitle());
        textTitle.setText(mInputItem.getDescription());
        textDescription.setText(textDescriptionString);
    }

    private void setInputListeners() {
        mButtonArrow = findViewById(R.id.mainButtonArrow);
        // Save points the arrow at 270 degrees and load at 90; any other prefix leaves the
        // rotation from the layout.
        switch (mInputItem.getSelectionPrefix()){
            case "save_user_data":
                mButtonArrow.setRotation(270);
                break;
            case "load_user_data":
                mButtonArrow.setRotation(90);
                break;
        }

        mButton = findViewById(R.id.mainButton);
        // The value is written only after the button has been held down long enough
        mButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Every ACTION_DOWN posts a fresh delayed write on the same handler.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveValue();
                        }
                      }, HOLD_BUTTON_TIME);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A null token removes every pending callback on this handler, so lifting the
                    // finger before three seconds drops the write; once it has run, nothing is
                    // undone.
                    mHandler.removeCallbacksAndMessages(null);
                }
                // Consuming every event keeps the following UP and CANCEL events coming to this
                // listener, which the cancel step depends on.
                return true;
            }
        });
    }
}
