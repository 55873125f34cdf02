/*
 * Wraps one Bluetooth LE robot device on top of BluetoothRobotPrivate. It builds the device's
 * table of service handlers, tracks connection state and the reported firmware version, and
 * forwards lifecycle and data events from the base class to an optional RobosapienInterface
 * listener. Connect and disconnect events are also reported to the RoboRemoteBlueFinder singleton.
 * Once the peripheral is ready, a background thread requests the module software version and
 * system id, and the answers arrive later through didReceiveDeviceSoftwareVersion and
 * didReceiveDeviceSystemID. Each listener notification is skipped while no listener has been set.
 */
package com.cyvetro.bluetoothrobotcontrollib.robosapien;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDeviceInformationService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRFFA0Service;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRSendDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleInfoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.roboremoteblue.RoboRemoteBlueFinder;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.List;

public class Robosapien extends BluetoothRobotPrivate {

    /**
     * Set true in peripheralDidConnect and false at the end of peripheralDidDisconnect, but
     * setConnected can overwrite it at any time, whatever the real link state.
     */
    private boolean connected;
    /**
     * Null until didReceiveDeviceSoftwareVersion first runs, then holds the last version the
     * device reported.
     */
    private String firmwareVersion;
    /**
     * Optional listener that may stay null, which is why every notification checks it first.
     */
    private RobosapienInterface callback;

    public Robosapien(BluetoothDevice bluetoothDevice, List advertisementData, BluetoothLeService bluetoothLeService) {
        super(bluetoothDevice, advertisementData, bluetoothLeService);
    }

    public void setCallbackInterface(RobosapienInterface callbackInterface) {
        this.callback = callbackInterface;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connect) {
        this.connected = connect;
    }

    /**
     * Each call creates a new map and new handlers, each bound to this device's address. The FFA0
     * entry is keyed by a literal UUID string, while the other five use inherited key constants.
     */
    public HashMap buildPeripheralServiceDict(BluetoothLeService bluetoothLeService) {
        HashMap serviceMap = new HashMap();
        serviceMap.put("0000ffa0-0000-1000-8000-00805f9b34fb", new BRFFA0Service(bluetoothLeService, this, mBluetoothDevice.getAddress()));
        serviceMap.put(kSendDataServiceUUID, new BRSendDataService(bluetoothLeService, mBluetoothDevice.getAddress()));
        serviceMap.put(kReceiveDataServiceUUID, new BRReceiveDataService(bluetoothLeService, this, mBluetoothDevice.getAddress()));
        serviceMap.put(kModuleParametersServiceUUID, new BRSnapPetsModuleInfoService(bluetoothLeService, this, mBluetoothDevice.getAddress()));
        serviceMap.put(kDeviceInformationServiceUUID, new BRDeviceInformationService(bluetoothLeService, this, mBluetoothDevice.getAddress()));
        serviceMap.put(kSettingServiceUUID, new BRSnapPetsSettingsService(bluetoothLeService, this, mBluetoothDevice.getAddress()));
        return serviceMap;
    }

    /**
     * The listener hears about the reconnect before the base connect starts, so it can update its
     * state before any connect events arrive.
     */
    public void reconnect() {
        if (this.callback != null) {
            this.callback.robosapienDeviceReconnecting(this);
        }
        super.connect();
    }

    public void disconnect() {
        super.disconnect();
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);
    }

    /**
     * The robot is marked connected and registered with the finder before the listener is told.
     * The calling thread is then blocked for 500 ms, and an interrupt during that wait is only
     * printed, so the method still returns normally.
     */
    public void peripheralDidConnect(){
        super.peripheralDidConnect();
        this.connected = true;
        RoboRemoteBlueFinder.getInstance().robotDidConnect(this);
        if (this.callback != null) {
            this.callback.robosapienDeviceConnected(this);
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void peripheralDidBecomeReady(){
        super.peripheralDidBecomeReady();
        if (this.callback != null) {
            this.callback.robosapienDeviceReady(this);
        }
        // This runs off the calling thread, and only after the ready callback has returned.
        // The software version is asked for first, then the system id after 500 ms.
        Thread thread = new Thread(() -> {
            try {
                getBluetoothModuleSoftwareVersion();
                Thread.sleep(500L);
                getBluetoothModuleSystemID();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    public void peripheralDidDisconnect(){
        // When kBluetoothRobotState is 2, only the base handling runs, and neither the finder nor
        // the callback is told.
        if (kBluetoothRobotState == 2) {
            super.peripheralDidDisconnect();
        } else {
            super.peripheralDidDisconnect();
            RoboRemoteBlueFinder.getInstance().robotDidDisconnect(this);
            if (this.callback != null) {
                this.callback.robosapienDeviceDisconnected(this, true);
            }
        }
        // Cleared on both branches, and only after the base disconnect handling has run.
        this.connected = false;
    }

    public void didReceiveDeviceSystemID(String systemID)
    {
        super.didReceiveDeviceSystemID(systemID);
        // The id is stored in the inherited bleSystemId field after the base class has handled it,
        // which completes the second request sent from peripheralDidBecomeReady.
        this.bleSystemId = systemID;
    }

    public void didReceiveDeviceSoftwareVersion(String softwareVersion)
    {
        super.didReceiveDeviceSoftwareVersion(softwareVersion);
        // This is the answer to the first request sent from peripheralDidBecomeReady, and
        // getFirmwareVersion returns it from now on.
        this.firmwareVersion = softwareVersion;
    }

    public void didReceiveRobotCommand(RobotCommand robotCommand){
        super.didReceiveRobotCommand(robotCommand);
        byte[] data;
        // Each list element must be a Byte. A two-element list gives two bytes, and
        // an empty list gives none. With no list, the command byte alone is sent.
        if (robotCommand.getDataArray() != null) {
            data = new byte[robotCommand.getDataArray().size()];
            int i = 0;
            while (i < robotCommand.getDataArray().size()) {
                data[i] = robotCommand.getDataArray().get(i);
                ++i;
            }
        } else {
            data = new byte[1];
            data[0] = robotCommand.getCmdByte();
        }
        // For example, a command with no data list and command byte 0x41 gives the one-byte array
        // {0x41}, which is converted to hex text for the listener.
        String hexString = RobotCommand.byteArrayToHexString(data);
        if (this.callback != null) {
            this.callback.robosapienDeviceDidReceivedData(this, hexString);
        }
    }

    public void didReceiveRawCommandData(byte[] data){
        // Only logs the event: the raw bytes go nowhere and no listener is notified.
        Log.d("Robosapien", "didReceiveRawCommandData:");
    }

    public void didReceiveSnappetModuleInfo()
    {
        Log.d("Robosapien", "didReceiveSnappetModuleInfo");
        if (this.callback != null) {
            this.callback.robosapienDeviceDidReceiveBRModuleParameters();
        }
    }

    /**
     * The status byte is passed to the listener unchanged.
     */
    public void didReceiveProductActivationStatus(byte status) {
        if (this.callback != null) {
            this.callback.robosapienDeviceDidReceiveActivation(status);
        }
    }
}
