/*
 * Wraps the Battery Service of one device. readBatteryLevel asks for the level, and when the value
 * arrives notifyCharacteristicHandler turns its first byte into an int, announced as batteryLevel
 * to the listener passed in.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * The standard Battery Service (180f) with its Battery Level characteristic (2a19).
 */
public class BRBatteryLevelService extends BRBaseService {
    public static final String batteryLevelKeyPathKVO = "batteryLevel";
    public static final UUID kBatteryLevelCharacteristicUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public BRBatteryLevelService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
        super("batteryLevelService", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        addPropertyChangeListener(pListener);
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
        if (pCharacteristic.getUuid().equals(kBatteryLevelCharacteristicUUID)) {
            // Values of other characteristics are ignored here.
            byte[] data = pCharacteristic.getValue();
            if (data != null && data.length > 0) {
                // Each reading is reported, also when it repeats the last one
                changes.firePropertyChange(batteryLevelKeyPathKVO, null, data[0] & 0xFF);
            }
        }
    }

    public void readBatteryLevel() {
        // Without the service nothing happens and nothing is logged; only a missing characteristic
        // is logged.
        if (null != mBluetoothService) {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(kBatteryLevelCharacteristicUUID);
            if (characteristic == null) {
                Log.e("BRBatteryLevelService", "This device does not support battery level characteristic");
                return;
            }
            // The read returns nothing directly; its value arrives later through
            // notifyCharacteristicHandler.
            mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }
}
