/*
 * Byte and int values for talking to a SnapPets device: the product ID checked while scanning,
 * option bytes for several settings characteristics, and numeric color codes 1 to 5.
 */
package com.cyvetro.bluetoothrobotcontrollib.snappets;

public class SnapPetsCommandValues {
	
    /**
     * When product-ID filtering is on, SnapPetsFinder drops any scanned device whose product ID
     * differs from this, and stores String.valueOf of it, "12", on each robot it keeps.
     */
    public static final int SNAPPETS_BLUETOOTH_PRODUCT_ID = 0x0C;
	
	/**
	 * The large-size photo info and LED values start at 0x01 rather than 0x00.
	 */
	public static byte kSnapPetsSetLargeSizePhotoInfoVGA = 0x01;
	public static byte kSnapPetsSetLargeSizePhotoInfoQVGA = 0x02;
	
	public static byte kSnapPetsSetShortPressNothing = 0x00;
	public static byte kSnapPetsSetShortPressCaptureSaveNotify = 0x01;
	public static byte kSnapPetsSetShortPressBluetoothNotify = 0x02;

	public static byte kSnapPetsSetLEDEnabled = 0x01;
	public static byte kSnapPetsSetLEDDisabled = 0x02;	
    
    public static byte kSnapPetsSetActivationStatusFactory = 0x00;
    public static byte kSnapPetsSetActivationStatusActivated = 0x01;            /* activated */
    public static byte kSnapPetsSetActivationStatusActivatedSentToFlurry = 0x02;/* activated and notified to flurry */
	
    public static byte kSnapPetsSetChargingStatusNoCharging = 0x00;
    public static byte kSnapPetsSetChargingStatusCharging = 0x01;
    public static byte kSnapPetsSetChargingStatusBatteryFull = 0x02;
    
	public static final int kSnapPetsColorBlue = 0x0001;	
	public static final int kSnapPetsColorPink = 0x0002;	
	public static final int kSnapPetsColorOrange = 0x0003;	
	public static final int kSnapPetsColorSliver = 0x0004;
	public static final int kSnapPetsColorAquaBlue = 0x0005;	
    
}
