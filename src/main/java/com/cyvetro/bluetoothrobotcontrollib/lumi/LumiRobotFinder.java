/*
 * Finds LUMI robots over Bluetooth LE through the adapter's startLeScan callback, keeps found,
 * connected and connected-broadcast lists, and announces changes as broadcast Intents via the
 * inherited mContext. Each advertisement goes to handleFoundBluetoothDevice, which parses its AD
 * records and applies the status and option-mask filters. It then posts list changes and
 * broadcasts to lumiFoundHandler, so they run in order on one thread. Scans run once, for a set
 * time, in an 800/300 ms on/off cycle, or in a 1000 ms connected-broadcast cycle, all driven by
 * runnables on the main-looper mScanHandler. The isScanningForConnectedBroadcastLUMI flag picks
 * the callback's branch.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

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
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Uses mBluetoothAdapter and mContext inherited from BluetoothRobotFinder. startScan only logs
 * when the adapter is null, and every broadcast calls mContext, so both need to be set before
 * scanning.
 */
public class LumiRobotFinder extends BluetoothRobotFinder {
    /**
     * Created lazily by getInstance; the public constructor still allows separate instances, each
     * with its own lists and handlers.
     */
    private static LumiRobotFinder instance = null;

    /**
     * Bit flags OR-ed into mScanOptionsFlagMask. 0 applies none of the filters, while for example
     * 1|4 = 5 requires both a LUMI product ID and "LUMI" in the name.
     */
    public static final int MRFScanOptionMask_ShowAllDevices = 0;
    public static final int MRFScanOptionMask_FilterByProductId = 1;/**< Robot product ID must be a LUMI or LUMI DFU product ID */
    public static final int MRFScanOptionMask_FilterByServices = 2;/**< Robot must advertise the service UUIDs from @ref BluetoothRobot#getAdvertisedServiceUUIDs */
    public static final int MRFScanOptionMask_FilterByDeviceName = 4;/**< Robot device name must contain "LUMI" */

    /**
     * Actions sent with mContext.sendBroadcast. The found and connected-broadcast actions carry
     * the device under the "BluetoothDevice" extra, and the paired action carries a list under
     * "PairedBluetoothDevices".
     */
    public static final String LUMIRobotFinder_LUMIFound = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_LUMIFound";
    public static final String LUMIRobotFinder_LUMIListCleared = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_LUMIListCleared";
    public static final String LUMIRobotFinder_BluetoothError = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_BluetoothError";
    public static final String LUMIRobotFinder_LUMIPairedFound = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_LUMIPairedFound";
    public static final String LUMIRobotFinder_ConnectedBroadcastLUMIFound = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_ConnectedBroadcastLUMIFound";
    public static final String LUMIRobotFinder_ConnectedBroadcastLUMIUpdated = "com.cyvetro.bluetoothrobotcontrollib.LUMIRobotFinder_ConnectedBroadcastLUMIUpdated";

    /**
     * Defaults to product-ID filtering only, so service UUIDs and names are not checked unless bit
     * 2 or 4 is also set.
     */
    private int mScanOptionsFlagMask = MRFScanOptionMask_FilterByProductId;
    /**
     * Holds every robot that passed the filters. isBluetoothDeviceExist looks only here, so a
     * device counts as new until it is in this list.
     */
    private List<LumiRobot> mLumiFound = new ArrayList<>();
    /**
     * Holds robots reported through lumiDidConnect, in order of connection; clearFoundLUMIList
     * keeps these in mLumiFound.
     */
    private List<LumiRobot> mLumiRobotConnected = new ArrayList<>();
    private Handler mScanHandler = new Handler(Looper.getMainLooper());
    private ArrayList<BluetoothDevice> pairedDeviceList;
    private List<LumiRobot> devicesWithConnectedBroadcast = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the finder, so construction needs a Looper
     * thread. Every list change from the scan callback is posted here, so changes happen one at a
     * time in arrival order.
     */
    private Handler lumiFoundHandler = new Handler();

    /**
     * Continuous scanning is on for 800 ms, then off for 300 ms, giving a full cycle of 1100 ms.
     */
    private static final int SCAN_INTERVAL = 800;
    private static final int STOP_INTERVAL = 300;

    /**
     * Read by the scan callback to pick its branch. It is set true only by
     * scanForConnectedBroadcastLUMI and cleared by the other scan starts and
     * stopScanForLUMIContinuous, but not by stopScanForConnectedBroadcastLUMI.
     */
    private boolean isScanningForConnectedBroadcastLUMI;
    private boolean autoRescanConnectedBroadcast;

    /**
     * The first call also builds both field handlers, so make it on a thread with a Looper,
     * normally the main thread.
     */
    public static LumiRobotFinder getInstance(){
        if(instance == null){
            instance = new LumiRobotFinder();
        }
        return instance;
    }
    /**
     * Covers all six actions, so one receiver can be registered for every finder broadcast.
     */
    public static IntentFilter getLumiRobotFinderIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LUMIRobotFinder_LUMIFound);
        intentFilter.addAction(LUMIRobotFinder_LUMIListCleared);
        intentFilter.addAction(LUMIRobotFinder_BluetoothError);
        intentFilter.addAction(LUMIRobotFinder_LUMIPairedFound);
        intentFilter.addAction(LUMIRobotFinder_ConnectedBroadcastLUMIFound);
        intentFilter.addAction(LUMIRobotFinder_ConnectedBroadcastLUMIUpdated);
        return intentFilter;
    }

    public LumiRobotFinder()
    {
        super();
    }

    /**
     * Ignores null and robots already listed, so repeated connect reports keep a single entry.
     */
    public void lumiDidConnect(LumiRobot lumi)
    {
        if (lumi!=null) {
            if (mLumiRobotConnected.contains(lumi)==false) {
                mLumiRobotConnected.add(lumi);
            }
        }
    }
    /**
     * Also drops the robot from mLumiFound, so its next advertisement passes the filters again and
     * is reported as newly found.
     */
    public void lumiDidDisconnect(LumiRobot lumi)
    {
        if (lumi!=null) {
            mLumiRobotConnected.remove(lumi);
            mLumiFound.remove(lumi);
        }
    }


    public void scanForLUMIContinuous()
    {
        isScanningForConnectedBroadcastLUMI = false;
        // Start scan
        mScanHandler.post(startScanRunnable);
        // Keeps scanning until stopScanForLUMIContinuous() is called.
    }

    /**
     * Both callbacks are removed before the scan is stopped; a pending runnable left queued would
     * otherwise restart it.
     */
    public void stopScanForLUMIContinuous()
    {
        isScanningForConnectedBroadcastLUMI = false;
        mScanHandler.removeCallbacks(startScanRunnable);
        mScanHandler.removeCallbacks(stopScanRunnable);
        stopScanForLUMI();
    }

    /**
     * Alternates with stopScanRunnable, each posting the other, so the cycle continues until both
     * callbacks are removed. In this mode startScan also rechecks paired devices every cycle.
     */
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
            mScanHandler.postDelayed(stopScanRunnable, SCAN_INTERVAL);
        }
    };

    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mBluetoothAdapter != null && mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                // The restart is posted even when the adapter or callback is null, which keeps the
                // cycle running.
                mScanHandler.postDelayed(startScanRunnable, STOP_INTERVAL);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    };

    public void scanForLUMI()
    {
        isScanningForConnectedBroadcastLUMI = false;
        startScan();
    }

    /**
     * The stop is posted after pSeconds*1000 ms to a Handler on the calling thread's looper; for
     * example, 5 gives 5000 ms. stopScanForLUMIContinuous does not remove it.
     */
    public void scanForLUMIforDuration(int pSeconds)
    {
        isScanningForConnectedBroadcastLUMI = false;
        startScan();


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanForLUMI();
            }
        }, pSeconds*1000);


    }

    /**
     * Stops only while the adapter is enabled. A NullPointerException from the call is printed and
     * swallowed.
     */
    public void stopScanForLUMI()
    {
        try {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Scans for 1000 ms. stopScanRunnableForConnectedBroadcastLUMI then stops the scan and reposts
     * this runnable at once, so the gap between scans is only the queue delay.
     */
    private Runnable startScanRunnableForConnectedBroadcastLUMI = new Runnable() {
        @Override
        public void run() {
           startScan();
            mScanHandler.postDelayed(stopScanRunnableForConnectedBroadcastLUMI, 1000);
        }


    };

    private Runnable stopScanRunnableForConnectedBroadcastLUMI = new Runnable() {
        @Override
        public void run() {
            try {
                if(mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                if(startScanRunnableForConnectedBroadcastLUMI!=null&&mScanHandler!=null)
                    mScanHandler.post(startScanRunnableForConnectedBroadcastLUMI);
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * The flag is set before posting, so the first adverts of this scan already take the
     * connected-broadcast branches in the callback.
     */
    public void scanForConnectedBroadcastLUMI(){
        isScanningForConnectedBroadcastLUMI = true;
        mScanHandler.post(startScanRunnableForConnectedBroadcastLUMI);
    }

    /**
     * The clear is posted to lumiFoundHandler, so additions already queued there run first and are
     * then cleared as well.
     */
    public void stopScanForConnectedBroadcastLUMI() {
        mScanHandler.removeCallbacks(startScanRunnableForConnectedBroadcastLUMI);
        mScanHandler.removeCallbacks(stopScanRunnableForConnectedBroadcastLUMI);
        stopScanForLUMI();
        lumiFoundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (devicesWithConnectedBroadcast!=null) {
                    devicesWithConnectedBroadcast.clear();
                }
            }
        });
    }

    /**
     * Returns the earliest-connected robot still listed, or null when none is connected.
     */
    public LumiRobot firstConnectedLUMI()
    {
        if (mLumiRobotConnected.size()>0) {
            return mLumiRobotConnected.get(0);
        }
        return null;
    }

    /**
     * Collecting first and removing in a second loop avoids changing mLumiFound while iterating
     * it. The cleared broadcast is sent even if nothing was removed.
     */
    public void clearFoundLUMIList()
    {
        List<LumiRobot> lumiToRemove = new ArrayList<>();
        for (LumiRobot lumi : mLumiFound) {
            if (mLumiRobotConnected.contains(lumi)==true) {
                continue;
            }
            lumiToRemove.add(lumi);
        }
        for (LumiRobot lumi : lumiToRemove) {
            mLumiFound.remove(lumi);
        }

        Intent intent = new Intent(LUMIRobotFinder_LUMIListCleared);
        mContext.sendBroadcast(intent);
    }

    /**
     * Connected robots are searched first, so a robot in both lists comes from
     * mLumiRobotConnected; null means the device is not tracked.
     */
    public LumiRobot findLUMI(BluetoothDevice pDevice)
    {
        for (LumiRobot lumi : mLumiRobotConnected) {
            if (lumi.getBluetoothDevice()!=null  &&  lumi.getBluetoothDevice().equals(pDevice)==true) {
                return lumi;
            }
        }

        for (LumiRobot lumi : mLumiFound) {
            if (lumi.getBluetoothDevice()!=null  &&  lumi.getBluetoothDevice().equals(pDevice)==true) {
                return lumi;
            }
        }
        return null;
    }

    /**
     * These getters return the live lists, so changes made by callers alter the finder's own
     * state.
     */
    public List<LumiRobot> getLumiFoundList(){
        return mLumiFound;
    }
    public List<LumiRobot> getmLumiRobotConnectedList(){
        return mLumiRobotConnected;
    }
    public List<LumiRobot> getDevicesWithConnectedBroadcast(){
        return devicesWithConnectedBroadcast;
    }

    public boolean isAutoRescanConnectedBroadcast() {
        return autoRescanConnectedBroadcast;
    }

    public void setAutoRescanConnectedBroadcast(boolean autoRescanConnectedBroadcast) {
        this.autoRescanConnectedBroadcast = autoRescanConnectedBroadcast;
    }

    /**
     * With the services bit set, only adverts carrying the UUIDs from
     * BluetoothRobot.getAdvertisedServiceUUIDs reach the callback. When the adapter is off, no
     * scan starts, but paired devices are still checked.
     */
    private void startScan()
    {
        if (mBluetoothAdapter!=null) {

            boolean serviceFiltering = (this.mScanOptionsFlagMask & MRFScanOptionMask_FilterByServices)!=0;
            if (serviceFiltering==true) {
                UUID[] uuids = BluetoothRobot.getAdvertisedServiceUUIDs();
                if(mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
            }
            else {
                if(mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
            }

            getPairedLUMI();
        }
        else {
            Log.e("BLERobotControlLib", "Could not start scan, bluetooth adapter is null. Your device may not support Bluetooth LE");
        }
    }

    /**
     * Sends LUMIPairedFound only when at least one bonded LE device has "lumi" in its name, in any
     * case. With no bonded devices it returns before replacing pairedDeviceList; with no matches
     * it sends nothing.
     */
    private void getPairedLUMI()
    {
        if(null==mBluetoothAdapter)
            return;

        Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();
        if(null == paired||0 ==paired.size())
            return;
        pairedDeviceList = new ArrayList<>();
        for(BluetoothDevice bluetoothDevice:paired){
            // Name is lowercased, so compare against the lowercase form
            if ((bluetoothDevice.getName() != null) &&
                    (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) &&
                    bluetoothDevice.getName().toLowerCase().contains("lumi")) {
                pairedDeviceList.add(bluetoothDevice);
            }
        }
        if(pairedDeviceList.size()>0){
            Intent intent = new Intent(LUMIRobotFinder_LUMIPairedFound);
            intent.putExtra("PairedBluetoothDevices", pairedDeviceList);
            mContext.sendBroadcast(intent);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleFoundBluetoothDevice(device, scanRecord, rssi);
        }
    };


    /**
     * Takes one of three paths. A device not in mLumiFound is filtered and added. A listed device
     * seen during connected-broadcast scanning updates devicesWithConnectedBroadcast. Otherwise
     * only the stored RSSI of a listed robot is refreshed.
     */
    private void handleFoundBluetoothDevice(BluetoothDevice device, byte[] advertisingData, final int rssi) {
        Log.d("BLE", "handleFoundBluetoothDevice: "+device.getName());
        boolean bDeviceAdded = isBluetoothDeviceExist(device);

        if (bDeviceAdded==false) {
            // Only the first data byte of each type-1 AD record is examined. A value of 5 or 6
            // marks the device connectable, and the first such record ends the search.
            boolean connectable = false;
            final List<AdRecord> records = AdRecord.parseScanRecord(advertisingData);
            int nStatus = 0;
            for (AdRecord record : records) {
                if (record.getType()== 1) {
                    nStatus = record.getmData()[0];
                    if (nStatus==5 ||  nStatus == 6) {
                        connectable = true;

                        break;
                    }
                }
            }
            // Outside connected-broadcast scanning, a device with no type-1 record, or with
            // another status, is dropped before any robot object is built.
            if (connectable ==false  &&  isScanningForConnectedBroadcastLUMI==false) {
                return;
            }
            final LumiRobot robot = new LumiRobot(device, records, null);
            robot.debugLog();
            robot.setRssi(rssi);

            // With the default mask of 1, any product ID other than the LUMI and LUMI DFU values
            // is rejected; with mask 0, every connectable device is accepted.
            boolean filtering = (this.mScanOptionsFlagMask & MRFScanOptionMask_FilterByProductId)!=0;
            if (filtering==true  &&  robot.getProductId()!= LumiCommandValues.LUMI_BLUETOOTH_PRODUCT_ID  &&  robot.getProductId()!= LumiCommandValues.LUMI_BLUETOOTH_DFU_PRODUCT_ID) {
                return;
            }

            boolean filteringByName = (this.mScanOptionsFlagMask & MRFScanOptionMask_FilterByDeviceName)!=0;
            // This name match is case-sensitive, unlike the lowercase "lumi" test used for paired
            // devices. A device with no name fails it.
            if (filteringByName==true  &&  (robot.getName() == null || robot.getName().contains("LUMI") == false)) {
                return;
            }

            // Robots advertising the DFU product ID are flagged here; with product-ID filtering
            // on, this is the only ID besides the normal LUMI one that gets this far.
            robot.isDFUMode = robot.getProductId()==LumiCommandValues.LUMI_BLUETOOTH_DFU_PRODUCT_ID;

            // In connected-broadcast mode a new robot also enters devicesWithConnectedBroadcast
            // and is announced with the connected-broadcast action instead of LUMIFound.
            if(isScanningForConnectedBroadcastLUMI){
                lumiFoundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A robot that advertised again before this ran is already in the list.
                        if (isBluetoothDeviceExist(robot.getBluetoothDevice())) {
                            return;
                        }
                        mLumiFound.add(robot);
                        devicesWithConnectedBroadcast.add(robot);
                        Intent intent = new Intent(LUMIRobotFinder_ConnectedBroadcastLUMIFound);
                        intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());

                        mContext.sendBroadcast(intent);
                    }
                });
            }else{
                lumiFoundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A robot that advertised again before this ran is already in the list.
                        if (isBluetoothDeviceExist(robot.getBluetoothDevice())) {
                            return;
                        }
                        mLumiFound.add(robot);
                        Intent intent = new Intent(LUMIRobotFinder_LUMIFound);
                        intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                        mContext.sendBroadcast(intent);
                    }
                });
            }

        }
        else if(true ==isScanningForConnectedBroadcastLUMI){
            // Robots in the connected list are ignored here, so their adverts never change
            // devicesWithConnectedBroadcast.
            LumiRobot lumi = findLUMI(device);
            if(lumi!=null&&mLumiRobotConnected.contains(lumi))return;
            boolean foundBefore = false;
            // The loop has no break, so with duplicate entries the last match wins. foundBefore
            // later decides whether the Found or the Updated action is sent.
            for (LumiRobot r : devicesWithConnectedBroadcast) {
                if (r.getBluetoothDevice().equals(device) == true) {
                    lumi = r;
                    foundBefore = true;
                }
            }
            List<AdRecord> records = AdRecord.parseScanRecord(advertisingData);
            boolean connectedBroadcast = false;
            for(AdRecord record: records) {
                if(record.getType()!= 1)continue;

                // Unlike the filtering of new devices, only status 5 counts here; a status of 6
                // falls to the other branch.
                int status = record.getmData()[0];
                if (status == 5) {
                    connectedBroadcast = true;
                    break;
                }
            }

            // A status-5 advert removes the robot from devicesWithConnectedBroadcast and sends
            // ConnectedBroadcastLUMIFound, once. Any other status adds the robot on first sight,
            // or reports it as updated if it was already listed.
            if(connectedBroadcast){
                if (lumi!=null) {
                    final LumiRobot robot = lumi;
                    lumiFoundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!devicesWithConnectedBroadcast.remove(robot)) {
                                return;
                            }
                            Intent intent = new Intent(LUMIRobotFinder_ConnectedBroadcastLUMIFound);
                            intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                            mContext.sendBroadcast(intent);
                        }
                    });
                }
            }else {

                if(lumi!=null) {
                    // Captured now, so the Found or Updated choice reflects the list when the
                    // advert arrived, not when the runnable runs.
                    final boolean wasListedBefore = foundBefore;
                    final LumiRobot robot = lumi;
                    lumiFoundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = null;
                            if (wasListedBefore) {
                                intent = new Intent(LUMIRobotFinder_ConnectedBroadcastLUMIUpdated);

                            } else {
                                devicesWithConnectedBroadcast.add(robot);
                                intent = new Intent(LUMIRobotFinder_ConnectedBroadcastLUMIFound);
                            }
                            intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                            mContext.sendBroadcast(intent);
                        }
                    });
                }else{
                    final LumiRobot robot = new LumiRobot(device, records, null);
                    lumiFoundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            devicesWithConnectedBroadcast.add(robot);
                            Intent intent = new Intent(LUMIRobotFinder_ConnectedBroadcastLUMIFound);
                            intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
                            mContext.sendBroadcast(intent);
                        }
                    });
                }
            }
        }
        else {
            // The RSSI field is written directly and no broadcast is sent, so listeners see the
            // new value only by reading the robot.
            LumiRobot lumi = findLUMI(device);
            if (lumi!=null) {
                Log.d("BLE", "Update RSSI: "+lumi.getName()+" : "+rssi);
                lumi.rssi = rssi;
            }
        }
    }

    /**
     * Compares devices with equals and skips robots that have no device. Connected robots missing
     * from mLumiFound count as absent.
     */
    private boolean isBluetoothDeviceExist(BluetoothDevice pDevice)
    {
        boolean bFound = false;
        for (LumiRobot robot : mLumiFound) {
            if (robot.getBluetoothDevice()!=null  &&  robot.getBluetoothDevice().equals(pDevice)==true) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    public int getmScanOptionsFlagMask() {
        return mScanOptionsFlagMask;
    }

    /**
     * The services bit takes effect at the next startScan; the product-ID and name bits take
     * effect from the next advertisement handled.
     */
    public void setmScanOptionsFlagMask(int mScanOptionsFlagMask) {
        this.mScanOptionsFlagMask = mScanOptionsFlagMask;
    }
}
