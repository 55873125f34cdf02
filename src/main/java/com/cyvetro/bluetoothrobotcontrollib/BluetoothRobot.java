/*
 * Models one robot through its connection lifecycle. connect hands the robot to
 * BluetoothLeService, which reports connect, discovery and disconnect back and so moves
 * kBluetoothRobotState. On discovery the robot builds a map from service UUID string to service
 * object, and only then calls peripheralDidBecomeReady, so subclasses can send from that hook.
 * Commands are written through the send data service. Values the services publish arrive as
 * PropertyChangeEvents, which propertyChange turns into the did... hooks that subclasses override.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.lumi.LumiCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBatteryLevelService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDeviceInformationService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRSendDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleInfoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A Bluetooth LE robot: its device, its advertisement and the GATT services it offers once
 * connected. Services report to the robot, which turns their reports into the did... hooks that
 * robot classes override.
 */
public class BluetoothRobot implements PropertyChangeListener {
    public static final String kBatteryServiceUUID = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String kDeviceInformationServiceUUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String kReceiveDataServiceUUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String kSendDataServiceUUID = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static final String kModuleParametersServiceUUID = "0000ff90-0000-1000-8000-00805f9b34fb";
    public static final String kSettingServiceUUID = "0000ff10-0000-1000-8000-00805f9b34fb";

    /**
     * Connection state: 0 disconnected, 1 connecting, 2 disconnecting on request, 3 connected.
     */
    public int kBluetoothRobotState = 0;

    public BluetoothDevice mBluetoothDevice;
    /**
     * Records of the advertisement; may be null, which getProductId treats as no data.
     */
    protected List<AdRecord> mScanRecords;
    protected BluetoothLeService mBluetoothLeService;
    /**
     * Service objects keyed by lowercase UUID string. Empty until discovery, and replaced as a
     * whole each time services are discovered.
     */
    protected HashMap<String, BRBaseService> mPeripheralServiceDict = new HashMap<String, BRBaseService>();
    /**
     * Set by didReceiveDeviceSystemID; null until a system ID has been read.
     */
    public String bleSystemId;

    public BluetoothRobot(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords, BluetoothLeService pBluetoothLeService) {
        mBluetoothDevice = pBluetoothDevice;
        mScanRecords = pScanRecords;
        mBluetoothLeService = pBluetoothLeService;
    }

    /**
     * The services that robots scan for.
     */
    public static UUID[] getAdvertisedServiceUUIDs() {
        // Returns a new array on every call.
        return new UUID[]{UUID.fromString(kReceiveDataServiceUUID)};
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getName() {
        return mBluetoothDevice.getName();
    }

    /**
     * The product id is the third data byte of the manufacturer specific data (type 0xFF) in
     * the advertisement; 0 when there is none.
     */
    public int getProductId() {
        if (mScanRecords != null) {
            for (AdRecord record : mScanRecords) {
                // -1 is 0xFF held as a signed byte. Records shorter than three bytes are skipped,
                // and the first record that matches wins.
                if (record.getType() == -1 && record.getmData().length >= 3) {
                    // The mask turns the signed byte into 0 to 255; for example, a third byte of
                    // 0xC8 gives 200 rather than -56.
                    return record.getmData()[2] & 0xFF;
                }
            }
        }
        return 0;
    }

    public void debugLog() {
        Log.d("BluetoothRobot", "name: " + getName() + " address: " + mBluetoothDevice.getAddress()
                + " product id: " + getProductId() + " state: " + kBluetoothRobotState);
    }

    /*********************** Connection ***********************/
    public void connect() {
        if (mBluetoothLeService == null) {
            // A robot built without a service falls back to the started service, so
            // BluetoothLeService has to be running before connect is called.
            mBluetoothLeService = BluetoothLeService.getInstance();
        }
        // State 1 is set before the request and the request's result is not checked, so a failed
        // connect leaves the state at 1.
        kBluetoothRobotState = 1;
        mBluetoothLeService.connect(this);
    }

    public void disconnect() {
        // State 2 is set even when there is no service to ask; the state goes back to 0 only when
        // the disconnect callback arrives.
        kBluetoothRobotState = 2;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
        }
    }

    public void peripheralDidConnect() {
        kBluetoothRobotState = 3;
    }

    /**
     * Called only after the service map has been built, so subclasses can find services here.
     */
    public void peripheralDidBecomeReady() {
    }

    public void peripheralDidDisconnect() {
        kBluetoothRobotState = 0;
    }

    /**
     * Called by BluetoothLeService once the device's services are discovered.
     */
    void servicesDiscovered(BluetoothLeService pBluetoothLeService) {
        // The service that reported discovery replaces any stored one, so later sends go through
        // it.
        mBluetoothLeService = pBluetoothLeService;
        // Replacing the map drops anything added after an earlier discovery, such as the
        // bootloader service from checkDFU.
        mPeripheralServiceDict = buildPeripheralServiceDict(pBluetoothLeService);
        peripheralDidBecomeReady();
    }

    /*********************** Services ***********************/
    public HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService pBluetoothLeService) {
        // All six services are registered whether or not the device offers them. Each one gets the
        // service and the address, and all but the send data service also get this robot.
        String address = mBluetoothDevice.getAddress();
        HashMap<String, BRBaseService> peripheralServiceDict = new HashMap<String, BRBaseService>();
        peripheralServiceDict.put(kBatteryServiceUUID, new BRBatteryLevelService(pBluetoothLeService, this, address));
        peripheralServiceDict.put(kSendDataServiceUUID, new BRSendDataService(pBluetoothLeService, address));
        peripheralServiceDict.put(kReceiveDataServiceUUID, new BRReceiveDataService(pBluetoothLeService, this, address));
        peripheralServiceDict.put(kModuleParametersServiceUUID, new BRSnapPetsModuleInfoService(pBluetoothLeService, this, address));
        peripheralServiceDict.put(kDeviceInformationServiceUUID, new BRDeviceInformationService(pBluetoothLeService, this, address));
        peripheralServiceDict.put(kSettingServiceUUID, new BRSnapPetsSettingsService(pBluetoothLeService, this, address));
        return peripheralServiceDict;
    }

    public BRBaseService findService(String uuid) {
        // Null for a UUID that is not registered, which every caller here checks for.
        return mPeripheralServiceDict.get(uuid);
    }

    /*********************** Send ***********************/
    public void sendRobotCommand(RobotCommand robotCommand) {
        // No completion action is passed, so the result of the write is never reported.
        sendRawCommandData(robotCommand.getCommandData(), null);
    }

    public void sendRawCommandData(byte[] data, BRBaseService.BRServiceAction callback) {
        BRSendDataService sendDataService = (BRSendDataService) findService(kSendDataServiceUUID);
        if (sendDataService != null) {
            sendDataService.sendData(data, callback);
        } else {
            // The map is empty before discovery, so a command sent then is only logged.
            Log.d("BluetoothRobot", "BluetoothRobot: This device does not support Send Data Service");
        }
    }

    public void getBluetoothModuleSoftwareVersion() {
        BRDeviceInformationService service = (BRDeviceInformationService) findService(kDeviceInformationServiceUUID);
        if (service != null) {
            // The value arrives later, through propertyChange and didReceiveDeviceSoftwareVersion.
            service.readSoftwareRevision();
        }
    }

    public void getBluetoothModuleSystemID() {
        BRDeviceInformationService service = (BRDeviceInformationService) findService(kDeviceInformationServiceUUID);
        if (service != null) {
            service.readSystemID();
        }
    }

    public void getProductActivationStatus() {
        BRSnapPetsSettingsService service = (BRSnapPetsSettingsService) findService(kSettingServiceUUID);
        if (service != null) {
            service.readActivationStatus();
        }
    }

    public void getBluetoothBatteryLevel() {
        BRBatteryLevelService service = (BRBatteryLevelService) findService(kBatteryServiceUUID);
        if (service != null) {
            service.readBatteryLevel();
        }
    }

    public void turnDongle(byte[] data) {
        // Both command helpers take their command code from LumiCommandValues and send without a
        // completion action.
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kDongleTurnCommands, data));
    }

    public void setLEDRGB(byte[] data) {
        sendRobotCommand(RobotCommand.create(LumiCommandValues.kSetLEDRGBCommands, data));
    }

    /*********************** Service reports ***********************/
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        Object value = event.getNewValue();
        // Each property name maps to one hook, and the new value is cast to the type that service
        // publishes; names not listed are ignored.
        if (BRReceiveDataService.receivedDataKeyPathKVO.equals(name)) {
            didReceiveRobotCommand(RobotCommand.commandWithData((byte[]) value));
        } else if (BRBatteryLevelService.batteryLevelKeyPathKVO.equals(name)) {
            didReceiveBatteryUpdate((Integer) value);
        } else if (BRDeviceInformationService.systemIDKeyPathKVO.equals(name)) {
            didReceiveDeviceSystemID((String) value);
        } else if (BRDeviceInformationService.softwareRevisionKeyPathKVO.equals(name)) {
            didReceiveDeviceSoftwareVersion((String) value);
        } else if (BRSnapPetsModuleInfoService.displayNameKeyPathKVO.equals(name)
                || BRSnapPetsModuleInfoService.productIDKeyPathKVO.equals(name)
                || BRSnapPetsModuleInfoService.userDeviceNameKeyPathKVO.equals(name)
                || BRSnapPetsModuleInfoService.customBoardcastKeyPathKVO.equals(name)) {
            // All four module info properties call the same hook, which carries no value.
            didReceiveSnappetModuleInfo();
        } else if (BRSnapPetsSettingsService.activationStatusKeyPathKVO.equals(name)) {
            // The status text is parsed as a decimal int and then narrowed to a byte; for example,
            // "200" becomes -56. Text that is not a number throws NumberFormatException out of
            // propertyChange.
            didReceiveProductActivationStatus((byte) Integer.parseInt((String) value));
        }
    }

    public void didReceiveRobotCommand(RobotCommand robotCommand) {
    }

    public void didReceiveRawCommandData(byte[] data) {
    }

    public void didReceiveBatteryUpdate(int batteryPercentage) {
    }

    public void didReceiveBluetoothRSSIUpdate(int rssi) {
    }

    public void didReceiveDeviceSystemID(String systemID) {
        // The only hook with a body, so an override that does not call super leaves bleSystemId
        // unset.
        bleSystemId = systemID;
    }

    public void didReceiveDeviceSoftwareVersion(String softwareVersion) {
    }

    public void didReceiveSnappetModuleInfo() {
    }

    public void didReceiveProductActivationStatus(byte status) {
    }
}
