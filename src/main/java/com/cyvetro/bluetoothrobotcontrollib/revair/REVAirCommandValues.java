/*
 * Collects the constants used to talk to the REVAir device over Bluetooth: product IDs, enums that
 * pair colors and directions with the byte each one sends, command identifier bytes, error codes
 * and on/off values. Two static helpers turn a raw battery reading into a voltage and measure a
 * voltage against the fixed maximum and minimum.
 */
package com.cyvetro.bluetoothrobotcontrollib.revair;

public class REVAirCommandValues {

    /**
     * The two product IDs are consecutive, 0x15 (21) and 0x16 (22).
     */
    public final static int REVAIR_BLUETOOTH_PRODUCT_ID = 0x15;
    public final static int REVAIR_BLUETOOTH_DFU_PRODUCT_ID = 0x16;

    /**
     * Colors map to codes 0 through 9 in declaration order, with Off as 0, and getValue returns
     * the byte to send.
     */
    public enum kREVAirColor {
        Off((byte) 0),
        Red((byte) 1),
        Green((byte) 2),
        Blue((byte) 3),
        Yellow((byte) 4),
        White((byte) 5),
        Purple((byte) 6),
        Orange((byte) 7),
        Cyan((byte) 8),
        Magenta((byte) 9);

        byte value;

        kREVAirColor(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum kREVAirDirection {
        kREVAirDirectionLeft((byte) 0),
        kREVAirDirectionRight((byte) 1);

        byte value;

        kREVAirDirection(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    };

    /**
     * Five receiver positions numbered 0 to 4, in the order front-left, front-right, back-right,
     * back-left, then bot.
     */
    public enum kRevAirRXDirection {
        kRevAirRXFrontLeft((byte) 0), kRevAirRXFrontRight((byte) 1), kRevAirRXBackRight((byte) 2),
        kRevAirRXBackLeft((byte) 3), kRevAirRXBOT((byte) 4);

        byte value;

        kRevAirRXDirection(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    };

    // command configuration
    /// General
    public static byte kREVAirFreeflightCommands = 1;
    public static byte kREVAirSpinByTimeCommands = 2;
    public static byte kREVAirSpinBySpeedCommands = 3;
    public static byte kREVAirEmergencyStopCommands = 4;

    public static byte kREVAirQuadcopterStatusCommands = 6;
    public static byte kLandOrTakeOffCommands = 7;
    public static byte kPerformStuntCommands = 8;

    // Modes
    public static byte kREVAirNotifyErrorCommands = 0x0F;

    /**
     * Literals above 0x7F need a cast to fit a signed byte, so 0xFF is stored as -1, 0xFE as -2
     * and 0xFB as -5.
     */
    public static byte kActivateFollowMeModeCommands = (byte) 0xFF;
    public static byte kDeactivateFollowMeModeCommands = (byte) 0xFE;

    public static byte kREVAirCalibrateCommands = (byte) 0xFB;

    /**
     * Holds the same value, 0x30, as kResetIRCalibration further down.
     */
    public static byte kREVAirResetIRCalibration = (byte) 0x30;

    // Beacon
    public static byte kGetBeaconModeCommands = (byte) 0x09;
    public static byte kSetBeaconModeCommands = (byte) 0x0A;

    // Altitude
    public static byte kGetAltitudeModeCommands = (byte) 0x13;
    public static byte kSetAltitudeModeCommands = (byte) 0x14;

    /// Position
    public static byte kGetIRSignalStrengthCommands = (byte) 0x0B;
    public static byte kGetPositionCommands = (byte) 0x0D;
    public static byte kRCTimeoutCommands = (byte) 0x15;
    public static byte kSetPositionCommands = (byte) 0x20;
    public static byte kSendIRCommands = (byte) 0x0E;

    /// Information
    public static byte kGetFirmwareVersionCommands = (byte) 0x1A;
    public static byte kWallDetectedCommands = (byte) 0x22;

    /// Settings
    public static byte kSetWallDetectionModeCommands = (byte) 0x24;
    public static byte kGetWallDetectionModeCommands = (byte) 0x25;

    public static byte kSetCrashDetectionModeCommands = (byte) 0x26;
    public static byte kGetCrashDetectionModeCommands = (byte) 0x27;

    public static byte kSetStallDetectionModeCommands = (byte) 0x28;
    public static byte kGetStallDetectionModeCommands = (byte) 0x29;

    /// Calibrate
    public static byte kResetIRCalibration = (byte) 0x30;

    public static byte kREVAirNotifyModifiedZ = (byte) 0x36;
    public static byte kREVAirNotifyFirstSonar = (byte) 0x37;

    // kREVAirError values
    public final static int kREVAirCrash = 0;
    /**
     * Error codes run consecutively from kREVAirCrash at 0 up to kREVAirBadFloor at 6.
     */
    public final static int kREVAirStall = 1;
    public final static int kREVAirBeaconTimeout = 2;
    public final static int kREVAirBLETimeout = 3;
    public final static int kREVAirSonarTimeout = 4;
    public final static int kREVAirSonarStep = 5;
    public final static int kREVAirBadFloor = 6;

    public static byte COMMAND_OFF = 0;

    public static byte COMMAND_ON = 1;

    public static byte COMMAND_LAND = 0;
    public static byte COMMAND_TAKE_OFF = 1;

    /**
     * Here on is 0 and off is 1, the reverse of the COMMAND_OFF and COMMAND_ON values above.
     */
    public static byte DETECTION_MODE_ON = 0;
    public static byte DETECTION_MODE_OFF = 1;

    public final static float BATTERY_MAX = 3.70f;
    public final static float BATTERY_MIN = 2.50f;

    /**
     * Multiplies the reading by a constant 13.68 and divides by 256, so a reading of 256 gives
     * 13.68 and 128 gives 6.84.
     */
    public static float BATTERY_VALUE_TO_VOLTAGE(int val) {
        return val / 256.0f * 1.2f * 3.0f * 3.8f;
    }

    /**
     * Caps the voltage at 3.70 and returns its distance from 2.50, so 4.0 gives about 1.2 and 3.0
     * gives about 0.5; values below the minimum also come out positive, as 2.0 gives about 0.5.
     */
    public static float BATTERY_ROUNDTOZERO(float val) {
        return Math.abs(Math.min(BATTERY_MAX, val) - BATTERY_MIN);
    }
}
