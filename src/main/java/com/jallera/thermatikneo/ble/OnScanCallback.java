package com.jallera.thermatikneo.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives BLEConnector's scan events.
 */
public interface OnScanCallback {

    /**
     * A controller was seen. equal: it is the device the connector already has; update: the
     * connector takes it as its device and connects to it.
     */
    void onScanItem(BluetoothDevice device, boolean equal, boolean update);

    /**
     * The scan has stopped, at the end of its period or because the controller was found.
     */
    void onScanEnd();

    void onScanFailed();

    /**
     * The controller is connected and its properties can be read and written.
     */
    void onDeviceConnected();
}
