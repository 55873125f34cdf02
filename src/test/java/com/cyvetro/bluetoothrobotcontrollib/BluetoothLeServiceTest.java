/*
 * Runs Robolectric tests of the library's started BluetoothLeService against a StandInRobot
 * device. Each test starts the service, sets up the device with the robot services and a two-byte
 * 2a23 value, and builds an anonymous BluetoothRobot from the device's parsed advertisement. That
 * robot records its life-cycle and data hooks in events, in the order they happen. The tests check
 * that finders get context and adapter, and follow connect, ready, a system ID read, a command
 * write, a received notification and a disconnect. They also check that write completions call
 * their own actions in order.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInRobot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Hook calls are appended in order, so the tests can check both their order and their content.
     */
    private final List<String> events = new ArrayList<String>();
    private StandInRobot standIn;

    @Before
    public void startLibrary() {
        // Bluetooth is turned on before the service starts, so the service can hand the finders
        // the adapter that the first test checks.
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // Product id 58 goes into the advertisement and is checked after parsing.
        standIn = new StandInRobot("00:11:22:33:44:55", "Robot", 58).withRobotServices();
        // These two bytes are expected back as the system ID "01AB".
        standIn.setValue("2a23", (byte) 0x01, (byte) 0xAB);
    }

    private BluetoothRobot robotFromAdvertisement() {
        // The robot gets null as its service, yet the tests expect connect, read and write to work
        // once the service has been started.
        return new BluetoothRobot(standIn.getDevice(), AdRecord.parseScanRecord(standIn.getScanRecord()), null) {
            @Override
            public void peripheralDidConnect() {
                super.peripheralDidConnect();
                events.add("connected");
            }

            @Override
            public void peripheralDidBecomeReady() {
                super.peripheralDidBecomeReady();
                events.add("ready");
            }

            @Override
            public void peripheralDidDisconnect() {
                super.peripheralDidDisconnect();
                events.add("disconnected");
            }

            @Override
            public void didReceiveDeviceSystemID(String systemID) {
                super.didReceiveDeviceSystemID(systemID);
                events.add("system id " + systemID);
            }

            @Override
            public void didReceiveRobotCommand(RobotCommand robotCommand) {
                // The received command is recorded without calling super.
                events.add("command " + robotCommand.description());
            }
        };
    }

    @Test
    public void startGivesFindersAndRobotsWhatTheyNeed() {
        assertNotNull(BluetoothLeService.getInstance());
        assertNotNull(BluetoothRobotFinder.mContext);
        assertSame(StandInRobot.adapter(), BluetoothRobotFinder.mBluetoothAdapter);
    }

    @Test
    public void robotConnectsThroughTheStartedServiceAndTalks() {
        BluetoothRobot robot = robotFromAdvertisement();
        assertEquals(58, robot.getProductId());

        robot.connect();
        // Connect and ready happen on the main looper, so the queued work must run before events
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", events.get(0));
        assertEquals("ready", events.get(1));
        // Being ready implies that notifications on ffe4 are already on.
        assertTrue(standIn.notificationsEnabled("ffe4"));

        robot.getBluetoothModuleSystemID();
        shadowOf(Looper.getMainLooper()).idle();
        // The read's reply also arrives on the main looper and sets bleSystemId.
        assertEquals("01AB", robot.bleSystemId);

        robot.sendRobotCommand(RobotCommand.create((byte) 0x07, (byte) 0x01, (byte) 0x3C));
        // This is checked before any idle, so the first write reaches the device at once.
        assertArrayEquals(new byte[]{0x07, 0x01, 0x3C}, standIn.writes("ffe9").get(0));

        standIn.notify("ffe4", (byte) 0x1A, (byte) 0x02);
        // The notification is parsed into command 0x1A with data 0x02 without needing an idle.
        assertTrue(events.contains("command " + RobotCommand.create((byte) 0x1A, (byte) 0x02).description()));

        robot.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last event is checked, because other hooks such as the system ID may come
        // first.
        assertEquals("disconnected", events.get(events.size() - 1));
        assertFalse(standIn.isConnected());
    }

    @Test
    public void writeCompletionCallsTheActionOfThatWrite() {
        BluetoothRobot robot = robotFromAdvertisement();
        robot.connect();
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> results = new ArrayList<String>();
        // This write has no action, so only the two later writes report results.
        robot.sendRobotCommand(RobotCommand.create((byte) 0x81));
        robot.sendRawCommandData(new byte[]{0x0A}, error -> results.add("A " + error));
        robot.sendRawCommandData(new byte[]{0x0B}, error -> results.add("B " + error));
        // No action has run yet: completions are delivered only when the main looper runs.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, standIn.writes("ffe9").size());
        // A null error means success, and the actions run in the order of their writes.
        assertEquals(Arrays.asList("A null", "B null"), results);
    }
}
