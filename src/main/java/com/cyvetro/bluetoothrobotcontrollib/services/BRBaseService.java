/*
 * Serves as the common base of the per-device GATT service wrappers. The constructor resolves the
 * GATT service for a UUID on one device address. Subclasses override the two empty handlers to
 * decode values and announce them through the shared PropertyChangeSupport. Because the support
 * uses this object as the event source, a listener that serves several services can tell them
 * apart by getSource.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.UUID;

/**
 * Base of the GATT services of a robot. It binds to the discovered service of its UUID on one
 * device and reports what it reads to its listeners as property changes.
 */
public class BRBaseService {

    /**
     * Called when a write completes; the error is null on success.
     */
    public interface BRServiceAction {
        void serviceActionCallback(Error error);
    }

    protected BluetoothLeService mBluetoothLeService;
    protected String mBluetoothDeviceAddress;
    /**
     * The discovered service of this UUID, or null when the device does not offer it.
     */
    protected BluetoothGattService mBluetoothService;
    /**
     * Events fired here carry this service as their source, and SnapPets relies on that to
     * dispatch reports.
     */
    protected PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public BRBaseService(String pName, UUID pUUID, BluetoothLeService pBluetoothLeService, String pBluetoothDeviceAddress) {
        mBluetoothLeService = pBluetoothLeService;
        mBluetoothDeviceAddress = pBluetoothDeviceAddress;
        // With no BluetoothLeService the service stays null, and the subclasses' null checks then
        // turn reads and writes into no-ops.
        if (pBluetoothLeService != null) {
            mBluetoothService = pBluetoothLeService.getGattService(pBluetoothDeviceAddress, pUUID);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners belong to this one service object, so each service needs its own registration.
        changes.addPropertyChangeListener(listener);
    }

    /**
     * A characteristic of this service was read or notified.
     */
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
    }

    /**
     * A descriptor of this service was written.
     */
    public void descriptorHandler(BluetoothGattDescriptor pDescriptor) {
    }
}
