package com.jallera.thermatikneo.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jallera.thermatikneo.utils.GlobalAssistant;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Finds the stove's controller over Bluetooth LE, bonds and connects to it, polls the properties
 * the active screen asks for and writes the user's settings.
 *
 * <p>Wire protocol: the controller offers one GATT service, SERVICE_UUID, with one characteristic,
 * CHARACTERISTIC_UUID, that takes writes and sends notifications. Each request is written to the
 * characteristic: a read as {OP_READ, address high byte, address low byte}, a write as {OP_WRITE,
 * address high, address low, value high, value low}. The controller answers each request with a
 * notification {address high, address low, value high, value low} that holds the value at that
 * address once the request is done. Values are signed 16-bit. One request is sent at a time, and
 * queued writes go before the next read.
 *
 * <p>Each value read is cached and broadcast as ACTION_DATA_AVAILABLE with the extras
 * "propertyKey" (the key, or for a raw read the address string as given) and "value".
 */
public class BLEConnector {

    public static final UUID SERVICE_UUID = UUID.fromString("0dcfcf93-deb9-4085-ae7d-a5b64b925854");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("375ac935-95aa-4ea8-b2da-b478cd96b175");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte OP_READ = 1;
    public static final byte OP_WRITE = 2;
    public static final String ACTION_DATA_AVAILABLE = "com.jallera.thermatikneo.ACTION_DATA_AVAILABLE";
    // The screens register for ACTION_DATA_AVAILABLE with this signature permission, which only
    // this app holds, so no other app can hand them values.
    public static final String RECEIVER_PERMISSION = "com.jallera.thermatikneo.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    private static final String TAG = "BLEConnector";
    // How long one scan runs
    private static final long SCAN_PERIOD = 10000;
    private static final int REQUEST_PERMISSIONS = 1;

    private final GlobalAssistant mGlobalAssistant;
    private final BLEProperties mProperties = new BLEProperties();
    // Every Bluetooth callback is handled on the main thread, where the screens run.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Integer> mCachedValues = new HashMap<>();
    private final ArrayDeque<Request> mWriteQueue = new ArrayDeque<>();
    private List<Request> mReadQueue = new ArrayList<>();
    private int mReadIndex = 0;
    private Request mPendingRequest;
    private boolean mReading = false, mScanning = false, mConnected = false;

    private Activity mActiveActivity;
    private OnScanCallback mOnScanCallback;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * A read (value null) or a write of one controller address. key is what the answer is cached
     * and broadcast under.
     */
    private static class Request {
        final String key;
        final int address;
        final Integer value;

        Request(String key, int address, Integer value) {
            this.key = key;
            this.address = address;
            this.value = value;
        }

        byte[] toBytes() {
            if (value == null) {
                return new byte[]{OP_READ, (byte) (address >> 8), (byte) address};
            }
            return new byte[]{OP_WRITE, (byte) (address >> 8), (byte) address,
                    (byte) (value >> 8), (byte) (int) value};
        }
    }

    public BLEConnector(GlobalAssistant globalAssistant) {
        mGlobalAssistant = globalAssistant;
    }

    /**
     * Where permissions and switching Bluetooth on are asked for.
     */
    public void setActiveActivity(Activity activity) {
        mActiveActivity = activity;
    }

    public void setOnScanCallback(OnScanCallback callback) {
        mOnScanCallback = callback;
    }

    public void removeOnScanCallback() {
        mOnScanCallback = null;
    }

    /**
     * Starts a scan for the controller that stops after SCAN_PERIOD, or stops the running one. A
     * request made with disabledWhenSUSI is ignored while SUSI is showing.
     */
    @SuppressWarnings("MissingPermission")
    public void scanLeDevice(boolean enable, boolean disabledWhenSUSI) {
        if (disabledWhenSUSI && mGlobalAssistant.getShowingSUSI()) {
            return;
        }
        if (!enable) {
            stopScan();
            return;
        }
        if (mScanning || !bluetoothReady()) {
            return;
        }

        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanning = true;
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        getAdapter().getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            endScan();
        }
    };

    private void endScan() {
        stopScan();
        if (mOnScanCallback != null) {
            mOnScanCallback.onScanEnd();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        // The scanner is gone once Bluetooth has been switched off.
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) mGlobalAssistant.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Asks the active activity for what scanning lacks, the permissions or Bluetooth switched on,
     * and says whether a scan can start.
     */
    private boolean bluetoothReady() {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mGlobalAssistant, permission) != PackageManager.PERMISSION_GRANTED) {
                if (mActiveActivity != null) {
                    ActivityCompat.requestPermissions(mActiveActivity, permissions, REQUEST_PERMISSIONS);
                }
                return false;
            }
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            if (mActiveActivity != null) {
                mActiveActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            return false;
        }
        return true;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceFound(result.getDevice());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    if (mOnScanCallback != null) {
                        mOnScanCallback.onScanFailed();
                    }
                }
            });
        }
    };

    /**
     * Nothing on the screens picks a device, so the first controller seen while scanning is
     * connected to, and the scan ends.
     */
    private void deviceFound(BluetoothDevice device) {
        boolean update = mScanning && !checkDeviceConnected(device);
        if (mOnScanCallback != null) {
            mOnScanCallback.onScanItem(device, device.equals(mDevice), update);
        }
        if (update) {
            connectDevice(device, TAG);
            endScan();
        }
    }

    /**
     * Bonds where not bonded, the controller asking for its PIN, and opens the GATT connection.
     */
    @SuppressWarnings("MissingPermission")
    public void connectDevice(BluetoothDevice device, String activityName) {
        Log.d(TAG, "Connecting to " + device.getAddress() + " for " + activityName);
        closeConnection(mDevice);
        mDevice = device;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            device.createBond();
        }
        mGatt = device.connectGatt(mGlobalAssistant, false, mGattCallback);
    }

    @SuppressWarnings("MissingPermission")
    public void disconnectDevice(BluetoothDevice device) {
        if (mGatt != null && device != null && device.equals(mDevice)) {
            mGatt.disconnect();
        }
    }

    /**
     * Closes the connection and forgets the device, so that Home looks for it again.
     */
    @SuppressWarnings("MissingPermission")
    public void closeConnection(BluetoothDevice device) {
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = null;
        mDevice = null;
        mConnected = false;
        mPendingRequest = null;
    }

    public boolean checkDeviceConnected(BluetoothDevice device) {
        return mConnected && device != null && device.equals(mDevice);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("MissingPermission")
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        closeConnection(mDevice);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("MissingPermission")
                public void run() {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    if (gatt != mGatt || service == null) {
                        return;
                    }
                    // Answers come as notifications, which the controller sends once enabled.
                    mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                    gatt.setCharacteristicNotification(mCharacteristic, true);
                    BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    mConnected = true;
                    if (mOnScanCallback != null) {
                        mOnScanCallback.onDeviceConnected();
                    }
                    sendNextRequest();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] answer = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        answerReceived(answer);
                    }
                }
            });
        }
    };

    private void answerReceived(byte[] answer) {
        Request request = mPendingRequest;
        if (request == null || answer == null || answer.length < 4
                || ((answer[0] & 0xff) << 8 | (answer[1] & 0xff)) != request.address) {
            return;
        }
        mPendingRequest = null;

        int value = (short) ((answer[2] & 0xff) << 8 | (answer[3] & 0xff));
        mCachedValues.put(request.key, value);
        // A read answered after reading was paused, or after its queue was replaced, is not handed
        // to the screens: they are editing, or asked for other values.
        if (request.value == null && mReading && mReadQueue.contains(request)) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra("propertyKey", request.key);
            intent.putExtra("value", value);
            mGlobalAssistant.sendBroadcast(intent);
        }
        sendNextRequest();
    }

    /**
     * Sends the next queued write, or while reading the next read of the queue, round and round.
     */
    @SuppressWarnings("MissingPermission")
    private void sendNextRequest() {
        if (!mConnected || mPendingRequest != null) {
            return;
        }
        Request request = mWriteQueue.poll();
        if (request == null && mReading && !mReadQueue.isEmpty()) {
            mReadIndex %= mReadQueue.size();
            request = mReadQueue.get(mReadIndex++);
        }
        if (request == null) {
            return;
        }
        mPendingRequest = request;
        mCharacteristic.setValue(request.toBytes());
        mGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Sets the keys polled while reading. A null queue polls nothing; an unknown key is skipped.
     */
    public void setReadQueue(String[] keys) {
        setQueue(keys, false);
    }

    /**
     * Sets the addresses polled while reading, as hex strings, which the values are broadcast
     * under.
     */
    public void setRawReadQueue(String[] addresses) {
        setQueue(addresses, true);
    }

    private void setQueue(String[] keys, boolean raw) {
        List<Request> queue = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                BLEProperty property = raw ? new BLEProperty(key, Integer.parseInt(key, 16)) : mProperties.getProperty(key);
                if (property != null) {
                    queue.add(new Request(key, property.getAddress(), null));
                }
            }
        }
        mReadQueue = queue;
        mReadIndex = 0;
    }

    public void resumeReading() {
        mReading = true;
        sendNextRequest();
    }

    public void pauseReading() {
        mReading = false;
    }

    /**
     * Queues a write, sent before the next read even while reading is paused. An unknown key is
     * skipped.
     */
    public void addWriteData(String key, int value) {
        BLEProperty property = mProperties.getProperty(key);
        if (property == null) {
            return;
        }
        mWriteQueue.add(new Request(key, property.getAddress(), value));
        sendNextRequest();
    }

    public HashMap<String, Integer> getCachedValues() {
        return mCachedValues;
    }

    public void clearCachedValues() {
        mCachedValues.clear();
    }
}
