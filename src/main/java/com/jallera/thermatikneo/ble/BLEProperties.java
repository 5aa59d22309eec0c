/*
 * Maps each controller property key to a BLEProperty, built once in the constructor from the fixed
 * KEYS list, so that BLEConnector can turn the keys the screens name into the addresses it reads
 * and writes. Nothing is added or removed after construction.
 */
package com.jallera.thermatikneo.ble;

import java.util.HashMap;

/**
 * The controller's properties by key. Each key's address is FIRST_ADDRESS plus its place in KEYS,
 * well below the statistics range read by raw address (0x1000 to 0x1578).
 */
public class BLEProperties {

    /**
     * KEYS holds 50 keys, so the addresses run from 0x0100 to 0x0131 (0x0100 + 49).
     */
    private static final int FIRST_ADDRESS = 0x0100;
    /**
     * The order here is the address map. Inserting or removing a key shifts the address of every
     * key after it. For example, cTest is 0x0100 and cAmbientTemp, the eighth key, is 0x0107.
     */
    private static final String[] KEYS = {
            "cTest",
            "cPowerIcon",
            "cControllerStatus",
            "cRefillStatus",
            "cSensorError",
            "cSensorStatus",
            "cMotorError",
            "cAmbientTemp",
            "vTcTemp1",
            "_bDoorOpen",
            "cAirSlider",
            "cAirSliderAutoManual",
            "cAirSliderInitialized",
            "cAdvancedPassword",
            "cBluetoothPin",
            "cControllerReset",
            "cSusi",
            "cSusiValue",
            "cSusiStatuses",
            "cSchemeData",
            "_RelayStatus",
            "_vPtTempDec1",
            "_vPtTempDec2",
            "_vPtTempDec3",
            "DoorSwMode1",
            "DoorSwMode2",
            "MotorType",
            "MotorRunTime",
            "_RelayFunct1",
            "_RelayFunct2",
            "_RelayFunct3",
            "_RelaySetTemp1",
            "_RelaySetTemp2",
            "_RelaySetTemp3",
            "_RelayHyst1",
            "_RelayHyst2",
            "_RelayHyst3",
            "_RelaySensor1",
            "_RelaySensor2",
            "_RelaySensor3",
            "_RelayBuffSensor1",
            "_RelayBuffSensor2",
            "_RelayBuffSensor3",
            "_RelayTime1",
            "_RelayTime2",
            "_RelayTime3",
            "_RelayHystDT",
            "_RelayAlarmTemp",
            "cSaveUserData",
            "cLoadUserData"};

    private final HashMap<String, BLEProperty> mProperties = new HashMap<>();

    public BLEProperties() {
        for (int i = 0; i < KEYS.length; i++) {
            // A key listed twice would keep only its later place, because put overwrites the
            // earlier entry.
            mProperties.put(KEYS[i], new BLEProperty(KEYS[i], FIRST_ADDRESS + i));
        }
    }

    /**
     * The property for key, or null for a key the controller doesn't have.
     */
    public BLEProperty getProperty(String key) {
        // Lookup is an exact, case-sensitive match. A null key also gives null, since nothing is
        // stored under null.
        return mProperties.get(key);
    }
}
