/*
 * Exercises the LumiRobotFinder singleton against StandInRobot adverts and bonded devices. A scan
 * registers an LE scan callback on the adapter, and each accepted advert becomes a LumiRobot in
 * the found list or the connected-broadcast list. Changes are announced by broadcast intents,
 * which the tests count by action. Scan-cycle timing is checked by advancing the main looper's
 * clock.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInRobot;

import static com.cyvetro.bluetoothrobotcontrollib.lumi.LumiRobotFinder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LumiRobotFinderTest {
    private final LumiRobotFinder finder = LumiRobotFinder.getInstance();

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // The finder outlives each test, so its lists and scan mask are reset first.
        finder.getLumiFoundList().clear();
        finder.getmLumiRobotConnectedList().clear();
        finder.getDevicesWithConnectedBroadcast().clear();
        finder.setmScanOptionsFlagMask(MRFScanOptionMask_FilterByProductId);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock instead of waiting, so scan timers fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private static boolean scanning() {
        // Scanning means at least one LE scan callback is registered with the adapter.
        return !shadowOf(StandInRobot.adapter()).getLeScanCallbacks().isEmpty();
    }

    private List<String> foundAddresses() {
        List<String> addresses = new ArrayList<String>();
        for (LumiRobot lumi : finder.getLumiFoundList()) {
            addresses.add(lumi.getBluetoothDevice().getAddress());
        }
        return addresses;
    }

    private static void advertise(String address, String name, int flags, int productId) {
        // Advertises at RSSI -40 a device whose scan record carries the given flags, name and
        // product id.
        new StandInRobot(address, name, StandInRobot.scanRecord(flags, name, 0, 0, productId)).advertise(-40);
    }

    @Test
    public void scanFindsLumiAndDfuLumiAndBroadcastsThem() {
        finder.scanForLUMI();
        StandInRobot lumi = new StandInRobot("00:00:00:00:3A:01", "LUMI", 58);
        StandInRobot dfu = new StandInRobot("00:00:00:00:3B:01", "LUMI", 59);
        lumi.advertise(-40);
        // A second advert from the same device adds neither a second list entry nor a second
        // LUMIFound broadcast.
        lumi.advertise(-40);
        dfu.advertise(-50);
        idleFor(0);

        List<Intent> found = broadcasts(LUMIRobotFinder_LUMIFound);
        assertEquals(2, found.size());
        assertEquals(lumi.getDevice(), found.get(0).getParcelableExtra("BluetoothDevice"));
        LumiRobot robot = finder.findLUMI(lumi.getDevice());
        assertEquals(Arrays.asList(robot, finder.findLUMI(dfu.getDevice())), finder.getLumiFoundList());
        assertFalse(robot.isDFUMode);
        // Product id 59 puts the robot in DFU mode; 58 does not.
        assertTrue(finder.findLUMI(dfu.getDevice()).isDFUMode);
        assertEquals(-40, robot.getRssi());

        lumi.advertise(-70);
        idleFor(0);
        // A later advert refreshes the RSSI of the existing LumiRobot without another LUMIFound
        // broadcast.
        assertEquals(-70, robot.getRssi());
        assertEquals(2, finder.getLumiFoundList().size());
        assertEquals(2, broadcasts(LUMIRobotFinder_LUMIFound).size());

        finder.clearFoundLUMIList();
        assertNull(finder.findLUMI(lumi.getDevice()));
        assertTrue(finder.getLumiFoundList().isEmpty());
        assertEquals(1, broadcasts(LUMIRobotFinder_LUMIListCleared).size());
        finder.stopScanForLUMI();
        assertFalse(scanning());
    }

    @Test
    public void filtersByConnectableFlagProductIdAndName() {
        finder.scanForLUMI();
        advertise("00:00:00:00:00:01", "LUMI", 6, 57);
        advertise("00:00:00:00:00:02", "LUMI", 4, 58);
        advertise("00:00:00:00:00:03", "LUMI", 5, 58);
        // The mask changes between adverts, and the result shows each advert is judged by the mask
        // in force when it is delivered, not at idleFor.
        finder.setmScanOptionsFlagMask(MRFScanOptionMask_FilterByProductId | MRFScanOptionMask_FilterByDeviceName);
        advertise("00:00:00:00:00:04", "lumi", 6, 58);
        advertise("00:00:00:00:00:05", "MY LUMI", 6, 59);
        StandInRobot nameless = new StandInRobot("00:00:00:00:00:07", "LUMI", 58);
        shadowOf(nameless.getDevice()).setName(null);
        nameless.advertise(-40);
        finder.setmScanOptionsFlagMask(MRFScanOptionMask_ShowAllDevices);
        advertise("00:00:00:00:00:06", "Robot", 6, 57);
        idleFor(0);
        // Kept are 03 (flags 5, product 58), 05 (name MY LUMI, product 59) and 06 (accepted with
        // every device shown). Dropped are 01 with product 57, 02 with flags 4, 04 whose
        // lower-case name fails the name filter, and 07 with no name.
        assertEquals(Arrays.asList("00:00:00:00:00:03", "00:00:00:00:00:05", "00:00:00:00:00:06"), foundAddresses());
    }

    @Test
    public void continuousScanCyclesAndReportsPairedLumiEachCycle() {
        StandInRobot paired = new StandInRobot("00:00:00:00:3A:07", "My Lumi", 58);
        BluetoothDevice classic = StandInRobot.adapter().getRemoteDevice("00:00:00:00:3A:08");
        shadowOf(classic).setName("LUMI");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice other = new StandInRobot("00:00:00:00:3A:09", "Robot", 58).getDevice();
        // Of these bonded devices only the low-energy one named My Lumi is reported; the classic
        // device named LUMI and the one named Robot are left out.
        shadowOf(StandInRobot.adapter()).setBondedDevices(new HashSet<BluetoothDevice>(
                Arrays.asList(paired.getDevice(), classic, other)));

        finder.scanForLUMIContinuous();
        idleFor(0);
        assertTrue(scanning());
        List<Intent> reports = broadcasts(LUMIRobotFinder_LUMIPairedFound);
        assertEquals(1, reports.size());
        assertEquals(Collections.singletonList(paired.getDevice()), reports.get(0).getSerializableExtra("PairedBluetoothDevices"));
        // One cycle: scanning has stopped within 800 ms and restarted by 1100 ms, and each new
        // cycle broadcasts the paired list again.
        idleFor(800);
        assertFalse(scanning());
        idleFor(300);
        assertTrue(scanning());
        assertEquals(2, broadcasts(LUMIRobotFinder_LUMIPairedFound).size());

        finder.stopScanForLUMIContinuous();
        idleFor(3000);
        assertFalse(scanning());
        assertEquals(2, broadcasts(LUMIRobotFinder_LUMIPairedFound).size());
        // a later timed scan reports connectable Lumis as found and drops the others
        finder.scanForLUMIforDuration(1);
        advertise("00:00:00:00:3A:0D", "LUMI", 6, 58);
        advertise("00:00:00:00:3A:0E", "LUMI", 4, 58);
        idleFor(0);
        assertEquals(1, broadcasts(LUMIRobotFinder_LUMIFound).size());
        assertEquals(Collections.singletonList("00:00:00:00:3A:0D"), foundAddresses());
    }

    @Test
    public void connectedBroadcastScanListsUpdatesAndDropsLumis() {
        String address = "00:00:00:00:3A:0A";
        shadowOf(StandInRobot.adapter()).setBondedDevices(Collections.singleton(
                new StandInRobot("00:00:00:00:3A:0B", "LUMI", 58).getDevice()));
        finder.scanForConnectedBroadcastLUMI();
        idleFor(0);
        advertise(address, "LUMI", 6, 58);
        idleFor(0);
        LumiRobot robot = finder.findLUMI(StandInRobot.adapter().getRemoteDevice(address));
        // A connectable advert puts the robot in the connected-broadcast list and in the finder's
        // lookup, with one ConnectedBroadcastLUMIFound broadcast.
        assertEquals(Collections.singletonList(robot), finder.getDevicesWithConnectedBroadcast());
        assertEquals(1, broadcasts(LUMIRobotFinder_ConnectedBroadcastLUMIFound).size());

        advertise(address, "LUMI", 6, 58);
        idleFor(0);
        // The same advert again counts as an update, not a new find.
        assertEquals(1, broadcasts(LUMIRobotFinder_ConnectedBroadcastLUMIUpdated).size());
        advertise(address, "LUMI", 5, 58);
        idleFor(0);
        // An advert with flags 5 removes the robot from the list yet is still broadcast as
        // ConnectedBroadcastLUMIFound. So is the flags-0 advert of a new address, which then fills
        // the list. No plain LUMIFound is sent in this mode.
        assertTrue(finder.getDevicesWithConnectedBroadcast().isEmpty());
        assertEquals(2, broadcasts(LUMIRobotFinder_ConnectedBroadcastLUMIFound).size());
        advertise("00:00:00:00:3A:0C", "LUMI", 0, 58);
        idleFor(0);
        assertEquals(3, broadcasts(LUMIRobotFinder_ConnectedBroadcastLUMIFound).size());
        assertEquals(1, finder.getDevicesWithConnectedBroadcast().size());
        assertEquals(0, broadcasts(LUMIRobotFinder_LUMIFound).size());

        idleFor(1000);
        assertTrue(scanning());
        // After a second of cycling, the scan is running again and the bonded LUMI has been
        // reported a second time.
        assertEquals(2, broadcasts(LUMIRobotFinder_LUMIPairedFound).size());
        finder.stopScanForConnectedBroadcastLUMI();
        idleFor(2000);
        assertFalse(scanning());
        // Stopping empties the list, and a later timed scan reports through LUMIFound as usual.
        assertTrue(finder.getDevicesWithConnectedBroadcast().isEmpty());
        finder.scanForLUMIforDuration(1);
        advertise("00:00:00:00:3A:0D", "LUMI", 6, 58);
        idleFor(0);
        assertEquals(1, broadcasts(LUMIRobotFinder_LUMIFound).size());
    }
}
