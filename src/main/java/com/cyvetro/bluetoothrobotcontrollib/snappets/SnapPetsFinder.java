package com.cyvetro.bluetoothrobotcontrollib.snappets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A singleton that helps you discover and connect to Bluetooth LE SnapPets devices.
 * Use <code>SnapPetsFinder.getInstance()</code> to get the shared instance.
 */
public class SnapPetsFinder extends BluetoothRobotFinder {
	
	/**
	 * Created on the first getInstance call. That check has no locking, so make the first call
	 * from a single thread.
	 */
	private static SnapPetsFinder instance = null;
	
	/**
	 * Scan option bitmask. Discover all devices without filtering.
	 */
	public static final int RPFScanOptionMask_ShowAllDevices = 0;
	
	/**
	 * Scan option bitmask. If set, the SnapPetsFinder will filter out any devices
	 * whose product ID is not <code>SnapPetsCommandValues.SNAPPETS_BLUETOOTH_PRODUCT_ID</code>.
	 */
	public static final int RPFScanOptionMask_FilterByProductId = 1;
	
	/**
	 * Scan option bitmask. If set, the scan only reports devices that advertise
	 * one or more of the services in <code>BluetoothRobot.getAdvertisedServiceUUIDs()</code>.
	 */
	public static final int RPFScanOptionMask_FilterByServices = 2;
	
	/**
	 * Scan option bitmask. If set, a device will only be found if its name
	 * contains "pets" (case insensitive).
	 */	 
	public static final int RPFScanOptionMask_FilterByDeviceName = 1 << 2;
	
	/**
	 * Broadcast action sent when the scan finds a new SnapPets device.
	 * The intent carries the found <code>BluetoothDevice</code> under the extra key "BluetoothDevice".
	 */
	public static final String SnapPetsFinder_SnapPetsFound	= "com.cyvetro.bluetoothrobotcontrollib." + "SnapPetsFinder_SnapPetsFound";
	
	/**
	 * Broadcast action sent when the <code>SnapPetsFinder</code> cleared its list
	 * of discovered and disconnected <code>SnapPets</code> objects.
	 */
	public static final String SnapPetsFinder_SnapPetsListCleared = "com.cyvetro.bluetoothrobotcontrollib." + "SnapPetsFinder_SnapPetsListCleared"; 
	
	/**
	 * Broadcast action for Bluetooth errors while finding robots.
	 */
	public static final String SnapPetsFinder_BluetoothError = "com.cyvetro.bluetoothrobotcontrollib." + "SnapPetsFinder_BluetoothError"; 
	
	/**
	 * Sent on every stopScanForSnapPetsRobots call, even when the adapter is null and no scan ran.
	 * It is also sent when a timed scan ends.
	 */
	public static final String SnapPetsFinder_BluetoothStoppedScanning = "com.cyvetro.bluetoothrobotcontrollib." + "SnapPetsFinder_BluetoothStoppedScanning";
	
	
	// the flag mask for scanning, used internally 
	private int scanOptionsFlagMask = RPFScanOptionMask_FilterByProductId | RPFScanOptionMask_FilterByServices;
	
	/**
	 * A device in this list is skipped on later advertisements, so it is reported only once. Only
	 * clearFoundSnapPetsRobotList removes entries.
	 */
	private List<SnapPets> devicesFound;
	/**
	 * Kept unique by Bluetooth address and filled only through robotDidConnect.
	 */
	private List<SnapPets> devicesConnected;
	
	public SnapPetsFinder() {
		devicesFound = new ArrayList<SnapPets>();
		devicesConnected = new ArrayList<SnapPets>();
	}
	
	/**
	 * Shared instance of SnapPetsFinder. Use this method to access the <code>SnapPetsFinder</code> object.
	 * @return the current shared instance of the SnapPetsFinder.
	 */
	public static SnapPetsFinder getInstance() {
		if (instance == null) {
			instance = new SnapPetsFinder();
		}
		
		return instance;
	}
	
	/**
	 * All four actions share one filter, so a receiver must check getAction() to tell them apart.
	 */
	public static IntentFilter getSnapPetsFinderIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SnapPetsFinder_SnapPetsFound);
		intentFilter.addAction(SnapPetsFinder_SnapPetsListCleared);
		intentFilter.addAction(SnapPetsFinder_BluetoothError);
		intentFilter.addAction(SnapPetsFinder_BluetoothStoppedScanning);
		
		return intentFilter;		
	}
	
	/**
	 *  Call this method when your program learns that a robot has connected,
	 *  e.g. in your program's robotDidConnect method.
	 */
	public void robotDidConnect(SnapPets robot) {
		if (robot != null) {
			// check if the SnapPets is already in connected list
			boolean isAdded = false;
			for (SnapPets connected : devicesConnected) {
				// Duplicates are judged by MAC address, not object identity, so a second SnapPets
				// object for the same device is not added.
				if (connected.getBluetoothDevice().getAddress().equals(robot.getBluetoothDevice().getAddress())) {
					isAdded = true;
					break;
				}
			}
			if (!isAdded) {
				devicesConnected.add(robot);
			}
		}
	}
	
	/**
	 * Call this method when your program learns that a robot has disconnected,
	 * e.g. in your program's robotDidDisconnect method.
	 */
	public void robotDidDisconnect(SnapPets robot) {
		if (robot != null) {
			// List.remove matches with equals, not the address comparison used when adding. Pass
			// the same object that was given to robotDidConnect.
			devicesConnected.remove(robot);
		}
	}
	
	/**
	 * @return the first SnapPets robot that has been connected, or null if none is connected
	 */
	public SnapPets firstConnectedSnapPets() {
		if (devicesConnected.size() > 0) {
			return devicesConnected.get(0);
		}
		
		return null;
	}	
	
	/**
	 * Scans for SnapPets robots for a specific amount of time.
	 * @param seconds during which you will scan for robots.
	 */
	public void scanForSnapPetsRobotsForDuration(int seconds) {
		startScan();
		
		// new Handler() binds to the calling thread's Looper and throws if that thread has none.
		// The stop is posted even if the scan could not start. Delay is in ms, e.g. 5 seconds
		// gives 5000.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				stopScanForSnapPetsRobots();			
			}
		}, seconds * 1000);		
	}
	
	/**
	 * Scans for SnapPets robots. To stop scanning, 
	 * call the <code>stopScanForSnapPetsRobots</code> method
	 */
	public void scanForSnapPetsRobots() {
		startScan();
	}
	
	/**
	 * Removes all currently disconnected SnapPets robots from the internal
	 * collection of found SnapPets robots and broadcasts
	 * <code>SnapPetsFinder_SnapPetsListCleared</code>. If you have kept any of
	 * the previously found robots in existence, however, they will continue to
	 * have active Bluetooth connections.
	 */
	public void clearFoundSnapPetsRobotList() {
		// Collected first and removed afterwards. Removing from devicesFound inside the for-each
		// would throw ConcurrentModificationException.
		List<SnapPets> robotsToRemove = new ArrayList<SnapPets>();
		for (SnapPets robot : devicesFound) {
			boolean isConnected = false;
			for (SnapPets connected : devicesConnected) {
				if (connected.getBluetoothDevice().getAddress().equals(robot.getBluetoothDevice().getAddress())) {
					isConnected = true;
					break;
				}
			}
			
			if (!isConnected) {
				robotsToRemove.add(robot);
			}
		}
		
		for (SnapPets robotToRemove : robotsToRemove) {
			devicesFound.remove(robotToRemove);
		}
		
		Intent intent = new Intent(SnapPetsFinder_SnapPetsListCleared);
		// Broadcast even when nothing was removed.
		mContext.sendBroadcast(intent);		
	}
	
	public void startScan() {
		if (mBluetoothAdapter != null) {
			// With the services bit set, Android only reports devices advertising at least one of
			// these UUIDs. Without it, every LE advertiser reaches the callback.
			boolean filterByServices = (scanOptionsFlagMask & RPFScanOptionMask_FilterByServices) !=0;
			if (filterByServices) {
				UUID[] services = BluetoothRobot.getAdvertisedServiceUUIDs();
				mBluetoothAdapter.startLeScan(services, mLeScanCallback);
			}
			else {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
		else {
			Log.e("BLERobotControlLib", "Could not start scan, bluetooth adapter is null. Your device may not support Bluetooth LE");
		}		
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			handleFoundBluetoothDevice(device, scanRecord, rssi);
		}
	};
	
	private void handleFoundBluetoothDevice(BluetoothDevice device, byte[] advertisingData, int rssi) {
		// Devices already found are dropped here. Devices rejected by the filters below were never
		// added, so each of their advertisements is parsed again.
		if (!isBluetoothDeviceExist(device)) {
			List<AdRecord> records = AdRecord.parseScanRecord(advertisingData);
			
			// An empty record list is only logged; the device still goes through the filters.
			if(records.size() == 0){
				Log.d("BLE", "Scan Record Empty");
			}
			
			
			//get robot color
			int colorID = -1;
			for(AdRecord record : records){
				// If several records have this type, the last one wins. With none, colorID stays
				// -1.
				if (record.getType() == -1) {
					byte[] rawData = AdRecord.getRawData(record);
					// Needs at least four bytes of raw data in the record.
					colorID = rawData[2] | rawData[3];
				}
			}
			
			// Built before filtering because the product ID and name checks read this object.
			// Rejected objects are simply dropped.
			SnapPets robot = new SnapPets(device, records, null);
			robot.setColorID(colorID);
			
			// check product Id matches
			boolean filterByProductId = (scanOptionsFlagMask & RPFScanOptionMask_FilterByProductId) != 0;
			if (filterByProductId) {
				if (robot.getProductId() != SnapPetsCommandValues.SNAPPETS_BLUETOOTH_PRODUCT_ID) {
					return;
				}
			}
			
			// check device name contains the string
			boolean filterByDeviceName = (scanOptionsFlagMask & RPFScanOptionMask_FilterByDeviceName) != 0;
			if (filterByDeviceName) {
				// Lower-cased substring match, so "SnapPets" and "PETS1" both pass.
				if (!robot.getName().toLowerCase().contains("pets")) {
					return;
				}
			}
			
			// Set to "12" on every accepted device, even when the product ID filter is off.
			robot.setProductID(String.valueOf(SnapPetsCommandValues.SNAPPETS_BLUETOOTH_PRODUCT_ID));
			
			// Added before the broadcast so a receiver can already find it with findSnapPetsRobot.
			devicesFound.add(robot);
			
			Intent intent = new Intent(SnapPetsFinder_SnapPetsFound);
			intent.putExtra("BluetoothDevice", robot.getBluetoothDevice());
			mContext.sendBroadcast(intent);
		}
	}
	
	private boolean isBluetoothDeviceExist(BluetoothDevice pDevice) {
		for (SnapPets robot : devicesFound) {
			// BluetoothDevice.equals compares addresses.
			if (robot.getBluetoothDevice().equals(pDevice)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Stops scanning for new SnapPets robots and broadcasts
	 * <code>SnapPetsFinder_BluetoothStoppedScanning</code>.
	 * You do not need to call this method after calling <code>scanForSnapPetsRobotsForDuration</code> as it will stop the scan by itself.
	 */
	public void stopScanForSnapPetsRobots() {
		if (mBluetoothAdapter != null) {
			// Must be the same callback instance that startScan passed, or the scan keeps running.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		
		Intent intent = new Intent(SnapPetsFinder_BluetoothStoppedScanning);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * You might want to call this method, for example, when you handle the 
	 * <code>SnapPetsFinder_SnapPetsFound</code>
	 * broadcast, to see if you already know about this robot.
	 * 
	 * @param pDevice the Bluetooth device to look up
	 * @return the SnapPets object associated with the given Bluetooth device
	 * in the list of found SnapPets robots, or null if there is none.
	 */
	public SnapPets findSnapPetsRobot(BluetoothDevice pDevice) {
		for (SnapPets robot : devicesFound) {
			if (robot.getBluetoothDevice().equals(pDevice)) {
				return robot;
			}
		}
		
		return null;
	}
	
	/**
	 * The list of SnapPets objects that have been discovered by scanning.
	 * @return non null SnapPets List
	 */
	public List<SnapPets> getDevicesFound() {
		// Returns the live list, not a copy. Changes made by the caller affect duplicate detection
		// and clearing.
		return devicesFound;
	}

	/**
	 * @return the devicesConnected
	 */
	public List<SnapPets> getDevicesConnected() {
		return devicesConnected;
	}
	
	/**
	 * the flag mask for scanning options
	 * default is to filter by product id and services: RPFScanOptionMask_FilterByProductId | RPFScanOptionMask_FilterByServices
	 * @return the scanOptionsFlagMask
	 */
	public int getScanOptionsFlagMask() {
		return scanOptionsFlagMask;
	}

	/**
	 * the flag mask for scanning options
	 * you may find: 
	 * RPFScanOptionMask_ShowAllDevices, 
     * RPFScanOptionMask_FilterByProductId, 
     * RPFScanOptionMask_FilterByServices, 
     * RPFScanOptionMask_FilterByDeviceName
	 * @param scanOptionsFlagMask the scanOptionsFlagMask to set
	 */
	public void setScanOptionsFlagMask(int scanOptionsFlagMask) {
		// The services bit is read only in startScan, so a running scan needs a restart to pick it
		// up. The product ID and name bits are read on each callback and apply at once.
		this.scanOptionsFlagMask = scanOptionsFlagMask;
	}
	
}
