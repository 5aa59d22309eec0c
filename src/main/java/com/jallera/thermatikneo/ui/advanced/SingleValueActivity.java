/*
 * Edits one device property as a four-digit number shown one digit per field. Digit keys reach
 * onKeyDown, which shifts the digits left and appends the new one; delete shifts them right with a
 * leading 0. Either key stops polling and shows Save. Save, or Enter on key-up, joins the four
 * fields, parses them as an integer, writes the result and restarts polling. While polling runs,
 * each received value for the property is zero-padded and split across the fields.
 */
package com.jallera.thermatikneo.ui.advanced;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperties;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.Utils;

public class SingleValueActivity extends AppCompatActivity {
    private GlobalAssistant globalAssistant;
    /**
     * Most significant digit first; each field holds one character.
     */
    private EditText firstNumber, secondNumber, thirdNumber, fourthNumber;

    private InputItem mInputItem;
    private BLEProperty mMainProperty;
    private String mMainPropertyName;

    private TextView mSaveButton;
    private Utils mUtils;
    private InputMethodManager imm;

    private IntentFilter mGattIntentFilter;
    private String[] mProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        globalAssistant = ((GlobalAssistant) getApplicationContext());
        mUtils = new Utils();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mInputItem = getIntent().getParcelableExtra("inputItem");
        // Without an InputItem there is no property to edit, so the activity ends; finishing in
        // onCreate skips onResume and onPause.
        if (mInputItem == null) {
            finish();
            return;
        }

        //Get property item
        BLEProperties properties = new BLEProperties();
        mMainPropertyName = mInputItem.getPropertyName();
        mMainProperty = properties.getProperty(mMainPropertyName);
        mProperties = new String[]{
                mMainPropertyName,
        };

        mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValue();
            }
        });

        setTexts();
        setInputListeners();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        // Keeps the soft keyboard shown, since the fields take no focus and typing reaches the
        // activity through onKeyDown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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

    private void saveValue() {
        mSaveButton.setVisibility(View.GONE);

        int saveValue;
        try {
            // Joins the fields as text: "0", "1", "2", "3" gives "0123", which parses to 123. If
            // the text is not a number, the method returns with nothing written and polling not
            // restarted.
            saveValue = Integer.parseInt(firstNumber.getText() +""+ secondNumber.getText()
                    +""+ thirdNumber.getText() +""+ fourthNumber.getText());
        } catch (NumberFormatException ignored) {
            return;
        }
        globalAssistant.writeData(mMainProperty, saveValue);
        startCommunication();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView codeTextTitle = findViewById(R.id.codeTextTitle);

        titleText.setText(mInputItem.getTitle());
        codeTextTitle.setText(mInputItem.getDescription());
    }

    private void setInputListeners() {
        firstNumber = findViewById(R.id.firstNumber);
        secondNumber = findViewById(R.id.secondNumber);
        thirdNumber = findViewById(R.id.thirdNumber);
        fourthNumber = findViewById(R.id.fourthNumber);

        // The fields never take focus, so key events go to the activity's onKeyDown rather than
        // into a field.
        firstNumber.setFocusable(false);
        secondNumber.setFocusable(false);
        thirdNumber.setFocusable(false);
        fourthNumber.setFocusable(false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping any digit field toggles the soft keyboard on or off.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        };

        firstNumber.setOnClickListener(onClickListener);
        secondNumber.setOnClickListener(onClickListener);
        thirdNumber.setOnClickListener(onClickListener);
        fourthNumber.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both top-row and numeric keypad digit keys are accepted; mUtils.getNumberFromKey turns
        // the key code into the digit that is appended.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                || keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            this.insertInputNumber("" + mUtils.getNumberFromKey(keyCode));
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            this.removeInputNumber();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Enter saves on key release only, so one press writes once rather than on both down
            // and up.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                saveValue();
                return true;
            }
        } catch (Exception e) {
            // An exception thrown while saving is swallowed, and the event is reported as
            // unhandled.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private void insertInputNumber(String number) {
        // Digits are accepted only while the first field is exactly "0", which caps input at four
        // digits. "0012" plus 3 gives "0123", plus 4 gives "1234", and a further digit is ignored.
        if (!firstNumber.getText().toString().equals("0"))
            return;

        // Polling stays stopped while editing until saveValue restarts it.
        globalAssistant.stopGettingProperties();
        mSaveButton.setVisibility(View.VISIBLE);

        firstNumber.setText(secondNumber.getText());
        secondNumber.setText(thirdNumber.getText());
        thirdNumber.setText(fourthNumber.getText());
        fourthNumber.setText(number);
    }

    private void removeInputNumber() {
        globalAssistant.stopGettingProperties();
        mSaveButton.setVisibility(View.VISIBLE);

        // Delete is the reverse shift: "1234" becomes "0123".
        fourthNumber.setText(thirdNumber.getText());
        thirdNumber.setText(secondNumber.getText());
        secondNumber.setText(firstNumber.getText());
        firstNumber.setText("0");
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
        if (!propertyKey.equals(mMainPropertyName))
            return;

        int value = intent.getIntExtra("value", 0);
        // Zero-pads to at least four characters, so 25 gives "0025". Only the first four
        // characters are shown: 12345 displays as "1234", and -5 becomes "-005". In that case the
        // sign sits in the first field and blocks digit entry until delete is pressed.
        String tempString = String.format("%04d", value);
        firstNumber.setText(Character.toString(tempString.charAt(0)));
        secondNumber.setText(Character.toString(tempString.charAt(1)));
        thirdNumber.setText(Character.toString(tempString.charAt(2)));
        fourthNumber.setText(Character.toString(tempString.charAt(3)));
    }
}
