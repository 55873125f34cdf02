/*
 * Owns every GATT connection of the library and routes its callbacks. connect records the robot by
 * device address and opens a BluetoothGatt or reuses an existing one. A connected state starts
 * service discovery, and when discovery ends the robot builds its services. Reads, notifications
 * and descriptor writes go to the robot's service whose UUID matches the GATT service. Each write
 * completes the action queued for its characteristic, in order. A disconnect closes the GATT and
 * forgets the robot.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The library's Android Service. An app starts it once; from then on the finders broadcast with
 * its Context and scan with its Bluetooth adapter, and robots connect through it. It holds one
 * BluetoothGatt per device address and hands each GATT callback to the robot and service it
 * belongs to.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the instance being
     * destroyed, so an older instance's destroy cannot clear a newer one.
     */
    private static BluetoothLeService sInstance;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The open GATT of each device address: added by connect, re-stored on connection and removed
     * when the disconnect callback arrives.
     */
    private final HashMap<String, BluetoothGatt> mBluetoothGatts = new HashMap<String, BluetoothGatt>();
    /**
     * The robot of each device address, used to route callbacks; the robot that last called
     * connect for an address replaces any earlier one.
     */
    private final HashMap<String, BluetoothRobot> mBluetoothRobots = new HashMap<String, BluetoothRobot>();
    // The actions of a characteristic's writes, null for a write without one, in the order they complete
    private final HashMap<String, LinkedList<BRBaseService.BRServiceAction>> mPendingWriteActions = new HashMap<String, LinkedList<BRBaseService.BRServiceAction>>();

    /**
     * The started service, or null before an app starts it.
     */
    public static BluetoothLeService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        sInstance = this;
        // If there is no BluetoothManager, the adapter is null and that null is still handed to
        // the finders.
        BluetoothRobotFinder.setUp(getApplicationContext(), mBluetoothAdapter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if it is killed; the intent itself is
        // not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the library reaches the service through getInstance.
        return null;
    }

    @Override
    public void onDestroy() {
        // Every open GATT is closed here, but no robot is told it disconnected on this path.
        for (BluetoothGatt gatt : mBluetoothGatts.values()) {
            gatt.close();
        }
        mBluetoothGatts.clear();
        mBluetoothRobots.clear();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /*********************** Connection ***********************/
    public boolean connect(BluetoothRobot robot) {
        String address = robot.getBluetoothDevice().getAddress();
        // The robot is recorded before the GATT is opened, so callbacks arriving during
        // connectGatt can already find it.
        mBluetoothRobots.put(address, robot);
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // A GATT still stored for this address is reconnected instead of a second one being
        // opened, and its connect result is returned.
        if (gatt != null) {
            return gatt.connect();
        }
        // autoConnect false asks for a direct connection now. All GATTs share mGattCallback, which
        // tells devices apart by their address.
        gatt = robot.getBluetoothDevice().connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            // On failure the robot stays recorded, but no GATT is stored for the address.
            return false;
        }
        mBluetoothGatts.put(address, gatt);
        return true;
    }

    /**
     * Only requests the disconnect; cleanup waits for STATE_DISCONNECTED in
     * onConnectionStateChange. Addresses with no open GATT are ignored.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The discovered service of that UUID on that device, or null.
     */
    public BluetoothGattService getGattService(String address, UUID serviceUUID) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // Null both when the device has no open GATT and when discovery did not find that service.
        return (gatt == null) ? null : gatt.getService(serviceUUID);
    }

    /*********************** Characteristics ***********************/
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // False when there is no open GATT; a read that starts completes in onCharacteristicRead.
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        // Even a write without an action queues a null, so the queue stays in step with the
        // completions.
        return writeCharacteristic(characteristic, address, null);
    }

    /**
     * Writes the characteristic's value; the action is called when the write completes.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String address, BRBaseService.BRServiceAction action) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt == null) {
            return false;
        }
        // The queue key is the address followed directly by the UUID's string form, so each
        // characteristic of each device has its own first-in, first-out queue.
        String key = address + characteristic.getUuid();
        LinkedList<BRBaseService.BRServiceAction> actions = mPendingWriteActions.get(key);
        if (actions == null) {
            actions = new LinkedList<BRBaseService.BRServiceAction>();
            mPendingWriteActions.put(key, actions);
        }
        // The action is queued before the write starts, so a completion that arrives at once still
        // finds it.
        actions.addLast(action);
        boolean started = gatt.writeCharacteristic(characteristic);
        if (!started) {
            // A write that never started gets no completion, so its entry is taken back off the
            // end of the queue. Its action is told at once through an Error, and false is
            // returned.
            actions.removeLast();
            if (action != null) {
                action.serviceActionCallback(new Error("Write of " + characteristic.getUuid() + " could not start"));
            }
        }
        return started;
    }

    /**
     * Turns notifications of the characteristic on or off, on the phone and, through its client
     * configuration descriptor, on the device. A missing characteristic is refused, as a missing
     * link is.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, String address, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt == null || characteristic == null) {
            return false;
        }
        // Notifications are switched on or off on the phone even when the descriptor step below
        // returns false.
        gatt.setCharacteristicNotification(characteristic, enabled);
        // The device sends notifications only after its client configuration descriptor is
        // written; the result of that write comes back through onDescriptorWrite.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only means the descriptor write started.
        return gatt.writeDescriptor(descriptor);
    }

    /*********************** GATT callbacks ***********************/
    private BRBaseService findService(BluetoothGatt gatt, BluetoothGattService gattService) {
        // Routes first by device address to the robot, then by the service UUID's lowercase string
        // form, which matches the robots' UUID constants. Returns null if either is unknown.
        BluetoothRobot robot = mBluetoothRobots.get(gatt.getDevice().getAddress());
        return (robot == null) ? null : robot.findService(gattService.getUuid().toString());
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            BluetoothRobot robot = mBluetoothRobots.get(address);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to " + address);
                mBluetoothGatts.put(address, gatt);
                if (robot != null) {
                    robot.peripheralDidConnect();
                }
                // Discovery starts only after the robot has been told it connected; the robot's
                // services are built once onServicesDiscovered reports success.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from " + address);
                // The GATT is closed and both entries removed before the robot is told, so a
                // connect made from peripheralDidDisconnect opens a fresh GATT. The robot was read
                // into a local first, so it can still be told after its entry is removed.
                gatt.close();
                mBluetoothGatts.remove(address);
                mBluetoothRobots.remove(address);
                if (robot != null) {
                    robot.peripheralDidDisconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothRobot robot = mBluetoothRobots.get(gatt.getDevice().getAddress());
            // A failed discovery or an unknown robot is only logged, and the robot is then never
            // given services or made ready.
            if (status == BluetoothGatt.GATT_SUCCESS && robot != null) {
                robot.servicesDiscovered(BluetoothLeService.this);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BRBaseService service = findService(gatt, characteristic.getService());
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                // Reads and notifications reach the same handler, so a service cannot tell them
                // apart.
                service.notifyCharacteristicHandler(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BRBaseService service = findService(gatt, characteristic.getService());
            if (service != null) {
                service.notifyCharacteristicHandler(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completions are matched to queued actions in order per characteristic: the first
            // completion goes to the first queued write.
            LinkedList<BRBaseService.BRServiceAction> actions = mPendingWriteActions.get(gatt.getDevice().getAddress() + characteristic.getUuid());
            // The head is removed even when it is null. For example, with a queue of [null, A],
            // the first completion calls nothing and the second calls A.
            BRBaseService.BRServiceAction action = (actions == null) ? null : actions.pollFirst();
            if (action != null) {
                // A failure status is passed on as an Error that carries the status number;
                // success passes null.
                action.serviceActionCallback(status == BluetoothGatt.GATT_SUCCESS ? null
                        : new Error("Write of " + characteristic.getUuid() + " failed: " + status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write is routed through the service of the descriptor's characteristic.
            BRBaseService service = findService(gatt, descriptor.getCharacteristic().getService());
            if (service != null) {
                service.descriptorHandler(descriptor);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothRobot robot = mBluetoothRobots.get(gatt.getDevice().getAddress());
            if (status == BluetoothGatt.GATT_SUCCESS && robot != null) {
                robot.didReceiveBluetoothRSSIUpdate(rssi);
            }
        }
    };
}
