/*
 * Robolectric tests drive a MiposaurRobot against a StandInRobot, checking the bytes each command
 * writes and the callbacks each reply raises. Every callback becomes one string in events through
 * recorder, so each test compares a whole ordered history with a single assertion.
 * unconnectedRobot overrides sendRobotCommand to fill sent, so encoding rules are checked without
 * a link. reply feeds bytes straight into didReceiveRobotCommand, so length checks and mappings
 * are tested the same way. startLibrary must run before each test: it switches Bluetooth on and
 * starts BluetoothLeService, and connect in the first test depends on it.
 */
package com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk;

import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandInRobot;

import static com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk.MiposaurCommandValues.*;
import static com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk.MiposaurCommandValues.kMiposaurHeadLedValue.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiposaurRobotTest {
    /**
     * Each callback appends one line here in arrival order; tests that check several phases clear
     * it between them.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Hex strings of commands kept by the robot from unconnectedRobot, one entry per command call,
     * with no ready-time queries mixed in.
     */
    private final List<String> sent = new ArrayList<String>();
    /**
     * Value handed back by the processed-command hook; the last test shows that true still lets
     * the volume event through.
     */
    private boolean swallowReplies;
    private StandInRobot standIn;

    /**
     * The weight callback records only its name, while the others include their values, so every
     * callback stays distinguishable in events.
     */
    private final MiposaurRobot.MiposaurRobotInterface recorder = new MiposaurRobot.MiposaurRobotInterface() {
        public void miposaurDeviceReady(MiposaurRobot r) { events.add("ready"); }
        public void miposaurDeviceDisconnected(MiposaurRobot r) { events.add("disconnected"); }
        public void miposaurRobotDidReceiveBatteryLevelReading(MiposaurRobot r, int battery) { events.add("battery " + battery); }
        public void miposaurRobotDidReceivePosition(MiposaurRobot r, byte position) { events.add("position " + position); }
        public void miposaurRobotDidReceiveToyActivationStatus(MiposaurRobot r, boolean a, boolean b, boolean c, boolean d) {
            events.add("activation " + a + " " + b + " " + c + " " + d);
        }
        public void miposaurRobotDidReceiveHardwareVersion(int hardware, int voice) { events.add("hardware " + hardware + " voice " + voice); }
        public void miposaurRobotDidReceiveSoftwareVersion(Date date, int id) {
            // The date is printed as yyyy-MM-dd only, so the check does not depend on the time
            // part of the Date.
            events.add("software " + new SimpleDateFormat("yyyy-MM-dd").format(date) + " " + id);
        }
        public void miposaurRobotDidReceiveWeightReading(byte weight, boolean didTriggerEvent) { events.add("weight"); }
        public void miposaurRobotDidReceiveVolumeLevel(int volume) { events.add("volume " + volume); }
        public void miposaurRobotIsCurrentlyInBootloader(MiposaurRobot r, boolean in) { events.add("bootloader " + in); }
        public void miposaurRobotDidReceiveIRCommand(ArrayList<Byte> data, int bitLength) { events.add("ir " + data + " " + bitLength); }
        public boolean miposaurRobotBluetoothDidProcessedReceiveRobotCommand(MiposaurRobot r, RobotCommand rc) { return swallowReplies; }
    };

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // A fresh StandInRobot for each test, so writes and reply handlers from one test never
        // reach the next.
        standIn = new StandInRobot("00:11:22:33:44:77", "Miposaur", 0x10).withRobotServices();
    }

    /**
     * Casts each int to a byte before hex encoding, so values over 127 such as 0xC2 keep their low
     * eight bits and match what the robot writes.
     */
    private static String hex(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return RobotCommand.byteArrayToHexString(b);
    }

    /** A robot whose commands are kept instead of written, for the rules of single commands. */
    private MiposaurRobot unconnectedRobot() {
        // The second and third arguments are null, and nothing reaches Bluetooth; each command's
        // bytes are recorded in sent instead.
        MiposaurRobot robot = new MiposaurRobot(standIn.getDevice(), null, null) {
            @Override
            public void sendRobotCommand(RobotCommand rc) {
                sent.add(RobotCommand.byteArrayToHexString(rc.getCommandData()));
            }
        };
        robot.setCallbackInterface(recorder);
        return robot;
    }

    /**
     * The first byte is taken as the command and the rest as its data, as if a reply had arrived
     * over the link.
     */
    private static void reply(MiposaurRobot robot, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        robot.didReceiveRobotCommand(RobotCommand.commandWithData(b));
    }

    @Test
    public void miposaurConnectsGetsReadyTakesCommandsAndReportsReplies() {
        MiposaurRobot robot = new MiposaurRobot(standIn.getDevice(), AdRecord.parseScanRecord(standIn.getScanRecord()), null);
        robot.setCallbackInterface(recorder);
        // the robot answers the activation query: activated, by shutdown
        standIn.onWrite("ffe9", (r, c, value) -> {
            if (value[0] == kMiposaurGetToyActivatedStatus) {
                // 0x05 has bits 0 and 2 set, which arrive as the first and third activation flags:
                // true false true false.
                r.notify("ffe4", kMiposaurGetToyActivatedStatus, (byte) 0x05);
            }
        });
        robot.connect();
        // Connect and the ready sequence run as main-looper tasks, so nothing can be asserted
        // until idle drains them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MiposaurRobotFinder.getInstance().getMiposaurRobotConnectedList().contains(robot));
        assertEquals(Arrays.asList("ready", "activation true false true false"), events);
        // Checked before any status reply has arrived.
        assertEquals(kMiposaurPositionValue.kMiposaurPositionOnBack.value, robot.position);

        // The second value drives forward or backward and the first turns, each scaled by 32:
        // -0.25 becomes backward 8 and 0.5 becomes right 16.
        robot.miposaurDrive(new float[]{0.5f, -0.25f});
        // Time goes out in 7 ms units, so 700 ms becomes 100; speed 10 passes through unchanged.
        robot.miposaurDriveForwardForMilliseconds(700, 10);
        robot.miposaurDriveBackwardForMilliseconds(700, 10);
        // Degrees go out in 4-degree steps, so 360 becomes 90.
        robot.miposaurTurnLeftByDegrees(360, 24);
        // Punches are written as fixed turns of 22 steps at the given speed: a left punch as a
        // right turn and a right punch as a left turn.
        robot.miposaurPunchLeftWithSpeed(5);
        robot.miposaurPunchRightWithSpeed(5);
        // A positive distance drives forward and clockwise, with zero in the two angle bytes.
        robot.miposaurDriveDistanceByCm(30);
        robot.miposaurFalloverWithStyle((byte) 1);
        robot.miposaurPlaySound(new MiposaurRobotSound((byte) 7));
        // Ping writes the boot-mode check, whose reply later reports the bootloader state.
        robot.miposaurPing();
        // Head LEDs on and off become 1 and 0 in the written bytes.
        robot.setMiposaurHeadLeds(kMiposaurHeadLedOn, kMiposaurHeadLedOff, kMiposaurHeadLedOn, kMiposaurHeadLedOff);
        robot.setMiposaurChestRGBLedWithColor((byte) 1, (byte) 2, (byte) 3, (byte) 4);
        robot.setMiposaurChestRGBLedFlashingWithColor((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
        // The short goes out low byte first (0x34, 0x12), then the two byte arguments in reverse
        // order (2, 1), then bit length 32 and the last argument, 60.
        robot.miposaurTransmitIRGameDataWithGameType((byte) 1, (byte) 2, (short) 0x1234, (byte) 60);
        robot.setMiposaurVolumeLevel((byte) 5);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> written = new ArrayList<String>();
        // Everything written to ffe9, in order: the five queries sent on ready come first, then
        // exactly one write per call above.
        for (byte[] value : standIn.writes("ffe9")) {
            written.add(RobotCommand.byteArrayToHexString(value));
        }
        assertEquals(Arrays.asList(
                hex(kMiposaurGetSoftwareVersion), hex(kMiposaurGetStatus), hex(kMiposaurGetVolumeLevel),
                hex(kMiposaurGetToyActivatedStatus), hex(kMiposaurGetHardwareVersion),
                hex(kMiposaurDrive_Continuous, kMiposaurDriveCont_BW_Speed1 + 8, kMiposaurDriveCont_Right_Speed1 + 16),
                hex(kMiposaurDriveForwardWithTime, 10, 100),
                hex(kMiposaurDriveBackwardWithTime, 10, 100),
                hex(kMiposaurTurnLeftByAngle, 90, 24),
                hex(kMiposaurTurnRightByAngle, 22, 5),
                hex(kMiposaurTurnLeftByAngle, 22, 5),
                hex(kMiposaurDrive_FixedDistance, kMiposaurDrive_DriveDirectionForward, 30,
                        kMiposaurDrive_TurnDirectionClockwise, 0, 0),
                hex(kMiposaurShouldFallover, 1),
                hex(kMiposaurPlaySound, 7),
                hex(kMiposaurCheckBootmode),
                hex(kMiposaurSetHeadLed, 1, 0, 1, 0),
                hex(kMiposaurSetChestRGBLed, 1, 2, 3, 4),
                hex(kMiposaurFlashChestRGBLed, 1, 2, 3, 4, 5),
                hex(kMiposaurTransmitIRCommand, 0x34, 0x12, 2, 1, 32, 60),
                hex(kMiposaurSetVolumeLevel, 5)), written);

        // In a status reply the first data byte is the battery and the second is the position; the
        // position is reported first.
        standIn.notify("ffe4", kMiposaurGetStatus, (byte) 80, (byte) 2, (byte) 0, (byte) 0);
        // In a hardware reply the first byte is the raw voice value and the second is the
        // hardware; 40 maps to voice 5 by the rule traced in the last test.
        standIn.notify("ffe4", kMiposaurGetHardwareVersion, (byte) 40, (byte) 3);
        standIn.notify("ffe4", kMiposaurGetSoftwareVersion, (byte) 24, (byte) 3, (byte) 15, (byte) 7);
        standIn.notify("ffe4", kMiposaurGetVolumeLevel, (byte) 6);
        // The IR bytes are reported as a list, with 3, their count, as the second value.
        standIn.notify("ffe4", kMiposaurReceiveIRCommand, (byte) 1, (byte) 2, (byte) 3);
        standIn.notify("ffe4", kMiposaurCheckBootmode, kMiposaurPingResponse.kMiposaurPingResponseBootloader.value);
        // Dropping the link raises disconnected and removes the robot from the finder's connected
        // list.
        standIn.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready", "activation true false true false", "position 2", "battery 80", "hardware 3 voice 5", "software 2024-03-15 7",
                "volume 6", "ir [1, 2, 3] 3", "bootloader true", "disconnected"), events);
        assertFalse(MiposaurRobotFinder.getInstance().getMiposaurRobotConnectedList().contains(robot));
    }

    @Test
    public void commandsScaleClampAndCutTheirValues() {
        // With the recording robot, sent holds only the commands below.
        MiposaurRobot robot = unconnectedRobot();
        // Values beyond plus or minus 1 clamp to 32 steps; 0.02 × 32 = 0.64 gives 1 while 0.01 ×
        // 32 = 0.32 gives 0, so tiny inputs round away to a stop.
        robot.miposaurDrive(new float[]{1.2f, -1.5f});
        robot.miposaurDrive(new float[]{-0.25f, 0.02f});
        robot.miposaurDrive(new float[]{0.01f, 0f});
        // 2000 / 7 = 285 clamps to 255 and speed 40 clamps to 30; in the next call 13 / 7 = 1.
        robot.miposaurDriveForwardForMilliseconds(2000, 40);
        robot.miposaurDriveBackwardForMilliseconds(13, 1);
        // 400 / 4 = 100 clamps to 90 and speed 30 clamps to 24; in the next call 7 / 4 = 1.
        robot.miposaurTurnLeftByDegrees(400, 30);
        robot.miposaurTurnRightByDegrees(7, 3);
        // A negative distance flips to backward and a negative angle to anticlockwise; 450 is
        // written high byte first as 0x01, 0xC2.
        robot.miposaurDriveDistanceByCm(-50, -450);
        // The four data bytes go out last to first, and only as many as the bit length needs are
        // kept: 8 bits keep one byte, 9 to 16 keep two, 17 to 24 keep three, 25 keeps all four,
        // and the rest are zero.
        for (int bitLength : new int[]{8, 9, 16, 17, 24, 25}) {
            robot.miposaurTransmitIRMipCommandOfBitLength((byte) bitLength, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 10);
        }
        assertEquals(Arrays.asList(
                hex(kMiposaurDrive_Continuous, kMiposaurDriveCont_BW_Speed1 + 32, kMiposaurDriveCont_Right_Speed1 + 32),
                hex(kMiposaurDrive_Continuous, kMiposaurDriveCont_FW_Speed1 + 1, kMiposaurDriveCont_Left_Speed1 + 8),
                hex(kMiposaurDrive_Continuous, 0, 0),
                hex(kMiposaurDriveForwardWithTime, 30, 255),
                hex(kMiposaurDriveBackwardWithTime, 1, 1),
                hex(kMiposaurTurnLeftByAngle, 90, 24),
                hex(kMiposaurTurnRightByAngle, 1, 3),
                hex(kMiposaurDrive_FixedDistance, kMiposaurDrive_DriveDirectionBackward, 50,
                        kMiposaurDrive_TurnDirectionAnticlockwise, 0x01, 0xC2),
                hex(kMiposaurTransmitIRCommand, 0, 0, 0, 1, 8, 10),
                hex(kMiposaurTransmitIRCommand, 0, 0, 2, 1, 9, 10),
                hex(kMiposaurTransmitIRCommand, 0, 0, 2, 1, 16, 10),
                hex(kMiposaurTransmitIRCommand, 0, 3, 2, 1, 17, 10),
                hex(kMiposaurTransmitIRCommand, 0, 3, 2, 1, 24, 10),
                hex(kMiposaurTransmitIRCommand, 4, 3, 2, 1, 25, 10)), sent);
    }

    @Test
    public void repliesAreCheckedForLengthAndMapped() {
        MiposaurRobot robot = unconnectedRobot();
        // Raw voice values from 6 to 101 map in steps of 8 starting at 1 (6→1, 13→1, 14→2,
        // 101→12); 5, 102 and 0xC8 fall outside and give 0.
        for (int voice : new int[]{5, 6, 13, 14, 101, 102, 0xC8}) {
            reply(robot, kMiposaurGetHardwareVersion, voice, 3);
        }
        assertEquals(Arrays.asList("hardware 3 voice 0", "hardware 3 voice 1", "hardware 3 voice 1", "hardware 3 voice 2",
                "hardware 3 voice 12", "hardware 3 voice 0", "hardware 3 voice 0"), events);

        events.clear();
        // Each reply below has the wrong length for its handler: status, hardware and software one
        // byte short, volume and boot mode one byte long. All are dropped without a callback.
        reply(robot, kMiposaurGetStatus, 80, 2, 0);
        reply(robot, kMiposaurGetHardwareVersion, 40);
        reply(robot, kMiposaurGetSoftwareVersion, 24, 3, 15);
        reply(robot, kMiposaurGetVolumeLevel, 6, 7);
        reply(robot, kMiposaurCheckBootmode, 1, 0);
        assertTrue(events.isEmpty());

        // A boot-mode reply with no byte, or with a byte other than the bootloader value, reports
        // false.
        reply(robot, kMiposaurCheckBootmode);
        reply(robot, kMiposaurCheckBootmode, 0x5A);
        reply(robot, kMiposaurGetSoftwareVersion, 25, 0, 31, 1);
        // The battery is passed on as a signed byte, so 0xC8 arrives as -56.
        reply(robot, kMiposaurGetStatus, 0xC8, 1, 0, 0);
        assertEquals(Arrays.asList("bootloader false", "bootloader false", "software 2025-01-31 1",
                "position 1", "battery -56"), events);

        events.clear();
        // The hook returning true still lets volume 6 through; only
        // disableReceivedCommandProcessing stops the reply that follows.
        swallowReplies = true;
        reply(robot, kMiposaurGetVolumeLevel, 6);
        robot.disableReceivedCommandProcessing = true;
        reply(robot, kMiposaurGetVolumeLevel, 7);
        assertEquals(Arrays.asList("volume 6"), events);
    }
}
