/*
 * Represents a SnapPets robot that connects its life cycle and service reports to one app
 * callback. Connect, ready and disconnect run the base handling first, then notify SnapPetsFinder
 * where relevant, and then the callback. The five SnapPets services are added to the base service
 * map with this object as their listener. propertyChange dispatches their events by source type
 * and property name into typed callback calls. Every forward to the app checks for a null
 * callback, so the robot works without one.
 */
package com.cyvetro.bluetoothrobotcontrollib.snappets;

import android.bluetooth.BluetoothDevice;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleInfoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsPhotoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSecurityService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.beans.PropertyChangeEvent;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * A SnapPets camera robot. Its photo, settings, security, module settings and module info
 * services report to it, and it passes their reports on to its SnapPetsInterfaces callback.
 * Apps reach the services with findService and the UUIDs of SnapPetsConstants.
 */
public class SnapPets extends BluetoothRobot {
	
	/**
	 * Single listener. With null, the services' reports are dropped.
	 */
	private SnapPetsInterfaces callbackInterface = null;
	
	// colour from the advertisement, -1 when it carries none
	private int colorID = -1;
	private String productID;
	/**
	 * Set on connect and never reset. It is false in the disconnect callback only if this object
	 * never reached peripheralDidConnect.
	 */
	private boolean didConnect = false;
	
	public SnapPets(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords, BluetoothLeService pBluetoothLeService) {
		super(pBluetoothDevice, pScanRecords, pBluetoothLeService);
	}
	
	public void setCallbackInterface(SnapPetsInterfaces callbackInterface) {
		this.callbackInterface = callbackInterface;
	}
	
	public int getColorID() {
		return colorID;
	}
	
	public void setColorID(int colorID) {
		this.colorID = colorID;
	}
	
	public String getProductID() {
		return productID;
	}
	
	public void setProductID(String productID) {
		this.productID = productID;
	}
	
	/* life cycle event override */
	@Override
	public void peripheralDidConnect() {
		// The base state is updated before the flag, the finder and the app see the connection.
		super.peripheralDidConnect();
		didConnect = true;
		SnapPetsFinder.getInstance().robotDidConnect(this);
		if (callbackInterface != null) {
			callbackInterface.snapPetsDeviceConnected(this);
		}
	}
	
	@Override
	public void peripheralDidBecomeReady() {
		super.peripheralDidBecomeReady();
		if (callbackInterface != null) {
			callbackInterface.snapPetsDeviceReady(this);
		}
	}
	
	@Override
	public void peripheralDidDisconnect() {
		super.peripheralDidDisconnect();
		// The finder is told before the app, so the app's disconnect handler sees the finder's
		// updated state.
		SnapPetsFinder.getInstance().robotDidDisconnect(this);
		if (callbackInterface != null) {
			callbackInterface.snapPetsDeviceDisconnected(this, didConnect);
		}
	}
	
	@Override
	public HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService pBluetoothLeService) {
		// The base map is kept, and the five SnapPets services are added under their UUID strings.
		HashMap<String, BRBaseService> peripheralServiceDict = super.buildPeripheralServiceDict(pBluetoothLeService);
		// Each service uses this address to pick its GATT service on this device.
		String address = mBluetoothDevice.getAddress();
		// Passing this as the listener sends the service's events into propertyChange below.
		peripheralServiceDict.put(SnapPetsConstants.kSnapPetsPhotoServiceUUID, new BRSnapPetsPhotoService(pBluetoothLeService, this, address));
		peripheralServiceDict.put(SnapPetsConstants.kSnapPetsSettingsServiceUUID, new BRSnapPetsSettingsService(pBluetoothLeService, this, address));
		peripheralServiceDict.put(SnapPetsConstants.kSnapPetsSecurityServiceUUID, new BRSnapPetsSecurityService(pBluetoothLeService, this, address));
		peripheralServiceDict.put(SnapPetsConstants.kSnapPetsModuleSettingsServiceUUID, new BRSnapPetsModuleSettingsService(pBluetoothLeService, this, address));
		peripheralServiceDict.put(SnapPetsConstants.kSnapPetsModuleInfoServiceUUID, new BRSnapPetsModuleInfoService(pBluetoothLeService, this, address));
		return peripheralServiceDict;
	}
	
	/*********************** Service reports ***********************/
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// module info and activation status come back through the did... hooks below
		super.propertyChange(event);
		// super.propertyChange has already run, so the base handling happens even without an app
		// callback.
		if (callbackInterface == null) {
			return;
		}
		
		String name = event.getPropertyName();
		Object value = event.getNewValue();
		Object source = event.getSource();
		// Events from sources other than these three service types are not forwarded to the app.
		if (source instanceof BRSnapPetsPhotoService) {
			if (BRSnapPetsPhotoService.buttonPressedNotificationChracteristicString.equals(name)) {
				// The value arrives as decimal text, so "3" becomes 3; text that is not a number
				// throws NumberFormatException.
				callbackInterface.snapPetsDeviceDidButtonPressedNotification(Integer.parseInt((String) value));
			} else if (BRSnapPetsPhotoService.newPhotoNotificationChracteristicString.equals(name)) {
				callbackInterface.snapPetsDeviceDidNewPhotoNotification(Integer.parseInt((String) value));
			} else if (BRSnapPetsPhotoService.photoFullNotificationChracteristicString.equals(name)) {
				callbackInterface.snapPetsDeviceDidPhotoFullNotification();
			} else if (BRSnapPetsPhotoService.listPhotosChracteristicString.equals(name)) {
				callbackInterface.snapPetsDeviceDidListPhotos(Integer.parseInt((String) value));
			} else if (BRSnapPetsPhotoService.getPhotosLengthChracteristicString.equals(name)) {
				// Unlike the other photo values, the length arrives as an Integer and is cast, not
				// parsed.
				callbackInterface.snapPetsDeviceDidReceivePhotoLength((Integer) value);
			} else if (BRSnapPetsPhotoService.photoBlobPartialBytesChracteristicString.equals(name)) {
				callbackInterface.snapPetsDeviceDidReceivePhotoPartialBytes((byte[]) value);
			} else if (BRSnapPetsPhotoService.photoBlobByteArrayChracteristicString.equals(name)) {
				byte[] photo = (byte[]) value;
				// ByteBuffer.wrap shares the array, so the buffer and the array passed next hold
				// the same bytes, not copies.
				callbackInterface.snapPetsDeviceDidReceivePhoto(ByteBuffer.wrap(photo));
				callbackInterface.snapPetsDeviceDidReceivePhotoInByteArray(photo);
			} else if (BRSnapPetsPhotoService.deletePhotosChracteristicString.equals(name)) {
				callbackInterface.snapPetsDeviceDidDeletedPhoto(Integer.parseInt((String) value));
			} else if (BRSnapPetsPhotoService.takePhotosSTFChracteristicString.equals(name)) {
				// Photo property names not matched above are dropped without a callback.
				callbackInterface.snapPetsDeviceDidTakenPhoto(Integer.parseInt((String) value));
			}
		} else if (source instanceof BRSnapPetsSettingsService) {
			// Every settings change except activation status gives the same callback without a
			// value, so the app has to read the values itself.
			if (!BRSnapPetsSettingsService.activationStatusKeyPathKVO.equals(name)) {
				callbackInterface.snapPetsDeviceDidReceiveSettings();
			}
		} else if (source instanceof BRSnapPetsSecurityService) {
			if (BRSnapPetsSecurityService.authenticateAsciiPinCodeKeyPathKVO.equals(name)) {
				// parseBoolean returns true only for "true" in any case; any other text, and null,
				// gives false.
				callbackInterface.snapPetsDeviceDidAuthenticatePinCode(Boolean.parseBoolean((String) value));
			} else {
				// Every other security property leads to one general callback.
				callbackInterface.snapPetsDeviceDidReceiveSecurity();
			}
		}
	}
	
	@Override
	public void didReceiveSnappetModuleInfo() {
		// The base class calls this hook; it is forwarded only when a callback is set.
		if (callbackInterface != null) {
			callbackInterface.snapPetsDeviceDidReceiveBRModuleParameters();
		}
	}
	
	@Override
	public void didReceiveProductActivationStatus(byte status) {
		if (callbackInterface != null) {
			// The status byte is passed through unchanged.
			callbackInterface.snapPetsDeviceDidReceiveProductActivationStatus(status);
		}
	}
}
