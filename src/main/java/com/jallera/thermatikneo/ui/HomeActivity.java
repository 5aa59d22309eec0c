/*
 * Home screen of the app: it polls a fixed set of BLE properties through the application object,
 * gets each value back as a broadcast intent, and draws the stove state from them. That state is a
 * row of step circles with an arc, a title, two temperatures, an air slider, three power icons and
 * a rotating error box. onResume registers the receiver, checks for a bonded device (showing an
 * error and rescanning if there is none), starts polling and starts the blink loop; onPause undoes
 * each of these. Incoming keys set the door, manual, refill and overheat flags, which
 * setMainPriority ranks into mDisplayPriority, read by setTopTitle and setCenterImage. Error
 * bitmasks become string lists that updateErrors merges and shows or hides.
 */
package com.jallera.thermatikneo.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperties;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.ble.OnScanCallback;
import com.jallera.thermatikneo.utils.GlobalAssistant;
import com.jallera.thermatikneo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class handles logic and user interface for the main screen of the app.
 */
@SuppressWarnings("unused")
public class HomeActivity extends AppCompatActivity {

	// STATIC VALUES
	// Time for error display durability
	private static final int ERROR_SHOWN_DURATION = 5000;
	// Time before rescan when no device is bonded
	private static final int RESCAN_WAIT = 4000;
	// Test property key
	private static final String TEST_PROPERTY = "cTest";


	// Power property
	private static final String POWER_PROPERTY = "cPowerIcon";
	// Priority for main status
	private static final int PRIORITY_STATUS = 1;
	// Priority for refill screen status
	private static final int PRIORITY_REFILL = 2;
	// Priority for Manual screen status
	private static final int PRIORITY_MANUAL_MODE = 3;
	// Priority for Door open screen status
	private static final int PRIORITY_DOOR = 4;
	// Total number of steps in status
	private static final int STEP_NAMES_LENGTH = 9;
	// Step number for refill
	private static final int REFILL_STEP_NUMBER = 4;
	// Step number for no ignition
	private static final int NO_IGNITION_STEP_NUMBER = 7;
	// Step number for overheat
	private static final int OVERHEAT_STEP_NUMBER = 8;
	// Time for UI elements to blink
	private static final int BLINK_TIME = 250;
	// List of disabled errors to hide
	private static final List<Integer> DISABLED_ERRORS = Arrays.asList(0, 1, 2, 8, 9, 10);
	// List of property strings
	private static final String PROPERTIES[] = {
			"cMotorError",
			"cSensorError",
			"cAirSliderInitialized",
			"cPowerIcon",
			"cAdvancedPassword",
			"cAmbientTemp",
			"vTcTemp1",
			"cRefillStatus",
			"cAirSliderAutoManual",
			"_bDoorOpen",
			"cControllerStatus",
			"cAirSlider"};
	// Activity reference
	private Activity mActivity;
	// Application context
	private GlobalAssistant globalAssistant;
	// Utils
	private Utils mUtils;
	// Handlers
	private Handler mErrorMessagesHandler, mNextScanHandler, mBlinkHandler, mHandler;
	// Bluetooth device
	private BluetoothDevice mDevice;
	// Gatt Intention filter
	private IntentFilter mGattIntentFilter;
	// Test and power properties
	private BLEProperty mTestProperty, mPowerProperty;
	// Array to store steps
	private String[] mSteps = {
			"standby",
			"ignition",
			"raising",
			"falling",
			"refill",
			"glowing",
			"chamber_flush",
			"no_ignition",
			"overheat",
			"reducing_glow"
	};
	// String for the step name
	private String mStepTitle = "";
	// Priority for shown display
	private int mDisplayPriority = PRIORITY_STATUS;
	// State flags
	private boolean mDoorOpen = false, mRefill = false, mManualMode = false,
			mNoIgnition = false, mOverheat = false, mAirSliderInitialized = true,
			mAmbientTempInitialized = true, mTcTempInitialized = true, mTitleRed = false,
			mTitleBlink = false;
	// List of error strings
	private ArrayList<String> mErrors = new ArrayList<String>(), mMainErrors = new ArrayList<String>(),
			mMotorErrors = new ArrayList<String>();
	/**
	 * True while the error box replaces the title; cycleErrors stops rescheduling itself once it
	 * is false, and updateErrors uses it so showing and hiding happen only on a change.
	 */
	private boolean mErrorsShown = false;
	// Last error values and current shown error index
	private int mMainErrorsValue = 0, mMotorErrorsValue = 0, mCurrentError = 0;
	// Test property set flag
	private boolean mTestSet = false;
	// Vairables for power controls
	private int mCurrFireSelection = 0, mMaxFireSelection = 3;
	// Variables for arc control
	private int mArcStep = 0;
	// Motor success flag
	private boolean mOldMotorSuccess = true, mShouldDisplayMotorSuccess = false;
	// UI variables
	private ImageView mLeftFire, mCenterFire, mRightFire, mAirSliderIcon, mHandIcon, mRefillArc;
	private FrameLayout mRefillCircle, mErrorMessageBox, mHomeDoorOpened, mHomeError, mHomeMotorSuccess,
			mHomeStages;
	private TextView mPowerStagesText, mErrorMessageText, mHomeTitleText, mCurrentTempText, mExhaustTempText, mAirSliderText;
	/**
	 * Forwards every broadcast that matches mGattIntentFilter to dataReceived; it is registered in
	 * onResume and unregistered in onPause, so values are handled only while this screen is
	 * resumed.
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
		setContentView(R.layout.activity_home);

		// Set private veriables and values
		globalAssistant = ((GlobalAssistant) getApplicationContext());
		mUtils = new Utils();
		mErrorMessagesHandler = new Handler();
		mNextScanHandler = new Handler();
		mBlinkHandler = new Handler();
		mActivity = this;
		mHandler = new Handler();
		BLEProperties bleProperties = new BLEProperties();
		mTestProperty = bleProperties.getProperty(TEST_PROPERTY);
		mPowerProperty = bleProperties.getProperty(POWER_PROPERTY);

		// Set UI variables and properties
		mHomeMotorSuccess = findViewById(R.id.homeMotorSuccess);
		mHomeError = findViewById(R.id.homeError);
		mHomeDoorOpened = findViewById(R.id.homeDoorOpened);
		mHomeStages = findViewById(R.id.homeStages);
		mPowerStagesText = findViewById(R.id.powerStagesText);
		mErrorMessageBox = findViewById(R.id.errorMessage);
		mErrorMessageText = findViewById(R.id.errorMessageText);
		mHomeTitleText = findViewById(R.id.homeTitleText);
		mCurrentTempText = findViewById(R.id.currentTempText);
		mExhaustTempText = findViewById(R.id.exhaustTempText);
		mAirSliderText = findViewById(R.id.airSliderText);
		mLeftFire = findViewById(R.id.leftFire);
		mCenterFire = findViewById(R.id.centerFire);
		mRightFire = findViewById(R.id.rightFire);
		mAirSliderIcon = findViewById(R.id.airSliderIcon);
		mHandIcon = findViewById(R.id.handIcon);
		mRefillArc = findViewById(R.id.arcRefill);
		mRefillCircle = findViewById(R.id.refillCircle);
		// The receiver is registered with BLEConnector.RECEIVER_PERMISSION, so only broadcasts
		// from senders holding that permission are delivered.
		mGattIntentFilter = new IntentFilter("com.jallera.thermatikneo.ACTION_DATA_AVAILABLE");
		// The refill arc starts transparent; blinkItems toggles its alpha while refill is active.
		mRefillArc.setAlpha(0);

		// Set UI initial states
		setFireControls();
		// Step 0 paints standby red (step 0 is red whenever the step is not negative) and later
		// steps gray.
		setArcStep(0);
		// Set click listeners
		mUtils.setMenuClickListeners(this, true, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops scanning, drops the scan callback and stops polling, so nothing calls back into
		// this paused screen.
		globalAssistant.scanLeDevice(false);
		globalAssistant.removeOnScanCallback();
		globalAssistant.stopGettingProperties();
		// Cancels pending error cycling, the rescan, the blink loop and the motor-success timer.
		mErrorMessagesHandler.removeCallbacksAndMessages(null);
		mNextScanHandler.removeCallbacksAndMessages(null);
		mBlinkHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		// Resetting the stored masks means any nonzero mask received after resuming differs from
		// them, so the error lists are rebuilt.
		mMainErrorsValue = 0;
		mMotorErrorsValue = 0;

		// Paired with the registration in onResume.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any error box left from before the pause.
		hideErrorMessages();
		mDevice = globalAssistant.getDevice();
		// Called before polling starts; with no bonded device it shows the no-device error and
		// schedules a scan after RESCAN_WAIT.
		checkNoDeviceError();
		// Registered before startCommunication so that the first property values are not missed.
		registerReceiver(mGattUpdateReceiver, mGattIntentFilter,
				BLEConnector.RECEIVER_PERMISSION, null);
		startCommunication();
		blinkItems();
        globalAssistant.setActiveActivity(this);
	}

	@Override
	public void onBackPressed() {
		// Closes the connection to the current device before the screen is left.
		globalAssistant.closeConnection(mDevice);
		super.onBackPressed();
	}

	// Start communication loop
	private void startCommunication() {
		// Only keys in PROPERTIES are polled, so only these can reach dataReceived.
		globalAssistant.setCurrentProperties(PROPERTIES);
		globalAssistant.startGettingProperties();
	}

	// Sets value for textviews
	private void updateTextValue(TextView textView, String value) {
		textView.setText(value);
	}

	// Set activated step
	private void setArcStep(int arcStep) {
		// A negative step (door open or manual mode) grays out every circle instead of
		// highlighting one.
		if (arcStep < 0) {
			grayOutCircles();
			return;
		}

		// Check for status
		setArcStepTitle(arcStep);
		// Steps past the last name fall back to standby so the lookup below stays inside mSteps.
		if (arcStep >= mSteps.length) {
			arcStep = 0;
		}
		String status = mSteps[arcStep];

		// Case for special states
		switch (status) {
			case "no_ignition":
				arcStep = 0;
				break;
			case "chamber_flush":
				arcStep--;
				break;
			case "overheat":
				arcStep = 0;
				break;
			default:
				break;
		}

		mArcStep = arcStep;

		// Update circles for steps
		for (int i = 0; i < mSteps.length; i++) {
			switch (mSteps[i]) {
				case "refill":
					setHomeRefillCircle(arcStep);
					break;
				default:
					setHomeCircle(arcStep, i);
					break;
			}
		}

		// Draw main home arc
		mUtils.drawHomeArc(mActivity, arcStep);
	}

	// Update step title
	private void setArcStepTitle(int arcStep) {
		// Clamps to 9 so that the name is always between home_step_0 and home_step_9; that name
		// must resolve to an existing string resource.
		if (arcStep > STEP_NAMES_LENGTH) {
			arcStep = STEP_NAMES_LENGTH;
		}
		String arcStepName = "home_step_" + arcStep;
		int resource = getResources().getIdentifier(arcStepName, "string", getPackageName());
		mStepTitle = getString(resource);
		setTopTitle();
	}

	// Set all circles and arc to disabled color
	private void grayOutCircles() {
		// With -1 every index is above the step and not equal to it, so setHomeCircle picks the
		// plain gray drawables, and setHomeRefillCircle picks the plain refill circle because 4 is
		// not below -1.
		for (int i = 0; i < mSteps.length; i++) {
			switch (mSteps[i]) {
				case "refill":
					setHomeRefillCircle(-1);
					break;
				default:
					setHomeCircle(-1, i);
					break;
			}
		}
		mUtils.drawHomeArc(mActivity, 0);
	}

	// Set UI elements depending on step and current status
	private void setHomeCircle(int arcStep, int stepValue) {
		int circleRes;
		int iconRes;
		String stepString = mSteps[stepValue];

		// Get res ids
		int backgroundId = getResources().getIdentifier(stepString + "Circle", "id", getPackageName());
		int iconId = getResources().getIdentifier(stepString + "Icon", "id", getPackageName());

		// Standby stays red for any step from 0 up, including step 0 itself, so it never shows
		// yellow.
		if (stepValue < arcStep || (stepValue == 0 && arcStep >= 0)) {
			circleRes = getResources().getIdentifier("home_circle_red", "drawable", getPackageName());
			iconRes = getResources().getIdentifier("ic_" + stepString + "_white", "drawable", getPackageName());
		} else if (stepValue == arcStep) {
			circleRes = getResources().getIdentifier("home_circle_yellow", "drawable", getPackageName());
			iconRes = getResources().getIdentifier("ic_" + stepString + "_yellow", "drawable", getPackageName());
		} else {
			circleRes = getResources().getIdentifier("home_circle", "drawable", getPackageName());
			iconRes = getResources().getIdentifier("ic_" + stepString, "drawable", getPackageName());
		}

		// If any view or drawable name does not resolve, the circle is left unchanged.
		if (backgroundId == 0 || circleRes == 0 || iconId == 0 || iconRes == 0) {
			return;
		}

		FrameLayout circleBackground = findViewById(backgroundId);
		ImageView iconView = findViewById(iconId);

		// Set changed resources
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			circleBackground.setBackground(getResources().getDrawable(circleRes, mActivity.getTheme()));
			iconView.setImageDrawable(getResources().getDrawable(iconRes, mActivity.getTheme()));
		} else {
			//noinspection deprecation
			circleBackground.setBackground(getResources().getDrawable(circleRes));
			//noinspection deprecation
			iconView.setImageDrawable(getResources().getDrawable(iconRes));
		}
	}

	// Set refill circle unique color states
	private void setHomeRefillCircle(int arcStep) {
		// Steps after refill paint the refill circle red, steps before it paint it plain, and the
		// refill step itself leaves the background to setRefillArcActive.
		int refillCircleRes;
		// cControllerStatus only maps a value to step 4 while mRefill is set, and then the blink
		// loop owns this background.
		if (arcStep == REFILL_STEP_NUMBER) {
			return;
		} else if (REFILL_STEP_NUMBER < arcStep) {
			refillCircleRes = getResources().getIdentifier("home_refill_circle_red", "drawable", getPackageName());
		} else {
			refillCircleRes = getResources().getIdentifier("home_refill_circle", "drawable", getPackageName());
		}

		if (refillCircleRes == 0) {
			return;
		}

		// Set changed resources
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mRefillCircle.setBackground(getResources().getDrawable(refillCircleRes, mActivity.getTheme()));
		} else {
			//noinspection deprecation
			mRefillCircle.setBackground(getResources().getDrawable(refillCircleRes));
		}
	}

	// Set refill arc active
	private void setRefillArcActive(boolean active) {
		// When refill is off, the arc is hidden and the circle is restored for the current step.
		// When it is on, active means a yellow circle with the arc opaque, and inactive means a
		// plain circle with the arc transparent.
		int refillCircleRes;
		float alphaLevel = 0;

		// If refill status not set, disable Arc
		if (!mRefill) {
			mRefillArc.setAlpha(alphaLevel);
			setHomeRefillCircle(mArcStep);
			return;
		}

		String drawable = active ? "home_refill_circle_yellow" : "home_refill_circle";
		alphaLevel = active ? 1 : 0;
		refillCircleRes = getResources().getIdentifier(drawable, "drawable", getPackageName());

		if (refillCircleRes == 0) {
			return;
		}

		// Set changed resources
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mRefillCircle.setBackground(getResources().getDrawable(refillCircleRes, mActivity.getTheme()));
		} else {
			//noinspection deprecation
			mRefillCircle.setBackground(getResources().getDrawable(refillCircleRes));
		}

		mRefillArc.setAlpha(alphaLevel);
	}

	// Set text stage message
	private void setTopTitle() {
		// Check for special states
		mTitleRed = false;
		mTitleBlink = false;

		switch (mDisplayPriority) {
			case PRIORITY_STATUS:
				mHomeTitleText.setText(mStepTitle);
				setTopTitleColor(R.color.homeTitleNormal);
				// Overheat blinks the title in red, while no ignition blinks it in the normal
				// color.
				if (mOverheat || mNoIgnition) {
					mTitleBlink = true;
				}
				if (mOverheat) {
					mTitleRed = true;
				}
				break;
			case PRIORITY_REFILL:
				mHomeTitleText.setText(getString(R.string.refill));
				setTopTitleColor(R.color.homeTitleNormal);
				break;
			case PRIORITY_MANUAL_MODE:
				mHomeTitleText.setText(getString(R.string.manual));
				setTopTitleColor(R.color.homeTitleNormal);
				break;
			case PRIORITY_DOOR:
				mHomeTitleText.setText(getString(R.string.door_open));
				mTitleRed = true;
				setTopTitleColor(R.color.homeTitleAlert);
				break;
			default:
				break;
		}

		setCenterImage();
	}

	// Set title text color
	private void setTopTitleColor(int titleColor) {
		// The themed getColor overload exists from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mHomeTitleText.setTextColor(getResources().getColor(titleColor, mActivity.getTheme()));
		} else {
			//noinspection deprecation
			mHomeTitleText.setTextColor(getResources().getColor(titleColor));
		}
	}

	// Set what is displayed in the center of the screen - Error, Door, Power Icons or Stages
	private void setCenterImage() {
		// Check for special case - motor clean
		String errorString = getString(getResources().getIdentifier("home_error_motor_7", "string", getPackageName()));
		// This motor string is added only by the motor-success branch of motorErrorCheck, and it
		// takes precedence over everything else: success layout first, then errors, then door,
		// then manual mode, then the stages.
		if (mMotorErrors.contains(errorString)) {
			updateMainLayout(1);
			return;
		}

		if (mErrorsShown) {
			updateMainLayout(2);
			return;
		}

		switch (mDisplayPriority) {
			case PRIORITY_DOOR:
				updateMainLayout(3);
				break;
			case PRIORITY_MANUAL_MODE:
				updateMainLayout(4);
				break;
			default:
				updateMainLayout(5);
				break;
		}
	}

	// Update components in the center of the screen
	private void updateMainLayout(int state) {
		// Exactly one of the success, error, door and stages views is visible for each state.
		switch (state) {
			// Motor success
			case 1:
				mHomeMotorSuccess.setVisibility(View.VISIBLE);
				mHomeError.setVisibility(View.GONE);
				mHomeDoorOpened.setVisibility(View.GONE);
				mHomeStages.setVisibility(View.GONE);
				mPowerStagesText.setVisibility(View.GONE);
				break;
			// Error shown
			case 2:
				mHomeMotorSuccess.setVisibility(View.GONE);
				mHomeError.setVisibility(View.VISIBLE);
				mHomeDoorOpened.setVisibility(View.GONE);
				mHomeStages.setVisibility(View.GONE);
				mPowerStagesText.setVisibility(View.GONE);
				break;
			// Door open displayed
			case 3:
				mHomeMotorSuccess.setVisibility(View.GONE);
				mHomeError.setVisibility(View.GONE);
				mHomeDoorOpened.setVisibility(View.VISIBLE);
				mHomeStages.setVisibility(View.GONE);
				mPowerStagesText.setVisibility(View.GONE);
				break;
			// Prepare for manual mode
			case 4:
				mHomeMotorSuccess.setVisibility(View.GONE);
				mHomeError.setVisibility(View.GONE);
				mHomeDoorOpened.setVisibility(View.GONE);
				mHomeStages.setVisibility(View.VISIBLE);
				// In manual mode the power text stays in the layout but becomes transparent, and
				// the fire icons show no selection; the default case restores both its visibility
				// and its alpha.
				mPowerStagesText.setAlpha(0);
				setFireSelection(0);
				break;
			// Stages otherwise
			default:
				mHomeMotorSuccess.setVisibility(View.GONE);
				mHomeError.setVisibility(View.GONE);
				mHomeDoorOpened.setVisibility(View.GONE);
				mHomeStages.setVisibility(View.VISIBLE);
				mPowerStagesText.setVisibility(View.VISIBLE);
				mPowerStagesText.setAlpha(1);
				break;
		}
	}

	// Hide error message in main component
	private void hideErrorMessages() {
		// Cancels any queued cycle first, so the text cleared here is not written again.
		mErrorMessagesHandler.removeCallbacksAndMessages(null);
		mErrorsShown = false;
		mHomeTitleText.setVisibility(View.VISIBLE);
		mErrorMessageBox.setVisibility(View.GONE);
		mErrorMessageText.setText("");
		setCenterImage();
	}

	// Show error message in main component
	private void showErrorMessages() {
		// cycleErrors below steps to the first error, which then stays for ERROR_SHOWN_DURATION.
		mCurrentError = -1;
		// Cancels any running cycle so that restarting the display does not run two loops at once.
		mErrorMessagesHandler.removeCallbacksAndMessages(null);

		// With nothing to show, this falls back to hiding the box.
		if (mErrors.size() < 1) {
			hideErrorMessages();
			return;
		}

		mErrorsShown = true;

		mHomeTitleText.setVisibility(View.GONE);
		mErrorMessageBox.setVisibility(View.VISIBLE);
		mErrorMessageText.setText(mErrors.get(0));
		setCenterImage();

		if (mErrors.size() < 1) {
			return;
		}

		cycleErrors();
	}

	// Display errors in loop
	private void cycleErrors() {
		// Stops the loop once the box has been hidden, even if a post was already queued.
		if(!mErrorsShown) return;

		// mErrors is read again on every tick, and the index wraps at its current size: with three
		// errors the box shows entries 0, 1, 2, 0 and so on, each for ERROR_SHOWN_DURATION ms, and
		// changes to the list appear on the next tick.
		mCurrentError++;
		if (mCurrentError >= mErrors.size()) {
			mCurrentError = 0;
		}

		mErrorMessageText.setText(mErrors.get(mCurrentError));

		mErrorMessagesHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cycleErrors();
			}
		}, ERROR_SHOWN_DURATION);
	}

	// Set listeners for fire controlls
	private void setFireControls() {
		// All three icons run the same logic, so a tap anywhere steps the selection 1 → 2 → 3 → 1
		// (from 0 it goes to 1, and from 3 it goes to 4, which is out of range, so back to 1). It
		// writes the value to the power property and then updates the icons.
		mLeftFire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mManualMode) return;
				mCurrFireSelection++;
				if (mCurrFireSelection < 1 || mCurrFireSelection > mMaxFireSelection) {
					mCurrFireSelection = 1;
				}
				globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
				setFireSelection(mCurrFireSelection);
			}
		});
		mCenterFire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mManualMode) return;
				mCurrFireSelection++;
				if (mCurrFireSelection < 1 || mCurrFireSelection > mMaxFireSelection) {
					mCurrFireSelection = 1;
				}
				globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
				setFireSelection(mCurrFireSelection);
			}
		});
		mRightFire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mManualMode) return;
				mCurrFireSelection++;
				if (mCurrFireSelection < 1 || mCurrFireSelection > mMaxFireSelection) {
					mCurrFireSelection = 1;
				}
				globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
				setFireSelection(mCurrFireSelection);
			}
		});
	}

	private void setFireSelection(int fireSelection) {
		// Manual mode forces no selection; a value outside 0–3 becomes 1, and 0 leaves every icon
		// unselected.
		if (mManualMode) {
			fireSelection = 0;
		}

		if (fireSelection < 0 || fireSelection > mMaxFireSelection) {
			fireSelection = 1;
		}

		// Keeps the value the device reports as the starting point for the next tap.
		mCurrFireSelection = fireSelection;
		int activeRes = getResources().getIdentifier("ic_fire_red", "drawable", getPackageName());
		int normalRes = getResources().getIdentifier("ic_fire", "drawable", getPackageName());

		mLeftFire = findViewById(R.id.leftFire);
		mCenterFire = findViewById(R.id.centerFire);
		mRightFire = findViewById(R.id.rightFire);

		// Only the icon matching the selection (1 left, 2 center, 3 right) gets the red drawable.
		int leftIdentifier = (fireSelection == 1 ? activeRes : normalRes);
		int centerIdentifier = (fireSelection == 2 ? activeRes : normalRes);
		int rightIdentifier = (fireSelection == 3 ? activeRes : normalRes);
		// Set changed resources
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mLeftFire.setImageDrawable(getResources().getDrawable(leftIdentifier, mActivity.getTheme()));
			mCenterFire.setImageDrawable(getResources().getDrawable(centerIdentifier, mActivity.getTheme()));
			mRightFire.setImageDrawable(getResources().getDrawable(rightIdentifier, mActivity.getTheme()));
		} else {
			//noinspection deprecation
			mLeftFire.setImageDrawable(getResources().getDrawable(leftIdentifier));
			//noinspection deprecation
			mCenterFire.setImageDrawable(getResources().getDrawable(centerIdentifier));
			//noinspection deprecation
			mRightFire.setImageDrawable(getResources().getDrawable(rightIdentifier));
		}
	}


	// Scan for device
	@SuppressWarnings("MissingPermission")
	public void scanForDevices() {
		// Nothing to do when the current device is already bonded.
		if (mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			return;
		}

		globalAssistant.setOnScanCallback(new OnScanCallback() {
			@Override
			public void onScanItem(BluetoothDevice device, boolean equal, boolean update) {
			}

			@Override
			public void onScanEnd() {
				// The end of a scan rechecks the device; if it is still missing, another scan is
				// scheduled after RESCAN_WAIT, which repeats the search until a bonded device
				// appears or the screen pauses.
				checkNoDeviceError();
			}

			@Override
			public void onScanFailed() {
				// A failed scan is restarted at once, with no delay.
				globalAssistant.scanLeDevice(true);
			}

			@Override
			public void onDeviceConnected() {
			}
		});

		globalAssistant.scanLeDevice(true);
	}

	// Check if there is a connected device
	private void checkNoDeviceError() {
		// Reads the device from the application object again, since a scan may have changed it.
		mDevice = globalAssistant.getDevice();
		if (mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			// With a bonded device, all errors and stored masks are reset so the next reports
			// rebuild the lists from scratch.
			clearErrors();
			mMainErrorsValue = 0;
			mMotorErrorsValue = 0;
			hideErrorMessages();
			return;
		}

		// Without a device, cached values are dropped and the error list is replaced by the single
		// no-device message.
		globalAssistant.clearCachedValues();
		clearErrors();
		mErrors.add(getString(R.string.no_device_title));
		showErrorMessages();
		mNextScanHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanForDevices();
			}
		}, RESCAN_WAIT);
	}

	// Recieved data from characteristic values
	private void dataReceived(Intent intent) {
		// Both extras are required; the value is read as an int and defaults to 0.
		if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey")) return;
		String key = intent.getStringExtra("propertyKey");
		int value = intent.getIntExtra("value", 0);

		switch (key) {
			case "cMotorError":
				motorErrorCheck(value);
				break;
			case "cSensorError":
				errorCheck(value);
				break;
			case "cAirSliderInitialized":
				// Only 1 counts as initialized; otherwise the slider text shows dashes and the
				// cAirSlider branch leaves it alone.
				mAirSliderInitialized = (value == 1);
				if(!mAirSliderInitialized){
					updateTextValue(mAirSliderText, "- - -");
				}
				break;
			case "cAmbientTemp":
				// errorCheck clears these flags while the matching sensor error bits are set, so
				// the temperatures keep their dashes until those bits clear.
				if(mAmbientTempInitialized){
					updateTextValue(mCurrentTempText, value + "");
				}
				break;
			case "vTcTemp1":
				if(mTcTempInitialized){
					updateTextValue(mExhaustTempText, value + "");
				}
				break;
			case "cRefillStatus":
				mRefill = (value == 1);
				// The priority must be recomputed before the title, since setTopTitle reads it.
				setMainPriority();
				setTopTitle();
				// Check if arc is needed
				if (mDisplayPriority == PRIORITY_REFILL) {
					setArcStep(REFILL_STEP_NUMBER);
				}
				break;
			case "cAirSliderAutoManual":
				mManualMode = (value == 1);
				// Shows the hand icon only while manual mode is on.
				mHandIcon.setVisibility(mManualMode ? View.VISIBLE : View.GONE);
				setMainPriority();
				setTopTitle();

				// Check if arc is needed
				if (mDisplayPriority == PRIORITY_MANUAL_MODE) {
					setArcStep(-1);
				}
				break;
			case "_bDoorOpen":
				mDoorOpen = (value == 1);
				setMainPriority();
				setTopTitle();

				// Check if arc is needed
				if (mDisplayPriority == PRIORITY_DOOR) {
					setArcStep(-1);
				}
				break;
			// The controller status has no refill slot, so raw values from 4 up shift by one past
			// it, and refill forces step 4. Examples: raw 3 → 3 (falling), raw 4 → 5 (glowing),
			// raw 6 → 7 (no ignition), raw 7 → 8 (overheat).
			case "cControllerStatus":
				// Check for refill priority. Value is set to 4 if needed
				value = mRefill ? REFILL_STEP_NUMBER : (value >= REFILL_STEP_NUMBER ? value + 1 : value);
				// Check for other special priorities
				mOverheat = (value == OVERHEAT_STEP_NUMBER);
				mNoIgnition = (value == NO_IGNITION_STEP_NUMBER);
				// The arc is not redrawn in manual mode, with the door open, or during overheat;
				// during overheat only the title changes, via setArcStepTitle below.
				if (!mManualMode && !mDoorOpen && !mOverheat) {
					setArcStep(value);
				}
				if(mOverheat) {
					setArcStepTitle(value);
				}
				break;
			case "cAirSlider":
				// Icon 0 is kept when the slider is not initialized. Otherwise 70 or more gives
				// level 3, 35 to 69 gives level 2, and less gives level 1; for example, 50 shows
				// level 2.
				int res = R.drawable.ic_air_slider_0;
				if(mAirSliderInitialized) {
					updateTextValue(mAirSliderText, value + "");
					if (value >= 70) {
						res = R.drawable.ic_air_slider_3;
					} else if (value >= 35) {
						res = R.drawable.ic_air_slider_2;
					} else {
						res = R.drawable.ic_air_slider_1;
					}
				}
				// Set changed resources
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mAirSliderIcon.setImageDrawable(getResources().getDrawable(res, mActivity.getTheme()));
				} else {
					//noinspection deprecation
					mAirSliderIcon.setImageDrawable(getResources().getDrawable(res));
				}
				break;
			case "cPowerIcon":
				// The device's power value drives the highlighted icon; values outside 0–3 show as
				// 1.
				setFireSelection(value);
				break;
		}

		// The first property with both extras triggers a single write of 0 to the test property;
		// the flag is never reset, so this happens once for each activity instance.
		if(!mTestSet){
			mTestSet = true;
			globalAssistant.writeData(mTestProperty, 0);
		}
	}

	// Set main priority display based on current priority
	private void setMainPriority() {
		// Door open outranks manual mode, which outranks refill; for example, with the door open
		// and refill on, the door display wins.
		if (mDoorOpen) {
			mDisplayPriority = PRIORITY_DOOR;
		} else if (mManualMode) {
			mDisplayPriority = PRIORITY_MANUAL_MODE;
		} else if (mRefill) {
			mDisplayPriority = PRIORITY_REFILL;
		} else {
			mDisplayPriority = PRIORITY_STATUS;
		}
	}

	// Display loop
	private void blinkItems() {
		// Runs every BLINK_TIME ms from onResume until onPause cancels it. A blinking title
		// alternates between alpha 0 and 1 on each tick, and a non-blinking one is forced back to
		// 1.
		float titleAlpha = 1;
		int titleColor = R.color.homeTitleNormal;
		if (mTitleBlink && mHomeTitleText.getAlpha() > 0) {
			titleAlpha = 0;
		}

		if (mTitleRed) {
			titleColor = R.color.homeTitleAlert;
		}

		// Passing true only when the arc is currently transparent makes the refill arc and circle
		// flip on each tick while refill is on.
		setRefillArcActive(mRefill && mRefillArc.getAlpha() <= 0);

		mHomeTitleText.setAlpha(titleAlpha);
		setTopTitleColor(titleColor);

		mBlinkHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				blinkItems();
			}
		}, BLINK_TIME);
	}

	// Check motor errors properties
	private void motorErrorCheck(int motorErrors){
		// Indexes 0 to 15 are read below, so the array must have at least 16 entries.
		boolean[] errorBoolArray = mUtils.getBitsArray(motorErrors);

		// The list is rebuilt only when the mask differs from the last one, walking indexes from
		// 15 down and dropping any index without a home_error_motor_ string.
		if(motorErrors != mMotorErrorsValue){
			mMotorErrors.clear();
			// Display active errors
			for (int i = 15; i >= 0; i--) {
				if (!errorBoolArray[i]) {
					continue;
				}

				// Don't display motor completed as error
				if(i == 7){
					continue;
				}

				String errorName = "home_error_motor_" + i;
				int resource = getResources().getIdentifier(errorName, "string", getPackageName());
				if (resource <= 0) {
					continue;
				}

				mMotorErrors.add(getString(resource));
			}
			mMotorErrorsValue = motorErrors;
			updateErrors();
		}

		if(errorBoolArray.length > 7) {
			// Add motor cleanup success if needed
			if (!mOldMotorSuccess && !mShouldDisplayMotorSuccess && errorBoolArray[7]) {
				mShouldDisplayMotorSuccess = true;
				String errorName = "home_error_motor_7";
				int resource = getResources().getIdentifier(errorName, "string", getPackageName());
				mMotorErrors.add(getString(resource));
				updateErrors();

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mShouldDisplayMotorSuccess = false;
					}
				}, ERROR_SHOWN_DURATION);
			} else if (!mShouldDisplayMotorSuccess) {
				String errorString = getString(getResources().getIdentifier("home_error_motor_7", "string", getPackageName()));
				if (mMotorErrors.contains(errorString)) {
					mMotorErrors.remove(errorString);
					updateErrors();
				}
			}

			mOldMotorSuccess = errorBoolArray[7];
		}
	}

	// Check all errors
	private void errorCheck(int errors) {
		// Indexes 0 to 15 are read below, so the array must have at least 16 entries.
		boolean[] errorBoolArray = mUtils.getBitsArray(errors);

		// On a changed mask, the main list is rebuilt from index 15 down, skipping indexes in
		// DISABLED_ERRORS and any without a home_error_ string.
		if(errors != mMainErrorsValue){
			mMainErrors.clear();

			// Display active errors
			for (int i = 15; i >= 0; i--) {
				if (!errorBoolArray[i] || DISABLED_ERRORS.contains(i)) {
					continue;
				}

				String errorName = "home_error_" + i;
				int resource = getResources().getIdentifier(errorName, "string", getPackageName());
				if (resource <= 0) {
					continue;
				}

				mMainErrors.add(getString(resource));
			}
			mMainErrorsValue = errors;
			updateErrors();
		}

		// Check and display ambient temp status
		if(errorBoolArray[4] || errorBoolArray[12]){
			mAmbientTempInitialized = false;
			updateTextValue(mCurrentTempText, "- - -");
		} else {
			mAmbientTempInitialized = true;
		}

		// Check and display TC temp status
		if(errorBoolArray[3] || errorBoolArray[11] || errorBoolArray[14]){
			mTcTempInitialized = false;
			updateTextValue(mExhaustTempText, "- - -");
		} else {
			mTcTempInitialized = true;
		}
	}

	// Update list of errors
	private void updateErrors(){
		// Main errors come before motor errors, so they are shown first in the cycle.
		mErrors.clear();
		mErrors.addAll(mMainErrors);
		mErrors.addAll(mMotorErrors);

		// Check for new errors
		if(mErrors.size() > 0 && !mErrorsShown){
			showErrorMessages();
		}

		// Check for errors to hide
		if(mErrors.size() < 1 && mErrorsShown){
			hideErrorMessages();
		}
	}

	// Reset errors list
	private void clearErrors() {
		// Empties all three lists but leaves the stored masks as they are; callers reset those
		// where needed.
		mErrors.clear();
		mMainErrors.clear();
		mMotorErrors.clear();
	}
}
