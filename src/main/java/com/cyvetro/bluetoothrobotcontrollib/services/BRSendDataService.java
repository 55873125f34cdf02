/*
 * Wraps service ffe5 of one device and writes frames to characteristic ffe9. Completion is
 * reported through the action passed with each write.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.util.UUID;

/**
 * Service ffe5: data for the robot is written to characteristic ffe9.
 */
public class BRSendDataService extends BRBaseService {
    public static final UUID kSendDataCharacteristicUUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    public BRSendDataService(BluetoothLeService pBluetoothLeService, String pBluetoothDeviceAddress) {
        super("sendDataService", UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
    }

    /**
     * Writes the data; the action is called when the write completes.
     */
    public void sendData(byte[] data, BRServiceAction action) {
        // When the service is missing, nothing is written and the action is never called.
        if (null != mBluetoothService) {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(kSendDataCharacteristicUUID);
            if (characteristic == null) {
                Log.e("BRSendDataService", "This device does not support send data characteristic");
                // A missing characteristic is logged, and here too the caller's action is never
                // called.
                return;
            }
            // The value is placed on the characteristic object before the write is handed to
            // BluetoothLeService with the device address.
            characteristic.setValue(data);
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, action);
        }
    }
}
