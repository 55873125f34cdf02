package com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Class for the Miposaur robot. The responsibilities of this class are
 *
 * 1. Provides function calls to the robot for convenience (e.g.
 * miposaurDrive()) 2. Emits RobotCommands based on function call 3. Receives
 * RobotCommands and call the right event based on the received commands, such
 * as on-received-battery-level-reading event
 */
public class MiposaurRobot extends BluetoothRobot {
    /**
     * Interface definition for a callback to be invoked when event like battery reading is received from the robot
     */
    public interface MiposaurRobotInterface {
        public void miposaurDeviceReady(MiposaurRobot miposaurRobot);

        public void miposaurDeviceDisconnected(MiposaurRobot miposaurRobot);

        public void miposaurRobotDidReceiveBatteryLevelReading(MiposaurRobot miposaurRobot, int batteryReading);

        public void miposaurRobotDidReceivePosition(MiposaurRobot miposaurRobot, byte position);

        public void miposaurRobotDidReceiveToyActivationStatus(MiposaurRobot miposaurRobot, boolean activated,
                                                               boolean activateByCharging,
                                                               boolean activatedByShutdown,
                                                               boolean activatedByDebug);

        public void miposaurRobotDidReceiveHardwareVersion(int hardwareVersion, int voiceFirmwareVersion);

        public void miposaurRobotDidReceiveSoftwareVersion(Date firmwareVersionDate, int firmwareVersionId);

        public void miposaurRobotDidReceiveWeightReading(byte weight, boolean didTriggerEvent);

        public void miposaurRobotDidReceiveVolumeLevel(int volumeLevel);

        public void miposaurRobotIsCurrentlyInBootloader(MiposaurRobot miposaurRobot, boolean inBootloader);

        public void miposaurRobotDidReceiveIRCommand(ArrayList<Byte> dataArray, int bitLength);

        /**
         * 
         * @param miposaurRobot
         * @param rc
         * @return boolean true to prevent default handling by receiver
         */
        public boolean miposaurRobotBluetoothDidProcessedReceiveRobotCommand(MiposaurRobot miposaurRobot,
                                                                             RobotCommand rc);
    };

    //////////////////////////////////////////////////////////////////////////////////////

    protected MiposaurRobotInterface callbackInterface = null;   // The callback interface for push event from the robot.
    /**
     * Signed value taken from byte 0 of the status reply.
     */
    public int batteryLevel; // Current battery reading.
    /**
     * Set to kMiposaurPositionOnBack when the device becomes ready, then replaced by status
     * replies.
     */
    public byte position;

    public MiposaurCommandValues.kMiposaurPingResponse bootMode;     // Current boot mode
    public int miposaurHardwareVersion;
    public int miposaurVoiceFirmwareVersion;
    public int miposaurFirmwareVersionId; // Mip firmware version.
    public Date miposaurFirmwareVersionDate; // Mip firmware date.

    public int miposaurVolume;       // Current volume.

    /**
     * Has effect only when the callback's miposaurRobotBluetoothDidProcessedReceiveRobotCommand
     * also returns true for the same command.
     */
    public boolean disableReceivedCommandProcessing = false;

    public void setCallbackInterface(MiposaurRobotInterface callback) {
        callbackInterface = callback;
    }

    /**
     * Constructor
     */
    public MiposaurRobot(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords,
                         BluetoothLeService bluetoothLeService) {
        super(pBluetoothDevice, pScanRecords, bluetoothLeService);
    }

    /*************************************************************
     * Connection state callbacks
     *************************************************************/

    @Override
    public void peripheralDidConnect() {
        super.peripheralDidConnect();

        // The finder is notified only after the base connect handling. The sleep that follows
        // blocks the calling thread for 500 ms.
        MiposaurRobotFinder.getInstance().miposaurRobotDidConnect(this);

        // Short pause after connecting
        try{
            Thread.sleep(500);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
    }

    @Override
    public void peripheralDidDisconnect() {
        // State 2: the disconnect was requested manually
        if (kBluetoothRobotState == 2) {
            super.peripheralDidDisconnect();
        } else {
            // The base class is updated before the finder and callback are notified, so they see
            // the disconnected state.
            super.peripheralDidDisconnect();
            MiposaurRobotFinder.getInstance().miposaurRobotDidDisconnect(this);
            if (callbackInterface != null) {
                callbackInterface.miposaurDeviceDisconnected(this);
            }
        }
    }

    @Override
    public void peripheralDidBecomeReady() {
        // initDefaultValues runs before the queries, so position holds a known value until a
        // status reply replaces it.
        super.peripheralDidBecomeReady();
        initDefaultValues();

        // Query the initial readings, pausing between the requests
        try{
            // Each query is followed by a 100 ms pause, so this method blocks the calling thread
            // for about 600 ms. If the thread is interrupted, the trace is printed and the
            // sequence carries on.
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
        readMiposaurFirmwareVersion();
        try{
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
        readMiposaurStatus();
        try{
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
        getMiposaurVolumeLevel();
        try{
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
        getMiposaurActivationStatus();
        try{
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }
        readMiposaurHardwareVersion();
        try{
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }

        // miposaurDeviceReady fires only here. A callback set later with setCallbackInterface does
        // not receive it.
        if (callbackInterface != null) {
            callbackInterface.miposaurDeviceReady(this);
        } else {
            Log.e("MipRobot", hashCode() + " peripheralDidBecomeReady callbackInterface = "+callbackInterface);
        }
    }

    private void initDefaultValues() {
        position = MiposaurCommandValues.kMiposaurPositionValue.kMiposaurPositionOnBack.value;
    }

    //////////////////////////////
    //Robot reading functions
    // ////////////////////////////

    /**
     * Query the mip for it's current status. <br/>
     * Return: (1) battery reading <br/>
     * (2) robot position.
     */
    public void readMiposaurStatus() {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurGetStatus));
    }


    /**
     * Query the robot for it's current hardware version
     */
    public void readMiposaurHardwareVersion() {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurGetHardwareVersion));
    }

    /**
     * Query the robot for it's current software version
     */
    public void readMiposaurFirmwareVersion() {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurGetSoftwareVersion));
    }

    /**
     * Query the robot for master volume level
     */
    public void getMiposaurVolumeLevel() {
        Log.d("getMipVolumeLevel", "start get");
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurGetVolumeLevel));
    }

    /**
     * Query the robot for its activation status
     */
    public void getMiposaurActivationStatus() {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurGetToyActivatedStatus));
    }

    /**
     * Sets the volume level for the toy (using the universal master volume).
     */
    public void setMiposaurVolumeLevel(byte volumeLevel) {
        // This stores the signed byte value, so a volume byte of 0xFF is recorded as -1. It is set
        // locally before the robot confirms, and a later volume reply overwrites it.
        miposaurVolume = volumeLevel;
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurSetVolumeLevel, volumeLevel));
    }

    //////////////////////////////
    //Robot control functions
    //////////////////////////////
    /**
     * Currently does nothing.
     *
     * @param writeFlash
     * @param writeFactoryData
     */
    public void miposaurRebootWriteFlash(boolean writeFlash, boolean writeFactoryData) {
    }

    /**
     * Drive continuously. <br/>
     * The first value sets the turn (negative turns left, positive turns right), <br/>
     * the second value sets the drive (negative drives backward, positive drives forward). <br/>
     *
     * @param speedVector
     *            Array of float values (turn, drive), each in the range -1.0 to 1.0
     */
    public void miposaurDrive(float[] speedVector) {
        // // Convert -1.0 - 1.0 to Mip's range: -32 - 32
        int turnNumber = Math.max(Math.min(Math.round(speedVector[0] * 32), 32), -32);
        // Each axis is scaled to -32..32, rounded, then clamped. For example, 0.5 gives 16, 1.2
        // gives 38 and is clamped to 32, and -0.25 gives -8. A null array, or one shorter than 2,
        // throws.
        int forwardNumber = Math.max(Math.min(Math.round(speedVector[1] * 32), 32), -32);

        boolean isForwardPositive = forwardNumber > 0;
        boolean isTurnPositive = turnNumber > 0;

        turnNumber = Math.abs(turnNumber);
        forwardNumber = Math.abs(forwardNumber);

        // Either byte stays 0 when its axis is 0.
        byte driveByte = 0;
        if (forwardNumber != 0) {
            // The magnitude is added to the Speed1 base of the chosen direction. A backward drive
            // of -8 sends kMiposaurDriveCont_BW_Speed1 + 8.
            driveByte = (byte) (isForwardPositive ? MiposaurCommandValues.kMiposaurDriveCont_FW_Speed1 + forwardNumber
                    : MiposaurCommandValues.kMiposaurDriveCont_BW_Speed1 + forwardNumber);
        }

        byte turnByte = 0;
        if (turnNumber != 0) {
            turnByte = (byte) (isTurnPositive ? MiposaurCommandValues.kMiposaurDriveCont_Right_Speed1 + turnNumber
                    : MiposaurCommandValues.kMiposaurDriveCont_Left_Speed1 + turnNumber);
        }

        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurDrive_Continuous, driveByte, turnByte));
    }

    /**
     * Move forwards for the specified duration in milliseconds.
     *
     * @param duration
     *            the duration of the forward dive, sent in 7 millisecond steps
     * @param speed
     *            the speed of the Mip, capped at 30
     */
    public void miposaurDriveForwardForMilliseconds(int duration, int speed) {
        // Duration is sent in 7 ms units, capped at 255. For example, 700 ms gives 100, and 2000
        // ms gives 285, which is capped to 255 (about 1785 ms). Only upper limits are applied, so
        // negative duration or speed is not clamped.
        byte durationByte = (byte) Math.min(duration / 7, 255);
        byte speedByte = (byte) Math.min(speed, 30);
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurDriveForwardWithTime, speedByte,
                durationByte));
    }

    /**
     * Move backwards for the specified duration in milliseconds.
     *
     * @param duration
     *            the duration of the backward dive, sent in 7 millisecond steps
     * @param speed
     *            the speed of the Mip, capped at 30
     */
    public void miposaurDriveBackwardForMilliseconds(int duration, int speed) {
        // Same 7 ms units and caps as the forward variant.
        byte durationByte = (byte) Math.min(duration / 7, 255);
        byte speedByte = (byte) Math.min(speed, 30);
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurDriveBackwardWithTime, speedByte,
                durationByte));
    }

    /**
     * Punches left by turning right by 90 degrees.
     * <br/>
     *
     * @param speed
     *            the speed of the turn. Range 0-24
     */
    public void miposaurPunchLeftWithSpeed(int speed) {
        // Passes 90 degrees, so the turn byte sent is 22 (88 degrees).
        miposaurTurnRightByDegrees(90, speed);
    }

    /**
     * Punches right by turning left by 90 degrees.
     * <br/>
     *
     * @param speed
     *            the speed of the turn. Range 0-24
     */
    public void miposaurPunchRightWithSpeed(int speed) {

        miposaurTurnLeftByDegrees(90, speed);
    }


    /**
     * Drives Miposaur the specified distance without turning.
     *
     * @param distance
     *            Distance to move in cm.
     */
    public void miposaurDriveDistanceByCm(int distance) {

        miposaurDriveDistanceByCm(distance, 0);
    }

    /**
     * Drives Miposaur the specified distance.
     *
     * @param distance
     *            Distance to move in cm. Negative drives backward.
     * @param angle
     *            Degrees of turn to apply during distance travel. Negative turns anticlockwise.
     */
    public void miposaurDriveDistanceByCm(int distance, int angle) {

        // Direction is carried in its own byte, and the distance and angle that follow are
        // magnitudes.
        byte distanceDirectionByte = MiposaurCommandValues.kMiposaurDrive_DriveDirectionForward;
        if (distance < 0) {
            distanceDirectionByte = MiposaurCommandValues.kMiposaurDrive_DriveDirectionBackward;
        }
        distance = Math.abs(distance);

        byte turnDirectionByte = MiposaurCommandValues.kMiposaurDrive_TurnDirectionClockwise;
        if (angle < 0) {
            turnDirectionByte = MiposaurCommandValues.kMiposaurDrive_TurnDirectionAnticlockwise;
        }
        angle = Math.abs(angle);
        // The angle magnitude is sent as two bytes, high byte first. For example, 450 gives byte5
        // = 0x01 and byte6 = 0xC2.
        byte byte5 = (byte) (angle >> 8);
        byte byte6 = (byte) (angle & 0xFF);
        RobotCommand rc =
                RobotCommand.create(MiposaurCommandValues.kMiposaurDrive_FixedDistance, distanceDirectionByte,
                        (byte) distance, turnDirectionByte, byte5, byte6);

        sendRobotCommand(rc);
    }

    /**
     * Turns to the left by the specified number of degrees.
     * 
     * @param degrees
     *            The number of degrees to turn by. Range 0-360.
     * @param speed
     *            The speed of the turn. Range 0-24.
     */
    public void miposaurTurnLeftByDegrees(int degrees, int speed) {
        // Degrees are capped at 360, then sent in 4-degree units with integer division. 360 gives
        // 90, and 90 gives 22, which is 88 degrees. Speed is capped at 24 but not floored.
        byte degreesByte = (byte) (Math.min(degrees, 360) / 4);
        byte speedByte = (byte) Math.min(speed, 24);
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurTurnLeftByAngle, degreesByte, speedByte));
    }

    /**
     * Turns to the right by the specified number of degrees.
     * 
     * @param degrees
     *            The number of degrees to turn by. Range 0-360.
     * @param speed
     *            The speed of the turn. Range 0-24.
     */
    public void miposaurTurnRightByDegrees(int degrees, int speed) {
        // Same 4-degree units and caps as the left turn.
        byte degreesByte = (byte) (Math.min(degrees, 360) / 4);
        byte speedByte = (byte) Math.min(speed, 24);
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurTurnRightByAngle, degreesByte, speedByte));
    }

    /**
     * Makes Miposaur fall over in the given style.
     * 
     * @param direction
     */
    public void miposaurFalloverWithStyle(byte direction) {
        Log.d("MiposaurRobot", "miposaurFalloverWithStyle(byte position) " + direction);
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurShouldFallover, direction));
    }

    /**
     * Play a sound on the robot.
     * 
     * @param sound
     *            the sound to play
     */
    public void miposaurPlaySound(MiposaurRobotSound sound) {
        sendRobotCommand(sound.robotCommand());
    }

    /**
     * Ping the robot.
     */
    public void miposaurPing() {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurCheckBootmode));
    }

    /**
     * Set the head LED's to the specified color.
     * 
     * @param led1
     *            the last led of the head.
     * @param led2
     *            second last led of the head
     * @param led3
     *            second led of the head.
     * @param led4
     *            first led of the head
     */
    public void setMiposaurHeadLeds(MiposaurCommandValues.kMiposaurHeadLedValue led1,
            MiposaurCommandValues.kMiposaurHeadLedValue led2, MiposaurCommandValues.kMiposaurHeadLedValue led3,
            MiposaurCommandValues.kMiposaurHeadLedValue led4) {
        // led1 to led4 are sent in parameter order, which runs from the last LED of the head to
        // the first.
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurSetHeadLed, led1.getValue(), led2.getValue(),
                led3.getValue(), led4.getValue()));
    }

    /**
     * Set the CHEST LED to specified color and flashing pattern.
     * 
     * @param red
     *            the amount of red
     * @param green
     *            the amount of green
     * @param blue
     *            the amount of blue
     * @param speedOn
     *            on time
     * @param speedOff
     *            off time
     */
    public void setMiposaurChestRGBLedFlashingWithColor(byte red, byte green, byte blue, byte speedOn, byte speedOff) {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurFlashChestRGBLed, red, green, blue, speedOn,
                speedOff));
    }

    /**
     * Set the CHEST LED to specified color.
     * 
     * @param red
     *            the amount of red
     * @param green
     *            the amount of green
     * @param blue
     *            the amount of blue
     * @param fadeTime
     *            the fade in time
     */
    public void setMiposaurChestRGBLedWithColor(byte red, byte green, byte blue, byte fadeTime) {
        sendRobotCommand(RobotCommand.create(MiposaurCommandValues.kMiposaurSetChestRGBLed, red, green, blue, fadeTime));
    }

    /**
     * Sends game data over IR as a 32 bit command.
     * 
     * @param gameType
     *            the kind of game played on Miposaur
     * @param robotId
     *            the id of the sending robot
     * @param gameData
     *            the game data, sent as two bytes
     * @param distance
     *            analogous to a power setting. Range 1-120 (1-300cm)
     */
    public void miposaurTransmitIRGameDataWithGameType(byte gameType, byte robotId, short gameData, byte distance) {

        // 0x20 is a 32-bit packet. gameData is split big-endian, so 0x1234 gives byte3 = 0x12
        // and byte4 = 0x34. Since byte4 is sent first, the wire order is 0x34, 0x12, robotId,
        // gameType.
        this.miposaurTransmitIRMipCommandOfBitLength((byte) 0x20, gameType, robotId, (byte) (gameData >> 8),
                (byte) (gameData & 0xff), distance);

    }

    /**
     * 
     * @param bitLength
     *            length of the data packet.
     * @param byte1
     *            least significant byte of data
     * @param byte2
     *            byte 2 of data
     * @param byte3
     *            byte 3 of data
     * @param byte4
     *            byte 4 of data
     * @param distance
     *            analogous to a power setting. Range 1-120 (1-300cm)
     */
    public void miposaurTransmitIRMipCommandOfBitLength(byte bitLength, byte byte1, byte byte2, byte byte3, byte byte4, byte distance) {
        // Both range checks only log, and the command is still sent with the out-of-range values.
        if (bitLength < 1 || bitLength > 32) {
            Log.e("MipRobot", "Send IR bitLength must be 1-32 bits");
        }
        if (distance < 1 || distance > 120) {
            Log.e("MipRobot", "Send IR distance must be in the range of 1-120 (1-300cm)");
        }

        // Bytes go out highest first (byte4, byte3, byte2, byte1), then bitLength and distance;
        // any byte beyond bitLength is sent as 0. For example, bitLength 20 zeroes byte4 but keeps
        // byte3, byte2 and byte1.
        RobotCommand rc =
                RobotCommand.create(MiposaurCommandValues.kMiposaurTransmitIRCommand, bitLength >= 25 ? byte4 : 0,
                        bitLength >= 17 ? byte3 : 0, bitLength >= 9 ? byte2 : 0, byte1, bitLength, distance);
        sendRobotCommand(rc);
    }

    //////////////////////////////
    //handlers to process received RobotCommand and fire correct interface event
    //////////////////////////////

    // Handling received command.
    public void handleReceivedMiposaurCommand(RobotCommand receivedRobotCommand) {
        // The callback always runs first, even when receivedRobotCommand is null, so it must
        // accept null. Its true return only skips default handling if
        // disableReceivedCommandProcessing is also set.
        if (callbackInterface != null
                && callbackInterface.miposaurRobotBluetoothDidProcessedReceiveRobotCommand(this, receivedRobotCommand)
                && disableReceivedCommandProcessing) {
            return;
        }

        if (receivedRobotCommand == null) {
            Log.d("MiposaurRobot", "handleReceivedMipCommand - RobotCommand is nil");
            return;
        }

        byte commandValue = receivedRobotCommand.getCmdByte();

        ArrayList<Byte> dataArray = receivedRobotCommand.getDataArray();

        if (commandValue == MiposaurCommandValues.kMiposaurGetStatus) {
            Log.d("MiposaurRobot", "commandValue == MiposaurCommandValues.kMiposaurGetStatus dataArray.size()="+dataArray.size());
            for(int i=0;i<dataArray.size();i++) {
                Log.d("MiposaurRobot", "MiposaurCommandValues.kMiposaurGetStatus dataArray.get(i) ("+i+")"+dataArray.get(i));
            }
            // The reply must be exactly 4 bytes. Byte 0 is the battery and byte 1 the position;
            // bytes 2 and 3 are not read. The position callback fires before the battery callback.
            if (dataArray.size() == 4) {
                byte newPosition = dataArray.get(1);
                if (position != newPosition) {
                    position = newPosition;
                }
                Log.d("MiposaurRobot"," newPosition "+newPosition);
                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceivePosition(this, position);
                }

                // The byte is sign-extended into the int field, so a raw 0xC8 is stored and
                // reported as -56.
                byte newBatteryLevel = dataArray.get(0);
                if (batteryLevel != newBatteryLevel) {
                    batteryLevel = newBatteryLevel;
                }

                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceiveBatteryLevelReading(this, batteryLevel);
                }
            } else {
                Log.e("MiposaurRobot", "ERROR: Data array count incorrect for MipGetStatus command");
            }

        } else if (commandValue == MiposaurCommandValues.kMiposaurGetHardwareVersion) {
            if (dataArray.size() == 2) {
                // Raw values are grouped in steps of 8 from 6: 6-13 gives 1, 14-21 gives 2, up to
                // 94-101 giving 12. For example, a raw value of 40 falls in 38-45 and gives 5.
                // Anything below 6 or above 101 gives 0, including raw bytes of 0x80 and up, which
                // read as negative.
                int voiceFirmwareVersion = dataArray.get(0);

                // reverse engineer the Voice firmware version from the value reported by Mip
                if (voiceFirmwareVersion >= 6 && voiceFirmwareVersion < 14)
                    miposaurVoiceFirmwareVersion = 1;
                else if (voiceFirmwareVersion >= 14 && voiceFirmwareVersion < 22)
                    miposaurVoiceFirmwareVersion = 2;
                else if (voiceFirmwareVersion >= 22 && voiceFirmwareVersion < 30)
                    miposaurVoiceFirmwareVersion = 3;
                else if (voiceFirmwareVersion >= 30 && voiceFirmwareVersion < 38)
                    miposaurVoiceFirmwareVersion = 4;
                else if (voiceFirmwareVersion >= 38 && voiceFirmwareVersion < 46)
                    miposaurVoiceFirmwareVersion = 5;
                else if (voiceFirmwareVersion >= 46 && voiceFirmwareVersion < 54)
                    miposaurVoiceFirmwareVersion = 6;
                else if (voiceFirmwareVersion >= 54 && voiceFirmwareVersion < 62)
                    miposaurVoiceFirmwareVersion = 7;
                else if (voiceFirmwareVersion >= 62 && voiceFirmwareVersion < 70)
                    miposaurVoiceFirmwareVersion = 8;
                else if (voiceFirmwareVersion >= 70 && voiceFirmwareVersion < 78)
                    miposaurVoiceFirmwareVersion = 9;
                else if (voiceFirmwareVersion >= 78 && voiceFirmwareVersion < 86)
                    miposaurVoiceFirmwareVersion = 10;
                else if (voiceFirmwareVersion >= 86 && voiceFirmwareVersion < 94)
                    miposaurVoiceFirmwareVersion = 11;
                else if (voiceFirmwareVersion >= 94 && voiceFirmwareVersion < 102)
                    miposaurVoiceFirmwareVersion = 12;
                else
                    miposaurVoiceFirmwareVersion = 0;

                miposaurHardwareVersion = dataArray.get(1);

                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceiveHardwareVersion(miposaurHardwareVersion, miposaurVoiceFirmwareVersion);
                }
            } else {
                Log.e("MipRobot", "ERROR: Data array count incorrect for MipGetHardwareVersion command");
            }

        } else if (commandValue == MiposaurCommandValues.kMiposaurGetSoftwareVersion) {
            // Bytes 0-2 are the firmware date (year since 2000, month, day), byte 3 is the firmware version
            if (dataArray.size() == 4) {
                Calendar calendar = Calendar.getInstance();
                // The year is offset from 2000, and the 1-based month becomes Calendar's 0-based
                // month. Both month 0 and month 1 map to January. Calendar is lenient by default,
                // so an out-of-range day rolls into the next month. The hour, minute and second
                // are left at the current time of day.
                calendar.set(dataArray.get(0) + 2000, Math.max(0, dataArray.get(1) - 1),dataArray.get(2));

                miposaurFirmwareVersionId = dataArray.get(3);
                miposaurFirmwareVersionDate = calendar.getTime();

                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceiveSoftwareVersion(miposaurFirmwareVersionDate,
                            miposaurFirmwareVersionId);
                }
                Log.e("MiposaurRobot", "miposaurFirmwareVersionDate " + miposaurFirmwareVersionDate);
            } else {
                Log.e("MiposaurRobot", "ERROR: Data array count incorrect for MiposaurGetSoftwareVersion command: "+receivedRobotCommand.description());
            }
        } else if (commandValue == MiposaurCommandValues.kMiposaurGetVolumeLevel) {
            Log.d("getMiposaurVolumeLevel", "return data");
            if (dataArray.size() == 1) {
                miposaurVolume = dataArray.get(0);
                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceiveVolumeLevel(miposaurVolume);
                }

            } else {
                Log.e("MiposaurRobot", "Data array count incorrect for MiposaurGetVolumeLevel command");
            }

        } else if (commandValue == MiposaurCommandValues.kMiposaurGetToyActivatedStatus) {
            // One byte of flags: bit 0 activated, bit 1 by charging, bit 2 by shutdown, bit 3 by debug.
            if (dataArray.size() == 1) {
                byte status = dataArray.get(0);
                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotDidReceiveToyActivationStatus(this, (status & 0x01) != 0,
                            (status & 0x02) != 0, (status & 0x04) != 0, (status & 0x08) != 0);
                }
            } else {
                Log.e("MiposaurRobot", "ERROR: Data array count incorrect for MiposaurGetToyActivatedStatus command");
            }

        } else if (commandValue == MiposaurCommandValues.kMiposaurReceiveIRCommand) {
            if (callbackInterface != null) {
                // The second argument is the number of data bytes, not a count of bits.
                callbackInterface.miposaurRobotDidReceiveIRCommand(dataArray, dataArray.size());
            }

        } else if (commandValue == MiposaurCommandValues.kMiposaurCheckBootmode) {
            if (dataArray.size() == 1) {
                // A one-byte reply is mapped through kMiposaurPingResponse. Only the bootloader
                // value reports true, and every other mapped value reports false.
                bootMode = MiposaurCommandValues.kMiposaurPingResponse.getParamWithValue(dataArray.get(0));
                if (callbackInterface != null) {
                    if (bootMode == MiposaurCommandValues.kMiposaurPingResponse.kMiposaurPingResponseBootloader) {
                        callbackInterface.miposaurRobotIsCurrentlyInBootloader(this, true);
                    } else {
                        callbackInterface.miposaurRobotIsCurrentlyInBootloader(this, false);
                    }
                }
            } else if (dataArray.size() == 0) {
                bootMode = MiposaurCommandValues.kMiposaurPingResponse.kMiposaurPingResponseNormalRomNoBootloader;
                if (callbackInterface != null) {
                    callbackInterface.miposaurRobotIsCurrentlyInBootloader(this, false);
                }
            } else {
                Log.e("MiposaurRobot", "ERROR: Data array count incorrect for MiposaurGetUserData command");
            }
        }
    }

    /**
     * Raw data is ignored here, and all parsing goes through handleReceivedMiposaurCommand.
     */
    public void didReceiveRawCommandData(byte[] rawData) {
    }

    /**
     * Only logs, and does not change batteryLevel, which is set only from status replies.
     */
    public void didReceiveBatteryUpdate(int percentCharged) {
        Log.d("MiposaurRobot","Received battery level: "+percentCharged);

    }

    public void didReceiveBluetoothRSSIUpdate(int rssi) {
        Log.d("MiposaurRobot","Received RSSI: "+rssi);
    }

    public void didReceiveRobotCommand(RobotCommand rc) {
        // rc.description() is called before the null check in handleReceivedMiposaurCommand, so rc
        // must not be null here.
        Log.d("MiposaurRobot","didReceiveRobotCommand:: "+rc.description());
        handleReceivedMiposaurCommand(rc);
    }
}
