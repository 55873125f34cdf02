/*
 * Sends a single-byte reboot command to a module-settings BLE service; writeModuleSettingsReboot
 * is its only operation and does nothing while mBluetoothService is null.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.snappets;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

public class BRSnapPetsModuleSettingsService extends BRBaseService {
	public BRSnapPetsModuleSettingsService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
		super("moduleSettingsService", UUID.fromString("0000ff30-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
		this.addPropertyChangeListener(pListener);
	}

	public void writeModuleSettingsReboot(final String rebootType) {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff31-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleSettingsService", "This device does not support setOrReadBroadcastPeriod characteristic");
				return;
			}
			
			// Byte.valueOf parses the text as a decimal number, so "1" sends the single byte 0x01.
			// Text that is not a number, lies outside -128 to 127, or is null throws
			// NumberFormatException before anything is sent.
			characteristic.setValue(new byte[]{Byte.valueOf(rebootType).byteValue()});
			
			final int charaProp = characteristic.getProperties();
			// Notifications are turned on first when offered, so any reply from the device arrives
			// through the base service's notification handling.
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}			
			
			mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);			
		}
	}
}
