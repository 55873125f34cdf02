/*
 * Keeps four text values of a BLE module-info service (display name, product ID, custom broadcast
 * data and user device name) in public fields and reports each update to registered listeners as a
 * property change event. Each value has a read method and a write method. The read method turns on
 * notifications when the characteristic offers them, then requests a read. The write method trims
 * and encodes the text, records it as pending, then sends it. notifyCharacteristicHandler takes
 * every incoming characteristic value: for each UUID it either adopts the pending text left by a
 * write or decodes the received bytes, then fires the change.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.snappets;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class BRSnapPetsModuleInfoService extends BRBaseService {
	/**
	 * Property names used as the event name when a change is fired, so listeners can tell which of
	 * the four values changed.
	 */
	public static final String displayNameKeyPathKVO = "displayName";
	public static final String productIDKeyPathKVO = "productID";
	public static final String userDeviceNameKeyPathKVO = "userDeviceName";
	public static final String customBoardcastKeyPathKVO = "customBoardcast";
		
	/**
	 * Last known display name; null until the first read or write completes.
	 */
	public String displayName;
	/**
	 * Text sent by the last display name write, adopted as displayName by the next callback for
	 * that characteristic while isSettingsDisplayName is true.
	 */
	private String displayNameInProgress = null;
	private boolean isSettingsDisplayName = false;
	/**
	 * Product ID in hex after a read, or the written text as given after a write.
	 */
	public String productID;
	private String productIDInProgress = null;
	private boolean isSettingsProductID = false;
	/**
	 * User device name, decoded as UTF-8 unlike the other three values.
	 */
	public String userDeviceName;
	private String userDeviceNameInProgress = null;
	private boolean isSettingsUserDeviceName = false;
	
	/**
	 * Last known custom broadcast data, decoded as US-ASCII.
	 */
	public String customBoardcastData;
	private String customBoardcastDataInProgress = null;
	private boolean isSettingsCustomBoardcastData = false;

	/**
	 * Registers the caller's listener so it receives the events fired from
	 * notifyCharacteristicHandler.
	 */
	public BRSnapPetsModuleInfoService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
		super("moduleInfoService", UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
		this.addPropertyChangeListener(pListener);
	}
	
	/**
	 * Updates the field that matches the characteristic's UUID and fires a change with the old and
	 * new value; a UUID outside these four is ignored. After a write, the pending text wins over
	 * the received bytes. Otherwise an empty or null payload leaves the field unchanged and fires
	 * nothing.
	 */
	@Override
	public void notifyCharacteristicHandler(final BluetoothGattCharacteristic pCharacteristic) {
		if (pCharacteristic.getUuid().toString().equals("0000ff91-0000-1000-8000-00805f9b34fb")) {
			// Both the flag and a non-null pending value are required; then the payload is not
			// decoded at all and the pending state is cleared, so the next callback decodes
			// normally again.
			if(isSettingsDisplayName && (null != displayNameInProgress)) {
				String oldDeviceName = displayName;
				
				displayName = displayNameInProgress;
				displayNameInProgress = null;
				isSettingsDisplayName = false;
				changes.fireIndexedPropertyChange(displayNameKeyPathKVO, 1, oldDeviceName, displayName);
				Log.d("BLE", "BRSnapPetsModuleInfoService receive new display name: " + displayName);				
			} else {
				byte[] data = pCharacteristic.getValue();
				if(null != data && data.length > 0) {
					String strDeviceName = null;
					try {
						// If a payload ends in the zero byte the write methods append, that byte
						// stays in the decoded string as a NUL character.
						strDeviceName = new String(data, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					final String oldDeviceName = displayName;
					
					displayName = strDeviceName;
					changes.fireIndexedPropertyChange(displayNameKeyPathKVO, 1, oldDeviceName, displayName);
					Log.d("BLE", "BRSnapPetsModuleInfoService receive display nme: " + displayName);
				}
			}
		}
		else if (pCharacteristic.getUuid().toString().equals("0000ff96-0000-1000-8000-00805f9b34fb")) {
			byte[] data = pCharacteristic.getValue();
			// Unlike the other branches, the payload is fetched before the pending check, but it
			// is only used when no write is pending.
			if(isSettingsProductID && (null != productIDInProgress)) {
				String oldProductID = productID;
				
				productID = productIDInProgress;
				productIDInProgress = null;
				isSettingsProductID = false;
				changes.fireIndexedPropertyChange(productIDKeyPathKVO, 1, oldProductID, productID);
				Log.d("BLE", "BRSnapPetsModuleInfoService receive new prodctID: " + productID);					
			} else if(null != data && data.length > 0) {
				// Product ID is shown as the hex digits of the raw bytes
				StringBuilder stringBuilder = new StringBuilder();
				for (final byte byteChar : data) {
					// Two digits per byte, so the bytes {0x01, 0x2A} yield "012a". Negative bytes
					// print as two unsigned digits, so (byte)0xFF gives "ff".
					stringBuilder.append(String.format("%02x", byteChar));
				}
				
				final String productIDStr = stringBuilder.toString();
				final String oldProductID = productID;
				
				productID = productIDStr;
				changes.fireIndexedPropertyChange(productIDKeyPathKVO, 1, oldProductID, productID);
				Log.d("BLE", "BRSnapPetsModuleInfoService receive product id: " + productID);
			}
		}
		else if (pCharacteristic.getUuid().toString().equals("0000ff98-0000-1000-8000-00805f9b34fb")) {
			// Same pending-then-decode order as the display name branch.
			if(isSettingsCustomBoardcastData && (null != customBoardcastDataInProgress)) {
				String oldCustomBoardcast = customBoardcastData;
				
				customBoardcastData = customBoardcastDataInProgress;
				customBoardcastDataInProgress = null;
				isSettingsCustomBoardcastData = false;
				changes.fireIndexedPropertyChange(customBoardcastKeyPathKVO, 1, oldCustomBoardcast, customBoardcastData);
				Log.d("BLE", "BRSnapPetsModuleInfoService receive new boardcast data: " + customBoardcastData);				
			} else {
				byte[] data = pCharacteristic.getValue();
				if(null != data && data.length > 0) {
					String strBroadcastData = null;
					try {
						strBroadcastData = new String(data, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					final String oldCustomBoardcast = customBoardcastData;
					
					customBoardcastData = strBroadcastData;
					changes.fireIndexedPropertyChange(customBoardcastKeyPathKVO, 1, oldCustomBoardcast, customBoardcastData);
					Log.d("BLE", "BRSnapPetsModuleInfoService receive new boardcast data: " + customBoardcastData);
				}
			}
			
		} else if (pCharacteristic.getUuid().toString().equals("0000ff9b-0000-1000-8000-00805f9b34fb")) {
			if (isSettingsUserDeviceName && (null != userDeviceNameInProgress)) {
				String oldDeviceName = userDeviceName;
				
				userDeviceName = userDeviceNameInProgress;
				userDeviceNameInProgress = null;
				isSettingsUserDeviceName = false;
				changes.fireIndexedPropertyChange(userDeviceNameKeyPathKVO, 1, oldDeviceName, userDeviceName);
				Log.d("BLE", "BRSnapPetsModuleInfoService receive new user device name: " + userDeviceName);
			} else {
				byte[] data = pCharacteristic.getValue();
				if (null != data && data.length > 0) {
					String userDeviceNameStr = null;
					try {
						// UTF-8 keeps non-Latin names intact, matching the UTF-8 encoding in
						// writeModuleInfoUserDeviceName.
						userDeviceNameStr = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					final String oldDeviceName = userDeviceName;
					
					userDeviceName = userDeviceNameStr;
					changes.fireIndexedPropertyChange(userDeviceNameKeyPathKVO, 1, oldDeviceName, userDeviceName);
					Log.d("BLE", "BRSnapPetsModuleInfoService receive user device name: " + userDeviceName);
				}
			}
		}
	}
	
	/**
	 * Does nothing while mBluetoothService is null. The value is not returned here; listeners see
	 * it when notifyCharacteristicHandler is called with this characteristic.
	 */
	public void readModuleInfoSnappetDisplayName() {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support readModuleInfoSnappetDisplayName characteristic");
				return;
			}
			
			final int charaProp = characteristic.getProperties();
			// Notifications are only turned on when the characteristic advertises PROPERTY_NOTIFY;
			// the read is requested in either case.
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * A null name, or a service without this characteristic, is logged and nothing is sent.
	 */
	public void writeModuleInfoSnappetDisplayName(String newSnappetDisplayName) {
		if (null != mBluetoothService) {
			BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support deviceName characteristic");
				return;
			}
			
			if (null == newSnappetDisplayName) {
				Log.e("BRSnapPetsModuleInfoService", "Device name cannot be null");
				return;
			}
			
			// Counts characters; since the text is sent as US-ASCII with one zero byte added, at
			// most 16 bytes are written.
			final int MAX_LENGTH_DEVICE_NAME = 15;
			
			if(newSnappetDisplayName.length() > MAX_LENGTH_DEVICE_NAME) {
				Log.w("BRSnapPetsModuleInfoService", "Display Name [" + newSnappetDisplayName + "] cannot be longer than " + MAX_LENGTH_DEVICE_NAME + " characters, trimming to fit");						
			}
			
			// Keeps at most the first 15 characters: a 17-character name loses its last two, and a
			// shorter name is kept whole.
			String trimmedDeviceName = newSnappetDisplayName.substring(0, Math.min(MAX_LENGTH_DEVICE_NAME, newSnappetDisplayName.length()));						
						
			byte[] deviceNameData = null;
			try {
				// Characters outside ASCII are replaced by '?' during encoding, while
				// displayNameInProgress keeps the original characters.
				deviceNameData = trimmedDeviceName.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if(null != deviceNameData) {
				// The pending state is set before the write so the callback for this
				// characteristic adopts the trimmed text; it stays set until such a callback
				// arrives.
				isSettingsDisplayName = true;
				displayNameInProgress = trimmedDeviceName;
				
				// Add a terminating zero byte
				final ByteArrayBuffer deviceNameByteBuffer = new ByteArrayBuffer(deviceNameData.length + 1);
				deviceNameByteBuffer.append(deviceNameData, 0, deviceNameData.length);
				deviceNameByteBuffer.append(new byte[1], 0, 1);
				
				characteristic.setValue(deviceNameByteBuffer.toByteArray());
				
				final int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				}
				
				mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
			}
		}
	}
	
	public void readModuleInfoProductID() {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff96-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support readModuleInfoProductID characteristic");
				return;
			}
			
			final int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Same flow as the display name write, with a two-character limit and no zero byte appended.
	 */
	public void writeModuleInfoProductID(final String newProductID) {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff96-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support writeModuleInfoCustomBroadcastData characteristic");
				return;
			}
			
			if (null == newProductID) {
				Log.e("BRSnapPetsModuleInfoService", "Device name cannot be null");
				return;
			}
			
			// Two ASCII characters give two bytes: "AB" is sent as 0x41 0x42, which a later read
			// would show in hex as "4142".
			final int MAX_LENGTH_PRODUCT_ID = 2;
			
			if (newProductID.length() > MAX_LENGTH_PRODUCT_ID) {
				Log.w("BRSnapPetsModuleInfoService", "Product ID [" + newProductID + "] cannot be longer than " + MAX_LENGTH_PRODUCT_ID + " characters, trimming to fit");						
			}
			
			String trimmedProductID = newProductID.substring(0, Math.min(MAX_LENGTH_PRODUCT_ID, newProductID.length()));						
						
			byte[] bytesProductID = null;
			try {
				bytesProductID = trimmedProductID.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (null != bytesProductID) {
				isSettingsProductID = true;
				productIDInProgress = trimmedProductID;
				
				// No terminating byte here, so exactly the encoded characters are sent.
				final ByteArrayBuffer productIDByteBuffer = new ByteArrayBuffer(bytesProductID.length);
				productIDByteBuffer.append(bytesProductID, 0, bytesProductID.length);
				
				characteristic.setValue(productIDByteBuffer.toByteArray());
				
				final int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				}
				
				mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
			}
		}
	}
	
	public void readModuleInfoCustomBroadcastData() {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff98-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support readModuleInfoCustomBroadcastData characteristic");
				return;
			}
			
			final int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Same steps as writeModuleInfoSnappetDisplayName: up to 15 ASCII characters, a zero byte
	 * appended, pending state set before the write.
	 */
	public void writeModuleInfoCustomBroadcastData(final String newBoardcastData) {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff98-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support writeModuleInfoCustomBroadcastData characteristic");
				return;
			}
			
			if (null == newBoardcastData) {
				Log.e("BRSnapPetsModuleInfoService", "Device name cannot be null");
				return;
			}
			
			final int MAX_LENGTH_BROADCAST_DATA = 15;
			
			if (newBoardcastData.length() > MAX_LENGTH_BROADCAST_DATA) {
				Log.w("BRSnapPetsModuleInfoService", "Device Name [" + newBoardcastData + "] cannot be longer than " + MAX_LENGTH_BROADCAST_DATA + " characters, trimming to fit");						
			}
			
			String trimmedBroadcastData = newBoardcastData.substring(0, Math.min(MAX_LENGTH_BROADCAST_DATA, newBoardcastData.length()));						
						
			byte[] broadcastData = null;
			try {
				broadcastData = trimmedBroadcastData.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (null != broadcastData) {
				isSettingsCustomBoardcastData = true;
				customBoardcastDataInProgress = trimmedBroadcastData;
				
				// Add a terminating zero byte
				final ByteArrayBuffer broadcastDataByteBuffer = new ByteArrayBuffer(broadcastData.length + 1);
				broadcastDataByteBuffer.append(broadcastData, 0, broadcastData.length);
				broadcastDataByteBuffer.append(new byte[1], 0, 1);
				
				characteristic.setValue(broadcastDataByteBuffer.toByteArray());
				
				final int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				}
				
				mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
			}
		}
	}
	
	/**
	 * Same read request as the other read methods, for the user device name characteristic.
	 */
	public void readModuleInfoUserDeviceName() {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff9b-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support readModuleInfoUserDeviceName characteristic");
				return;
			}
			
			final int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
		}
	}
	
	/**
	 * Differs from the other writes in that the limit of 15 applies to encoded UTF-8 bytes as well
	 * as to characters.
	 */
	public void writeModuleInfoUserDeviceName(final String newDeviceName) {
		if (null != mBluetoothService) {
			final BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff9b-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null) {
				Log.e("BRSnapPetsModuleInfoService", "This device does not support deviceName characteristic");
				return;
			}
			
			if (null == newDeviceName) {
				Log.e("BRSnapPetsModuleInfoService", "Device name cannot be null");
				return;
			}
			
			final int MAX_LENGTH_DEVICE_NAME = 15;
			
			if (newDeviceName.length() > MAX_LENGTH_DEVICE_NAME) {
				Log.w("BRSnapPetsModuleInfoService", "Device Name [" + newDeviceName + "] cannot be longer than " + MAX_LENGTH_DEVICE_NAME + " characters, trimming to fit");						
			}
			
			String trimmedDeviceName = newDeviceName.substring(0, Math.min(MAX_LENGTH_DEVICE_NAME, newDeviceName.length()));						
						
			byte[] deviceNameData = null;
			try {
				// In UTF-8 a character can take more than one byte, so a name of 15 characters or
				// fewer can still encode to more than 15 bytes.
				deviceNameData = trimmedDeviceName.getBytes("UTF-8");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Shorten the name until its UTF-8 bytes fit the limit
			if (deviceNameData.length > MAX_LENGTH_DEVICE_NAME) {
				// Tries prefixes from length 0 upward and keeps the longest that fits. For 15
				// characters of two bytes each (30 bytes), the prefix of 7 characters gives 14
				// bytes and the prefix of 8 gives 16, so 14 bytes are kept.
				for (int i = 0; i < trimmedDeviceName.length(); ++i) {
					final String strTemp = trimmedDeviceName.substring(0, i);
					byte[] tempNameData = null;
					try {
						tempNameData = strTemp.getBytes("UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (tempNameData.length > MAX_LENGTH_DEVICE_NAME) {
						break;						
					} else {
						deviceNameData = tempNameData;
					}						
				}					
			}
			
			// The written value can be at most 16 bytes: up to 15 name bytes plus the zero byte.
			if (null != deviceNameData) {
				isSettingsUserDeviceName = true;
				// The pending name is the part of the name whose bytes are sent.
				userDeviceNameInProgress = new String(deviceNameData, StandardCharsets.UTF_8);
				
				// Add a terminating zero byte
				final ByteArrayBuffer deviceNameByteBuffer = new ByteArrayBuffer(deviceNameData.length + 1);
				deviceNameByteBuffer.append(deviceNameData, 0, deviceNameData.length);
				deviceNameByteBuffer.append(new byte[1], 0, 1);
				
				characteristic.setValue(deviceNameByteBuffer.toByteArray());
				
				final int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				}
				
				mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
			}
		}
	}
}
