/*
 * Pairs a short readable name with a 128-bit UUID string for each GATT service and characteristic
 * of a SnapPets device. Every UUID is the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb
 * with a 16-bit value in place of xxxx. Services sit at ff00, ff10, ff20, ff30 and ff90, and each
 * service's characteristics take short values just above its base. All constants are plain
 * strings, and nothing here parses them into UUID objects.
 */
package com.cyvetro.bluetoothrobotcontrollib.snappets;

public class SnapPetsConstants {
	
	//SnapPets define
	public static final String kSnapPetsPhotoServiceString									= "photoService";
	/**
	 * Photo service base ff00; its characteristics run from ff01 through ff0b in the order
	 * declared below.
	 */
	public static final String kSnapPetsPhotoServiceUUID									= "0000ff00-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsButtonPressedNotificationChracteristicString		= "buttonPressedNotification";
	/**
	 * The first three photo characteristics, ff01 to ff03, are notifications; SnapPetsInterfaces
	 * has callbacks of matching names for a button press, a new photo and a full photo store.
	 */
	public static final String kSnapPetsButtonPressedNotificationChracteristicUUID			= "0000ff01-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsNewPhotoNotificationChracteristicString				= "newPhotoNotification";
	public static final String kSnapPetsNewPhotoNotificationChracteristicUUID				= "0000ff02-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsPhotoFullNotificationChracteristicString			= "photoFullNotification";
	public static final String kSnapPetsPhotoFullNotificationChracteristicUUID				= "0000ff03-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsListPhotosChracteristicString						= "listPhotos";
	/**
	 * listPhotos and getPhotos sit at ff04 and ff05; the interface reports a listing through
	 * snapPetsDeviceDidListPhotos with a photo count.
	 */
	public static final String kSnapPetsListPhotosChracteristicUUID							= "0000ff04-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsGetPhotosChracteristicString						= "getPhotos";
	public static final String kSnapPetsGetPhotosChracteristicUUID							= "0000ff05-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsPhotoBlobChracteristicString						= "photoBlog";
	public static final String kSnapPetsPhotoBlobChracteristicUUID							= "0000ff06-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsDeletePhotosChracteristicString						= "deletePhotos";
	public static final String kSnapPetsDeletePhotosChracteristicUUID						= "0000ff07-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsDeleteAllPhotosChracteristicString					= "deleteAllPhotos";
	public static final String kSnapPetsDeleteAllPhotosChracteristicUUID					= "0000ff08-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsTakePhotosSTFChracteristicString						= "takePhotosSaveToFlash";
	/**
	 * ff09 and ff0a are the two photo-taking characteristics; their name strings tell saving to
	 * flash apart from sending at once.
	 */
	public static final String kSnapPetsTakePhotosSTFChracteristicUUID						= "0000ff09-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsTakePhotosSNChracteristicString						= "takePhotosSendNow";
	public static final String kSnapPetsTakePhotosSNChracteristicUUID						= "0000ff0a-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsStopTransferChracteristicString						= "stopTransfer";
	public static final String kSnapPetsStopTransferChracteristicUUID						= "0000ff0b-0000-1000-8000-00805f9b34fb";
	
	
	public static final String kSnapPetsSettingsServiceString								= "settingsService";
	/**
	 * Settings service base ff10; unlike the photo service, its characteristics start at ff14
	 * rather than at base plus one.
	 */
	public static final String kSnapPetsSettingsServiceUUID									= "0000ff10-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSettingsSetLargeSizePhotoInfoChracteristicString	= "setLargeSizePhotoInfo";
	/**
	 * SnapPetsCommandValues declares byte constants named after this setting and after shortPress,
	 * enableLED, activationStatus and chargingStatus.
	 */
	public static final String kSnapPetsSettingsSetLargeSizePhotoInfoChracteristicUUID		= "0000ff14-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSettingsAppendPhotoHeaderChracteristicString			= "appendPhotoHeader";
	public static final String kSnapPetsSettingsAppendPhotoHeaderChracteristicUUID			= "0000ff15-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSettingsOverridePhotosOnFlashChracteristicString					= "overridePhotosOnFlash";
	public static final String kSnapPetsSettingsOverridePhotosOnFlashChracteristicUUID						= "0000ff16-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSettingsShortPressChracteristicString						= "shortPress";
	public static final String kSnapPetsSettingsShortPressChracteristicUUID							= "0000ff17-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSettingsEnableLEDChracteristicString						= "enableLED";
	public static final String kSnapPetsSettingsEnableLEDChracteristicUUID							= "0000ff19-0000-1000-8000-00805f9b34fb";
    
    public static final String kSnapPetsSettingsActivationStatusChracteristicString             = "activationStatus";
    public static final String kSnapPetsSettingsActivationStatusChracteristicUUID               = "0000ff1b-0000-1000-8000-00805f9b34fb";
    
    public static final String kSnapPetsSettingsCMOSSensorFrequecyChracteristicString           = "cmosSensorFrequency";
    public static final String kSnapPetsSettingsCMOSSensorFrequecyChracteristicUUID             = "0000ff1c-0000-1000-8000-00805f9b34fb";
    
    public static final String kSnapPetsSettingsChargingStatusChracteristicString           = "chargingStatus";
    /**
     * Declared before timeoutSetting although its short value, ff1f, is higher than ff1d, so
     * declaration order here is not UUID order.
     */
    public static final String kSnapPetsSettingsChargingStatusChracteristicUUID             = "0000ff1f-0000-1000-8000-00805f9b34fb";
    
	public static final String kSnapPetsSettingsTimeoutSettingChracteristicString			= "timeoutSetting";
	public static final String kSnapPetsSettingsTimeoutSettingChracteristicUUID				= "0000ff1d-0000-1000-8000-00805f9b34fb";
	
	
	public static final String kSnapPetsSecurityServiceString								= "securityService";
	/**
	 * Security service base ff20, with four ASCII PIN code characteristics at ff21 to ff24; the
	 * interface reports a PIN check through snapPetsDeviceDidAuthenticatePinCode.
	 */
	public static final String kSnapPetsSecurityServiceUUID									= "0000ff20-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSecurityAsciiCodeEnabledChracteristicString		= "asciiPinCodeEnabled";
	public static final String kSnapPetsSecurityAsciiCodeEnabledChracteristicUUID			= "0000ff21-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSecuritySetAsciiCodeChracteristicString			= "setAsciiPinCode";
	public static final String kSnapPetsSecuritySetAsciiCodeChracteristicUUID				= "0000ff22-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSecurityAuthenticateAsciiCodeChracteristicString	= "authenticateAsciiCode";
	public static final String kSnapPetsSecurityAuthenticateAsciiCodeChracteristicUUID		= "0000ff23-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsSecurityResetAsciiPinCodeAndEraseFlashChracteristicString= "resetAsciiPinCodeAndEraseFlash";
	public static final String kSnapPetsSecurityResetAsciiPinCodeAndEraseFlashChracteristicUUID= "0000ff24-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleSettingsServiceString						= "moduleSettingsService";
	/**
	 * Module settings service base ff30 holds a single characteristic, reboot, at ff31.
	 */
	public static final String kSnapPetsModuleSettingsServiceUUID							= "0000ff30-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleSettingsRebootChracteristicString			= "reboot";
	public static final String kSnapPetsModuleSettingsRebootChracteristicUUID				= "0000ff31-0000-1000-8000-00805f9b34fb";
	
	
	public static final String kSnapPetsModuleInfoServiceString							= "moduleInfoService";
	/**
	 * Module info service base ff90; its characteristics are spread over ff91, ff96, ff98 and ff9b
	 * rather than packed in sequence.
	 */
	public static final String kSnapPetsModuleInfoServiceUUID								= "0000ff90-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleInfoDisplayNameChracteristicString			= "displayName";
	public static final String kSnapPetsModuleInfoDisplayNameChracteristicUUID				= "0000ff91-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleInfoProductIDChracteristicString			= "productID";
	/**
	 * The value SnapPetsFinder expects as a SnapPets product ID is SNAPPETS_BLUETOOTH_PRODUCT_ID,
	 * 0x0C.
	 */
	public static final String kSnapPetsModuleInfoProductIDChracteristicUUID				= "0000ff96-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleInfoCustomBroadcastDataChracteristicString	= "customBroadcastData";
	public static final String kSnapPetsModuleInfoCustomBroadcastDataChracteristicUUID		= "0000ff98-0000-1000-8000-00805f9b34fb";
	
	public static final String kSnapPetsModuleInfoUserDeviceNameChracteristicString		= "deviceName";
	public static final String kSnapPetsModuleInfoUserDeviceNameChracteristicUUID			= "0000ff9b-0000-1000-8000-00805f9b34fb";
    
}
