/*
 * Represents one connected flying robot, turning app-level requests into byte-encoded commands and
 * routing replies back to a single registered listener. Outgoing calls build a RobotCommand from a
 * command byte plus payload and pass it to sendRobotCommand, which is inherited; raw bytes finally
 * leave through the send-data service registered in buildPeripheralServiceDict. Incoming bytes
 * arrive either as a raw array or as a parsed RobotCommand, are split into a command byte and
 * payload list, and are dispatched by handleReceivedLumiCommand to LUMIRobotInterface callbacks. A
 * locally held x/y/z target is shared by the drive, up/down, land/take-off and set-position
 * methods, so the order of those calls decides what gets sent. Lifecycle overrides tell
 * LumiRobotFinder about connects and disconnects, and on readiness run follow-up queries on a
 * background thread before reporting the device ready.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBatteryLevelService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDeviceInformationService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleInfoService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRSendDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LumiRobot extends BluetoothRobotPrivate {

    // define protocol
    public static interface LUMIRobotInterface {

        void lumiDeviceReady(LumiRobot device);

        void lumiDeviceDisconnected(LumiRobot device);

        void lumiDidReceiveQuadcopterStatus(LumiRobot device, int status);

        void lumiDidReceiveNotifyError(LumiRobot device, LumiRobotConstant.kLumiNotifyError error);

        void lumiDidCalibrate(LumiRobot device, boolean isPass);

        void lumiDidReceiveBeaconMode(LumiRobot device, boolean isOn);

        void lumiDidReceiveAltitudeMode(LumiRobot device, boolean isOn);

        void lumiDidReceiveSignalStrength(LumiRobot device, int signalStrength);

        void lumiDidReceivePosition(LumiRobot device, int x, int y, int z);

        void lumiDidReceiveFirmwareVersion(LumiRobot device, int versionHigh, int versionLow);

        void lumiDidReceiveWallDetected(LumiRobot device, int direction);

        void lumiDidReceiveWallDetectionModeResponse(LumiRobot device, boolean isWallDetectionOn);

        void lumiDidReceiveCrashDetectionModeResponse(LumiRobot device, boolean isCrashDetectionOn);

        void lumiDidReceiveStallDetectionModeResponse(LumiRobot device, boolean isStallDetectionOn);

        void lumiDidResetCalibration(LumiRobot device, boolean isReset);

        void didNotifyModifiedZ(LumiRobot device, int value);

        void lumiDidNotifyFirstSonar(LumiRobot device);

        void lumiDidReceiveBatteryInfo(LumiRobot device, float batteryVoltage);
    };

    /**
     * Single listener slot; setting a new one replaces the old, and null is allowed, meaning
     * incoming replies are parsed but never delivered.
     */
    protected LUMIRobotInterface callbackInterface = null;

    public void setCallbackInterface(LUMIRobotInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    // flag for disable callback
    public boolean disableReceivedCommandProcessing = false;

    /**
     * didReceiveBluetoothRSSIUpdate below only logs, so this field changes only through setRssi.
     */
    public int rssi;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Filled by didReceiveDeviceSoftwareVersion; stays null until the module reports a version.
     */
    public String softwareVersion;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public float batteryLevel;
    
    public boolean isDFUMode = false;

    public LumiRobot(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords,
                     BluetoothLeService pBluetoothLeService) {
        super(pBluetoothDevice, pScanRecords, pBluetoothLeService);
    }

    /* life cycle event override */
    @Override
    public void peripheralDidConnect() {
        // Base handling runs first so inherited connection state is updated before the finder is
        // told.
        super.peripheralDidConnect();

        // notify LumiRobotFinder
        LumiRobotFinder.getInstance().lumiDidConnect(this);

        // short delay after connecting
        try {
            // Blocks the thread that delivered the connect event for half a second; an interrupt
            // is printed and swallowed, and the method still returns normally.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void peripheralDidDisconnect() {
        // When the inherited state equals 2 only the base disconnect handling runs; the finder and
        // the listener are told only in the other states.
        if (kBluetoothRobotState == 2) {
            super.peripheralDidDisconnect();
        } else {
            super.peripheralDidDisconnect();

            // disconnected Notification
            LumiRobotFinder.getInstance().lumiDidDisconnect(this);

            if (callbackInterface != null) {
                callbackInterface.lumiDeviceDisconnected(this);
            }
        }
    }

    @Override
    public void peripheralDidBecomeReady() {
        super.peripheralDidBecomeReady();
        // Runs synchronously before the background thread starts, so it completes before any of
        // the follow-up queries below.
        checkDFU();
        // The half-second pause and the three queries run off the calling thread, so
        // lumiDeviceReady is delivered on this new thread after those query methods have returned,
        // not on the thread that reported readiness.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // retrieve software version
                getBluetoothModuleSoftwareVersion();

                // get system id
                getBluetoothModuleSystemID();

                getProductActivationStatus();

                // notify callback
                if (callbackInterface != null) {
                    callbackInterface.lumiDeviceReady(LumiRobot.this);
                }
            }
        });

        thread.start();
    }

    /*********************** Send Command Entry ***********************/
    // set LED on robot
    public void setLEDRGB(LumiCommandValues.kLumiColor color) {
        // Default timing: 50 ms on encodes as 50 / 20 = 2 units, with off time and flash count
        // both 0.
        setLEDRGB(color, 50, 0, 0);
    }

    public void setLEDRGB(LumiCommandValues.kLumiColor color, int timeOn, int timeOff, int flashcount) {
        // Maps each named colour to fixed RGB bytes; a colour not listed falls to default and
        // sends nothing.
        switch (color) {
            case Off: {
                setLEDRGB(0, 0, 0, timeOn, timeOff, flashcount);
            }
            break;

            case Red: {
                setLEDRGB(255, 0, 0, timeOn, timeOff, flashcount);
            }
            break;

            case Green: {
                setLEDRGB(0, 255, 0, timeOn, timeOff, flashcount);
            }
            break;

            case Blue: {
                setLEDRGB(0, 0, 255, timeOn, timeOff, flashcount);
            }
            break;

            case Yellow: {
                setLEDRGB(255, 165, 0, timeOn, timeOff, flashcount);
            }
            break;

            case White: {
                setLEDRGB(255, 190, 255, timeOn, timeOff, flashcount);
            }
            break;

            case Purple: {
                setLEDRGB(127, 0, 255, timeOn, timeOff, flashcount);
            }
            break;

            case Orange: {
                setLEDRGB(255, 75, 0, timeOn, timeOff, flashcount);
            }
            break;

            case Cyan: {
                setLEDRGB(0, 95, 255, timeOn, timeOff, flashcount);
            }
            break;

            case Magenta: {
                setLEDRGB(100, 0, 100, timeOn, timeOff, flashcount);
            }
            break;

            default:
                break;
        }
    }

    // set LED Color by RGB
    private void setLEDRGB(int r, int g, int b, int timeOn, int timeOff, int flashcount) {
        // Times travel in 20 ms units with integer division, so 50 gives 2 and anything under 20
        // gives 0; the byte cast keeps only the low 8 bits, so 5120 ms gives 256, which wraps to
        // 0.
        byte onTimeENC = (byte) (timeOn / 20);
        byte offTimeENC = (byte) (timeOff / 20);
        byte flashCountENC = (byte) (flashcount);

        // Payload order is red, green, blue, on time, off time, flash count, handed to the
        // inherited byte-array overload.
        byte[] pData = new byte[]{(byte) r, (byte) g, (byte) b, onTimeENC, offTimeENC, flashCountENC};
        setLEDRGB(pData);
    }

    // lumi robot drive special function
    public float roundToOneDigit(float value) {
        // Rounds to one decimal using the default locale, with DecimalFormat's default half-even
        // rounding; the "#" pattern drops a leading zero, so 0.46 formats as ".5".
        DecimalFormat decimalFormat = new DecimalFormat("#.0");
        // Locales that use a comma as decimal separator give ",5", normalised here to ".5" so
        // Float.valueOf can parse it.
        String formattedValue = decimalFormat.format(value).replace(",", ".");
        // The sign is noted and stripped, accepting both the ASCII hyphen and the Unicode minus
        // some locales emit, then reapplied after parsing.
        boolean isNegative = ((formattedValue.contains("\u2212")) || (formattedValue.contains("-")));
        formattedValue = formattedValue.replace("\u2212", "").replace("-", "");
        // Restores the leading zero: ".5" becomes "0.5". For 1.0 this step yields "10.0", which
        // the "10" to "1" replacement below turns back into "1.0"; for -1.0 the same path gives
        // 1.0, then -1.0 after the sign is reapplied.
        formattedValue = formattedValue.replace(".", "0.");
        formattedValue = formattedValue.replace("00", "0");
        formattedValue = formattedValue.replace("00", "0");
        formattedValue = formattedValue.replace("10", "1");
        if (isNegative) return Float.valueOf(formattedValue) * (-1);
        return Float.valueOf(formattedValue);
    }

    /**
     * Step added or removed by driveUp and driveDown.
     */
    private final int LUMI_MOVE_UNIT = 10;
    /**
     * Scale from a rounded stick value to a position unit: 0.5 becomes 60 and 1.0 becomes 120,
     * which stays inside the ±128 limits below.
     */
    private final int FLIGHT_MAX_XY = 120;

    private final int MAX_X = 128;
    private final int MAX_Y = 128;
    private final int MAX_Z = 130;

    private final int MIN_X = -128;
    private final int MIN_Y = -128;
    /**
     * Same as TAKE_OFF_HEIGHT, so driveDown never sets a height below take-off height.
     */
    private final int MIN_Z = 60;

    public final int TAKE_OFF_HEIGHT = 60;

    /**
     * Reads the stick's x from pData[0] and y from pData[1], so the array needs at least two
     * elements. Example: {0.46, -1.0} rounds to 0.5 and -1.0, giving lumiX 60 and lumiY -120.
     * Height is not touched here; the stored lumiZ goes out with the new x and y, which is how
     * driveUp and driveDown take effect.
     */
    public void lumiDrive(float[] pData) {
        float xValue = roundToOneDigit(pData[0]);
        float yValue = roundToOneDigit(pData[1]);
        boolean direction_ahead = (yValue > 0.0F);
        boolean direction_right = (xValue > 0.0F);

        // A zero stick value recentres that axis to 0 regardless of its previous value.
        if (xValue != 0.0F) {
            if (direction_right) {
                lumiX = (int) (xValue * FLIGHT_MAX_XY);
                if (lumiX > MAX_X) {
                    lumiX = MAX_X;
                }
            } else {
                lumiX = (int) (xValue * FLIGHT_MAX_XY);
                if (lumiX < MIN_X) {
                    lumiX = MIN_X;
                }
            }

        } else {
            lumiX = 0;
        }

        if (yValue != 0.0F) {
            if (direction_ahead) {
                lumiY = (int) (yValue * FLIGHT_MAX_XY);
                if (lumiY > MAX_Y) {
                    lumiY = MAX_Y;
                }
            } else {
                lumiY = (int) (yValue * FLIGHT_MAX_XY);
                if (lumiY < MIN_Y) {
                    lumiY = MIN_Y;
                }
            }
        } else {
            lumiY = 0;
        }

        lumiSetPosition(lumiX, lumiY, lumiZ);
    }

    /**
     * Local target coordinates shared by the drive, free-flight, height, land and position
     * methods; they change only in this object and reach the robot only through lumiSetPosition.
     */
    private int lumiX;
    private int lumiY;
    private int lumiZ;

    public void initLumiCoordinate() {
        lumiX = 0;
        lumiY = 0;
        lumiZ = 0;
    }

    public int getLumiX() {
        return lumiX;
    }

    public void setLumiX(int lumiX) {
        this.lumiX = lumiX;
    }

    public int getLumiY() {
        return lumiY;
    }

    public void setLumiY(int lumiY) {
        this.lumiY = lumiY;
    }

    public int getLumiZ() {
        return lumiZ;
    }

    public void setLumiZ(int lumiZ) {
        this.lumiZ = lumiZ;
    }

    // drive Lumi using free flight commands
    public void lumiFreeflightCommands(float[] pData, int thrust, int yaw) {
        // Same stick-to-coordinate mapping as lumiDrive, so this call also updates the stored
        // lumiX and lumiY.
        float xValue = roundToOneDigit(pData[0]);
        float yValue = roundToOneDigit(pData[1]);
        boolean direction_ahead = (yValue > 0.0F);
        boolean direction_right = (xValue > 0.0F);

        if (xValue != 0.0F) {
            if (direction_right) {
                lumiX = (int) (xValue * FLIGHT_MAX_XY);
                if (lumiX > MAX_X) {
                    lumiX = MAX_X;
                }
            } else {
                lumiX = (int) (xValue * FLIGHT_MAX_XY);
                if (lumiX < MIN_X) {
                    lumiX = MIN_X;
                }
            }

        } else {
            lumiX = 0;
        }

        if (yValue != 0.0F) {
            if (direction_ahead) {
                lumiY = (int) (yValue * FLIGHT_MAX_XY);
                if (lumiY > MAX_Y) {
                    lumiY = MAX_Y;
                }
            } else {
                lumiY = (int) (yValue * FLIGHT_MAX_XY);
                if (lumiY < MIN_Y) {
                    lumiY = MIN_Y;
                }
            }
        } else {
            lumiY = 0;
        }

        // Scales ±128 position units onto ±450, truncating toward zero: lumiY 60 gives 60 / 128 ×
        // 450 = 210.9375, sent as 210; lumiX -120 gives -421.875, sent as -421.
        int pitch = (int) ((float) lumiY/128.0*450.0);
        int roll = (int)((float)lumiX/128.0*450.0);


        // Clamps thrust to 0..685, so 700 becomes 685 and -5 becomes 0; yaw is held to ±2000 and
        // pitch and roll to ±450.
        if (thrust < 0 || thrust > 685) {
            thrust = Math.min(Math.max(0, thrust), 685);
        }
        if (yaw < -2000 || yaw > 2000) {
            yaw = Math.min(Math.max(-2000, yaw), 2000);
        }
        if (pitch < -450 || pitch > 450) {
            pitch = Math.min(Math.max(-450, pitch), 450);
        }
        if (roll < -450 || roll > 450) {
            roll = Math.min(Math.max(-450, roll), 450);
        }

        // Each value is split into two bytes, high first in the payload, in two's complement: yaw
        // -300 is 0xFED4, giving high 0xFE and low 0xD4.
        byte thrustLo = (byte) (thrust & 0xFF);
        byte thrustHi = (byte) (thrust >> 8);

        byte yawLo = (byte) (yaw & 0xFF);
        byte yawHi = (byte) (yaw >> 8);

        byte pitchLo = (byte) (pitch & 0xFF);
        byte pitchHi = (byte) (pitch >> 8);

        byte rollLo = (byte) (roll & 0xFF);
        byte rollHi = (byte) (roll >> 8);

        // Eight-byte payload in the order thrust, yaw, pitch, roll, each high byte then low byte.
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiFreeflightCommands,
                thrustHi, thrustLo, yawHi, yawLo, pitchHi, pitchLo, rollHi, rollLo));
    }

    /**
     * Uses the lumiX and lumiY left by the last drive, free-flight or setter call rather than new
     * stick input, and does not change them; only thrust and yaw come from the arguments.
     */
    public void lumiFreeFlightWithThrust(int thrust, int yaw) {
        int pitch = (int)((float)lumiY/128.0*450.0);
        int roll = (int)((float)lumiX/128.0*450.0);
        if (thrust < 0 || thrust > 685) {
            thrust = Math.min(Math.max(0, thrust), 685);
        }
        if (yaw < -2000 || yaw > 2000) {
            yaw = Math.min(Math.max(-2000, yaw), 2000);
        }
        if (pitch < -450 || pitch > 450) {
            pitch = Math.min(Math.max(-450, pitch), 450);
        }
        if (roll < -450 || roll > 450) {
            roll = Math.min(Math.max(-450, roll), 450);
        }

        byte thrustLo = (byte)(thrust&0xFF);
        byte thrustHi = (byte)(thrust>>8);

        byte yawLo = (byte)(yaw&0xFF);
        byte yawHi = (byte)(yaw>>8);

        byte pitchLo = (byte)(pitch&0xFF);
        byte pitchHi = (byte)(pitch>>8);

        byte rollLo = (byte)(roll&0xFF);
        byte rollHi = (byte)(roll>>8);

        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiFreeflightCommands,
                thrustHi, thrustLo, yawHi, yawLo, pitchHi, pitchLo, rollHi, rollLo));
    }

    /**
     * Changes the local height only and sends nothing; the new height is sent by the next
     * lumiDrive or lumiSetPosition. From 125 it goes to 135, then is clamped to 130.
     */
    public void driveUp() {

        lumiZ += LUMI_MOVE_UNIT;
        if (lumiZ > MAX_Z) {
            lumiZ = MAX_Z;
        }

    }

    /**
     * Local only, like driveUp. Because the floor is MIN_Z, calling this after landing, with lumiZ
     * at 0, gives -10, which is clamped up to 60.
     */
    public void driveDown() {

        lumiZ -= LUMI_MOVE_UNIT;
        if (lumiZ < MIN_Z) {
            lumiZ = MIN_Z;
        }

    }

    public void lumiSpinByTime(float time, boolean isLeft) {
        //  byte direction = LEFT = 0, RIGHT = 1
        byte turnSpeed = (byte) 3;
        // Duration goes in 10 ms units in one byte: 1.5 s gives 150, while 3.0 s gives 300, whose
        // low byte is 44.
        byte timeValue = (byte) (int) (time * 1000 / 10);
        // Encodes left as 0 and right as 1, with the turn speed fixed at 3.
        byte direction = (isLeft ? (byte) 0 : (byte) 1);
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiSpinByTimeCommands,
                turnSpeed, timeValue, direction));
    }

    public void lumiSpinBySpeed(boolean isLeft) {
        byte turnSpeed = (byte) 10;
        // The direction byte here is the reverse of lumiSpinByTime: left sends 1 and right sends
        // 0, with the speed fixed at 10.
        byte direction = (isLeft ? (byte) 1 : (byte) 0);
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiSpinBySpeedCommands,
                turnSpeed, direction));
    }

    public void lumiGetQuadcopterStatus() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiQuadcopterStatusCommands));
    }

    public void lumiLandOrTakeOff(boolean isLand) {
        lumiLandOrTakeOff(isLand, false);
    }

    public void lumiLandOrTakeOff(boolean isLand, boolean isManualMode) {
        // The stored height becomes 0 on landing or in manual mode, otherwise TAKE_OFF_HEIGHT; the
        // same value goes out as the second payload byte, so a manual-mode take-off sends height
        // 0.
        lumiZ = (isLand || isManualMode) ? 0 : TAKE_OFF_HEIGHT;
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLandOrTakeOffCommands,
                isLand ? LumiCommandValues.COMMAND_LAND : LumiCommandValues.COMMAND_TAKE_OFF,
                (byte) lumiZ));
    }

    public void lumiForceLand() {
        // Resets the local height so later position commands start from the ground rather than the
        // last flying height.
        lumiZ = 0;
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiEmergencyStopCommands));
    }

    public void lumiPerformStunt(LumiRobotConstant.kLumiStunt stunt, int data1, int data2) {
        // data1 and data2 are cut to their low 8 bits.
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kPerformStuntCommands, stunt.getValue(), (byte) data1, (byte) data2));
    }

    public void lumiActivateFollowMeMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kActivateFollowMeModeCommands));
    }

    public void lumiDeactivateFollowMeMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kDeactivateFollowMeModeCommands));
    }

    public void lumiCalibrate() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiCalibrateCommands));
    }

    public void lumiResetCalibration() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kLumiResetIRCalibration));
    }

    public void lumiGetBeaconMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetBeaconModeCommands));
    }

    public void lumiSetBeaconMode(boolean turnOn) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetBeaconModeCommands,
                (turnOn ? LumiCommandValues.COMMAND_ON : LumiCommandValues.COMMAND_OFF)));
    }

    public void lumiGetAltitudeMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetAltitudeModeCommands));
    }

    public void lumiSetAltitudeMode(boolean turnOn) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetAltitudeModeCommands,
                (turnOn ? LumiCommandValues.COMMAND_ON : LumiCommandValues.COMMAND_OFF)));
    }

    public void lumiGetIRSignalStrength() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetIRSignalStrengthCommands));
    }

    public void lumiGetPosition() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetPositionCommands));
    }

    public void lumiSetPosition() {
        // Sends the stored coordinates, including changes made by driveUp, driveDown or
        // lumiAssignPosition since the last send.
        lumiSetPosition(lumiX, lumiY, lumiZ);
    }

    public void lumiSetPosition(int x, int y, int z) {
        // Each coordinate keeps only its low 8 bits in two's complement, so -128 goes out as 0x80
        // and 130 as 0x82. Position replies are read as unsigned, so the byte written for -84
        // reads back as 172.
        byte byteX = (byte) (x & 0xFF);
        byte byteY = (byte) (y & 0xFF);
        byte byteZ = (byte) (z & 0xFF);
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetPositionCommands, byteX, byteY, byteZ));
    }

    /**
     * Updates the local target without sending anything; follow with lumiSetPosition() to transmit
     * it.
     */
    public void lumiAssignPosition(int x, int y, int z) {
        lumiX = x;
        lumiY = y;
        lumiZ = z;
    }

    public void lumiSendIRCommand(int id, int sensor) {
        // Both ids are cut to their low 8 bits.
        byte weaponId = (byte) (id & 0xFF);
        byte rxSensor = (byte) (sensor & 0xFF);
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSendIRCommands, weaponId, rxSensor));
    }

    public void lumiFirmwareVersion() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetFirmwareVersionCommands));
    }

    public void lumiSetWallDetectionMode(boolean turnOn) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetWallDetectionModeCommands,
                (turnOn ? LumiCommandValues.DETECTION_MODE_ON : LumiCommandValues.DETECTION_MODE_OFF)));
    }

    public void lumiGetWallDetectionMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetWallDetectionModeCommands));
    }

    public void lumiSetCrashDetectionMode(boolean turnOn) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetCrashDetectionModeCommands,
                (turnOn ? LumiCommandValues.DETECTION_MODE_ON : LumiCommandValues.DETECTION_MODE_OFF)));
    }

    public void lumiGetCrashDetectionMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetCrashDetectionModeCommands));
    }

    public void lumiSetStallDetectionMode(boolean turnOn) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetStallDetectionModeCommands,
                (turnOn ? LumiCommandValues.DETECTION_MODE_ON : LumiCommandValues.DETECTION_MODE_OFF)));
    }

    public void lumiGetStallDetectionMode() {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kGetStallDetectionModeCommands));
    }

    public void lumiGetBatteryLevel() {
        // The result arrives through didReceiveBatteryUpdate, not through
        // handleReceivedLumiCommand.
        getBluetoothBatteryLevel();
    }

    /*********************** Received Command Handler ***********************/
    public void handleReceivedLumiCommand(byte commandValue, ArrayList<Byte> dataArray) {
        // if disableReceivedCommandProcessing is set to be true,
        // stop further callback processing
        if (callbackInterface != null) {
            if (disableReceivedCommandProcessing)
                return;
        }

        if (commandValue == LumiCommandValues.kLumiQuadcopterStatusCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    // Masked to read as unsigned, so a raw byte 0xC8 reports 200 rather than -56.
                    int status = dataArray.get(0) & 0xFF;
                    callbackInterface.lumiDidReceiveQuadcopterStatus(this, status);
                }
            }
        } else if (commandValue == LumiCommandValues.kLumiNotifyErrorCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    // The raw signed byte is handed to toError unmasked.
                    callbackInterface.lumiDidReceiveNotifyError(this, LumiRobotConstant.kLumiNotifyError.toError(dataArray.get(0)));
                }
            }
        } else if (commandValue == LumiCommandValues.kLumiCalibrateCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    // Only the value 1 counts as a pass; any other byte reports a failure.
                    boolean isPass = (dataArray.get(0) == (byte) 1);
                    callbackInterface.lumiDidCalibrate(this, isPass);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetBeaconModeCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    // Beacon and altitude replies mean on when the byte is 1.
                    boolean isOn = (dataArray.get(0) == (byte) 1);
                    callbackInterface.lumiDidReceiveBeaconMode(this, isOn);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetAltitudeModeCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    boolean isOn = (dataArray.get(0) == (byte) 1);
                    callbackInterface.lumiDidReceiveAltitudeMode(this, isOn);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetIRSignalStrengthCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    int signalStrength = dataArray.get(0) & 0xFF;
                    callbackInterface.lumiDidReceiveSignalStrength(this, signalStrength);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetPositionCommands) {
            if (dataArray.size() == 3) {
                if (callbackInterface != null) {
                    int x = dataArray.get(0) & 0xFF;
                    int y = dataArray.get(1) & 0xFF;
                    int z = dataArray.get(2) & 0xFF;
                    callbackInterface.lumiDidReceivePosition(this, x, y, z);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetFirmwareVersionCommands) {
            // The version bytes are decoded before the listener check; both are reported as
            // unsigned 0..255.
            if (dataArray.size() == 2) {
                int versionHigh = dataArray.get(0) & 0xFF;
                int versionLow = dataArray.get(1) & 0xFF;

                if (callbackInterface != null) {
                    callbackInterface.lumiDidReceiveFirmwareVersion(this, versionHigh, versionLow);
                }
            }
        } else if (commandValue == LumiCommandValues.kWallDetectedCommands) {
            if (dataArray.size() == 1) {
                int direction = dataArray.get(0) & 0xFF;
                if (callbackInterface != null) {
                    callbackInterface.lumiDidReceiveWallDetected(this, direction);
                }

            }

        } else if (commandValue == LumiCommandValues.kGetWallDetectionModeCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    // Unlike the beacon and altitude replies, the wall, crash and stall detection
                    // replies mean on when the byte is 0.
                    boolean isWallDetectionOn = dataArray.get(0) == (byte) 0;
                    callbackInterface.lumiDidReceiveWallDetectionModeResponse(this, isWallDetectionOn);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetCrashDetectionModeCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    boolean isCrashDetectionOn = dataArray.get(0) == (byte) 0;
                    callbackInterface.lumiDidReceiveCrashDetectionModeResponse(this, isCrashDetectionOn);
                }
            }
        } else if (commandValue == LumiCommandValues.kGetStallDetectionModeCommands) {
            if (dataArray.size() == 1) {
                if (callbackInterface != null) {
                    boolean isStallDetectionOn = dataArray.get(0) == (byte) 0;
                    callbackInterface.lumiDidReceiveStallDetectionModeResponse(this, isStallDetectionOn);
                }
            }
        } else if (commandValue == LumiCommandValues.kLumiNotifyModifiedZ) {
            if (dataArray.size() == 1) {
                int value = dataArray.get(0) & 0xFF;
                if (callbackInterface != null) {
                    callbackInterface.didNotifyModifiedZ(this, value);
                }
            }
        } else if (commandValue == LumiCommandValues.kResetIRCalibration) {
            if (callbackInterface != null) {
                int value = dataArray.get(0) & 0xFF;
                callbackInterface.lumiDidResetCalibration(this, value == 1);
            }
        } else if (commandValue == LumiCommandValues.kLumiNotifyFirstSonar) {
            // No payload is read; the command byte alone triggers the callback.
            if (callbackInterface != null) {
                callbackInterface.lumiDidNotifyFirstSonar(this);
            }
        }
    }

    /*********************** Received Raw Data Handler ***********************/
    // override super protocol
    @Override
    public void didReceiveBluetoothRSSIUpdate(int rssi) {
        // Only logged; the rssi field is not updated here.
        Log.d("LumiRobot", "Received RSSI: " + rssi);
    }

    @Override
    public void didReceiveDeviceSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public void didReceiveBatteryUpdate(int batteryPercentage) {
        Log.d("LumiRobot", "Received battery level: " + batteryPercentage);
        if (callbackInterface != null) {
            // The reported percentage is converted to a voltage before delivery, and the
            // batteryLevel field is not updated here.
            callbackInterface.lumiDidReceiveBatteryInfo(this, LumiCommandValues.BATTERY_VALUE_TO_VOLTAGE(batteryPercentage));
        }
    }

    @Override
    public void didReceiveRawCommandData(byte[] data) {
        Log.d("LumiRobot", "Received didReceiveRawCommandData");
        if (data == null) return;

        // The first byte is the command and the rest is payload: {cmd, 0x01, 0x02} becomes cmd
        // with the list [1, 2].
        byte commandValue = data[0];
        ArrayList<Byte> dataArray = new ArrayList<Byte>();
        for (int i = 1; i < data.length; i++) {
            dataArray.add(data[i]);
        }

        // handle the parsed data
        handleReceivedLumiCommand(commandValue, dataArray);

    }

    @Override
    public void didReceiveRobotCommand(RobotCommand robotCommand) {
        Log.d("LumiRobot", "Received didReceiveRobotCommand");
        // if disableReceivedCommandProcessing is set to be true,
        // stop further callback processing
        if (callbackInterface != null) {
            // The same listener-gated check as in handleReceivedLumiCommand, done before touching
            // the command so a disabled object ignores even a null one.
            if (disableReceivedCommandProcessing)
                return;
        }

        if (robotCommand == null) {
            Log.d("MipRobot", "handleReceivedLumiCommand - data is nil");
            return;
        }

        byte commandValue = robotCommand.getCmdByte();
        // The command already carries a parsed payload list, so no byte splitting is needed,
        // unlike the raw-data path above.
        ArrayList<Byte> dataArray = robotCommand.getDataArray();

        // handle the parsed data
        handleReceivedLumiCommand(commandValue, dataArray);
    }

    @Override
    public HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService pBluetoothLeService) {
        // Adds six services keyed by UUID to the base map; put replaces any entry the base already
        // registered under the same key.
        HashMap<String, BRBaseService> peripheralServiceDict = super.buildPeripheralServiceDict(pBluetoothLeService);
        peripheralServiceDict.put(kBatteryServiceUUID,
                new BRBatteryLevelService(pBluetoothLeService, this, mBluetoothDevice.getAddress()));
        // sendRawCommandData looks this entry up, so without it every outgoing command is dropped.
        peripheralServiceDict.put(kSendDataServiceUUID,
                new BRSendDataService(pBluetoothLeService, mBluetoothDevice.getAddress()));

        peripheralServiceDict.put(kReceiveDataServiceUUID,
                new BRReceiveDataService(pBluetoothLeService, this, mBluetoothDevice.getAddress()));
        peripheralServiceDict.put(kModuleParametersServiceUUID,
                new BRSnapPetsModuleInfoService(pBluetoothLeService, this, mBluetoothDevice.getAddress()));
        peripheralServiceDict.put(kDeviceInformationServiceUUID,
                new BRDeviceInformationService(pBluetoothLeService, this, mBluetoothDevice.getAddress()));
        peripheralServiceDict.put(kSettingServiceUUID,
                new BRSnapPetsSettingsService(pBluetoothLeService, this, mBluetoothDevice.getAddress()));
        return peripheralServiceDict;
    }

    @Override
    public void sendRawCommandData(byte[] data, BRBaseService.BRServiceAction callback) {
        // When no send-data service is registered the data is logged and discarded, and the
        // callback is never invoked.
        BRSendDataService sendDataService = (BRSendDataService) findService(kSendDataServiceUUID);

        if (sendDataService != null) {
            sendDataService.sendData(data, callback);
        } else {
            Log.d("BluetoothRobot", "BluetoothRobot: This device does not support Send Data Service");
        }

    }

    public void dongleTurn(boolean turnOn) {
        byte[] data = new byte[1];
        // Single-byte payload of the on or off constant, passed to the inherited turnDongle.
        data[0] = turnOn ? LumiCommandValues.COMMAND_ON : LumiCommandValues.COMMAND_OFF;
        turnDongle(data);
    }


}
