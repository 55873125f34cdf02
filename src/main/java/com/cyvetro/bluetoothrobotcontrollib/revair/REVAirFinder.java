/*
 * Finds REV Air robots over Bluetooth LE and reports each change to the app as a broadcast Intent.
 * Every scan mode goes through startScan with the one mLeScanCallback, so every advertisement
 * reaches handleFoundBluetoothDevice. That method parses the advertising records, applies the
 * filters in the scan option mask and posts list changes to revairFoundHandler, so the found and
 * connected-broadcast lists are changed on that handler's thread before the Intent is sent.
 * Continuous modes chain start and stop runnables on a main-looper handler. The connected list is
 * filled from outside through revairDidConnect and is checked first in lookups and clearing.
 */
package com.cyvetro.bluetoothrobotcontrollib.revair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class REVAirFinder extends BluetoothRobotFinder {
    /**
     * Created on the first getInstance call, but the public constructor still lets callers make
     * separate instances.
     */
    private static REVAirFinder instance = null;

    /**
     * no filtering, all devices are shown
     */
    public static final int MRFScanOptionMask_ShowAllDevices         = 0x0000;
    /**
     * 0x1 << 0, filter by product ids can be combined with MRFScanOption_FilterByServices
     */
    public static final int MRFScanOptionMask_FilterByProductId      = 0x1 << 0;
    /**
     * 0x1 << 1, filter by services can be combined with MRFScanOption_FilterByProductId.
     */
    public static final int MRFScanOptionMask_FilterByServices       = 0x1 << 1;
    /**
     * 0x1 << 2, filter by device name can be combined with MRFScanOption_FilterByProductId.
     */
    public static final int MRFScanOptionMask_FilterByDeviceName     = 0x1 << 2;

    /**
     * getREVAirRobotFinderIntentFilter registers all six actions. Found, updated and
     * connected-broadcast Intents carry the device in the "BluetoothDevice" extra, and the paired
     * Intent carries its list in "PairedBluetoothDevices".
     */
    public static final String REVAIRRobotFinder_REVAirFound                        = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_revairFound";
    public static final String REVAIRRobotFinder_REVAirListCleared                 = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_revairListCleared";
    public static final String REVAIRRobotFinder_BluetoothError                     = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_BluetoothError";
    public static final String REVAIRRobotFinder_REVAirPairedFound                 = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_REVAirPairedFound";
    public static final String REVAIRRobotFinder_ConnectedBroadcastREVAirFound     = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_ConnectedBroadcastREVAirFound";
    public static final String REVAIRRobotFinder_ConnectedBroadcastREVAirUpdated   = "com.cyvetro.bluetoothrobotcontrollib.revairRobotFinder_ConnectedBroadcastREVAirUpdated";

    /**
     * Bitwise OR of the MRFScanOptionMask values, for example FilterByProductId |
     * FilterByDeviceName = 0x1 | 0x4 = 5. Defaults to the product id filter alone.
     */
    private int            mScanOptionsFlagMask;
    /**
     * Robots accepted from advertisements. Scan callbacks add to it only inside runnables posted
     * to revairFoundHandler, and a robot stays here after it connects.
     */
    private List<REVAir>   mrevairFound;
    /**
     * Kept without duplicates and in connect order, so firstConnectedREVAir returns the earliest
     * robot that is still connected.
     */
    private List<REVAir>   mrevairRobotConnected;
    /**
     * Replaced with a new list on each startScan, but only when the adapter reports at least one
     * bonded device.
     */
    private ArrayList<BluetoothDevice> pairedDeviceList;

    private Handler mScanHandler;

    /**
     * A continuous scan runs for 800 ms, pauses for 300 ms and starts again, a cycle of about 1100
     * ms.
     */
    private static final int SCAN_INTERVAL = 800; // millis seconds
    private static final int STOP_INTERVAL = 300; // millis seconds

    public REVAirFinder(){
        super();
        mScanOptionsFlagMask = MRFScanOptionMask_FilterByProductId;
        mrevairFound = new ArrayList<REVAir>();
        mrevairRobotConnected = new ArrayList<REVAir>();
        // Bound to the main looper, so continuous scans start and stop on the UI thread whatever
        // thread calls them.
        mScanHandler = new Handler(Looper.getMainLooper());
        devicesWithConnectedBroadcast = new ArrayList<REVAir>();
        // The no-argument Handler binds to the constructing thread's looper. The first getInstance
        // call must therefore come from a thread with a Looper, or the constructor throws.
        revairFoundHandler = new Handler();
    }

    public static REVAirFinder getInstance() {
        if(instance == null){
            instance = new REVAirFinder();
        }
        return instance;
    }

    public static IntentFilter getREVAirRobotFinderIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REVAIRRobotFinder_REVAirFound);
        intentFilter.addAction(REVAIRRobotFinder_REVAirListCleared);
        intentFilter.addAction(REVAIRRobotFinder_BluetoothError);
        intentFilter.addAction(REVAIRRobotFinder_REVAirPairedFound);
        intentFilter.addAction(REVAIRRobotFinder_ConnectedBroadcastREVAirFound);
        intentFilter.addAction(REVAIRRobotFinder_ConnectedBroadcastREVAirUpdated);

        return intentFilter;
    }

    /**
     * Null and repeated robots are ignored. The robot is not added to the found list here.
     */
    public void revairDidConnect(REVAir pRobot) {
        if(pRobot != null && !mrevairRobotConnected.contains(pRobot)) {
            mrevairRobotConnected.add(pRobot);
        }
    }

    /**
     * Removing the robot from both lists means its next advertisement passes
     * isBluetoothDeviceExist and is reported as found again.
     */
    public void revairDidDisconnect(REVAir pRobot) {
        if(pRobot != null) {
            mrevairRobotConnected.remove(pRobot);
            mrevairFound.remove(pRobot);
        }
    }

    /**
     * This runnable and stopScanRunnable post each other, so scanning repeats until
     * stopScanForREVAirContinuous removes both.
     */
    private Runnable startScanRunnable = new Runnable(){
        @Override
        public void run() {
            startScan();
            mScanHandler.postDelayed(stopScanRunnable, SCAN_INTERVAL);
        }
    };

    /**
     * Stops the scan without checking isEnabled. The next start is posted inside the try, so an
     * exception from stopLeScan ends the cycle.
     */
    private Runnable stopScanRunnable = new Runnable(){
        @Override
        public void run() {
            try{
                if (mBluetoothAdapter != null && mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            mScanHandler.postDelayed(startScanRunnable, STOP_INTERVAL);
        } catch (NullPointerException e){e.printStackTrace();}
        }
    };

    /**
     * Clearing the flag sends new devices down the ordinary found path. The first scan is posted,
     * not run, so it starts on the main looper.
     */
    public void scanForREVAirContinuous() {
        isScanningForConnectedBroadcastrevair = false;
        mScanHandler.post(startScanRunnable);
    }

    /**
     * Both runnables are removed before the scan stops, so a pending one cannot start a new scan.
     */
    public void stopScanForREVAirContinuous() {
        isScanningForConnectedBroadcastrevair = false;
        mScanHandler.removeCallbacks(startScanRunnable);
        mScanHandler.removeCallbacks(stopScanRunnable);
        stopScanForrevair();
    }

    /**
     * Starts one scan with no automatic stop. It keeps running until stopScanForrevair is called.
     */
    public void scanForREVAir() {
        isScanningForConnectedBroadcastrevair = false;
        startScan();
    }

    /**
     * pSeconds is turned into milliseconds, for example 5 gives 5000 ms. The stop runs on the
     * caller's looper. Like scanForREVAir, it clears the connected-broadcast flag.
     */
    public void scanForrevairforDuration(int pSeconds) {
        isScanningForConnectedBroadcastrevair = false;
        startScan();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanForrevair();
            }
        }, (pSeconds * 1000));
    }

    /**
     * All modes share mLeScanCallback, so this stops whichever scan is running. It does nothing
     * while the adapter is off.
     */
    public void stopScanForrevair()
    {
        try{
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } catch (NullPointerException e){e.printStackTrace();}
    }

    /**
     * Selects the branch that handleFoundBluetoothDevice takes and also lets new devices through
     * when their flags byte is not accepted.
     */
    private boolean isScanningForConnectedBroadcastrevair;
    /**
     * Robots reported during a connected-broadcast scan. An entry is removed when its robot
     * advertises a flags byte of 0x05 again, and the whole list is emptied on stop.
     */
    private List<REVAir> devicesWithConnectedBroadcast;
    /**
     * Only stored and returned here. No scan logic reads it.
     */
    private boolean autoRescanConnectedBroadcast;
    /**
     * Serialises the list changes made from scan callbacks on the thread that built the finder.
     */
    private Handler revairFoundHandler;

    /**
     * Scans for 1000 ms. The stop runnable then posts this runnable again at once, so the pause is
     * only the time a queued message takes.
     */
    private Runnable startScanRunnableForConnectedBroadcastrevair = new Runnable(){
        @Override
        public void run() {
            startScan();
            mScanHandler.postDelayed(stopScanRunnableForConnectedBroadcastrevair, 1000); // delay 1 second
        }
    };

    private Runnable stopScanRunnableForConnectedBroadcastrevair = new Runnable(){
        @Override
        public void run() {
            try {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if(startScanRunnableForConnectedBroadcastrevair != null && mScanHandler != null) {
                mScanHandler.post(startScanRunnableForConnectedBroadcastrevair);
            }
        } catch (NullPointerException e){e.printStackTrace();}
        }
    };

    /**
     * The flag is set before the first scan, so the first callbacks already take the
     * connected-broadcast path.
     */
    public void scanForConnectedBroadcastrevair() {
        isScanningForConnectedBroadcastrevair = true;
        mScanHandler.post(startScanRunnableForConnectedBroadcastrevair);
    }

    /**
     * The flag is not cleared here. The list is cleared through revairFoundHandler, so the clear
     * runs after any found runnables that were posted before it.
     */
    public void stopScanForConnectedBroadcastrevair() {
        mScanHandler.removeCallbacks(startScanRunnableForConnectedBroadcastrevair);
        mScanHandler.removeCallbacks(stopScanRunnableForConnectedBroadcastrevair);
        stopScanForrevair();

        revairFoundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (devicesWithConnectedBroadcast != null)
                    devicesWithConnectedBroadcast.clear();
            }
        });
    }

    /**
     * Returns null when no robot is connected.
     */
    public REVAir firstConnectedREVAir() {
        REVAir robot = null;
        if(mrevairRobotConnected.size() > 0) {
            robot = mrevairRobotConnected.get(0);
        }
        return robot;
    }

    /**
     * Connected robots stay in the found list and all other robots are removed. They are collected
     * first and removed in a second loop, because removing from a list while a for-each loop walks
     * it throws ConcurrentModificationException. The cleared broadcast is sent even when nothing
     * was removed.
     */
    public void clearFoundREVAirList() {
        List<REVAir> revairToRemove = new ArrayList<REVAir>();
        for (REVAir revair:mrevairFound) {
            if (mrevairRobotConnected.contains(revair)) {
                continue;
            }
            revairToRemove.add(revair);
        }

        for(REVAir revair : revairToRemove) {
            mrevairFound.remove(revair);
        }

        Intent intent = new Intent(REVAIRRobotFinder_REVAirListCleared);
        mContext.sendBroadcast(intent);
    }

    /**
     * The connected list is searched first, so a robot in both lists is returned from it. Devices
     * are matched with BluetoothDevice.equals, and null is returned when neither list holds the
     * device.
     */
    public REVAir findREVAir(BluetoothDevice pDevice) {
        for ( REVAir rb: mrevairRobotConnected)
        {
            if(rb.getBluetoothDevice()!=null && rb.getBluetoothDevice().equals(pDevice))
            {
                return rb;
            }
        }

        for (REVAir revair:mrevairFound) {
            if (revair.getBluetoothDevice() != null && revair.getBluetoothDevice().equals(pDevice)) {
                return revair;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy, so callers see later changes and can change it
     * too.
     */
    public List<REVAir> getREVAirFoundList() {
        return mrevairFound;
    }

    public  List<REVAir> getREVAirRobotConnectedList() {
        return mrevairRobotConnected;
    }

    public  List<REVAir> getDevicesWithConnectedBroadcast() {
        return devicesWithConnectedBroadcast;
    }

    public boolean isAutoRescanConnectedBroadcast() {
        return autoRescanConnectedBroadcast;
    }

    public void setAutoRescanConnectedBroadcast(boolean pAutoRescanConnectedBroadcast) {
        this.autoRescanConnectedBroadcast = pAutoRescanConnectedBroadcast;
    }

    /**
     * The service filter is applied by the adapter when the scan starts. The product id and name
     * filters are checked later, for each advertisement. The paired lookup runs even when the
     * adapter is off.
     */
    @SuppressWarnings("deprecation")
    private void startScan() {
        if (mBluetoothAdapter != null) {
            boolean filterByServices = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByServices) != 0;

            if(filterByServices) {
                UUID [] advertisedServices = BluetoothRobot.getAdvertisedServiceUUIDs();
                if (mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.startLeScan(advertisedServices, mLeScanCallback);
            }
            else {
                if (mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            getPairedrevair();
        } else {
            // bluetooth adapter is null and we can't really do anything here
            Log.e("BLERobotControlLib", "Could not start scan, bluetooth adapter is null. Your device may not support Bluetooth LE");
        }
    }

    /**
     * Keeps bonded LE devices whose name contains "revair" in any letter case, for example
     * "REVAir-12". The broadcast is sent only if at least one device matches.
     */
    private void getPairedrevair() {
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices != null && pairedDevices.size() != 0) {
                pairedDeviceList = new ArrayList<BluetoothDevice>();
                for(BluetoothDevice bluetoothDevice : pairedDevices) {
                    if(bluetoothDevice.getName() != null && bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getName().toLowerCase().contains("revair")) {
                        pairedDeviceList.add(bluetoothDevice);
                    }
                }

                if(pairedDeviceList.size() > 0) {
                    Intent intent = new Intent(REVAIRRobotFinder_REVAirPairedFound);
                    intent.putExtra("PairedBluetoothDevices", pairedDeviceList);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Passes every advertisement from every scan mode to handleFoundBluetoothDevice, along with
     * its RSSI.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleFoundBluetoothDevice(device, scanRecord, rssi);
        }
    };

    private void handleFoundBluetoothDevice(BluetoothDevice device, final byte[] advertisingData, int rssi) {

        Log.d("BLE", "handleFoundBluetoothDevice: "+device.getName());

        // A device is new if it is not in the found list. Known devices go to the else branch
        // below.
        if(!isBluetoothDeviceExist(device)) {
            List<AdRecord> records = AdRecord.parseScanRecord(advertisingData);

            boolean isConnectable = false;

            int connectMode = 0;
            for (AdRecord record : records) {
                // 1 is the flags AD type
                if (record.getType() == 1) {
                    // The first data byte of the flags record is taken. For new devices both 0x05
                    // and 0x06 count as connectable, so 0x06 passes here and 0x04 does not.
                    connectMode = record.getmData()[0];
                    if (connectMode == 0x05 || connectMode == 0x06) {

                        isConnectable = true;
                        break;
                    }
                }
            }

            // During a connected-broadcast scan a new device is accepted even when its flags byte
            // is not accepted.
            if(isConnectable || isScanningForConnectedBroadcastrevair) {
                final REVAir robot = new REVAir(device, records, null);
                robot.debugLog();
                robot.setRssi(rssi);

                // With the mask at 0 (ShowAllDevices) both the product id check and the name check
                // are skipped.
                boolean filterByProductId = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByProductId) != 0;
                if (filterByProductId) {
                    if (robot.getProductId() != REVAirCommandValues.REVAIR_BLUETOOTH_PRODUCT_ID &&
                            robot.getProductId() != REVAirCommandValues.REVAIR_BLUETOOTH_DFU_PRODUCT_ID) {
                        //revair not found
                        return;
                    }
                }

                boolean filterByDeviceName = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByDeviceName) != 0;
                if (filterByDeviceName) {
                    // Lowercased like the match used for paired devices; a device with no name fails it.
                    if (robot.getName() == null || !robot.getName().toLowerCase().contains("revair")) {
                        //device name doesn't contain revair
                        return;
                    }
                }

                // Set only after the filters pass. A robot with the DFU product id is kept but
                // marked with this flag.
                robot.isDFUMode = (robot.getProductId() == REVAirCommandValues.REVAIR_BLUETOOTH_DFU_PRODUCT_ID);

                if (isScanningForConnectedBroadcastrevair) {
                    revairFoundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A robot that advertised again before this ran is already in the list.
                            if (isBluetoothDeviceExist(robot.getBluetoothDevice()))
                                return;
                            mrevairFound.add(robot);
                            devicesWithConnectedBroadcast.add(robot);

                            Intent intent = new Intent(REVAIRRobotFinder_ConnectedBroadcastREVAirFound);
                            intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                            mContext.sendBroadcast(intent);
                        }
                    });
                } else {
                    revairFoundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A robot that advertised again before this ran is already in the list.
                            if (isBluetoothDeviceExist(robot.getBluetoothDevice()))
                                return;
                            mrevairFound.add(robot);
                            Intent intent = new Intent(REVAIRRobotFinder_REVAirFound);
                            intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                            mContext.sendBroadcast(intent);
                        }
                    });
                }
            }
        }
        else {
            // A known device seen during a connected-broadcast scan is moved into or out of
            // devicesWithConnectedBroadcast. Otherwise only its RSSI is updated.
            if (isScanningForConnectedBroadcastrevair) {
                REVAir predevice = findREVAir(device);

                // Robots that are currently connected are ignored in this mode.
                if(predevice != null && mrevairRobotConnected.contains(predevice)){
                    return;
                }

                REVAir foundRobot = predevice;
                boolean isFound = false;

                // The loop has no break, so the last matching entry wins. If nothing matches,
                // foundRobot stays as predevice.
                for (REVAir d : devicesWithConnectedBroadcast) {
                    if (d.getBluetoothDevice().equals(device)) {
                        isFound = true;
                        foundRobot = d;
                    }
                }

                List<AdRecord> records = AdRecord.parseScanRecord(advertisingData);

                boolean isConnectable = false;

                int connectMode = 0;
                for (AdRecord record : records) {
                    // 1 is the flags AD type
                    if (record.getType() == 1) {
                        connectMode = record.getmData()[0];
                        // Here only 0x05 counts as connectable, so an advertisement with 0x06
                        // takes the non-connectable branch below.
                        if (connectMode == 0x05) {

                            isConnectable = true;
                            break;
                        }

                    }
                }

                // A connectable advertisement removes the robot from the list, and the Found
                // broadcast is sent only if the removal succeeded. Repeated connectable
                // advertisements therefore broadcast once.
                if (isConnectable) {
                    if (foundRobot != null) {
                        final REVAir robot = foundRobot;
                        revairFoundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!devicesWithConnectedBroadcast.remove(robot))
                                    return;

                                Intent intent = new Intent(REVAIRRobotFinder_ConnectedBroadcastREVAirFound);
                                intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                                mContext.sendBroadcast(intent);
                            }
                        });
                    }
                } else {
                    if (foundRobot != null) {
                        // isFound is copied before posting. If the robot was already listed,
                        // Updated is sent; otherwise it is added and Found is sent. For example,
                        // two non-connectable advertisements in a row give Found and then Updated.
                        final boolean isFoundSnapshot = isFound;
                        final REVAir robot = foundRobot;

                        revairFoundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = null;
                                if (isFoundSnapshot) {
                                    intent = new Intent(REVAIRRobotFinder_ConnectedBroadcastREVAirUpdated);
                                } else {
                                    devicesWithConnectedBroadcast.add(robot);
                                    intent = new Intent(REVAIRRobotFinder_ConnectedBroadcastREVAirFound);
                                }

                                intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                                mContext.sendBroadcast(intent);
                            }
                        });
                    } else {
                        final REVAir rb = new REVAir(device, records, null);
                        revairFoundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                devicesWithConnectedBroadcast.add(rb);

                                Intent intent = new Intent(REVAIRRobotFinder_ConnectedBroadcastREVAirFound);
                                intent.putExtra("BluetoothDevice", rb.getBluetoothDevice());
                                mContext.sendBroadcast(intent);
                            }
                        });
                    }
                }
            }
            else {
                // The RSSI is written directly on the callback thread, not posted to
                // revairFoundHandler.
                REVAir predevice = findREVAir(device);
                if (predevice != null) {
                    Log.d("BLE", "Update RSSI: "+predevice.getName()+" : "+rssi);
                    predevice.rssi = rssi;
                }
            }
        }
    }

    /**
     * Checks only the found list. A robot that is connected but was removed from this list counts
     * as new.
     */
    private boolean isBluetoothDeviceExist(BluetoothDevice pDevice) {
        for (REVAir revair:mrevairFound) {
            if (revair.getBluetoothDevice() != null && revair.getBluetoothDevice().equals(pDevice)) {
                return true;
            }
        }
        return false;
    }

    public int getmScanOptionsFlagMask() {
        return mScanOptionsFlagMask;
    }

    /**
     * The service filter takes effect at the next startScan. The product id and name filters apply
     * from the next advertisement.
     */
    public void setmScanOptionsFlagMask(int mScanOptionsFlagMask) {
        this.mScanOptionsFlagMask = mScanOptionsFlagMask;
    }
}
