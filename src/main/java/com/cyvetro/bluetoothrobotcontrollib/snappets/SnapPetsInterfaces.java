/*
 * Callback contract through which a SnapPets device reports connection changes, sensor and remote
 * input, settings, security results and photo transfers back to the app.
 */
package com.cyvetro.bluetoothrobotcontrollib.snappets;

import java.nio.ByteBuffer;

public interface SnapPetsInterfaces {
    
	abstract public void snapPetsDeviceConnected(SnapPets robot);
	
	abstract public void snapPetsDeviceReady(SnapPets robot);
	
	abstract public void snapPetsDeviceReconnecting(SnapPets robot);
	
	/**
	 * This is separate from snapPetsDeviceFailedToConnect, which passes an error message instead
	 * of the didConnectBefore flag.
	 */
	abstract public void snapPetsDeviceDisconnected(SnapPets robot, boolean didConnectBefore);
	
	abstract public void snapPetsDeviceFailedToConnect(SnapPets robot, String errorMessage);
	
	abstract public void snapPetsDeviceCapSensorPressed(SnapPets robot, byte sensor);
	
	abstract public void snapPetsDeviceCapSensorReleased(SnapPets robot, byte sensor);
	
	abstract public void snapPetsDeviceIRRemoteButtonPressed(SnapPets robot, byte button);
	
	abstract public void snapPetsDeviceIRRemoteButtonReleased(SnapPets robot, byte button);
	
	abstract public void snapPetsDeviceDidReceivedEEPROMByte(SnapPets robot, byte eepromAddress, byte eepromValue);
	
	abstract public void snapPetsDeviceDidReceivedCurrentMotorAngle(SnapPets robot, int motorAngle);
	
	abstract public void snapPets(SnapPets robot);
	
	abstract public void snapPetsDeviceDidReceivedRawData(SnapPets robot, byte[] data);
	
	abstract public void snapPetsDeviceDidReceiveBRModuleParameters();

    abstract public void snapPetsDeviceDidReceiveSecurity();
    
    /**
     * Only a success flag is passed, with no reason for a failed PIN check.
     */
    abstract public void snapPetsDeviceDidAuthenticatePinCode(boolean bSuccess);
    
    abstract public void snapPetsDeviceDidReceiveSettings();
    
    abstract public void snapPetsDeviceDidButtonPressedNotification(int buttonID);
    
    abstract public void snapPetsDeviceDidNewPhotoNotification(int photoID);
    
    abstract public void snapPetsDeviceDidPhotoFullNotification();
    
    abstract public void snapPetsDeviceDidListPhotos(int photoCount);
    
    abstract public void snapPetsDeviceDidDeletedPhoto(int photoID);
    
    abstract public void snapPetsDeviceDidTakenPhoto(int photoID);
    
    /**
     * Photo data comes through four callbacks: a total length, partial byte chunks, and the
     * complete photo as either a ByteBuffer or a byte array.
     */
    abstract public void snapPetsDeviceDidReceivePhotoLength(int photoLength);
    
    abstract public void snapPetsDeviceDidReceivePhotoPartialBytes(byte[] bytes);
    
    abstract public void snapPetsDeviceDidReceivePhoto(ByteBuffer buffer);
    
    abstract public void snapPetsDeviceDidReceivePhotoInByteArray(byte[] bytes);

    /**
     * status is a raw byte; SnapPetsCommandValues names activation status values 0x00, 0x01 and
     * 0x02.
     */
    abstract public void snapPetsDeviceDidReceiveProductActivationStatus(byte status);
}
