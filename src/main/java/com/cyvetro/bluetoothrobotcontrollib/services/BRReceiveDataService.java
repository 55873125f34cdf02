/*
 * Wraps service ffe0 of one device and turns on notifications for characteristic ffe4 as soon as
 * it is created. After that, every non-empty notification is announced as receivedData to the
 * listener passed in.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Service ffe0: the robot notifies the data it sends on characteristic ffe4.
 */
public class BRReceiveDataService extends BRBaseService {
    public static final String receivedDataKeyPathKVO = "receivedData";
    public static final UUID kReceiveDataCharacteristicUUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    public BRReceiveDataService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
        super("receiveDataService", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        addPropertyChangeListener(pListener);
        // Notifications can only be enabled when the service was found on the device; otherwise
        // the object exists but will never receive anything.
        if (null != mBluetoothService) {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(kReceiveDataCharacteristicUUID);
            if (characteristic == null) {
                Log.e("BRReceiveDataService", "This device does not support receive data characteristic");
                // The listener is already registered at this point, but without notifications it
                // hears nothing.
                return;
            }
            mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
        }
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
        if (pCharacteristic.getUuid().equals(kReceiveDataCharacteristicUUID)) {
            byte[] data = pCharacteristic.getValue();
            if (data != null && data.length > 0) {
                // Every notification is news, so the old value is null and the event always fires
                changes.firePropertyChange(receivedDataKeyPathKVO, null, data.clone());
            }
        }
    }
}
