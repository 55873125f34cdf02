/*
 * Defines the byte opcodes, product IDs, error numbers, colour and direction codes and battery
 * conversions for Lumi and RevAir commands. Enum constants keep their byte in value and return it
 * from getValue. The plain opcodes are static byte fields, and those above 0x7F are stored as
 * negative numbers. The two battery helpers can be chained: BATTERY_VALUE_TO_VOLTAGE turns a raw
 * reading into volts, and BATTERY_ROUNDTOZERO turns volts into a range from 0 to 1.2.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

public class LumiCommandValues {

    /**
     * The product IDs are final ints, not bytes. All three are below 0x80, so each equals its
     * signed byte form.
     */
    public static final int LUMI_BLUETOOTH_PRODUCT_ID = 0x3a;
    public static final int LUMI_BLUETOOTH_DFU_PRODUCT_ID = 0x3b;
    public static final int DONGLE_BLUETOOTH_PRODUCT_ID = 0x35;

    /**
     * Colour codes run from 0 to 9, with Off as 0. Red to Magenta match the kRevAir colour ints
     * below, but not LumiRobotConstant.lumiRobotColor.
     */
    public enum kLumiColor {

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
        kLumiColor(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return this.value;
        }
    };

    /**
     * Left is 0 and right is 1, the opposite order to
     * LumiRobotConstant.lumiRobotTrackingSignalDirection.
     */
    public enum kLumiDirection {

        kLumiDirectionLeft ((byte)0),
        kLumiDirectionRight ((byte)1);

        byte value;
        kLumiDirection(byte value)
        {
            this.value = value;
        }

        public byte getValue()
        {
            return this.value;
        }
    }

    /**
     * Opcode values above 0x7F need a (byte) cast and become negative, so 0xff is stored as -1 and
     * 0xfb as -5. Compare them as bytes, or mask the other side with 0xFF before comparing with an
     * int.
     */
    public static byte kLumiFreeflightCommands = 0x01;
    public static byte kLumiSpinByTimeCommands = 0x02;
    public static byte kLumiSpinBySpeedCommands = 0x03;
    public static byte  kLumiEmergencyStopCommands = 0x04;
    public static byte  kLumiQuadcopterStatusCommands = 0x06;
    public static byte  kLandOrTakeOffCommands = 0x07;
    public static byte  kPerformStuntCommands = 0x08;
    public static byte  kLumiNotifyErrorCommands = 0x0f;
    public static byte  kActivateFollowMeModeCommands = (byte)0xff;
    public static byte  kDeactivateFollowMeModeCommands = (byte)0xfe;
    public static byte  kLumiCalibrateCommands = (byte)0xfb;

    /**
     * This is the same code, 0x30, as kResetIRCalibration below.
     */
    public static byte  kLumiResetIRCalibration = 0x30;
    // Ask for the current beacon mode
    public static byte  kGetBeaconModeCommands = 0x09;
    // Set the beacon mode for the drone
    public static byte  kSetBeaconModeCommands = 0x0a;
    // Ask for the current altitude mode
    public static byte  kGetAltitudeModeCommands = 0x13;
    // Set the altitude mode
    public static byte  kSetAltitudeModeCommands = 0x14;
    // Drone returns the IR signal strength
    public static byte  kGetIRSignalStrengthCommands = 0x0b;
    // Poll Lumi for its current position
    public static byte  kGetPositionCommands = 0x0d;
    public static byte  kRCTimeoutCommands = 0x15;
    // Set Lumi's position
    public static byte  kSetPositionCommands = 0x20;
    // Send IR message to a beacon
    public static byte  kSendIRCommands = 0x0e;
    // Ask lumi for our current FW version
    public static byte  kGetFirmwareVersionCommands = 0x1a;

    public static byte  kWallDetectedCommands = 0x22; // Wall on left/right
    public static byte  kSetWallDetectionModeCommands = 0x24; // Set state
    public static byte  kGetWallDetectionModeCommands = 0x25; // Mode: on/off
    public static byte  kSetCrashDetectionModeCommands = 0x26; // Set state
    public static byte  kGetCrashDetectionModeCommands = 0x27; // Mode: on/off
    public static byte  kSetStallDetectionModeCommands = 0x28; // Set state
    public static byte  kGetStallDetectionModeCommands = 0x29; // Mode: on/off
    public static byte  kResetIRCalibration = 0x30; // ask lumi to reset its IR calibration
    public static byte  kLumiNotifyModifiedZ = (byte) 0x36;           // 54
    public static byte  kLumiNotifyFirstSonar = (byte) 0x37;          // 55

    // Error codes
    public static final int kLumiCrash = 0;
    public static final int kLumiStall = 1;
    public static final int kLumiBeaconTimeout = 2;
    public static final int kLumiBLETimeout = 3;
    public static final int kLumiSonarTimeout = 4;
    public static final int kLumiSonarStep = 5;
    /**
     * Codes 0 to 6 are the numbers LumiRobotConstant.kLumiNotifyError.toError maps. There, 6 is
     * named kLumiTakeoffOnBadFloor, and any other number becomes kLumiUnknown.
     */
    public static final int kLumiBadFloor = 6;


    public static byte COMMAND_OFF = 0x00;
    public static byte COMMAND_ON = 0x01;

    public static byte COMMAND_LAND = 0x00;
    public static byte COMMAND_TAKE_OFF = 0x01;

    /**
     * Detection modes use 0 for on and 1 for off, the reverse of COMMAND_ON and COMMAND_OFF, so
     * the two pairs cannot be swapped for each other.
     */
    public static byte DETECTION_MODE_ON = 0x00;
    public static byte DETECTION_MODE_OFF = 0x01;

    // Instantaneous voltage bounds for the Lumi battery with the drone on
    public static final float BATTERY_MAX = 3.7f;
    public static final float BATTERY_MIN = 2.5f;

    /**
     * Scales a raw reading by 1.2 * 3 * 3.8 = 13.68 over 256 steps, so 128 gives 6.84 and 255
     * gives about 13.63. Float division keeps the fraction, and a negative input gives a negative
     * voltage.
     */
    public static float BATTERY_VALUE_TO_VOLTAGE(int batteryValue){
        return (batteryValue / 256.0f) * 1.2f * 3 * 3.8f;
    };
    /**
     * Caps the voltage at BATTERY_MAX and subtracts BATTERY_MIN, so 3.2 V gives 0.7 and 4.0 V
     * gives 1.2. Readings below BATTERY_MIN give 0, e.g. 2.0 V gives 0.
     */
    public static float BATTERY_ROUNDTOZERO(float batteryVoltage) {
        return Math.max(0, Math.min(BATTERY_MAX, batteryVoltage) - BATTERY_MIN); // Instantaneous voltage (drone on)
    };


    /**
     * -3 and -4 are the signed forms of 0xFD and 0xFC, written in decimal. They sit next to
     * kLumiCalibrateCommands, which is 0xFB.
     */
    public static byte kGetCarpetModeCommands = -3;
    public static byte kSetCarpetModeCommands = -4;

    /**
     * This is the same code, 0x14, as kSetAltitudeModeCommands.
     */
    public static byte kSetSAltitudeModeCommands = 0x14;
    /**
     * These opcodes are written in decimal: 24 is 0x18, 25 is 0x19, 33 is 0x21, 35 is 0x23, 65 is
     * 0x41 and 66 is 0x42.
     */
    public static byte kGetCustomUserDataCommands = 24;
    public static byte kSetCustomUserDataCommands = 25;
    public static byte kTestModeResponseCommands = 33;
    public static byte kWallLostCommands = 35;
    public static byte kDongleTurnCommands = 65;
    // Set the RGB LED: red, green, blue, on time, off time (20 ms units) and flash count
    public static byte kSetLEDRGBCommands = 66;

    /**
     * RevAir direction bytes match kLumiDirection, with left as 0 and right as 1.
     */
    public enum kRevAirDirection{
        kRevAirDirectionLeft((byte)0x00),
        kRevAirDirectionRight((byte)0x01);
        byte value;
        private kRevAirDirection(byte value)
        {
            this.value = value;

        }
        public byte getValue(){
            return value;
        }
    };
    /**
     * RevAir error numbers equal kLumiCrash through kLumiBadFloor, one for one.
     */
    public static final int kRevAirCrash = 0;
    public static final int kRevAirStall = 1;
    public static final int kRevAirBeaconTimeout = 2;
    public static final int kRevAirBLETimeout = 3;
    public static final int kRevAirSonarTimeout = 4;
    public static final int kRevAirSonarStep = 5;
    public static final int kRevAirBadFloor = 6;


    /**
     * These use the same numbers as kLumiColor Red to Magenta, and there is no off constant here.
     */
    public static final int kRevAirRed = 1;
    public static final int kRevAirGreen = 2;
    public static final int kRevAirBlue = 3;
    public static final int kRevAirYellow = 4;
    public static final int kRevAirWhite = 5;
    public static final int kRevAirPurple = 6;
    public static final int kRevAirOrange = 7;
    public static final int kRevAirCyan = 8;
    public static final int kRevAirMagenta = 9;

    /**
     * Key bytes are 6 and 8 to 15, and no constant uses 7. getValue returns the key byte.
     */
    public enum kRevAirCustomDataKey
    {
        kRevAirCustomData_ActivationStatus((byte)6),
        kRevAirCustomData_IRCalibratedFlag((byte)8),
        kRevAirCustomData_DateCodeYear((byte)9),
        kRevAirCustomData_DateCodeMonth((byte)10),
        kRevAirCustomData_DateCodeDay((byte)11),
        kRevAirCustomData_FlightTestFlag((byte)12),
        kRevAirCustomData_CalibratedDateCodeYear((byte)13),
        kRevAirCustomData_CalibratedDateCodeMonth((byte)14),
        kRevAirCustomData_CalibratedDateCodeDay((byte)15);

        byte value;
        private kRevAirCustomDataKey(byte value)
        {
            this.value = value;

        }
        public byte getValue(){
            return value;
        }
    }

}
