/*
 * Drives a LumiRobot connected to a StandInRobot end to end. readyLumi finds and connects it, sent
 * reads back every value written to ffe9 as hex, and reply pushes hex notifications on ffe4. A
 * proxy captures callbacks as text, so each test compares in order the exact bytes sent per
 * command, or the exact callbacks and arguments each reply produces. The values set in
 * startLibrary are what the robot reads while getting ready: software version, system id and a
 * value on ff1b.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInRobot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LumiRobotTest {
    private final LumiRobotFinder finder = LumiRobotFinder.getInstance();
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    private final LumiRobot.LUMIRobotInterface recorder = (LumiRobot.LUMIRobotInterface) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{LumiRobot.LUMIRobotInterface.class}, (proxy, method, args) -> {
                // Each call becomes its method name followed by the arguments after the first,
                // e.g. "lumiDidReceivePosition [10, 20, 30]"; with no further arguments, removing
                // " []" leaves just the name.
                callbacks.add((method.getName() + " " + Arrays.asList(args).subList(1, args.length)).replace(" []", ""));
                return null;
            });
    private StandInRobot standIn;

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // The finder is shared across tests, so its found and connected lists are emptied first.
        finder.getLumiFoundList().clear();
        finder.getmLumiRobotConnectedList().clear();
        standIn = new StandInRobot("00:00:00:00:3A:10", "LUMI", 58).withRobotServices();
        standIn.addCharacteristic("ff10", "ff1b");
        standIn.setValue("2a28", "1.2".getBytes());
        standIn.setValue("2a23", (byte) 0x01, (byte) 0xAB);
        standIn.setValue("ff1b", (byte) 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds the stand-in, connects it and waits for lumiDeviceReady, whose queries are then in flight. */
    private LumiRobot readyLumi() throws InterruptedException {
        finder.scanForLUMI();
        standIn.advertise(-40);
        idle();
        LumiRobot lumi = finder.findLUMI(standIn.getDevice());
        lumi.setCallbackInterface(recorder);
        lumi.connect();
        idle();
        // Polls up to 100 × 50 ms, that is 5 s; removing the ready entry leaves callbacks holding
        // only what the test itself triggers.
        for (int i = 0; i < 100 && !callbacks.contains("lumiDeviceReady"); i++) {
            Thread.sleep(50);
        }
        assertTrue(callbacks.remove("lumiDeviceReady"));
        return lumi;
    }

    private List<String> sent() {
        List<String> hex = new ArrayList<String>();
        for (byte[] value : standIn.writes("ffe9")) {
            hex.add(RobotCommand.byteArrayToHexString(value));
        }
        return hex;
    }

    private void reply(String... hexReplies) {
        for (String hex : hexReplies) {
            byte[] bytes = new byte[hex.length() / 2];
            // Each pair of hex digits becomes one byte, so "0D0A141E" is sent as one notification
            // of 0x0D, 0x0A, 0x14, 0x1E.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            standIn.notify("ffe4", bytes);
        }
    }

    @Test
    public void connectsGetsReadyAndDisconnects() throws InterruptedException {
        LumiRobot lumi = readyLumi();
        assertSame(lumi, finder.firstConnectedLUMI());
        List<Object> activation = new ArrayList<Object>();
        lumi.findService(BluetoothRobot.kSettingServiceUUID).addPropertyChangeListener(e -> activation.add(e.getNewValue()));
        idle();
        assertEquals("1.2", lumi.getSoftwareVersion());
        // bleSystemId is the hex of the 2a23 value 0x01, 0xAB, and the setting-service listener
        // receives "1", matching the value given to ff1b.
        assertEquals("01AB", lumi.bleSystemId);
        assertEquals(Collections.singletonList("1"), activation);
        finder.clearFoundLUMIList();
        // Clearing the found list does not forget a connected robot: findLUMI still returns it.
        assertSame(lumi, finder.findLUMI(standIn.getDevice()));

        lumi.disconnect();
        idle();
        assertEquals(0, lumi.kBluetoothRobotState);
        assertFalse(standIn.isConnected());
        // Calling disconnect sets state 0, closes the link and fires no callback, unlike the
        // dropped link below.
        assertTrue(callbacks.isEmpty());

        lumi.connect();
        idle();
        assertSame(lumi, finder.firstConnectedLUMI());
        standIn.dropLink();
        idle();
        assertNull(finder.firstConnectedLUMI());
        // A dropped link removes the robot from both the connected and found lists and reports
        // lumiDeviceDisconnected.
        assertNull(finder.findLUMI(standIn.getDevice()));
        assertTrue(callbacks.contains("lumiDeviceDisconnected"));
    }

    @Test
    public void everyCommandReachesTheRobotAsItsBytes() throws InterruptedException {
        LumiRobot lumi = readyLumi();
        lumi.lumiLandOrTakeOff(false);
        lumi.lumiDrive(new float[]{0.5f, -0.5f});
        lumi.lumiFreeflightCommands(new float[]{0f, 0f}, 300, -100);
        lumi.lumiFreeFlightWithThrust(100, 50);
        lumi.lumiSpinByTime(1.5f, true);
        lumi.lumiSpinBySpeed(true);
        lumi.lumiGetQuadcopterStatus();
        lumi.lumiPerformStunt(LumiRobotConstant.kLumiStunt.ShortYawLeft, 1, 2);
        lumi.lumiActivateFollowMeMode();
        lumi.lumiDeactivateFollowMeMode();
        lumi.lumiCalibrate();
        lumi.lumiResetCalibration();
        lumi.setLEDRGB(LumiCommandValues.kLumiColor.Red);
        lumi.setLEDRGB(LumiCommandValues.kLumiColor.Cyan, 1000, 200, 3);
        lumi.lumiGetBeaconMode();
        lumi.lumiSetBeaconMode(true);
        lumi.lumiGetAltitudeMode();
        lumi.lumiSetAltitudeMode(false);
        lumi.lumiGetIRSignalStrength();
        lumi.lumiGetPosition();
        lumi.lumiSetPosition(-60, 5, 70);
        lumi.lumiSendIRCommand(3, 1);
        lumi.lumiFirmwareVersion();
        lumi.lumiSetWallDetectionMode(true);
        lumi.lumiGetWallDetectionMode();
        lumi.lumiSetCrashDetectionMode(false);
        lumi.lumiGetCrashDetectionMode();
        lumi.lumiSetStallDetectionMode(true);
        lumi.lumiGetStallDetectionMode();
        lumi.dongleTurn(true);
        lumi.lumiLandOrTakeOff(true);
        lumi.lumiForceLand();
        // Each call writes exactly one value, kept in call order; the expected strings are those
        // written bytes in hex.
        assertEquals(Arrays.asList("07013C", "203CC43C", "01012CFF9C00000000", "010064003200000000", "02039600",
                "030A01", "06", "08020102", "FF", "FE", "FB", "30", "42FF0000020000", "42005FFF320A03", "09", "0A01",
                "13", "1400", "0B", "0D", "20C40546", "0E0301", "1A", "2400", "25", "2601", "27", "2800", "29",
                "4101", "070000", "04"), sent());
    }

    @Test
    public void flightRulesRoundClampAndEncode() throws InterruptedException {
        LumiRobot lumi = readyLumi();
        lumi.lumiDrive(new float[]{0.46f, -0.73f});
        lumi.lumiDrive(new float[]{1f, 0.04f});
        lumi.lumiFreeflightCommands(new float[]{2f, -2f}, 700, 3000);
        lumi.lumiFreeFlightWithThrust(-5, -3000);
        lumi.lumiSpinByTime(1f, false);
        lumi.lumiSpinBySpeed(false);
        lumi.lumiLandOrTakeOff(false);
        for (int i = 0; i < 10; i++) {
            // driveUp and driveDown write nothing themselves; the expected list has entries only
            // for the lumiSetPosition that follows each run.
            lumi.driveUp();
        }
        lumi.lumiSetPosition();
        for (int i = 0; i < 10; i++) {
            lumi.driveDown();
        }
        lumi.lumiSetPosition();
        lumi.lumiForceLand();
        lumi.lumiSetPosition();
        lumi.lumiLandOrTakeOff(false, true);
        // Twelve entries for the twelve calls that send; lumiLandOrTakeOff(false) gives 07013C
        // here as in the previous test, while the two-argument form gives 070100.
        assertEquals(Arrays.asList("203CAC00", "20780000", "0102AD07D0FE3E01C2", "010000F830FE3E01C2",
                "02036401", "030A00", "07013C", "20808082", "2080803C", "04", "20808000", "070100"), sent());
    }

    @Test
    public void everyReplyAndBatteryReadingReachesItsCallbackOnce() throws InterruptedException {
        LumiRobot lumi = readyLumi();
        reply("0602", "0F01", "FB01", "0901", "1300", "0B50", "0D0A141E", "1A0103", "2201", "2500", "2701",
                "2900", "3605", "3001", "37");
        standIn.setValue("2a19", (byte) 60);
        // The battery level is read from 2a19, so its callback comes last, after idle. Traced: 60
        // / 256 = 0.234375, × 1.2 = 0.28125, × 3 = 0.84375, × 3.8 ≈ 3.206.
        lumi.lumiGetBatteryLevel();
        idle();
        // Each reply gives exactly one callback, in reply order; for example 0D0A141E gives
        // position [10, 20, 30] and 0F01 gives kLumiStall.
        assertEquals(Arrays.asList("lumiDidReceiveQuadcopterStatus [2]", "lumiDidReceiveNotifyError [kLumiStall]",
                "lumiDidCalibrate [true]", "lumiDidReceiveBeaconMode [true]", "lumiDidReceiveAltitudeMode [false]",
                "lumiDidReceiveSignalStrength [80]", "lumiDidReceivePosition [10, 20, 30]",
                "lumiDidReceiveFirmwareVersion [1, 3]", "lumiDidReceiveWallDetected [1]",
                "lumiDidReceiveWallDetectionModeResponse [true]", "lumiDidReceiveCrashDetectionModeResponse [false]",
                "lumiDidReceiveStallDetectionModeResponse [true]", "didNotifyModifiedZ [5]",
                "lumiDidResetCalibration [true]", "lumiDidNotifyFirstSonar",
                "lumiDidReceiveBatteryInfo [" + (60 / 256.0f * 1.2f * 3 * 3.8f) + "]"), callbacks);
        // a voltage below the minimum is an empty battery
        assertEquals(0f, LumiCommandValues.BATTERY_ROUNDTOZERO(2.0f), 0f);
    }

    @Test
    public void repliesOfTheWrongLengthOrWhileDisabledAreDropped() throws InterruptedException {
        LumiRobot lumi = readyLumi();
        // Each reply of a length its command byte does not expect is dropped, so 06, 060203, 0F,
        // FB0102, 0D0A14, 1A01 and 2500FF give nothing.
        reply("06", "060203", "0F", "FB0102", "0D0A14", "1A01", "2500FF", "0DFFC43C", "FB02", "0F09");
        lumi.disableReceivedCommandProcessing = true;
        reply("0602");
        // Among the well-sized replies, position bytes read as unsigned (FF gives 255), FB02
        // reports calibration false, and error code 09 becomes kLumiUnknown; with processing
        // disabled, 0602 gives no callback.
        assertEquals(Arrays.asList("lumiDidReceivePosition [255, 196, 60]", "lumiDidCalibrate [false]",
                "lumiDidReceiveNotifyError [kLumiUnknown]"), callbacks);
    }
}
