/*
 * Groups the Miposaur command bytes and value bytes by purpose, together with small enums that
 * pair names with single bytes. Commands are built by sending one of these bytes first, followed
 * by its parameters.
 */
package com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk;

public class MiposaurCommandValues {

    // Movement
    public static byte kMiposaurDrive_Continuous = 0x11;
    public static byte kMiposaurDriveForwardWithTime = 0x12;
    public static byte kMiposaurDriveBackwardWithTime = 0x13;
    public static byte kMiposaurTurnLeftByAngle = 0x14;
    public static byte kMiposaurTurnRightByAngle = 0x15;
    public static byte kMiposaurDrive_FixedDistance = 0x16;
    public static byte kMiposaurShouldFallover = 0x17;

    // Sound
    public static byte kMiposaurPlaySound = 0x21;
    public static byte kMiposaurSetVolumeLevel = 0x22;
    public static byte kMiposaurGetVolumeLevel = 0x23;

    // LEDs
    public static byte kMiposaurSetHeadLed = 0x31;
    public static byte kMiposaurSetChestRGBLed = 0x32;
    public static byte kMiposaurFlashChestRGBLed = 0x33;

    // IR
    public static byte kMiposaurTransmitIRCommand = 0x41;
    public static byte kMiposaurReceiveIRCommand = 0x42;

    // Readings
    public static byte kMiposaurGetStatus = 0x61;
    public static byte kMiposaurGetSoftwareVersion = 0x62;
    public static byte kMiposaurGetHardwareVersion = 0x63;
    public static byte kMiposaurGetToyActivatedStatus = 0x64;
    // Asks the toy whether it runs its bootloader or its application
    public static byte kMiposaurCheckBootmode = 0x71;

    /**
     * Bases of the continuous drive bytes: a speed of 1-32 is added to the base of its direction,
     * so forward sends 0x01-0x20, backward 0x21-0x40, right 0x41-0x60 and left 0x61-0x80.
     */
    public static byte kMiposaurDriveCont_FW_Speed1 = 0x00;
    /**
     * Example: backward at speed 5 sends 0x20 + 5 = 0x25.
     */
    public static byte kMiposaurDriveCont_BW_Speed1 = 0x20;
    public static byte kMiposaurDriveCont_Right_Speed1 = 0x40;
    public static byte kMiposaurDriveCont_Left_Speed1 = 0x60;

    // Directions of the fixed distance drive
    public static byte kMiposaurDrive_DriveDirectionForward = 0x00;
    public static byte kMiposaurDrive_DriveDirectionBackward = 0x01;
    /**
     * The turn directions reuse the bytes 0x00 and 0x01 of the drive directions, so the command a
     * byte is sent with decides what it means.
     */
    public static byte kMiposaurDrive_TurnDirectionClockwise = 0x00;
    public static byte kMiposaurDrive_TurnDirectionAnticlockwise = 0x01;

    public enum kMiposaurPositionValue {
        kMiposaurPositionOnBack((byte) 0x01);

        /**
         * This enum has no getter, so only code in this package can read the value.
         */
        byte value;
        kMiposaurPositionValue(byte value) {
            this.value = value;
        }
    }

    public enum kMiposaurHeadLedValue {
        kMiposaurHeadLedOff((byte) 0x00),
        kMiposaurHeadLedOn((byte) 0x01);

        byte value;
        kMiposaurHeadLedValue(byte value) {
            this.value = value;
        }

        /**
         * Gives the byte to put in a command; off is 0x00 and on is 0x01.
         */
        public byte getValue() {
            return this.value;
        }
    }

    public enum kMiposaurPingResponse {
        kMiposaurPingResponseNormalRomNoBootloader((byte) 0x00),
        kMiposaurPingResponseBootloader((byte) 0x01);

        /**
         * getParamWithValue compares against this field.
         */
        byte value;
        kMiposaurPingResponse(byte value) {
            this.value = value;
        }

        /**
         * Searches the constants in declaration order and returns the first one whose byte
         * matches. A byte with no match, such as 0x02, returns null, so callers must check for it.
         */
        public static kMiposaurPingResponse getParamWithValue(byte type) {
            for (kMiposaurPingResponse paramType : values()) {
                if (paramType.value == type) {
                    return paramType;
                }
            }
            return null;
        }
    }
}
