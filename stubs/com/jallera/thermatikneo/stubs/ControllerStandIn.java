package com.jallera.thermatikneo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jallera.thermatikneo.ble.BLEConnector;
import com.jallera.thermatikneo.ble.BLEProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the stove's controller, the Bluetooth board that this app talks to; not the real
 * device. It holds a 16-bit value for each address, which its user seeds, and answers BLEConnector's
 * protocol for real: a read returns the value it holds, a write changes it. It comes into range
 * through Robolectric's Bluetooth shadows alone: a scan result, a device that bonds, and its service
 * and answers on the GATT connection that the app opens.
 */
public class ControllerStandIn {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    // Time the controller takes to answer a request
    private static final long ANSWER_DELAY = 10;

    private final HashMap<Integer, Short> mValues = new HashMap<>();
    private final BLEProperties mProperties = new BLEProperties();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Advertises the controller's service, so that the app's scan finds it and can bond and
     * connect.
     */
    public BluetoothDevice comeIntoRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        // Advertising data: flags, then the complete list of 128-bit service UUIDs.
        ByteBuffer advertisement = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        advertisement.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        advertisement.putLong(BLEConnector.SERVICE_UUID.getLeastSignificantBits());
        advertisement.putLong(BLEConnector.SERVICE_UUID.getMostSignificantBits());
        ScanRecord record = ScanRecord.parseFromBytes(advertisement.array());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    public void set(String key, int value) {
        set(mProperties.getProperty(key).getAddress(), value);
    }

    public void set(int address, int value) {
        mValues.put(address, (short) value);
    }

    public int get(String key) {
        return get(mProperties.getProperty(key).getAddress());
    }

    public int get(int address) {
        return mValues.getOrDefault(address, (short) 0);
    }

    /**
     * Offers the service on the app's new connection and answers each request written to it with
     * a notification.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BLEConnector.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                BLEConnector.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BLEConnector.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(gatt, written, status);
                byte[] answer = answer(written.getValue());
                mHandler.postDelayed(() -> {
                    written.setValue(answer);
                    app.onCharacteristicChanged(gatt, written, answer);
                }, ANSWER_DELAY);
            }
        });
        // The controller accepts the connection.
        mHandler.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    private byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        byte operation = in.get();
        int address = in.getShort() & 0xffff;
        if (operation == BLEConnector.OP_WRITE) {
            set(address, in.getShort());
        }
        return ByteBuffer.allocate(4).putShort((short) address).putShort((short) get(address)).array();
    }
}
