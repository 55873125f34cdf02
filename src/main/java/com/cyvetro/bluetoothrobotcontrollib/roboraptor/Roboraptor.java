/*
 * Represents one Roboraptor robot on top of the shared Bluetooth robot base class: it supplies the
 * table of service handlers for this device and turns the base class's connection and data events
 * into calls on an optional RoboraptorInterface listener. On connect it records itself in the
 * RoboRemoteBlueFinder singleton's connected list, and on disconnect it removes itself unless
 * kBluetoothRobotState equals 2. Once the robot is ready, a background thread asks for the
 * module's software version and system ID, and the matching receive handlers store them in fields.
 * The connected flag is raised and cleared only by the connect and disconnect handlers or by
 * setConnected.
 */
package com.cyvetro.bluetoothrobotcontrollib.roboraptor;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBatteryLevelService;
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

// Bluetooth robot implementation for the Roboraptor.
public class Roboraptor extends BluetoothRobotPrivate
{
    /**
     * False until peripheralDidConnect runs, and reset at the end of peripheralDidDisconnect
     * whichever branch that takes.
     */
    private boolean connected;

    /**
     * Optional listener; every notification below is null-checked, so events that arrive before a
     * listener is set are dropped, not queued.
     */
    private RoboraptorInterface callbackInterface = null;

    /**
     * Stays null until didReceiveDeviceSoftwareVersion or setFirmwareVersion stores a value.
     */
    private String firmwareVersion;

    public Roboraptor(BluetoothDevice bluetoothDevice, List scanRecords,BluetoothLeService bluetoothLeService) {
        super(bluetoothDevice, scanRecords,bluetoothLeService);
    }

    public void setCallbackInterface(RoboraptorInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Lets outside code override the flag that the connect and disconnect handlers otherwise
     * maintain.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    // //////////////////////////////////////////////////////////////////////
    // Roboraptor Service Abstraction
    // //////////////////////////////////////////////////////////////////////
    public HashMap buildPeripheralServiceDict(BluetoothLeService bleService) {
        // Keys are lower-case 128-bit service UUID strings. Each handler is bound to this device's
        // address, and only BRSendDataService is built without a reference to this robot.
        HashMap serviceMap = new HashMap();
        serviceMap.put(kBatteryServiceUUID, new BRBatteryLevelService(bleService, this,mBluetoothDevice.getAddress()));
        // This key is the 16-bit UUID 0xFFA0 written on the standard Bluetooth base UUID.
        serviceMap.put("0000ffa0-0000-1000-8000-00805f9b34fb", new BRFFA0Service(bleService, this,mBluetoothDevice.getAddress()));
        serviceMap.put(kSendDataServiceUUID, new BRSendDataService(bleService,mBluetoothDevice.getAddress()));
        serviceMap.put(kReceiveDataServiceUUID, new BRReceiveDataService(bleService, this,mBluetoothDevice.getAddress()));

        //Add robot accessories support
        serviceMap.put(kModuleParametersServiceUUID, new BRSnapPetsModuleInfoService(bleService, this,mBluetoothDevice.getAddress()));

        serviceMap.put(kDeviceInformationServiceUUID, new BRDeviceInformationService(bleService, this,mBluetoothDevice.getAddress()));

        serviceMap.put(kSettingServiceUUID, new BRSnapPetsSettingsService(bleService, this,mBluetoothDevice.getAddress()));
        return serviceMap;
    }

    public void reconnect()
    {
        // The reconnecting event is sent before connect starts, so the listener hears it first.
        if (callbackInterface != null)
            callbackInterface.roboraptorDeviceReconnecting(this);

        // The connected flag is not touched here; it becomes true again only when
        // peripheralDidConnect fires.
        super.connect();

    }

    /**
     * The connected flag and the finder's connected list are updated later, in
     * peripheralDidDisconnect, not here.
     */
    public void disconnect() {
        // call super
        super.disconnect();
    }

    // //////////////////////////////////////////////////////////////////////
    // END - Roboraptor Service Abstraction
    // //////////////////////////////////////////////////////////////////////

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    // //////////////////////////////////////////////////////////////////////
    // Event Handlers
    // //////////////////////////////////////////////////////////////////////

    // Notifies the delegate of an update in a property of the Robot
    public    void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

    }

    // Called when the peripheral has connected.
    public void peripheralDidConnect() {
        super.peripheralDidConnect();
        connected = true;
        // Registering with the finder lets firstConnectedRobot return this robot; the finder
        // ignores a robot already in its list.
        RoboRemoteBlueFinder.getInstance().robotDidConnect(this);

        if (callbackInterface != null)
            callbackInterface.roboraptorDeviceConnected(this);

        // The 500 ms pause blocks whichever thread delivered the connect event, after the listener
        // has been told.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

    }

    // Called when the peripheral is ready to be controlled.
    public void peripheralDidBecomeReady() {
        super.peripheralDidBecomeReady();

        if (callbackInterface != null)
        callbackInterface.roboraptorDeviceReady(this);

    // The request sequence runs on its own thread so its 500 ms gap does not block the caller. Any
    // exception, including an interruption, is printed and ends the sequence, so a failure in the
    // version request also skips the system ID request.
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                getBluetoothModuleSoftwareVersion();
                Roboraptor_Utility.util_vibrateWithDuration(100);

                Thread.sleep(500);
                getBluetoothModuleSystemID();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
    thread.start();
    }

    // Notifies delegates that the peripheral has been disconnected.
    public void peripheralDidDisconnect() {
        // When the state equals 2, only the base handling runs: the robot stays in the finder's
        // connected list and the listener gets no disconnect call.
        if (kBluetoothRobotState == 2) {
            super.peripheralDidDisconnect();
        } else {
            super.peripheralDidDisconnect();
            RoboRemoteBlueFinder.getInstance().robotDidDisconnect(this);

            if (callbackInterface != null)
                callbackInterface.roboraptorDeviceDisconnected(this,true);
        }
        connected = false;
    }

    // Called when the system ID is received.
    public void didReceiveDeviceSystemID(String bleSystemID) {
        super.didReceiveDeviceSystemID(bleSystemID);
        this.bleSystemId = bleSystemID;
    }

    // Called when the software version is received.
    public void didReceiveDeviceSoftwareVersion(String deviceSoftwareVersion) {
        super.didReceiveDeviceSoftwareVersion(deviceSoftwareVersion);
        // Keeps the reported version so getFirmwareVersion can return it after the ready sequence
        // has run.
        this.firmwareVersion = deviceSoftwareVersion;
    }

    // Called when a robot command is received; passes its bytes to the
    // callback as a hex string.
    public void didReceiveRobotCommand(RobotCommand commandData) {
        super.didReceiveRobotCommand(commandData);

        byte[] buffer;
        // A command with a data list sends all its bytes; for example a list of two bytes yields a
        // two-byte buffer in the same order. Without a list, only the command byte is sent, as a
        // one-byte buffer.
        if(commandData.getDataArray()!=null)
        {
            buffer = new byte[commandData.getDataArray().size()];
            for(int i=0;i<commandData.getDataArray().size();i++)
                buffer[i]=commandData.getDataArray().get(i);
        }
        else
        {
            buffer= new byte[1];
            buffer[0]=commandData.getCmdByte();
        }

        String strbuffer = RobotCommand.byteArrayToHexString(buffer);

        if (callbackInterface != null)
            callbackInterface.roboraptorDeviceDidReceivedData(this,strbuffer);

    }

    public void didReceiveRawCommandData(byte[] bytes) {
        Log.d("Robosapien","didReceiveRawCommandData:");
    }

    public void didReceiveSnappetModuleInfo()
    {
        Log.d("Robosapien","didReceiveSnappetModuleInfo");
        // No data is passed along; the listener only learns that module parameters arrived.
        if (callbackInterface != null)
            callbackInterface.roboraptorDeviceDidReceiveBRModuleParameters();
    }

    public void didReceiveProductActivationStatus(byte status)
    {
        // The status byte is forwarded unchanged.
        if (callbackInterface != null)
            callbackInterface.roboraptorDeviceDidReceiveActivation(status);

    }
}
