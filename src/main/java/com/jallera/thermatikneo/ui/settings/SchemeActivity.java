/*
 * Shows a live heating scheme: a fan icon that spins while the relay status reports the pump
 * active, and three temperature labels (top container, bottom container, stove). Each label's
 * sensor is chosen by a cSchemeData bit field. While resumed, the activity listens for
 * data-available broadcasts and asks the application object to poll the listed properties; onPause
 * undoes both. Each broadcast goes through dataReceived, which keeps sensor-error flags and the
 * latest readings in fields and refreshes the labels only when cSchemeData arrives. Tapping a
 * label opens SchemeSelectionSensorActivity with that label's sensorIndex (0, 1 or 2).
 */
package com.jallera.thermatikneo.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.Utils;

public class SchemeActivity extends AppCompatActivity {

    private GlobalAssistant globalAssistant;
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;
    private Utils mUtils;

    private BLEProperty mRelay1Property;

    /**
     * Set from cSensorError bits by setErrorStatuses; while a flag is false, readings for that
     * sensor are dropped and any label showing it reads "- - -".
     */
    private boolean mPT1Initialized = false;
    private boolean mPT2Initialized = false;
    private boolean mPT3Initialized = false;

    /**
     * -999.0 marks a sensor with no kept reading yet, and the labels test for it to show "- - -"
     * instead of a number.
     */
    private double pt1_temp = -999.0;
    private double pt2_temp = -999.0;
    private double pt3_temp = -999.0;

    /**
     * Polled list handed to the application object in startCommunication; dataReceived acts on
     * only some of these keys and ignores the rest.
     */
    private static final String[] PROPERTIES = new String[]{"cSensorError", "_RelayStatus", "_vPtTempDec1", "_vPtTempDec2", "_vPtTempDec3", "_RelayFunct2", "_RelayFunct3", "cSensorStatus", "cSchemeData"};
    private static final String RELAY_STATUS = "_RelayStatus";
    private static final String PT1 = "_vPtTempDec1";
    private static final String PT2 = "_vPtTempDec2";
    private static final String PT3 = "_vPtTempDec3";

    /**
     * Relay status value that starts the fan animation; any other value stops it.
     */
    private static final int PUMP_ACTIVE = 1;

    private RotateAnimation ventRotateAnimation;
    private ImageView ventImageView;
    private TextView topContainerTempTextView, bottomContainerTempTextView, stoveTempTextView;


    /**
     * Registered in onResume and unregistered in onPause, so readings reach this screen only while
     * it is in the foreground.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        globalAssistant = (GlobalAssistant) getApplicationContext();

        mActivity = this;
        mUtils = new Utils();
        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        setTexts();

        ventImageView = findViewById(R.id.ventImageView);
        // One full counter-clockwise turn around the image centre per second, repeated forever at
        // constant speed.
        ventRotateAnimation = new RotateAnimation(0, -360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ventRotateAnimation.setInterpolator(new LinearInterpolator());
        ventRotateAnimation.setRepeatCount(Animation.INFINITE);
        ventRotateAnimation.setDuration(1000);

        topContainerTempTextView = findViewById(R.id.topContainerTempTextView);
        bottomContainerTempTextView = findViewById(R.id.bottomContainerTempTextView);
        stoveTempTextView = findViewById(R.id.stoveTempTextView);

        topContainerTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                // The index picks which 3-bit field of cSchemeData the selection screen edits,
                // starting at bit sensorIndex*3: 0 is the top container, 1 the bottom container, 2
                // the stove.
                intent.putExtra("sensorIndex", 0);
                startActivity(intent);
            }
        });

        bottomContainerTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                intent.putExtra("sensorIndex", 1);
                startActivity(intent);
            }
        });

        stoveTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                intent.putExtra("sensorIndex", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; polling is stopped as well so it does not
        // continue for this screen while it is hidden.
        unregisterReceiver(mGattUpdateReceiver);

        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Broadcasts are accepted only from senders holding BLEConnector.RECEIVER_PERMISSION.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);

        startCommunication();
    }

    private void startCommunication() {
        // The property list is set before polling starts so the poll uses this screen's keys.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setTexts() {
        TextView title = findViewById(R.id.titleText);

        title.setText(R.string.scheme);
    }

    /**
     * Intents without both extras are dropped. The key is first mapped to a small code; code 6
     * (cSensorStatus) and unknown keys (-1) fall through both switches with no effect.
     */
    private void dataReceived(Intent data) {
        if (data.hasExtra("value") && data.hasExtra("propertyKey")) {
            String propertyKey = data.getStringExtra("propertyKey");
            int value = data.getIntExtra("value", 0);

            int propertyCode;

            switch (propertyKey) {
                case RELAY_STATUS:
                    propertyCode = 0;
                    break;
                case "cSchemeData":
                    propertyCode = 1;
                    break;
                case "cSensorError":
                    propertyCode = 2;
                    break;
                case PT1:
                    propertyCode = 3;
                    break;
                case PT2:
                    propertyCode = 4;
                    break;
                case PT3:
                    propertyCode = 5;
                    break;
                case "cSensorStatus":
                    propertyCode = 6;
                    break;
                default:
                    propertyCode = -1;
            }

            switch (propertyCode) {
                case 0:
                    // The animation is started only when none is attached, so repeated "active"
                    // reports don't restart the spin from zero degrees.
                    if (value == PUMP_ACTIVE) {
                        if (ventImageView.getAnimation() == null) {
                            ventImageView.startAnimation(ventRotateAnimation);
                        }
                    } else {
                        ventImageView.clearAnimation();
                    }
                    break;
                case 1:
                    Log.d("cSchemeData", Integer.toBinaryString(value));
                    setSensorStatuses(value);
                    break;
                case 2:
                    setErrorStatuses(value);
                    break;
                case 3:
                    // Readings arrive in tenths of a degree: 235 becomes 23.5. Only the field
                    // changes here; the label shows it on the next cSchemeData.
                    if (mPT1Initialized) pt1_temp = value / 10.0;
                    break;
                case 4:
                    if (mPT2Initialized) pt2_temp = value / 10.0;
                    break;
                case 5:
                    if (mPT3Initialized) pt3_temp = value / 10.0;
                    break;
            }
        }
    }

    /**
     * Each label has a 3-bit field: top uses bits 0-2, bottom 3-5, stove 6-8. Within a field, only
     * the lowest bit set means PT1, only the middle bit PT2, and the two lower bits PT3; any other
     * code leaves that label unchanged. Example: value 209 (binary 11010001) has bit 0 set (top
     * shows PT1), bit 4 set (bottom shows PT2), and bits 6 and 7 set (stove shows PT3).
     */
    private void setSensorStatuses(int value) {
        boolean[] bitsArray = new boolean[16];
        for (int i = bitsArray.length - 1; i >= 0; i--) {
            bitsArray[i] = (value & (1 << i)) != 0;
        }

        if (!bitsArray[2] && !bitsArray[1] && bitsArray[0]) { // PT1
            // The decimal point becomes a comma, so 23.5 shows as "23,5°".
            topContainerTempTextView.setText(mPT1Initialized && pt1_temp != -999.0 ? Double.toString(pt1_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_UP", "PT1");
        } else if (!bitsArray[2] && bitsArray[1] && !bitsArray[0]) { // PT2
            topContainerTempTextView.setText(mPT2Initialized && pt2_temp != -999.0 ? Double.toString(pt2_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_UP", "PT2");
        } else if (!bitsArray[2] && bitsArray[1] && bitsArray[0]) { // PT3
            topContainerTempTextView.setText(mPT3Initialized && pt3_temp != -999.0 ? Double.toString(pt3_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_UP", "PT3");
        }

        if (!bitsArray[5] && !bitsArray[4] && bitsArray[3]) { // PT1
            bottomContainerTempTextView.setText(mPT1Initialized && pt1_temp != -999.0 ? Double.toString(pt1_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_DOWN", "PT1");
        } else if (!bitsArray[5] && bitsArray[4] && !bitsArray[3]) { // PT2
            bottomContainerTempTextView.setText(mPT2Initialized && pt2_temp != -999.0 ? Double.toString(pt2_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_DOWN", "PT2");
        } else if (!bitsArray[5] && bitsArray[4] && bitsArray[3]) { // PT3
            bottomContainerTempTextView.setText(mPT3Initialized && pt3_temp != -999.0 ? Double.toString(pt3_temp).replace('.',',') + "°" : "- - -");
            Log.d("B_DOWN", "PT3");
        }

        if (!bitsArray[8] && !bitsArray[7] && bitsArray[6]) { // PT1
            stoveTempTextView.setText(mPT1Initialized && pt1_temp != -999.0 ? Double.toString(pt1_temp).replace('.',',') + "°" : "- - -");
            Log.d("STOVE", "PT1");
        } else if (!bitsArray[8] && bitsArray[7] && !bitsArray[6]) { // PT2
            stoveTempTextView.setText(mPT2Initialized && pt2_temp != -999.0 ? Double.toString(pt2_temp).replace('.',',') + "°" : "- - -");
            Log.d("STOVE", "PT2");
        } else if (!bitsArray[8] && bitsArray[7] && bitsArray[6]) { // PT3
            stoveTempTextView.setText(mPT3Initialized && pt3_temp != -999.0 ? Double.toString(pt3_temp).replace('.',',') + "°" : "- - -");
            Log.d("STOVE", "PT3");
        }
    }

    /**
     * Each sensor has two error bits, PT1 bits 0 and 8, PT2 bits 1 and 9, PT3 bits 2 and 10, and
     * counts as usable only when both are clear. Example: value 256 (bit 8) marks PT1 unusable
     * while PT2 and PT3 stay usable. A stored reading is kept when its sensor becomes unusable,
     * but the flag makes the labels show "- - -".
     */
    private void setErrorStatuses(int value) {
        boolean[] bitsArray = new boolean[16];
        for (int i = bitsArray.length - 1; i >= 0; i--) {
            bitsArray[i] = (value & (1 << i)) != 0;
        }

        mPT1Initialized = !bitsArray[0] && !bitsArray[8];
        mPT2Initialized = !bitsArray[1] && !bitsArray[9];
        mPT3Initialized = !bitsArray[2] && !bitsArray[10];
    }
}
