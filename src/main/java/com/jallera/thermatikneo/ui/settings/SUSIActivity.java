/*
 * Shows a signed reading with one decimal and three status LEDs, fed by polled BLE properties.
 * onResume registers the broadcast receiver and starts polling three keys; onPause stops polling
 * and unregisters. dataReceived updates the shared fields value, valueMod, statusValue and
 * shouldUpdateLEDS, then calls setData. setData redraws the number and, only when the flag is set,
 * the LED colours and blink animations from the status table. A reported zero for the first key
 * leaves the screen.
 */
package com.jallera.thermatikneo.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.ResizeTextView;
import com.jallera.thermatikneo.utils.Utils;

import java.util.Random;

public class SUSIActivity extends AppCompatActivity {

    /**
     * LED states. OFF is drawn white, the OK states green and the ERROR states red. The SLOW and
     * FAST variants blink with a 500 ms or 250 ms animation; the plain ones stay steady.
     */
    public static final int OFF = 0,
            OK = 1,
            ERROR = 2,
            OK_SLOW = 3,
            OK_FAST = 4,
            ERROR_SLOW = 5,
            ERROR_FAST = 6;
    private static final String SUSI = "cSusi";
    private static final String SUSI_VALUE = "cSusiValue";
    private static final String SUSI_STATUSES = "cSusiStatuses";
    private static final String[] PROPERTIES = {SUSI, SUSI_VALUE, SUSI_STATUSES};

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private TextView mOperatorTV, mValueLeftTV, mValueRightTV;
    private RelativeLayout mStatus1RL, mStatus2RL, mStatus3RL;
    private ResizeTextView mLabel1TV, mLabel2TV, mLabel3TV;

    /**
     * Reading in whole units, after the raw tenths are divided by 10.
     */
    private double value = 0;
    /**
     * Tenths digit shown after the comma; it is never negative.
     */
    private int valueMod = 0;
    /**
     * Index into the getLEDStatuses table; -1 means nothing has been received yet and maps to all
     * LEDs off.
     */
    private int statusValue = -1;
    /**
     * When false, setData redraws only the number, so running blink animations are not restarted.
     */
    private boolean shouldUpdateLEDS = true;

    private IntentFilter mGattIntentFilter;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_susi);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        mOperatorTV = findViewById(R.id.susiOperatorTV);
        mValueLeftTV = findViewById(R.id.susiLeftValueTV);
        mValueRightTV = findViewById(R.id.susiRightValueTV);

        mStatus1RL = findViewById(R.id.susiValue1RL);
        mStatus2RL = findViewById(R.id.susiValue2RL);
        mStatus3RL = findViewById(R.id.susiValue3RL);

        mLabel1TV = findViewById(R.id.susiLabel1TV);
        mLabel2TV = findViewById(R.id.susiLabel2TV);
        mLabel3TV = findViewById(R.id.susiLabel3TV);

        setTexts();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    private void setFakeData() {
        Random random = new Random();
        value = 11 + random.nextDouble() * 19;
        shouldUpdateLEDS = true;
        setData();
        statusValue++;
        if (statusValue > 15) statusValue = 0;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFakeData();
            }
        }, 5000);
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

        // Only broadcasts from senders holding BLEConnector.RECEIVER_PERMISSION are delivered.
        // Polling starts after registration, so the first values already have a listener.
        registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
                BLEConnector.RECEIVER_PERMISSION, null);
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.susi);
        subtitleText.setText(R.string.user_settings);

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void dataReceived(Intent intent) {
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey")) return;

        String key = intent.getStringExtra("propertyKey");
        int value = intent.getIntExtra("value", 0);
        switch (key) {
            case SUSI:
                // A value of 0 for this key runs the back action and closes the screen.
                if (value == 0) super.onBackPressed();
                break;
            case SUSI_VALUE:
                // Value updates never touch the LEDs, so their blinking is not reset on every
                // reading.
                shouldUpdateLEDS = false;
                // Value is sent in tenths; keep the fraction so the sign of values between -1 and 0 shows
                this.value = value / 10.0;
                // For example, raw 237 gives 23.7 and a valueMod of 7, and raw -5 gives -0.5 and a
                // valueMod of 5. The abs is needed because Java's % keeps the sign of the
                // dividend.
                valueMod = Math.abs(value % 10);
                setData();
                break;
            case SUSI_STATUSES:
                // The LEDs are redrawn only when the status differs from the last one; a repeated
                // status leaves the animations running.
                shouldUpdateLEDS = statusValue != value;
                this.statusValue = value;
                setData();
                break;
        }
    }

    private void setData() {
        // The sign comes from the double, so -0.5 shows "-" even though its integer part is 0.
        mOperatorTV.setText(value < 0 ? "-" : "+");
        // The cast truncates toward zero, so -23.7 gives "23," and -0.5 gives "0,"; the sign is
        // shown separately in mOperatorTV.
        mValueLeftTV.setText(String.format("%d,", Math.abs((int) value)));
        mValueRightTV.setText(String.format("%d", valueMod));

        if (shouldUpdateLEDS) {
            // Entries 0, 1 and 2 drive mStatus1RL, mStatus2RL and mStatus3RL, setting the colour
            // first and then the animation.
            int[] statuses = getLEDStatuses();
            setLEDStyle(mStatus1RL, statuses[0]);
            setLEDStyle(mStatus2RL, statuses[1]);
            setLEDStyle(mStatus3RL, statuses[2]);
            setLEDAnimation(mStatus1RL, statuses[0]);
            setLEDAnimation(mStatus2RL, statuses[1]);
            setLEDAnimation(mStatus3RL, statuses[2]);
        }
    }

    /**
     * Maps status codes 0 to 15 to one state per LED. Any other code, including the initial -1,
     * falls through to all off.
     */
    private int[] getLEDStatuses() {
        switch (statusValue) {
            case 0:
                return new int[]{OFF, OFF, OFF};
            case 1:
                return new int[]{OFF, OFF, ERROR};
            case 2:
                return new int[]{OK_SLOW, OFF, OFF};
            case 3:
                return new int[]{OFF, OK_SLOW, OFF};
            case 4:
                return new int[]{OFF, OFF, OK_SLOW};
            case 5:
                return new int[]{OK_SLOW, OK_SLOW, OK_SLOW};
            case 6:
                return new int[]{OK, OFF, OK};
            case 7:
                return new int[]{OK, OK_FAST, OK};
            case 8:
                return new int[]{OK, OK, OK};
            case 9:
                return new int[]{OK, ERROR_FAST, OK};
            case 10:
                return new int[]{ERROR, OFF, ERROR};
            case 11:
                return new int[]{ERROR_SLOW, OFF, ERROR};
            case 12:
                return new int[]{OFF, ERROR_SLOW, ERROR};
            case 13:
                return new int[]{OFF, OFF, ERROR_SLOW};
            case 14:
                return new int[]{ERROR_FAST, ERROR_FAST, ERROR_FAST};
            case 15:
                return new int[]{ERROR_SLOW, ERROR_SLOW, ERROR_SLOW};
        }
        return new int[]{OFF, OFF, OFF};
    }

    private void setLEDStyle(RelativeLayout relativeLayout, int status) {
        @SuppressWarnings("deprecation")
        Drawable white = getResources().getDrawable(R.drawable.white_circle);
        @SuppressWarnings("deprecation")
        Drawable green = getResources().getDrawable(R.drawable.green_circle);
        @SuppressWarnings("deprecation")
        Drawable red = getResources().getDrawable(R.drawable.red_circle);

        // A status outside the listed constants leaves the background as it was.
        switch (status) {
            case OFF:
                relativeLayout.setBackground(white);
                break;
            case OK:
            case OK_SLOW:
            case OK_FAST:
                relativeLayout.setBackground(green);
                break;
            case ERROR:
            case ERROR_SLOW:
            case ERROR_FAST:
                relativeLayout.setBackground(red);
                break;
        }
    }

    private void setLEDAnimation(RelativeLayout relativeLayout, int status) {
        // Stops any earlier blink first, so an LED that turns steady or off also stops blinking.
        relativeLayout.clearAnimation();

        long offset = 0;
        switch (status) {
            case OK_SLOW:
            case ERROR_SLOW:
                offset = 500;
                break;
            case OK_FAST:
            case ERROR_FAST:
                offset = 250;
                break;
        }

        if (offset != 0) {
            // The animation fades from transparent to opaque. Its start offset and duration both
            // equal the offset, 500 ms for slow and 250 ms for fast, and it repeats until cleared.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setStartOffset(offset);
            animation.setDuration(offset);
            animation.setRepeatCount(Animation.INFINITE);

            relativeLayout.setVisibility(View.VISIBLE);
            relativeLayout.startAnimation(animation);
        } else {
            // Steady and off LEDs are set to full opacity.
            relativeLayout.setAlpha(1);
        }
    }
}
