/*
 * Stand-in robot: a plain Bluetooth LE peripheral played on Robolectric's Bluetooth shadows, in
 * place of a real toy robot. It advertises a scan record (flags, name, manufacturer data with the
 * product id), offers GATT services and characteristics, records what the library writes,
 * answers writes through responders that a test or the example gives it, and notifies the
 * values it is told to. Like a radio link, it delivers connections and the completion of reads
 * and writes later, on the main looper.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StandInRobot {

    /**
     * Answers a write of the library, as the robot's firmware would.
     */
    public interface Responder {
        void onWrite(StandInRobot robot, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid("2902");

    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<UUID, List<byte[]>>();
    private final Map<UUID, Responder> responders = new HashMap<UUID, Responder>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    public StandInRobot(String address, String name, byte[] scanRecord) {
        this.scanRecord = scanRecord;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * A robot that advertises as connectable (flags 6) with the given product id.
     */
    public StandInRobot(String address, String name, int productId) {
        this(address, name, scanRecord(6, name, 0, 0, productId));
    }

    /**
     * Turns Bluetooth on and grants the app its Bluetooth permissions.
     */
    public static void bluetoothOn() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE);
        shadowOf(adapter()).setEnabled(true);
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A scan record: flags, complete local name, manufacturer specific data, then zero padding
     * up to the 62 bytes of an advertisement with its scan response.
     */
    public static byte[] scanRecord(int flags, String name, int... manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(flags);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(manufacturerData.length + 1);
        out.write(0xFF);
        for (int b : manufacturerData) {
            out.write(b);
        }
        // A record longer than 62 bytes is kept whole here, while a real legacy advertisement and
        // its scan response hold at most 31 bytes each.
        return Arrays.copyOf(out.toByteArray(), Math.max(62, out.size()));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Offers a characteristic that can be read, written and notified, with its client
     * configuration descriptor; the service is added on first use.
     */
    public BluetoothGattCharacteristic addCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = null;
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid(serviceUuid))) {
                service = s;
            }
        }
        if (service == null) {
            service = new BluetoothGattService(uuid(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The services that every robot of the library has: battery, device information, receive
     * data and send data.
     */
    public StandInRobot withRobotServices() {
        addCharacteristic("180f", "2a19");
        addCharacteristic("180a", "2a23");
        addCharacteristic("180a", "2a28");
        addCharacteristic("ffe0", "ffe4");
        addCharacteristic("ffe5", "ffe9");
        return this;
    }

    public BluetoothGattCharacteristic characteristic(String characteristicUuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(characteristicUuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("No characteristic " + characteristicUuid);
    }

    /**
     * The value that a read of the characteristic returns.
     */
    public void setValue(String characteristicUuid, byte... value) {
        characteristic(characteristicUuid).setValue(value);
    }

    public void onWrite(String characteristicUuid, Responder responder) {
        responders.put(uuid(characteristicUuid), responder);
    }

    /**
     * Every value written to the characteristic, oldest first.
     */
    public synchronized List<byte[]> writes(String characteristicUuid) {
        List<byte[]> list = writes.get(uuid(characteristicUuid));
        return (list == null) ? new ArrayList<byte[]>() : new ArrayList<byte[]>(list);
    }

    public boolean notificationsEnabled(String characteristicUuid) {
        byte[] value = characteristic(characteristicUuid).getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue();
        return Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends a notification of the characteristic with the value.
     */
    public void notify(String characteristicUuid, byte... value) {
        BluetoothGattCharacteristic characteristic = characteristic(characteristicUuid);
        characteristic.setValue(value);
        // The notification goes out even when notificationsEnabled is false, unlike a real
        // peripheral, which notifies only after the client has written the enable value to the
        // client configuration descriptor. It also reaches the client's callback at once on the
        // calling thread rather than later.
        client.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Advertises once to every running LE scan.
     */
    public void advertise(int rssi) {
        // Each call reaches every running scan callback exactly once, at once and on the calling
        // thread, whereas a real robot's advertisements keep arriving for as long as it
        // advertises.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * The link drops without the library asking for it.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        client = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        handler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private synchronized void record(UUID uuid, byte[] value) {
        List<byte[]> list = writes.get(uuid);
        if (list == null) {
            list = new ArrayList<byte[]>();
            writes.put(uuid, list);
        }
        list.add(value);
    }

    /**
     * Between the library's GATT client and this robot.
     */
    private class Link extends BluetoothGattCallback {
        /**
         * Connection changes, service discovery and RSSI reads are passed straight on to the
         * client on the calling thread, unlike reads, writes and descriptor writes, which this
         * link posts to the main looper.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue().clone();
            record(characteristic.getUuid(), value);
            final Responder responder = responders.get(characteristic.getUuid());
            handler.post(() -> {
                client.onCharacteristicWrite(g, characteristic, status);
                if (responder != null) {
                    responder.onWrite(StandInRobot.this, characteristic, value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> client.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> client.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            client.onReadRemoteRssi(g, rssi, status);
        }
    }
}
