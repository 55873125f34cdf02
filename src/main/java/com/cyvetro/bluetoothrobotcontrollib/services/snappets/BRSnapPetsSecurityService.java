/*
 * Drives a BLE GATT service that controls pin-code protection on a connected device. It reads or
 * writes the enable flag, writes a new four-character ASCII pin code, sends a pin code for
 * authentication and asks the device to clear its stored code. Each write method looks up its
 * characteristic on mBluetoothService, sets the value and hands it to mBluetoothLeService, and
 * returns early when the service or characteristic is absent. Replies come in through
 * notifyCharacteristicHandler, which matches the characteristic UUID and reports results to the
 * constructor's listener as indexed property changes named by the public KVO keys. A new pin code
 * is committed only when its notification arrives after writePinCode.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.snappets;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class BRSnapPetsSecurityService extends BRBaseService{
	
	private static final String TAG = "BRSnapPetsSecurityService";
	private static final String BLE_TAG = "BLE";
	
	private static final String securityServiceUUID =  "0000ff20-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Pin code the device last confirmed. It changes only when a pin-code notification arrives
	 * while a write from writePinCode is pending.
	 */
	public String pinCode;
	/**
	 * Trimmed code sent by writePinCode and held until the device's notification moves it into
	 * pinCode. It is null when nothing is pending.
	 */
	private String pinCodeInProgress;
	
	/**
	 * Trimmed code most recently passed to authenticatePinCode. The device's verdict comes back
	 * separately, as a property change.
	 */
	public String authenicatePinCode;
	
	private static final String asciiPinCodeEnabledCharUUID = "0000ff21-0000-1000-8000-00805f9b34fb";
	/**
	 * The KVO strings are the property names listeners see in the events fired by
	 * notifyCharacteristicHandler.
	 */
	public static final String asciiPinCodeEnabledKeyPathKVO = "asciiPinCodeEnabled";
	
	private static final String asciiPinCodeCharUUID = "0000ff22-0000-1000-8000-00805f9b34fb";
	public static final String asciiPinCodeKeyPathKVO = "asciiPinCode";
	
	private static final String authenticateAsciiPinCodeCharUUID = "0000ff23-0000-1000-8000-00805f9b34fb";
	public static final String authenticateAsciiPinCodeKeyPathKVO = "authenticateAsciiPinCode";
	
	private static final String clearAsciiPinCodeCharUUID = "0000ff24-0000-1000-8000-00805f9b34fb";

	/**
	 * True from a successful writePinCode until the matching notification. Pin-code notifications
	 * that arrive while it is false are ignored.
	 */
	private boolean isSettingsPinCode;
	
	public BRSnapPetsSecurityService(BluetoothLeService pBluetoothLeService,
			PropertyChangeListener pPropertyChangeListener, String pBluetoothDeviceAddress){
		super("securityService", UUID.fromString(securityServiceUUID), pBluetoothLeService,pBluetoothDeviceAddress);
		isAsciiPinCodeEnabled = false;
		pinCodeInProgress = null;
		isSettingsPinCode = false;
		// This listener receives every property change fired from notifyCharacteristicHandler.
		addPropertyChangeListener(pPropertyChangeListener);
	}
	
	
	/**
	 * Last enable state the device reported. It starts false and is updated only from
	 * notifications, not from setAsciiPinCodeEnabled.
	 */
	private boolean isAsciiPinCodeEnabled;
	
	@Override
	public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
		Log.d(BLE_TAG, "notifyCharacteristicHandler");
		if(pCharacteristic.getUuid().toString().equals(asciiPinCodeEnabledCharUUID)){
			
			byte[] mData = pCharacteristic.getValue();
			// A missing or empty value is ignored. Any nonzero first byte counts as enabled, so
			// 0x02 sets the flag to true just as 0x01 does.
			if (mData != null && mData.length > 0) {
				
				byte mValue = mData[0];
				// oldValue feeds only the log line. The fired event computes its old value
				// separately.
				int oldValue = isAsciiPinCodeEnabled ? 1 : 0;
				int newValue = oldValue;

				if (mValue == 0) {
					isAsciiPinCodeEnabled = false;
					newValue = 0;
				} else {
					isAsciiPinCodeEnabled = true;
					newValue = 1;
				}
				
				// Old value is derived from the new one so the change event always fires
				changes.fireIndexedPropertyChange(asciiPinCodeEnabledKeyPathKVO, 1 , String.valueOf(newValue - 1), String.valueOf(newValue));
				Log.d(BLE_TAG, "BRSnapPetsSecurityService receive " + asciiPinCodeEnabledKeyPathKVO + ": " + String.valueOf(oldValue) + " " + String.valueOf(newValue));
			}
			
		}else if(pCharacteristic.getUuid().toString().equals(asciiPinCodeCharUUID)){
			
			// A notification commits pinCodeInProgress only if writePinCode started a change. The
			// event then carries the previous and the new code, and both pending fields are
			// cleared.
			if(isSettingsPinCode){
			
				if((pinCodeInProgress!=null)){
					String oldPinCode = pinCode;
					pinCode = pinCodeInProgress;
					pinCodeInProgress = null;
					isSettingsPinCode = false;
					
					changes.fireIndexedPropertyChange(asciiPinCodeKeyPathKVO, 1 , oldPinCode, pinCode);
					Log.d(BLE_TAG, "BRSnapPetsSecurityService receive new pin code");
				}
			}
			
		}else if(pCharacteristic.getUuid().toString().equals(authenticateAsciiPinCodeCharUUID)){
			
			byte[] mData = pCharacteristic.getValue();
			// Only a one-byte reply is handled. The value 1 means authenticated, and any other
			// byte, such as 0, means rejected. The old value sent is the negation of the new one.
			if(mData.length ==1){
				boolean isAuthenticated = mData[0]==1;
				changes.fireIndexedPropertyChange(authenticateAsciiPinCodeKeyPathKVO,1,String.valueOf(!isAuthenticated), String.valueOf(isAuthenticated));
				Log.d(BLE_TAG, "BRSnapPetsSecurityService receive authenicated: " + String.valueOf(isAuthenticated));
			}
		}
	}
	
	/** Read asciiPinCodeEnabled Char **/
	public void readAsciiPinCodeEnabled(){
		if(mBluetoothService != null){
			BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(asciiPinCodeEnabledCharUUID));
			if (gattChar == null) {
		        Log.e(TAG, "This device does not support readAsciiPinCodeEnabled characteristic");
		        return;
		    }
			this.mBluetoothLeService.readCharacteristic(gattChar, mBluetoothDeviceAddress);
		}
	}
	
	/** Set asciiPinCodeEnabled Char **/
	public void setAsciiPinCodeEnabled(boolean isEnabled){
		// Byte.valueOf parses the decimal string, so true becomes the single byte 1 and false the
		// byte 0.
		String valueEnbaled = "0";
    	if(isEnabled){
    		valueEnbaled ="1";
    	}
    	
		if(mBluetoothService != null){
	    	BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(asciiPinCodeEnabledCharUUID));
	        
	    	if (gattChar == null) {
		        Log.e(TAG, "This device does not support setAsciiPinCodeEnabled characteristic");
		        return;
		    }
	    	
	    	byte[] enable = {Byte.valueOf(valueEnbaled)};
	    	gattChar.setValue(enable);
	    	
	    	int gattCharProp=gattChar.getProperties();
	    	// Notifications are switched on before the write whenever the characteristic supports
	    	// them, so the device's reply can reach notifyCharacteristicHandler.
	    	if(( gattCharProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0){
					mBluetoothLeService.setCharacteristicNotification(gattChar,mBluetoothDeviceAddress,true);
				}
	    	mBluetoothLeService.writeCharacteristic(gattChar, mBluetoothDeviceAddress);
		}
    	
	}
	
	public void writePinCode(String newPinCode){
		
		if(mBluetoothService != null){
			
			BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(asciiPinCodeCharUUID));
	        if (gattChar == null) {
	            Log.e(TAG, "This device does not support deviceName characteristic");
	            return;
	        }
	        
	        if (newPinCode == null) {
	            Log.e(TAG, "Device name cannot be null");
	            return;
	        }
	        
	        int maxCharInPinCode = 4;
	        int maxDataInBytes = 8;
	        
	        if (newPinCode.length() > maxCharInPinCode) {
	            Log.w(TAG, "Display Name cannot be longer than " + maxCharInPinCode + " characters, trimming to fit");
	        }
	        
	        // Input longer than four characters is cut. For example, "123456" is sent as "1234",
	        // while "12" is sent whole.
	        String asciiPinCode = newPinCode.substring(0, Math.min(maxCharInPinCode, newPinCode.length()));
	        
	        byte[] pinCodeBytes = null;
	        try {
	            // The standard encoder replaces characters outside ASCII with '?' instead of
	            // failing, so one byte is produced per character.
	            pinCodeBytes = asciiPinCode.getBytes("US-ASCII");
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
				        
	        if (pinCodeBytes != null) {
				// The pending state is set only once bytes exist, so a failed encode leaves
				// pinCode and the flag untouched.
				isSettingsPinCode = true;
	        	pinCodeInProgress = asciiPinCode;
				
	        	maxDataInBytes = Math.min(maxDataInBytes, pinCodeBytes.length);
				
				// The buffer's capacity equals the byte count, so buffer() yields exactly the pin
				// bytes and no padding.
				ByteArrayBuffer byteBuffer = new ByteArrayBuffer(pinCodeBytes.length);
				byteBuffer.append(pinCodeBytes, 0,pinCodeBytes.length);
	
				gattChar.setValue(byteBuffer.buffer());

	            mBluetoothLeService.writeCharacteristic(gattChar, mBluetoothDeviceAddress);
	        }
		}
	}

	/** Set pinCode Notification char **/
	public void setPinCodeNotifications(boolean value){
		if(mBluetoothService != null){
			BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(authenticateAsciiPinCodeCharUUID));
			// This toggles notifications on the authentication characteristic, which is the one
			// that carries the verdict handled in notifyCharacteristicHandler.
			mBluetoothLeService.setCharacteristicNotification(gattChar,mBluetoothDeviceAddress,value);
		}
	}
	
	public void authenticatePinCode(String aPinCode){
		
		if(mBluetoothService != null){
			
			BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(authenticateAsciiPinCodeCharUUID));
	        if (gattChar == null) {
	            Log.e(TAG, "This device does not support authenticate pin code characteristic");
	            return;
	        }
	        
	        if (aPinCode == null) {
	            Log.e(TAG, "Device name cannot be null");
	            return;
	        }
	        
	        int maxCharInPinCode = 4;
	        int maxDataInBytes = 8;
	        
	        if (aPinCode.length() > maxCharInPinCode) {
	            Log.w(TAG, "Display Name cannot be longer than " + maxCharInPinCode + " characters, trimming to fit");
	        }
	        
	        // The same four-character trim as in writePinCode applies here.
	        String asciiPinCode = aPinCode.substring(0, Math.min(maxCharInPinCode, aPinCode.length()));
	        
	        byte[] pinCodeBytes = null;
	        try {
	            pinCodeBytes = asciiPinCode.getBytes("US-ASCII");
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        
	        // The code is recorded before the encoding check, so it is stored even if no bytes are
	        // sent.
	        authenicatePinCode = asciiPinCode;
	        
	        if (pinCodeBytes != null) {
	        	// Because the input is already trimmed to four ASCII characters, this stays at or
	        	// below four. For "1234", min(8, 4) gives 4, and all four bytes are copied.
	        	maxDataInBytes = Math.min(maxDataInBytes, pinCodeBytes.length);
				
				ByteArrayBuffer byteBuffer = new ByteArrayBuffer(maxDataInBytes);
				byteBuffer.append(pinCodeBytes, 0,maxDataInBytes);
	
				gattChar.setValue(byteBuffer.buffer());

	        	int gattCharProp=gattChar.getProperties();
		    	if(( gattCharProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0){
						mBluetoothLeService.setCharacteristicNotification(gattChar,mBluetoothDeviceAddress,true);
					}
		    	// This blocks the calling thread for half a second between the notification
		    	// request and the write, so callers on the UI thread will stall for that time.
		    	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            mBluetoothLeService.writeCharacteristic(gattChar, mBluetoothDeviceAddress);
	        }
		}
	}
	
	public void resetAsciiPinCodeAndEraseFlash(){

		// This method always writes the single byte 1 to the clear characteristic. There is no way
		// to send 0 through it.
		String valueEnbaled ="1";
			    	
		if(mBluetoothService != null){
	    	BluetoothGattCharacteristic gattChar = mBluetoothService.getCharacteristic(UUID.fromString(clearAsciiPinCodeCharUUID));
	        
	    	if (gattChar == null) {
		        Log.e(TAG, "This device does not support resetAsciiPinCodeAndEraseFlash characteristic");
		        return;
		    }
	    	
	    	byte[] enable = {Byte.valueOf(valueEnbaled)};
	    	gattChar.setValue(enable);
	    	
	    	int gattCharProp=gattChar.getProperties();
	    	// As in setAsciiPinCodeEnabled, notifications are enabled before the write whenever
	    	// the characteristic supports them.
	    	if(( gattCharProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY)>0){
					mBluetoothLeService.setCharacteristicNotification(gattChar,mBluetoothDeviceAddress,true);
				}
	    	mBluetoothLeService.writeCharacteristic(gattChar, mBluetoothDeviceAddress);
		}
		
	}

}
