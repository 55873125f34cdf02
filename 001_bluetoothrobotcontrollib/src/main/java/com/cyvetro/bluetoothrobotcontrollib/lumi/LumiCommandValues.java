package com.cyvetro.bluetoothrobotcontrollib.lumi;

public class LumiCommandValues {
    public static final int LUMI_BLUETOOTH_PRODUCT_ID = 0x3A;
    public static final int LUMI_BLUETOOTH_DFU_PRODUCT_ID = 0x3B;
    public static final int DONGLE_BLUETOOTH_PRODUCT_ID = 0x35;

    public static byte kLumiFreeflightCommands = 0x01;
    public static byte kLumiSpinByTimeCommands = 0x02;
    public static byte kLumiSpinBySpeedCommands = 0x03;
    public static byte kLumiEmergencyStopCommands = 0x04;
    public static byte kLumiNotifyErrorCommands = 0x0F;
    public static byte kLumiQuadcopterStatusCommands = 0x06;
    public static byte kLandOrTakeOffCommands = 0x07;
    public static byte kPerformStuntCommands = 0x08;
    /**
     * Java bytes are signed, so these negative codes occupy the top of the unsigned range: -1 is
     * 0xFF and -5 is 0xFB.
     */
    public static byte kActivateFollowMeModeCommands = -1;
    public static byte kDeactivateFollowMeModeCommands = -2;
    public static byte kGetCarpetModeCommands = -3;
    public static byte kSetCarpetModeCommands = -4;
    public static byte kLumiCalibrateCommands = -5;
    public static byte kGetBeaconModeCommands = 0x09;
    public static byte kSetBeaconModeCommands = 0x0A;

    public static byte kGetAltitudeModeCommands = 0x13;
    public static byte kSetSAltitudeModeCommands = 0x14;
    public static byte kGetIRSignalStrengthCommands = 0x0B;
    public static byte kGetPositionCommands = 0x0D;
    /**
     * Codes mix decimal and hex notation. 21 is 0x15, and 24 to 41 are 0x18 to 0x29.
     */
    public static byte kRCTimeoutCommands =21;

    public static byte kSetPositionCommands = 0x20;
    public static byte kSendIRCommands = 0x0E;
    public static byte kGetCustomUserDataCommands = 24;
    public static byte kSetCustomUserDataCommands = 25;
    public static byte kGetFirmwareVersionCommands = 26;
    public static byte kTestModeResponseCommands = 33;
    public static byte kWallDetectedCommands = 34;
    public static byte kWallLostCommands = 35;
    public static byte kSetWallDetectionModeCommands = 36;
    public static byte kGetWallDetectionModeCommands = 37;
    public static byte kSetCrashDetectionModeCommands = 38;
    public static byte kGetCrashDetectionModeCommands = 39;
    public static byte kSetStallDetectionModeCommands = 40;
    public static byte kGetStallDetectionModeCommands = 41;
    public static byte COMMAND_OFF = 0x00;
    public static byte COMMAND_ON = 0x01;
    /**
     * Land shares 0x00 with COMMAND_OFF, and take-off shares 0x01 with COMMAND_ON.
     */
    public static byte COMMAND_LAND = 0x00;
    public static byte COMMAND_TAKE_OFF  = 0x01;
    /**
     * Detection mode is the reverse of COMMAND_ON and COMMAND_OFF: here 0 means on. Do not use one
     * pair in place of the other.
     */
    public static byte DETECTION_MODE_ON = 0;
    public static byte DETECTION_MODE_OFF = 1;
    public static byte kDongleTurnCommands = 65;



    /**
     * Left is 0 and right is 1, the opposite of lumiRobotTrackingSignalDirection.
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
    public static final int kRevAirCrash = 0;
    public static final int kRevAirStall = 1;
    public static final int kRevAirBeaconTimeout = 2;
    public static final int kRevAirBLETimeout = 3;
    public static final int kRevAirSonarTimeout = 4;
    public static final int kRevAirSonarStep = 5;
    public static final int kRevAirBadFloor = 6;


    /**
     * Colour codes start at 1 and do not match lumiRobotColor. Blue is 3 here but 4 there.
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

    public static final float BATTERY_MAX = 3.7F;
    public static final float BATTERY_MIN = 2.5F;

    /**
     * Scales the raw reading by 1.2 * 3 * 3.8 / 256 = 13.68 / 256. For example, 64 gives 3.42. Raw
     * readings above about 70 give more than BATTERY_MAX.
     */
    public static float BATTERY_VALUE_TO_VOLTAGE(int x) {
        return (((float)(x))/256.0f*(1.2f)*(3.0f)*(3.8f));
    }
    /**
     * Caps the value at BATTERY_MAX, subtracts BATTERY_MIN and takes the absolute value. So 3.42
     * gives 0.92 and 5.0 gives 1.2. Below the minimum the result grows again: 2.0 gives 0.5.
     */
    public static float BATTERY_ROUNDTOZERO(float x) {
        return Math.abs(Math.min(BATTERY_MAX,x)-BATTERY_MIN);
    }

    /**
     * Keys are byte indexes and are not contiguous. No constant uses 7.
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
