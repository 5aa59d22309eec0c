/*
 * Application object that lives for the whole app process and owns a single BLEConnector, created
 * in onCreate. Through it, screens scan, connect, queue property reads and writes, and pause or
 * resume reading. Screens reach it by casting the application context, as StatisticsActivity does.
 * It also keeps two app-wide flags, advanced access and showing SUSI, both false at start. It runs
 * countdown timers whose ticks go to whichever door timer listener is set at that moment.
 */
package com.jallera.thermatikneo.utils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.CountDownTimer;

import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperty;
import com.jallera.thermatikneo.ble.OnScanCallback;
import com.bugsnag.android.Bugsnag;

import java.util.HashMap;

public class GlobalAssistant extends Application {

    private BLEConnector mBLEConnector;
    private OnDoorOpenTimerListener mOnDoorOpenTimerListener;

    private boolean mAdvancedAccess;
    private boolean showingSUSI;

    @Override
    public void onCreate() {
        super.onCreate();

        Bugsnag.start(this);

        mAdvancedAccess = false;
        showingSUSI = false;
        // Created once here; every delegating method below relies on onCreate having run first.
        mBLEConnector = new BLEConnector(this);
    }

    public void setActiveActivity(Activity activity) {
        mBLEConnector.setActiveActivity(activity);
    }

    public void setAdvancedAccess(boolean advancedAccess){
        mAdvancedAccess = advancedAccess;
    }

    public boolean getAdvancedAccess(){
        return mAdvancedAccess;
    }

    public void scanLeDevice(boolean enable, boolean disabledWhenSUSI) {
        mBLEConnector.scanLeDevice(enable, disabledWhenSUSI);
    }

    /**
     * Shorthand that always passes true for disabledWhenSUSI.
     */
    public void scanLeDevice(boolean enable) {
        mBLEConnector.scanLeDevice(enable, true);
    }

    public void setOnScanCallback(OnScanCallback callback) {
        mBLEConnector.setOnScanCallback(callback);
    }

    public void removeOnScanCallback() {
        mBLEConnector.removeOnScanCallback();
    }

    public void connectDevice(BluetoothDevice device, String activityName) {
        mBLEConnector.connectDevice(device, activityName);
    }

    public void disconnectDevice(BluetoothDevice device) {
        mBLEConnector.disconnectDevice(device);
    }

    public void closeConnection(BluetoothDevice device) {
        mBLEConnector.closeConnection(device);
    }

    public boolean checkDeviceConnected(BluetoothDevice device) {
        return mBLEConnector.checkDeviceConnected(device);
    }

    public BluetoothDevice getDevice() {
        return mBLEConnector.getDevice();
    }

    public void clearCachedValues() {
        mBLEConnector.clearCachedValues();
    }

    public HashMap<String, Integer> getCachedValues() {
        return mBLEConnector.getCachedValues();
    }

    /**
     * Only the property's key reaches the connector's write queue, together with the value.
     */
    public void writeData(BLEProperty property, int value) {
        mBLEConnector.addWriteData(property.getKey(), value);
    }

    /**
     * Hands the strings to setReadQueue; setCurrentRawProperties below instead sends strings such
     * as StatisticsActivity's hex addresses to setRawReadQueue.
     */
    public void setCurrentProperties(String[] properties) {
        mBLEConnector.setReadQueue(properties);
    }

    public void setCurrentRawProperties(String[] properties) {
        mBLEConnector.setRawReadQueue(properties);
    }

    public void startGettingProperties() {
        mBLEConnector.resumeReading();
    }

    public void stopGettingProperties() {
        mBLEConnector.pauseReading();
    }

    /**
     * Only one listener is held, so setting another redirects the callbacks of every running
     * timer.
     */
    public void setDoorOpenTimerListener(OnDoorOpenTimerListener listener) {
        mOnDoorOpenTimerListener = listener;
    }

    public void clearDoorOpenTimerListener() {
        mOnDoorOpenTimerListener = null;
    }

    /**
     * Counts down seconds * 1000 ms, ticking about once a second, so 30 gives 30000 ms. Each call
     * starts a separate timer that nothing here can cancel. The listener is looked up on every
     * tick, so clearing it silences running timers without stopping them.
     */
    public void startDoorOpenTimer(int seconds) {
        new CountDownTimer(seconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (mOnDoorOpenTimerListener != null) {
                    mOnDoorOpenTimerListener.onTick(millisUntilFinished);
                }
            }

            public void onFinish() {
                if (mOnDoorOpenTimerListener != null) {
                    mOnDoorOpenTimerListener.onFinish();
                }
            }

        }.start();
    }

    public void shouldBeShowingSUSI(boolean flag){
        showingSUSI = flag;
    }

    public boolean getShowingSUSI(){
        return showingSUSI;
    }
}
