/*
 * Binds service ffa0 on one device and registers a listener. Because it keeps the base class's
 * empty handlers, it never fires an event.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Service ffa0 of Robosapien and Roboraptor. The library reads and writes none of its
 * characteristics; the robot is registered as its listener.
 */
public class BRFFA0Service extends BRBaseService {

    public BRFFA0Service(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
        super("ffa0Service", UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        addPropertyChangeListener(pListener);
    }
}
