/*
 * Wraps the Device Information Service of one device. The two read methods share one
 * lookup-and-read helper. When a value arrives, notifyCharacteristicHandler announces it as
 * systemID (hex text) or softwareRevision (UTF-8 text), and values of any other characteristic are
 * dropped.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;

import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The standard Device Information Service (180a): System ID (2a23) and Software Revision
 * String (2a28).
 */
public class BRDeviceInformationService extends BRBaseService {
    public static final String systemIDKeyPathKVO = "systemID";
    public static final String softwareRevisionKeyPathKVO = "softwareRevision";
    public static final UUID kSystemIDCharacteristicUUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID kSoftwareRevisionCharacteristicUUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    public BRDeviceInformationService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
        super("deviceInformationService", UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        addPropertyChangeListener(pListener);
    }

    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
        byte[] data = pCharacteristic.getValue();
        // A null or empty value is dropped for both characteristics, so listeners never get an
        // empty string.
        if (data == null || data.length == 0) {
            return;
        }
        // Each reading is reported, also when it repeats the last one
        if (pCharacteristic.getUuid().equals(kSystemIDCharacteristicUUID)) {
            // The system ID is an 8-byte value, shown as hex
            changes.firePropertyChange(systemIDKeyPathKVO, null, RobotCommand.byteArrayToHexString(data));
        } else if (pCharacteristic.getUuid().equals(kSoftwareRevisionCharacteristicUUID)) {
            // The bytes are decoded as UTF-8 exactly as they are, without trimming.
            changes.firePropertyChange(softwareRevisionKeyPathKVO, null, new String(data, StandardCharsets.UTF_8));
        }
    }

    public void readSystemID() {
        readCharacteristic(kSystemIDCharacteristicUUID);
    }

    public void readSoftwareRevision() {
        readCharacteristic(kSoftwareRevisionCharacteristicUUID);
    }

    /**
     * A missing service does nothing silently, while a missing characteristic is logged with its
     * UUID; in both cases no event ever fires.
     */
    private void readCharacteristic(UUID characteristicUUID) {
        if (null != mBluetoothService) {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                Log.e("BRDeviceInformationService", "This device does not support characteristic " + characteristicUUID);
                return;
            }
            // The result comes back asynchronously through notifyCharacteristicHandler.
            mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }
}
