/*
 * Finds and tracks Bluetooth LE robots through a single shared finder. startScan hands
 * leScanCallback to the adapter; each report goes to didDiscoverDevice, which adds new devices to
 * devicesFound as Robosapien, Roboraptor or plain BluetoothRobot objects and broadcasts
 * RobotsFound. Robots call robotDidConnect and robotDidDisconnect to keep devicesConnected
 * current, and clearing the found list keeps any robot that is still connected. Every broadcast
 * goes through the inherited mContext, so that context must be set before a device is found, a
 * scan is stopped or the list is cleared.
 */
package com.cyvetro.bluetoothrobotcontrollib.roboremoteblue;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.roboraptor.Roboraptor;
import com.cyvetro.bluetoothrobotcontrollib.robosapien.Robosapien;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoboRemoteBlueFinder extends BluetoothRobotFinder {
    /**
     * Bit flags for scanOptionsFlagMask. The default 1 | 2 = 3 turns on product-id and service
     * filtering; 0 turns off both checks made in this class.
     */
    public static final int RPFScanOptionMask_ShowAllDevices = 0;
    public static final int RPFScanOptionMask_FilterByProductId = 1;
    public static final int RPFScanOptionMask_FilterByServices = 1 << 1;
    public static final int RPFScanOptionMask_FilterByDeviceName = 1 << 2;

    /**
     * getRoboRemoteBlueFinderIntentFilter registers all four actions; only RobotsFound carries an
     * extra, the device under the key "BluetoothDevice".
     */
    public static final String RoboRemoteBlueFinder_RobotsFound = "com.cyvetro.bluetoothrobotcontrollib.RoboRemoteBlueFinder_RobotsFound";
    public static final String RoboRemoteBlueFinder_RobotsListCleared = "com.cyvetro.bluetoothrobotcontrollib.RoboRemoteBlueFinder_RobotsListCleared";
    public static final String RoboRemoteBlueFinder_BluetoothError = "com.cyvetro.bluetoothrobotcontrollib.RoboRemoteBlueFinder_BluetoothError";
    public static final String RoboRemoteBlueFinder_BluetoothStoppedScanning = "com.cyvetro.bluetoothrobotcontrollib.RoboRemoteBlueFinder_BluetoothStoppedScanning";

    /**
     * Created on the first getInstance call; robots report connection changes to this instance.
     */
    private static RoboRemoteBlueFinder instance = null;

    int scanOptionsFlagMask;
    /**
     * getDevicesFound returns this same list object, so callers see later additions and removals.
     */
    List devicesFound;//[BluetoothRobot]
    private List devicesConnected;// [BluetoothRobot]
    /**
     * Kept in a field because stopLeScan needs the same callback object that was passed to
     * startLeScan.
     */
    private LeScanCallback leScanCallback =
            new LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    didDiscoverDevice(device, scanRecord, rssi);
                }

            };

    // Adds a newly discovered device to the found list, creating the robot
    // type that matches its product id, and broadcasts it.
    private void didDiscoverDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        boolean alreadyFound = false;
        // Duplicates are detected with BluetoothDevice equality, so repeated reports from one
        // device are ignored after the first.
        Iterator it = devicesFound.iterator();
        while (it.hasNext()) {
            BluetoothRobot dev = (BluetoothRobot) it.next();
            if (dev.getBluetoothDevice().equals(device)) {
                alreadyFound = true;
                break;
            }
        }

        if (!alreadyFound) {
            // parse the advertisement records of the scan record
            List records = AdRecord.parseScanRecord(scanRecord);
            // An empty record list is only logged; a robot is still built, and with product-id
            // filtering on, it is kept only if its product id matches.
            if (records.size() == 0) {
                Log.d("BLE", "Scan Record Empty");
            }

            // This temporary object exists only to read the product id from the records; it is
            // replaced by the matching subclass. Example: id 27 becomes a Roboraptor, id 25 a
            // Robosapien, and with the filter bit cleared, id 40 stays a plain BluetoothRobot.
            BluetoothRobot robot = new BluetoothRobot(device, records, null);
            boolean filterByProductId = (scanOptionsFlagMask & RPFScanOptionMask_FilterByProductId) != 0;

            if (!filterByProductId || robot.getProductId() == 25 || robot.getProductId() == 26
                    || robot.getProductId() == 27 || robot.getProductId() == 28) {
                if (robot.getProductId() == 25 || robot.getProductId() == 26) {
                    robot = new Robosapien(device, records, null);
                } else if (robot.getProductId() == 27 || robot.getProductId() == 28) {
                    robot = new Roboraptor(device, records, null);
                }
                devicesFound.add(robot);

                Intent intent = new Intent(RoboRemoteBlueFinder_RobotsFound);
                intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                mContext.sendBroadcast(intent);
            }
        }
    }

    public static RoboRemoteBlueFinder getInstance() {
        if(instance==null)
        {
            instance = new RoboRemoteBlueFinder();
        }
        return instance;
    }

    public static IntentFilter getRoboRemoteBlueFinderIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RoboRemoteBlueFinder_RobotsFound);
        intentFilter.addAction(RoboRemoteBlueFinder_RobotsListCleared);
        intentFilter.addAction(RoboRemoteBlueFinder_BluetoothError);
        intentFilter.addAction(RoboRemoteBlueFinder_BluetoothStoppedScanning);

        return intentFilter;
    }


    /**
     * Devices are filtered by product id and advertised services until setScanOptionsFlagMask
     * changes the mask.
     */
    public RoboRemoteBlueFinder()
    {
        scanOptionsFlagMask = RPFScanOptionMask_FilterByProductId |
                RPFScanOptionMask_FilterByServices;
        devicesFound = new ArrayList<BluetoothRobot>();
        devicesConnected = new ArrayList<BluetoothRobot>();
    }

    public void robotDidConnect(BluetoothRobot robot) {
        if (robot != null) {
            // Skipping robots already present keeps one entry per robot, so one robotDidDisconnect
            // removes it fully.
            if (devicesConnected.contains(robot) == false) {
                devicesConnected.add(robot);
            }
        }

    }

    public void robotDidDisconnect(BluetoothRobot robot) {
        if (robot != null) {
            devicesConnected.remove(robot);
        }

    }

    /**
     * Entries keep connection order, so this returns the earliest robot that is still connected,
     * or null when none is.
     */
    public BluetoothRobot firstConnectedRobot() {
        if (devicesConnected.size() > 0)
            return (BluetoothRobot)devicesConnected.get(0);

        return null;
    }

    public void scanForRoboRemoteBlueRobotsForDuration( int time)
    {
            startScan();

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The delay is in seconds: time 5 schedules the stop 5000 ms later, and that
        // stop broadcasts BluetoothStoppedScanning.
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        stopScanForRoboRemoteBlueRobots();
                    }
                }, time * 1000);
    }



    public void  scanForRoboremoteBlue() {
        startScan();
    }

    public void clearFoundRoboRemoteBlueRobotList() {
        // Removals are collected first and applied afterwards, because removing from devicesFound
        // while iterating it would throw ConcurrentModificationException. Robots are matched by
        // address string.
        List markedForRemoval = new ArrayList();
        for (BluetoothRobot discItem : (ArrayList<BluetoothRobot>) devicesFound) {
            boolean doNotRemove = false;

            for (BluetoothRobot connectedItem : (ArrayList<BluetoothRobot>) devicesConnected) {
                if (connectedItem.getBluetoothDevice().getAddress().equals(discItem.getBluetoothDevice().getAddress())) {
                    doNotRemove = true;
                    break;
                }
            }

            if (!doNotRemove) {
                markedForRemoval.add(discItem);
            }
        }

        for (BluetoothRobot discItem : (ArrayList<BluetoothRobot>) markedForRemoval) {
            // only robots that are still connected are kept
            devicesFound.remove(discItem);
        }

        // The cleared broadcast is sent even when nothing was removed.
        Intent intent = new Intent(RoboRemoteBlueFinder_RobotsListCleared);
        mContext.sendBroadcast(intent);
    }


    public void startScan() {
        if (mBluetoothAdapter != null) {
            // With service filtering, the adapter reports only devices that advertise the UUIDs in
            // BluetoothRobot.getAdvertisedServiceUUIDs; without it, every LE device reaches
            // didDiscoverDevice.
            boolean filterByServices = (scanOptionsFlagMask & RPFScanOptionMask_FilterByServices) !=0;

            if (filterByServices) {
                mBluetoothAdapter.startLeScan(BluetoothRobot.getAdvertisedServiceUUIDs(),leScanCallback);
            } else {
                mBluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            // No broadcast is sent on this path, so listeners are not told that the scan failed to
            // start.
            Log.e("BLERobotControlLib", "Could not start scan, bluetooth adapter is null. Your device may not support Bluetooth LE");
        }
    }

    public void stopScanForRoboRemoteBlueRobots()
    {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }

        // Stopped-scanning is broadcast even when there is no adapter.
        Intent intent = new Intent(RoboRemoteBlueFinder_BluetoothStoppedScanning);
        mContext.sendBroadcast(intent);
    }

    public BluetoothRobot findRoboRemoteBlueRobots( BluetoothDevice device) {

        // Searches only devicesFound, not devicesConnected, and returns null when the device has
        // not been discovered.
        Iterator it = devicesFound.iterator();
        while(it.hasNext()) {
            BluetoothRobot dev = (BluetoothRobot)it.next();
            if (dev.getBluetoothDevice().equals(device))
                return dev;
        }

        return null;
    }

    public List getDevicesFound() {
        return devicesFound;
    }

    public List getDevicesConnected() {
        return devicesConnected;
    }

    public int getScanOptionsFlagMask() {
        return scanOptionsFlagMask;
    }

    /**
     * The product-id bit is read for each discovery, so it applies at once; the services bit is
     * read only when startScan runs.
     */
    public void setScanOptionsFlagMask(int scanOptionsFlagMask) {
        this.scanOptionsFlagMask = scanOptionsFlagMask;
    }
}
