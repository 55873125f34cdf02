/*
 * Robolectric tests for RoboRemoteBlueFinder and the Robosapien and Roboraptor robots it builds
 * from scan results according to product id. heardRobot gives a StandInRobot the extra
 * characteristics and values those robots read, then advertises it to the running scan. recorder
 * builds a dynamic proxy for either callback interface that logs each call by name into events.
 * play runs one scenario through connect, data, link loss, reconnect and disconnect, so both robot
 * kinds are held to the same event sequence, with only the name prefix changing. waitFor handles
 * values such as bleSystemId that may need several looper idles before they are set.
 */
package com.cyvetro.bluetoothrobotcontrollib.roboremoteblue;

import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.roboraptor.Roboraptor;
import com.cyvetro.bluetoothrobotcontrollib.roboraptor.RoboraptorInterface;
import com.cyvetro.bluetoothrobotcontrollib.robosapien.Robosapien;
import com.cyvetro.bluetoothrobotcontrollib.robosapien.RobosapienInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.StandInRobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoboRemoteBlueTest {
    /**
     * Synchronized, because assertions and waitFor read it while callbacks add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private RoboRemoteBlueFinder finder;

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        finder = RoboRemoteBlueFinder.getInstance();
        // The finder is a singleton, so each test resets its mask to product-id and services
        // filtering and empties both of its lists.
        finder.setScanOptionsFlagMask(RoboRemoteBlueFinder.RPFScanOptionMask_FilterByProductId
                | RoboRemoteBlueFinder.RPFScanOptionMask_FilterByServices);
        finder.getDevicesFound().clear();
        finder.getDevicesConnected().clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 5 s, idling the main looper and sleeping 10 ms between checks; the final
        // assert turns a timeout into a test failure.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> robotsFoundBroadcasts() {
        // Collects only RobotsFound intents, in send order; the list is never cleared, so counts
        // cover every found broadcast in the test.
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (RoboRemoteBlueFinder.RoboRemoteBlueFinder_RobotsFound.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The actions of the broadcasts that the finder's intent filter lets through. */
    private static List<String> finderActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps only the actions in the finder's own intent filter, so positions in the result
            // follow the finder's broadcast order.
            if (RoboRemoteBlueFinder.getRoboRemoteBlueFinderIntentFilter().hasAction(intent.getAction())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** A robot with the services Robosapien and Roboraptor use, heard once by a running scan. */
    private StandInRobot heardRobot(String address, int productId) {
        StandInRobot standIn = new StandInRobot(address, "Robot", productId).withRobotServices();
        // play later expects notifications on ff91 and ff1b to come back as module parameters and
        // activation, 2a28 to be read as firmware version 1.2, and 2a23 to be read into
        // bleSystemId as 01AB.
        standIn.addCharacteristic("ff90", "ff91");
        standIn.addCharacteristic("ff10", "ff1b");
        standIn.setValue("2a28", "1.2".getBytes(StandardCharsets.UTF_8));
        standIn.setValue("2a23", (byte) 0x01, (byte) 0xAB);
        // Advertised once, so the finder already holds the robot when this returns.
        standIn.advertise(-50);
        return standIn;
    }

    /** Records each callback as its name followed by its arguments other than the robot. */
    private <T> T recorder(Class<T> type) {
        // The argument array is null for methods without arguments; robot arguments are skipped so
        // events compare as plain strings, and every call returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : (args == null) ? new Object[0] : args) {
                if (!(arg instanceof BluetoothRobot)) {
                    event.append(' ').append(arg);
                }
            }
            events.add(event.toString());
            return null;
        }));
    }

    @Test
    public void scanBuildsRobosapienOrRoboraptorByProductId() {
        finder.scanForRoboremoteBlue();
        // 25 and 26 give Robosapien, 27 and 28 give Roboraptor, and 30 is dropped by the
        // product-id filter.
        int[] ids = {25, 26, 27, 28, 30};
        List<StandInRobot> standIns = new ArrayList<StandInRobot>();
        for (int i = 0; i < ids.length; i++) {
            standIns.add(heardRobot("00:00:00:00:07:0" + i, ids[i]));
        }
        BluetoothRobot first = finder.findRoboRemoteBlueRobots(standIns.get(0).getDevice());
        // A second advert from a known device keeps the same object and sends no extra RobotsFound
        // broadcast.
        standIns.get(0).advertise(-40);

        assertSame(first, finder.findRoboRemoteBlueRobots(standIns.get(0).getDevice()));
        assertTrue(first instanceof Robosapien);
        assertTrue(finder.findRoboRemoteBlueRobots(standIns.get(1).getDevice()) instanceof Robosapien);
        assertTrue(finder.findRoboRemoteBlueRobots(standIns.get(2).getDevice()) instanceof Roboraptor);
        assertTrue(finder.findRoboRemoteBlueRobots(standIns.get(3).getDevice()) instanceof Roboraptor);
        assertNull(finder.findRoboRemoteBlueRobots(standIns.get(4).getDevice()));
        assertEquals(4, finder.getDevicesFound().size());
        List<Intent> found = robotsFoundBroadcasts();
        assertEquals(4, found.size());
        // Each found broadcast carries its BluetoothDevice extra, in the order the robots were
        // heard.
        for (int i = 0; i < 4; i++) {
            assertEquals(standIns.get(i).getDevice(), found.get(i).getParcelableExtra("BluetoothDevice"));
        }
    }

    @Test
    public void withoutProductIdFilterOtherRobotsAreKeptAsPlainRobots() {
        // With ShowAllDevices, an unmatched product id is kept as exactly BluetoothRobot, not a
        // subclass.
        finder.setScanOptionsFlagMask(RoboRemoteBlueFinder.RPFScanOptionMask_ShowAllDevices);
        finder.scanForRoboremoteBlue();
        StandInRobot other = heardRobot("00:00:00:00:07:10", 30);
        StandInRobot raptor = heardRobot("00:00:00:00:07:11", 27);

        assertEquals(BluetoothRobot.class, finder.findRoboRemoteBlueRobots(other.getDevice()).getClass());
        assertTrue(finder.findRoboRemoteBlueRobots(raptor.getDevice()) instanceof Roboraptor);
        assertEquals(2, robotsFoundBroadcasts().size());
        finder.stopScanForRoboRemoteBlueRobots();
    }

    @Test
    public void clearKeepsConnectedRobotsAndTheTimedScanStops() {
        // A 5-second scan, ended by a delayed task that the idleFor below fires.
        finder.scanForRoboRemoteBlueRobotsForDuration(5);
        StandInRobot raptorStandIn = heardRobot("00:00:00:00:07:20", 28);
        StandInRobot other = heardRobot("00:00:00:00:07:21", 26);
        assertNull(finder.firstConnectedRobot());

        BluetoothRobot raptor = finder.findRoboRemoteBlueRobots(raptorStandIn.getDevice());
        raptor.connect();
        idle();
        waitFor(() -> raptor.bleSystemId != null);
        assertSame(raptor, finder.firstConnectedRobot());
        // Clearing keeps the connected raptor and drops the robot that was only found.
        finder.clearFoundRoboRemoteBlueRobotList();
        assertEquals(Collections.singletonList(raptor), finder.getDevicesFound());
        assertNull(finder.findRoboRemoteBlueRobots(other.getDevice()));

        assertFalse(shadowOf(StandInRobot.adapter()).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(StandInRobot.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(2, robotsFoundBroadcasts().size());
        // The first two finder actions are the two RobotsFound broadcasts; after them come list
        // cleared, then stopped scanning when the timer ends the scan.
        assertEquals(List.of(RoboRemoteBlueFinder.RoboRemoteBlueFinder_RobotsListCleared,
                RoboRemoteBlueFinder.RoboRemoteBlueFinder_BluetoothStoppedScanning), finderActions().subList(2, 4));
    }

    /**
     * Connect, ready (software version, then system id), data with and without bytes after the
     * command, module info, activation, link lost, reconnect and a requested disconnect.
     */
    private void play(String prefix, StandInRobot standIn, BluetoothRobot robot, Runnable reconnect,
                      Supplier<String> firmwareVersion) {
        robot.connect();
        idle();
        assertSame(robot, finder.firstConnectedRobot());
        // Connected and Ready both arrive within one idle, before the system id is read.
        assertEquals(List.of(prefix + "Connected", prefix + "Ready"), events);
        waitFor(() -> robot.bleSystemId != null);
        assertEquals("1.2", firmwareVersion.get());
        assertEquals("01AB", robot.bleSystemId);

        // The bytes after command byte 0x1A are passed on as hex, 023C here, and as an empty
        // string when there are none.
        standIn.notify("ffe4", (byte) 0x1A, (byte) 0x02, (byte) 0x3C);
        standIn.notify("ffe4", (byte) 0x1A);
        // Notifications on ff91 raise module parameters, and ff1b raises activation with its byte
        // as the value.
        standIn.notify("ff91", "Rex".getBytes(StandardCharsets.US_ASCII));
        standIn.notify("ff1b", (byte) 1);
        assertEquals(List.of(prefix + "DidReceivedData 023C", prefix + "DidReceivedData ",
                prefix + "DidReceiveBRModuleParameters", prefix + "DidReceiveActivation 1"), events.subList(2, 6));

        standIn.dropLink();
        idle();
        assertEquals(prefix + "Disconnected true", events.get(6));
        assertNull(finder.firstConnectedRobot());

        // Cleared so the waitFor below proves the system id is read again after reconnecting.
        robot.bleSystemId = null;
        reconnect.run();
        idle();
        // Reconnect reports Reconnecting before the same Connected and Ready pair as the first
        // connect.
        assertEquals(List.of(prefix + "Reconnecting", prefix + "Connected", prefix + "Ready"), events.subList(7, 10));
        assertSame(robot, finder.firstConnectedRobot());
        waitFor(() -> robot.bleSystemId != null);

        // A requested disconnect sets state 0 and raises no callback, so the event count stays at
        // 10.
        robot.disconnect();
        idle();
        assertFalse(standIn.isConnected());
        assertEquals(0, robot.kBluetoothRobotState);
        assertEquals(10, events.size());
    }

    private static long vibratedMilliseconds() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
    }

    @Test
    public void roboraptorConnectsAndTalksAndThePhoneVibratesWhenReady() {
        finder.scanForRoboremoteBlue();
        StandInRobot standIn = heardRobot("00:00:00:00:08:01", 27);
        Roboraptor raptor = (Roboraptor) finder.findRoboRemoteBlueRobots(standIn.getDevice());
        raptor.setCallbackInterface(recorder(RoboraptorInterface.class));

        play("roboraptorDevice", standIn, raptor, raptor::reconnect, raptor::getFirmwareVersion);
        // The Roboraptor vibrates the phone for 100 ms once it is ready.
        assertEquals(100, vibratedMilliseconds());
    }

    @Test
    public void robosapienConnectsAndTalks() {
        finder.scanForRoboremoteBlue();
        StandInRobot standIn = heardRobot("00:00:00:00:08:02", 25);
        Robosapien sapien = (Robosapien) finder.findRoboRemoteBlueRobots(standIn.getDevice());
        sapien.setCallbackInterface(recorder(RobosapienInterface.class));

        play("robosapienDevice", standIn, sapien, sapien::reconnect, sapien::getFirmwareVersion);
        // For the Robosapien, no vibration is recorded.
        assertEquals(0, vibratedMilliseconds());
    }

    @Test
    public void robotsWithoutAListenerTakeDataAndReconnect() {
        finder.scanForRoboremoteBlue();
        for (int productId : new int[]{25, 27}) {
            StandInRobot standIn = heardRobot("00:00:00:00:08:1" + (productId % 10), productId);
            BluetoothRobot robot = finder.findRoboRemoteBlueRobots(standIn.getDevice());
            robot.connect();
            idle();
            standIn.notify("ffe4", (byte) 0x1A, (byte) 0x02);
            standIn.notify("ff91", "Rex".getBytes(StandardCharsets.US_ASCII));
            standIn.notify("ff1b", (byte) 1);
            standIn.dropLink();
            idle();
            if (robot instanceof Robosapien) {
                ((Robosapien) robot).reconnect();
            } else {
                ((Roboraptor) robot).reconnect();
            }
            idle();
            assertTrue(standIn.isConnected());
            robot.disconnect();
            idle();
        }
    }
}
