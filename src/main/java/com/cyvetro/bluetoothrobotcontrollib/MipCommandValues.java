/*
 * Holds one shared command byte constant for Mip robots.
 */
package com.cyvetro.bluetoothrobotcontrollib;

public class MipCommandValues {
    // Asks the toy whether it runs its bootloader or its application
    public static byte kMipCheckBootmode = (byte) 0x50;
}
