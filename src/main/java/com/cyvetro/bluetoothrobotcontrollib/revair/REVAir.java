/*
 * Represents a REVAir robot that follows the base robot's connection life cycle. It adds an RSSI
 * value, a DFU flag and reports to the shared REVAirFinder. Connect and disconnect first run the
 * base class handling and then tell the finder, except for a disconnect in state 2.
 */
package com.cyvetro.bluetoothrobotcontrollib.revair;

import android.bluetooth.BluetoothDevice;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.List;

/**
 * REVAir robot, built by REVAirFinder from an advertisement. It tells the finder when it
 * connects and disconnects.
 */
public class REVAir extends BluetoothRobotPrivate {

    /**
     * This field is public and also has a setter, so it can be written either way.
     */
    public int rssi;

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isDFUMode = false;

    public REVAir(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords,
                  BluetoothLeService pBluetoothLeService) {
        super(pBluetoothDevice, pScanRecords, pBluetoothLeService);
    }

    /* life cycle event override */
    @Override
    public void peripheralDidConnect() {
        // The base class runs first, so its state is already updated when the finder hears about
        // the connection.
        super.peripheralDidConnect();

        // notify REVAirFinder
        REVAirFinder.getInstance().revairDidConnect(this);
    }

    @Override
    public void peripheralDidDisconnect() {
        // In state 2 (disconnect on request) only the base class handles the disconnect.
        if (kBluetoothRobotState == 2) {
            super.peripheralDidDisconnect();
        } else {
            super.peripheralDidDisconnect();

            // disconnected Notification
            REVAirFinder.getInstance().revairDidDisconnect(this);
        }
    }
}
