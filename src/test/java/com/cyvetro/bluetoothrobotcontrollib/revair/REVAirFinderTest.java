/*
 * Robolectric tests for the REVAirFinder singleton: scans are started, StandInRobot devices
 * advertise, and the found list, connected list and sent broadcast actions are checked. The finder
 * is shared across tests, so startLibrary empties both lists and resets the scan mask to
 * product-id filtering. stopScans halts both kinds of scan so no scan callback or timer carries
 * into the next test. broadcasts() reads and then clears the application's sent intents, so each
 * call returns only the actions sent since the previous call.
 */
package com.cyvetro.bluetoothrobotcontrollib.revair;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.StandInRobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class REVAirFinderTest {
    private REVAirFinder finder;

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        finder = REVAirFinder.getInstance();
        finder.getREVAirRobotConnectedList().clear();
        finder.clearFoundREVAirList();
        // Tests that change the mask depend on this reset to start from product-id filtering.
        finder.setmScanOptionsFlagMask(REVAirFinder.MRFScanOptionMask_FilterByProductId);
    }

    @After
    public void stopScans() {
        finder.stopScanForREVAirContinuous();
        finder.stopScanForConnectedBroadcastrevair();
        // Lets stop tasks queued on the main looper finish before the next test.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the main looper clock forward, so delayed scan start and stop tasks fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static StandInRobot robot(String address, int flags, String name, int productId) {
        return new StandInRobot(address, name, StandInRobot.scanRecord(flags, name, 0, 0, productId));
    }

    /** Actions of the finder's broadcasts sent since the list was cleared. */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return actions;
    }

    private static boolean scanning() {
        // A scan counts as running while the adapter holds at least one LE scan callback.
        return !shadowOf(StandInRobot.adapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void scanFindsREVAirAndKeepsItWhileConnected() {
        StandInRobot standIn = new StandInRobot("00:11:22:33:44:21", "REVAir", 21).withRobotServices();
        finder.scanForREVAir();
        standIn.advertise(-60);
        idle();
        REVAir revair = finder.findREVAir(standIn.getDevice());
        assertEquals(-60, revair.rssi);
        assertFalse(revair.isDFUMode);
        assertTrue(broadcasts().contains(REVAirFinder.REVAIRRobotFinder_REVAirFound));

        // A second advert from the same device updates its rssi in place and sends no second found
        // broadcast.
        standIn.advertise(-40);
        idle();
        assertEquals(-40, revair.rssi);
        assertEquals(1, finder.getREVAirFoundList().size());
        assertFalse(broadcasts().contains(REVAirFinder.REVAIRRobotFinder_REVAirFound));

        revair.connect();
        idle();
        assertSame(revair, finder.firstConnectedREVAir());
        // Clearing keeps a connected REVAir in the found list but still broadcasts the cleared
        // action.
        finder.clearFoundREVAirList();
        assertTrue(broadcasts().contains(REVAirFinder.REVAIRRobotFinder_REVAirListCleared));
        assertSame(revair, finder.getREVAirFoundList().get(0));

        // After the link drops it leaves the connected list, and since the found list was cleared,
        // it is gone from both.
        standIn.dropLink();
        idle();
        assertNull(finder.firstConnectedREVAir());
        assertNull(finder.findREVAir(standIn.getDevice()));
    }

    @Test
    public void scanFiltersByConnectableFlagProductIdAndName() {
        // Under product-id filtering, flags 6 with id 22 is kept in DFU mode, flags 5 with id 21
        // is kept normally, id 23 is dropped, and flags 4 is dropped even with a matching id.
        StandInRobot dfu = robot("00:11:22:33:44:22", 6, "REVAir", 22);
        StandInRobot flags5 = robot("00:11:22:33:44:25", 5, "REVAir", 21);
        StandInRobot otherId = robot("00:11:22:33:44:23", 6, "REVAir", 23);
        StandInRobot notConnectable = robot("00:11:22:33:44:24", 4, "REVAir", 21);
        finder.scanForREVAir();
        for (StandInRobot r : new StandInRobot[]{dfu, flags5, otherId, notConnectable}) {
            r.advertise(-50);
        }
        idle();
        assertTrue(finder.findREVAir(dfu.getDevice()).isDFUMode);
        assertFalse(finder.findREVAir(flags5.getDevice()).isDFUMode);
        assertNull(finder.findREVAir(otherId.getDevice()));
        assertNull(finder.findREVAir(notConnectable.getDevice()));

        // ShowAllDevices lets id 23 through, and the product id read from the advert is kept on
        // the object.
        finder.setmScanOptionsFlagMask(REVAirFinder.MRFScanOptionMask_ShowAllDevices);
        otherId.advertise(-50);
        idle();
        assertEquals(23, finder.findREVAir(otherId.getDevice()).getProductId());

        // With both filters, the name must contain revair in any letter case.
        finder.setmScanOptionsFlagMask(REVAirFinder.MRFScanOptionMask_FilterByProductId
                | REVAirFinder.MRFScanOptionMask_FilterByDeviceName);
        StandInRobot named = robot("00:11:22:33:44:26", 6, "my revair", 21);
        StandInRobot capitals = robot("00:11:22:33:44:28", 6, "REVAir", 21);
        StandInRobot unnamed = robot("00:11:22:33:44:27", 6, "Robot", 21);
        StandInRobot nameless = robot("00:11:22:33:44:29", 6, "REVAir", 21);
        // The name filter reads the BluetoothDevice name, not the advert, since this device still
        // advertises REVAir and is dropped.
        shadowOf(nameless.getDevice()).setName(null);
        for (StandInRobot r : new StandInRobot[]{named, capitals, unnamed, nameless}) {
            r.advertise(-50);
        }
        idle();
        assertSame(named.getDevice(), finder.findREVAir(named.getDevice()).getBluetoothDevice());
        assertSame(capitals.getDevice(), finder.findREVAir(capitals.getDevice()).getBluetoothDevice());
        assertNull(finder.findREVAir(unnamed.getDevice()));
        assertNull(finder.findREVAir(nameless.getDevice()));
    }

    @Test
    public void scanReportsPairedREVAirs() {
        BluetoothDevice revair = new StandInRobot("00:11:22:33:44:31", "REVAir 2", 21).getDevice();
        BluetoothDevice other = new StandInRobot("00:11:22:33:44:32", "Robot", 21).getDevice();
        HashSet<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(revair);
        bonded.add(other);
        shadowOf(StandInRobot.adapter()).setBondedDevices(bonded);
        // Empties earlier intents, so index 0 below is the first broadcast of this scan.
        broadcasts();
        finder.scanForREVAir();
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(REVAirFinder.REVAIRRobotFinder_REVAirPairedFound, intents.get(0).getAction());
        ArrayList<?> paired = (ArrayList<?>) intents.get(0).getSerializableExtra("PairedBluetoothDevices");
        // Only the bonded device named REVAir 2 is listed; the one named Robot is left out.
        assertEquals(1, paired.size());
        assertEquals(revair, paired.get(0));
    }

    @Test
    public void continuousScanCyclesUntilStopped() {
        // The continuous scan runs in cycles: it is on right after start, off by 800 ms and on
        // again by 1100 ms.
        finder.scanForREVAirContinuous();
        idle();
        assertTrue(scanning());
        idleFor(800);
        assertFalse(scanning());
        idleFor(300);
        assertTrue(scanning());
        // Stopping takes effect at once and also cancels the pending restart, so nothing scans
        // during the next 2 s.
        finder.stopScanForREVAirContinuous();
        assertFalse(scanning());
        idleFor(2000);
        assertFalse(scanning());
    }

    @Test
    public void connectedBroadcastScanSortsAdvertsByTheirFlags() {
        // Three adverts from one address, with flags 6, 4 and 5, model the same REVAir changing
        // its advert.
        StandInRobot standIn = robot("00:11:22:33:44:41", 6, "REVAir", 21);
        StandInRobot known = robot("00:11:22:33:44:41", 4, "REVAir", 21);
        StandInRobot connectable = robot("00:11:22:33:44:41", 5, "REVAir", 21);
        finder.scanForConnectedBroadcastrevair();
        idle();
        broadcasts();
        // Flags 6 from a new device sends the found action and adds it to the connected-broadcast
        // list.
        standIn.advertise(-50);
        idle();
        assertEquals(REVAirFinder.REVAIRRobotFinder_ConnectedBroadcastREVAirFound, broadcasts().get(0));
        REVAir revair = finder.findREVAir(standIn.getDevice());
        assertTrue(finder.getDevicesWithConnectedBroadcast().contains(revair));

        // Flags 4 while already listed sends the updated action instead.
        known.advertise(-50);
        idle();
        assertEquals(REVAirFinder.REVAIRRobotFinder_ConnectedBroadcastREVAirUpdated, broadcasts().get(0));

        // Flags 5 sends the found action but takes the REVAir off the connected-broadcast list.
        connectable.advertise(-50);
        idle();
        assertEquals(REVAirFinder.REVAIRRobotFinder_ConnectedBroadcastREVAirFound, broadcasts().get(0));
        assertFalse(finder.getDevicesWithConnectedBroadcast().contains(revair));

        // Flags 4 after removal counts as new again: found is sent and the REVAir is listed once
        // more.
        known.advertise(-50);
        idle();
        assertEquals(REVAirFinder.REVAIRRobotFinder_ConnectedBroadcastREVAirFound, broadcasts().get(0));
        assertTrue(finder.getDevicesWithConnectedBroadcast().contains(revair));

        // Unlike the continuous scan, this scan is still running after 1 s.
        idleFor(1000);
        assertTrue(scanning());
        // Stopping also empties the connected-broadcast list.
        finder.stopScanForConnectedBroadcastrevair();
        idle();
        assertFalse(scanning());
        assertTrue(finder.getDevicesWithConnectedBroadcast().isEmpty());
    }
}
