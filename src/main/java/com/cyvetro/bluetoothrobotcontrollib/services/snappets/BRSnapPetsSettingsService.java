/*
 * Keeps a local copy of one device service's settings and lets callers read, write or watch each
 * setting through its own characteristic. Each read method and each write method looks up its
 * characteristic under mBluetoothService and hands it, with the device address, to
 * mBluetoothLeService. Each does nothing when mBluetoothService is null, and logs and returns when
 * the characteristic is missing. Incoming values go through notifyCharacteristicHandler, which
 * picks the setting by characteristic UUID, checks the payload length, stores the decoded byte in
 * a private field and fires an indexed change named by one of the public key constants. None of
 * these methods returns a value, so decoded settings reach callers only through those change
 * events.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.snappets;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

public class BRSnapPetsSettingsService extends BRBaseService{
	/**
	 * Property names passed to listeners, one per decoded setting. Each names the event that
	 * notifyCharacteristicHandler fires when the matching characteristic's value is decoded.
	 */
	public static final String setLargeSizePhotoInfoKeyPathKVO = "setLargeSizePhotoInfo";
	public static final String appendPhotoHeaderKeyPathKVO = "appendPhotoHeader";
	public static final String overridePhotosOnFlashKeyPathKVO = "overridePhotosOnFlash";
	public static final String shorPressKeyPathKVO = "shortPress";
	public static final String enableLEDKeyPathKVO = "enableLED";	
	
	/**
	 * The timeout characteristic fires two of these keys from one payload, connect mode first and
	 * CMOS power second.
	 */
	public static final String activationStatusKeyPathKVO = "activationStatus";
	public static final String cmosSensorFrequencyKeyPathKVO = "cmosSensorFrequency";	
	public static final String chargingStatusKeyPathKVO = "chargingStatus";
	public static final String timeoutSettingConnectModeKeyPathKVO = "timeoutSettingConnectMode";
	public static final String timeoutSettingCMOSPowerKeyPathKVO = "timeoutSettingCMOSPower";


	/**
	 * Last decoded values, kept as signed ints or booleans, starting at these defaults until the
	 * first matching value is handled. They are private with no accessor here, so they leave the
	 * class only as the strings carried by change events.
	 */
	private int typeLargeSizePhotoInfo = 0;
	private boolean isAppendPhotoHeader = false;
	private boolean isOverridePhotosOnFlash = false;
	private int typeShortPress = 0;
	private boolean isEnabledLED = false;
	
	/**
	 * Because activationStatus starts at -1, the first activation event reports -1 as its old
	 * value. cmosSensorFrequency starts at 50, so its first event carries "50" as the old value.
	 */
	private int activationStatus = -1;
	private int cmosSensorFrequency = 50;
	private int chargingStatus = 0;
	private int timeoutSettingConnectMode = 0;
	private int timeoutSettingCMOSPower = 0;
	
	
	public String authenicatePinCode;
	
	/**
	 * Binds the base service to the service UUID with 16-bit short form ff10 in the standard
	 * Bluetooth base UUID, then registers pListener for the change events fired by the handler.
	 */
	public BRSnapPetsSettingsService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress ) {
		super("settingsService", UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
				
		this.addPropertyChangeListener(pListener);
	}
	
	/**
	 * Decodes a characteristic value passed to this service, comparing its UUID string branch by
	 * branch. A UUID matching no branch, or a payload of the wrong length, changes no field and
	 * fires no event; only the first log line is written. Bytes are signed, so a wire byte 0xC8 is
	 * stored as -56 and reported as "-56".
	 */
	@Override
	public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
		Log.d("BLE", "notifyCharacteristicHandler: " + pCharacteristic.getUuid().toString());
		
				
		// Expects exactly two bytes, and only the second becomes typeLargeSizePhotoInfo. For
		// example, a payload {0x64, 3} fires the previous type as old and "3" as new.
		if (pCharacteristic.getUuid().toString().equals("0000ff14-0000-1000-8000-00805f9b34fb")) { // get photosize type
			byte[] receivedData = pCharacteristic.getValue();
			
			if (receivedData != null && receivedData.length == 2) {
				byte resolutation = receivedData[0];
				byte photoType = receivedData[1];
				
				
				int oldTypeLargeSizePhotoInfo = typeLargeSizePhotoInfo;
				typeLargeSizePhotoInfo = photoType;
								
				// Values go out as decimal strings with index 1, as in every event below, so
				// listeners must parse them back to numbers.
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.setLargeSizePhotoInfoKeyPathKVO, 1, String.valueOf(oldTypeLargeSizePhotoInfo), String.valueOf(typeLargeSizePhotoInfo));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceSetLargeSizePhotoInfoChracteristicUUID: " + String.valueOf(oldTypeLargeSizePhotoInfo) + " " + String.valueOf(typeLargeSizePhotoInfo));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff15-0000-1000-8000-00805f9b34fb")) { // get appendPhotoHeader 
			byte[] receivedData = pCharacteristic.getValue();
			
			// Accepts exactly one byte. Only the value 1 decodes as enabled; any other byte, such
			// as 2, decodes as false.
			if (receivedData != null && receivedData.length == 1) {
				byte isEnabled = receivedData[0];
				
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceAppendPhotoHeaderChracteristicUUID: " + receivedData[0]);
				
				boolean oldIsEnabled = isAppendPhotoHeader;
				isAppendPhotoHeader = isEnabled == 1;
								
				// old value is always the opposite of the new one, so the change is always fired
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.appendPhotoHeaderKeyPathKVO, 1, String.valueOf(isAppendPhotoHeader ? 0: 1), String.valueOf(isAppendPhotoHeader ? 1: 0));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceAppendPhotoHeaderChracteristicUUID: " + String.valueOf(isAppendPhotoHeader ? 0: 1) + " " + String.valueOf(isAppendPhotoHeader ? 1: 0));
			}
		}
		else if (pCharacteristic.getUuid().toString().equals("0000ff16-0000-1000-8000-00805f9b34fb")) { // get overridePhotosOnFlash
			byte[] receivedData = pCharacteristic.getValue();
			
			// Applies the same one-byte rule as appendPhotoHeader: only 1 means enabled.
			if (receivedData.length == 1) {
				byte isEnabled = receivedData[0];
				
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceOverridePhotosOnFlashChracteristicUUID: " + receivedData[0]);
			
				boolean oldIsEnabled = isOverridePhotosOnFlash;
				isOverridePhotosOnFlash = isEnabled == 1;
								
				// The event's old value is derived from the new state rather than taken from
				// oldIsEnabled. Receiving 1 twice therefore reports "0" then "1" both times.
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.overridePhotosOnFlashKeyPathKVO, 1, String.valueOf(isOverridePhotosOnFlash ? 0: 1), String.valueOf(isOverridePhotosOnFlash ? 1: 0));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceOverridePhotosOnFlashChracteristicUUID: " + String.valueOf(isOverridePhotosOnFlash ? 0: 1) + " " + String.valueOf(isOverridePhotosOnFlash ? 1: 0));
			}
		}
		else if (pCharacteristic.getUuid().toString().equals("0000ff17-0000-1000-8000-00805f9b34fb")) { //get short press type
			byte[] receivedData = pCharacteristic.getValue();
			
			// Stores one signed byte as typeShortPress; a payload of any other length changes
			// nothing.
			if (receivedData.length == 1) {
				byte type = receivedData[0];				
			
				int oldTypeShortPress = typeShortPress;
				typeShortPress = type;
			
				// The old value is the previously stored type, so the first event after
				// construction reports "0" as old.
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.shorPressKeyPathKVO, 1, String.valueOf(oldTypeShortPress), String.valueOf(typeShortPress));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceShortPressChracteristicUUID: " + String.valueOf(oldTypeShortPress) + " " + String.valueOf(typeShortPress));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff19-0000-1000-8000-00805f9b34fb")) { //get enableLED status
			byte[] receivedData = pCharacteristic.getValue();
			
			// Uses the same one-byte boolean decoding as the other toggles.
			if (receivedData.length == 1) {
				byte isEnabled = receivedData[0];				
			
				// Keeps no copy of the previous LED state. The event pairs the opposite of the new
				// state with the new state.
				isEnabledLED = isEnabled == 1;
			
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.enableLEDKeyPathKVO, 1, String.valueOf(isEnabledLED ? 0: 1), String.valueOf(isEnabledLED ? 1: 0));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceEnableLEDChracteristicUUID: " + String.valueOf(isEnabledLED ? 0: 1) + " " + String.valueOf(isEnabledLED ? 1: 0));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff1b-0000-1000-8000-00805f9b34fb")) { //get activationStatus type
			byte[] receivedData = pCharacteristic.getValue();
			
			// Unlike the exact-length branches, this accepts one or more bytes and reads only the
			// first, so a payload {2, 9} stores 2.
			if (receivedData.length >= 1) {
				byte type = receivedData[0];				
			
				int oldActivationType = activationStatus;
				activationStatus = type;
			
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.activationStatusKeyPathKVO, 1, String.valueOf(oldActivationType), String.valueOf(activationStatus));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceActivationStatusChracteristicUUID: " + String.valueOf(oldActivationType) + " " + String.valueOf(activationStatus));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff1c-0000-1000-8000-00805f9b34fb")) { //get cmosSensorFrequency type
			byte[] receivedData = pCharacteristic.getValue();
			
			// Also reads only the first of one or more bytes. A frequency of 60 arrives as 60, but
			// any byte above 127 arrives negative: 0x96 becomes -106.
			if (receivedData.length >= 1) {
				byte type = receivedData[0];				
			
				int oldCMOSSensorFrequency = cmosSensorFrequency;
				cmosSensorFrequency = type;
			
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.cmosSensorFrequencyKeyPathKVO, 1, String.valueOf(oldCMOSSensorFrequency), String.valueOf(cmosSensorFrequency));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceCMOSSensorFrequecyChracteristicUUID: " + String.valueOf(oldCMOSSensorFrequency) + " " + String.valueOf(cmosSensorFrequency));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff1f-0000-1000-8000-00805f9b34fb")) { //get charing status
			byte[] receivedData = pCharacteristic.getValue();
			
			// Accepts exactly one byte. turnChargingStatusOn switches notifications for this same
			// characteristic.
			if (receivedData.length == 1) {
				byte type = receivedData[0];				
			
				int oldchargingStatus = chargingStatus;
				chargingStatus = type;
			
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.chargingStatusKeyPathKVO, 1, String.valueOf(oldchargingStatus), String.valueOf(chargingStatus));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceChargingStatusChracteristicUUID: " + String.valueOf(oldchargingStatus) + " " + String.valueOf(chargingStatus));
			}
		}	
		else if (pCharacteristic.getUuid().toString().equals("0000ff1d-0000-1000-8000-00805f9b34fb")) { //get timeout setting
			byte[] receivedData = pCharacteristic.getValue();
			
			// Expects exactly two bytes, connect-mode timeout first and CMOS power-off timeout
			// second. This is the same order writeTimeoutSetting packs them.
			if (receivedData.length == 2) {
				byte connectMode = receivedData[0];
				byte CMOSPowerOff = receivedData[1];
								
				int oldTimeoutSettingConnectMode = timeoutSettingConnectMode;
				timeoutSettingConnectMode = connectMode;
				
				int oldTimeoutSettingCMOSPowerOff = timeoutSettingCMOSPower;
				timeoutSettingCMOSPower = CMOSPowerOff;
			
				// Fires two separate events from one payload, connect mode before CMOS power, so a
				// listener keyed on both sees them in that order.
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.timeoutSettingConnectModeKeyPathKVO, 1, String.valueOf(oldTimeoutSettingConnectMode), String.valueOf(timeoutSettingConnectMode));
				this.changes.fireIndexedPropertyChange(BRSnapPetsSettingsService.timeoutSettingCMOSPowerKeyPathKVO, 1, String.valueOf(oldTimeoutSettingCMOSPowerOff), String.valueOf(timeoutSettingCMOSPower));
			
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceTimeoutSettingChracteristicUUID: " + String.valueOf(oldTimeoutSettingConnectMode) + " " + String.valueOf(timeoutSettingConnectMode));
				
				Log.d("BLE", "BRSnapPetsSettingsService receive kSnapPetsDeviceTimeoutSettingChracteristicUUID: " + String.valueOf(oldTimeoutSettingCMOSPowerOff) + " " + String.valueOf(timeoutSettingCMOSPower));
			}
		}
	}
	
	//setLargeSizePhotoInfo
	public void readLargeSizePhotoInfo() {		
		// With no service object, nothing is read and no log is written. If the read value is
		// later passed to notifyCharacteristicHandler, it is decoded and fired as a
		// setLargeSizePhotoInfo event.
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readLargeSizePhotoInfo characteristic");
				return;
			}
											
			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Sends two bytes: a fixed first byte 0x64 and the caller's type second. The handler keeps
	 * only that second byte when the value comes back.
	 */
	public void writeLargeSizePhotoInfo(byte photoQualityType) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readLargeSizePhotoInfo characteristic");
				return;
			}
			
			byte value = 0x64;			 
			byte[] arr = new byte[] { 
				value,
				photoQualityType
			};
			
			// writeCharacteristic is handed this same characteristic object, so the bytes must be
			// set on it before the write call.
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			// Notification is requested before the write only when the characteristic declares
			// it. The same holds in every writer below.
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//appendPhotoHeader
	public void readIsAppendPhotoHeaderEnabled() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readIsAppendPhotoHeaderEnabled characteristic");
				return;
			}
											
			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Encodes true as 1 and false as 0 in a single byte, matching the handler's == 1 decoding.
	 */
	public void writeIsAppendPhotoHeaderEnabled(boolean isEnable) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeIsAppendPhotoHeaderEnabled characteristic");
				return;
			}
			
			int value = 0;
			if (isEnable)
				value = 1;
				
			byte [] arr = new byte[1];
			arr[0] = (byte)value;
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//OverridePhotosOnFlash
	public void readIsOverridePhotosOnFlashEnabled() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff16-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readIsAOverridePhotosOnFlashEnabled characteristic");
				return;
			}
											
			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Uses the same one-byte encoding as writeIsAppendPhotoHeaderEnabled, sent on the override
	 * characteristic.
	 */
	public void writeIsOverridePhotosOnFlashEnabled(boolean isEnable) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff16-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeIsAppendPhotoHeaderEnabled characteristic");
				return;
			}
			
			int value = 0;
			if (isEnable)
				value = 1;
				
			byte [] arr = new byte[1];
			arr[0] = (byte)value;
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//short press
	public void readShortPressed() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readIsAOverridePhotosOnFlashEnabled characteristic");
				return;
			}
											
			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Only the low eight bits of shortPressType are sent, so 258 goes out as 2.
	 */
	public void writeShortPressed(int shortPressType) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readIsAOverridePhotosOnFlashEnabled characteristic");
				return;
			}
			
			byte [] arr = new byte[1];
			arr[0] = (byte)shortPressType;
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//LED
	public void readIsLEDEnabled() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff19-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeLEDEnabled characteristic");
				return;
			}

			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Writes 1 or 0 in one byte. The handler reads it back with the same == 1 rule.
	 */
	public void writeLEDEnabled(boolean isEnable) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff19-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeLEDEnabled characteristic");
				return;
			}
			
			int value = 0;
			if (isEnable)
				value = 1;
				
			byte [] arr = new byte[1];
			arr[0] = (byte)value;
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//activation
	public void readActivationStatus() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1b-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readActivationStatus characteristic");
				return;
			}

			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * activationType is cast to a byte. Values above 127 come back from the handler negative: 200
	 * is stored as -56.
	 */
	public void writeActivationStatus(int activationType) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1b-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeActivationStatus characteristic");
				return;
			}
			
			byte [] arr = new byte[1];
			arr[0] = (byte)activationType;  
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//cmosSensorFrequency
	public void readCMOSSensorFrequency() {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1c-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readCMOSSensorFrequency characteristic");
				return;
			}

			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * freq is cast to a byte. 50 round-trips unchanged, while 300 is sent as 44.
	 */
	public void writeCMOSSensorFrequency(int freq) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1c-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeCMOSSensorFrequency characteristic");
				return;
			}
			
			byte [] arr = new byte[1];
			arr[0] = (byte)freq;  
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	//chargingStatus
	public void readChargingStatus() {
		// Asks for the current charging value once, whether or not turnChargingStatusOn has
		// enabled notifications.
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1f-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readChargingStatus characteristic");
				return;
			}

			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Writes no value. It only switches notification on or off for the charging characteristic,
	 * passing isTurnOn straight through.
	 */
	public void turnChargingStatusOn(boolean isTurnOn) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1f-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readChargingStatus characteristic");
				return;
			}
										
			mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, isTurnOn);
		}
	}
	
	//timeout setting
	public void readTimeoutSetting() {
		// Uses the same read path as the other settings. A returned two-byte value fires both
		// timeout events when passed to the handler.
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1d-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support readCMOSSensorFrequency characteristic");
				return;
			}

			mBluetoothLeService.readCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Packs both timeouts into one two-byte write, connect mode first. Each is cut to a signed
	 * byte, so 200 seconds is sent as 0xC8 and stored as -56 by the handler.
	 */
	public void writeTimeoutSetting(int connectionModeMinutes, int cmosPowerOffSeconds) {
		if (mBluetoothService != null) {
			BluetoothGattCharacteristic chara = mBluetoothService.getCharacteristic(UUID.fromString("0000ff1d-0000-1000-8000-00805f9b34fb"));
			if (chara == null) {
				Log.e("BRSnapPetsSecurityService", "This device does not support writeTimeoutSetting characteristic");
				return;
			}
			
			// The array length must stay 2, because the handler ignores timeout payloads of any
			// other length.
			byte [] arr = new byte[2];
			arr[0] = (byte)connectionModeMinutes;
			arr[1] = (byte)cmosPowerOffSeconds;  
			
			chara.setValue(arr);
			int charaProp = chara.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {				
				mBluetoothLeService.setCharacteristicNotification(chara, mBluetoothDeviceAddress, true);
			}
											
			mBluetoothLeService.writeCharacteristic(chara, mBluetoothDeviceAddress);
		}
	}
}
