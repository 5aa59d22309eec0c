package com.jallera.thermatikneo.ble;

/**
 * A named controller property and the 16-bit controller address that holds it.
 */
public class BLEProperty {

    private final String mKey;
    private final int mAddress;

    public BLEProperty(String key, int address) {
        mKey = key;
        mAddress = address;
    }

    public String getKey() {
        return mKey;
    }

    public int getAddress() {
        return mAddress;
    }
}
