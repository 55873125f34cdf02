/*
 * Adds firmware update support to BluetoothRobot. checkDFU registers the Nuvoton bootloader
 * service when discovery found it. sendFirmwareCommand splits a command's base64 text into 20-byte
 * writes that go out one after another through the send data service. propertyChange hands
 * received data to firmwareUpdateProtocol while it waits for a reply. setBluetoothUARTBuardRate
 * writes its module parameter straight to the characteristic.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.kModuleParameterUARTBaudRateValues;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader.BRNuvotonBootloaderService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A robot whose firmware can be updated: through the Nuvoton bootloader service of a robot in
 * DFU mode, or through a FirmwareUpdateProtocol that talks to the robot's bootloader over the
 * data services.
 */
public class BluetoothRobotPrivate extends BluetoothRobot {
    public static final String kNuvotonBootloaderServiceUUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    // Module parameter: UART baud rate between the Bluetooth module and the robot's chip
    private static final UUID kUARTBaudRateCharacteristicUUID = UUID.fromString("0000ff93-0000-1000-8000-00805f9b34fb");
    // One write carries at most the 20 bytes of a default ATT MTU
    private static final int kMaxWriteSize = 20;

    /**
     * The firmware update of this robot. While it waits for a reply, the data that the robot
     * sends goes to it rather than to the robot's callbacks.
     */
    public FirmwareUpdateProtocol firmwareUpdateProtocol;

    public BluetoothRobotPrivate(BluetoothDevice pBluetoothDevice, List<AdRecord> pScanRecords, BluetoothLeService pBluetoothLeService) {
        super(pBluetoothDevice, pScanRecords, pBluetoothLeService);
    }

    /**
     * Registers the Nuvoton bootloader service when the robot offers it, that is when it runs
     * in DFU mode, so that it can be reached with findService.
     */
    public void checkDFU() {
        String address = mBluetoothDevice.getAddress();
        // Must run after servicesDiscovered: before that no GATT service is found, and a later
        // discovery rebuilds the map without this entry.
        if (mBluetoothLeService != null
                && mBluetoothLeService.getGattService(address, UUID.fromString(kNuvotonBootloaderServiceUUID)) != null) {
            mPeripheralServiceDict.put(kNuvotonBootloaderServiceUUID,
                    new BRNuvotonBootloaderService(mBluetoothLeService, this, address));
        }
    }

    /**
     * Writes the command's base64 text in as many writes as it takes, then calls the action.
     */
    public void sendFirmwareCommand(FirmwareUpdateCommand firmwareCommand, BRBaseService.BRServiceAction action) {
        // Starts at offset 0; each chunk is sent only after the previous one has completed.
        sendFirmwareData(firmwareCommand.asciiBase64EncodedData, 0, action);
    }

    private void sendFirmwareData(final byte[] data, int offset, final BRBaseService.BRServiceAction action) {
        // For example, 45 bytes go out as 0–20, 20–40 and 40–45. Empty data still sends one empty
        // write before the action is called.
        final int end = Math.min(offset + kMaxWriteSize, data.length);
        sendRawCommandData(Arrays.copyOfRange(data, offset, end), new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                // The next chunk goes out only on success; the first error ends the chain, and no
                // more chunks are sent.
                if (error == null && end < data.length) {
                    sendFirmwareData(data, end, action);
                } else if (action != null) {
                    // The action is called once, with null after the last chunk or with the first
                    // error.
                    action.serviceActionCallback(error);
                }
            }
        });
    }

    public void setBluetoothUARTBuardRate(kModuleParameterUARTBaudRateValues baudRate) {
        // The characteristic is looked up among the discovered GATT services rather than in the
        // service map, so no registered service object is needed.
        BluetoothGattService gattService = (mBluetoothLeService == null) ? null
                : mBluetoothLeService.getGattService(mBluetoothDevice.getAddress(), UUID.fromString(kModuleParametersServiceUUID));
        BluetoothGattCharacteristic characteristic = (gattService == null) ? null
                : gattService.getCharacteristic(kUARTBaudRateCharacteristicUUID);
        if (characteristic == null) {
            Log.d("BluetoothRobotPrivate", "This device does not support the UART baud rate parameter");
            return;
        }
        // The enum index is written as a single byte; for example, 115200 becomes 0x04.
        characteristic.setValue(new byte[]{(byte) baudRate.getValue()});
        // Written without an action, so the completion of this write is not reported.
        mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDevice.getAddress());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Received data goes to the protocol only while it waits for a reply. Otherwise, and for
        // every other property, the robot's usual handling runs.
        if (BRReceiveDataService.receivedDataKeyPathKVO.equals(event.getPropertyName())
                && firmwareUpdateProtocol != null && firmwareUpdateProtocol.isWaitingForResponse()) {
            firmwareUpdateProtocol.processResponseData((byte[]) event.getNewValue());
            // Returning here keeps the reply from also reaching didReceiveRobotCommand.
            return;
        }
        super.propertyChange(event);
    }
}
