/*
 * Wraps one GATT service of a connected device: command methods write to its characteristics
 * through the shared BluetoothLeService, and notifyCharacteristicHandler turns incoming
 * characteristic values into indexed property changes for the listener registered in the
 * constructor. A photo download is a two-step exchange. getPhoto writes the ID to ff05, and the
 * device answers there with a 4-byte length. Chunks then arrive on ff06 and are appended to
 * bytesArray until that length is reached, and the whole array is fired at once. dataSize and
 * capacitySize carry that transfer state between the two handler branches and stopTransfer.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.snappets;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BRSnapPetsPhotoService extends BRBaseService {

    /**
     * Listeners match on these exact strings as property names, so changing a value changes the
     * event name every subscriber sees.
     */
    public static final String buttonPressedNotificationChracteristicString = "buttonPressedNotification";
    public static final String newPhotoNotificationChracteristicString = "newPhotoNotification";
    public static final String photoFullNotificationChracteristicString = "photoFullNotification";
    public static final String listPhotosChracteristicString            = "listPhotos";
    public static final String getPhotosChracteristicString             = "getPhotos";
    public static final String getPhotosLengthChracteristicString       = "getPhotosLength";
    public static final String photoBlobPartialBytesChracteristicString = "photoBlogBytes";
    public static final String photoBlobChracteristicString             = "photoBlog";
    public static final String photoBlobByteArrayChracteristicString    ="photoBlogByteArray";
    public static final String deletePhotosChracteristicString          = "deletePhotos";
    public static final String deleteAllPhotosChracteristicString       = "deleteAllPhotos";
    public static final String takePhotosSTFChracteristicString         = "takePhotosSaveToFlash";
    public static final String takePhotosSNChracteristicString          = "takePhotosSendNow";
    public static final String stopTransferChracteristicString          = "stopTransfer";

    public BRSnapPetsPhotoService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress) {
        // The listener is added after super runs, so nothing fired during base construction
        // reaches it.
        super("photoService", UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
        addPropertyChangeListener(pListener);
    }

    /**
     * Dispatches on the characteristic UUID string and fires every event at index 1; UUIDs with no
     * branch here, such as ff08, ff0a and ff0b, are ignored. The old values are the fixed strings
     * "0" or "-1", so a reported value equal to them (first byte 0 on ff01, or -1 on ff04) gives
     * equal old and new strings, which is the equal-values case the length branch avoids by
     * passing null.
     */
    @Override
    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {

        if ( (pCharacteristic.getUuid().toString()).equals("0000ff01-0000-1000-8000-00805f9b34fb") ) {
            byte[] value = pCharacteristic.getValue();
            if ( (value != null) && (value.length >= (1)) ) {
                // Java bytes are signed, so a raw 0xFF is reported as "-1" and 0x80 as "-128";
                // only the first byte is used even if more arrive.
                int data0 = value[0];
                changes.fireIndexedPropertyChange(buttonPressedNotificationChracteristicString, 1, String.valueOf(0), String.valueOf(data0));
                Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsButtonPressedNotificationChracteristicUUID: " +  String.valueOf(0) + " " + String.valueOf(data0));
            }
        }   else if ( (pCharacteristic.getUuid().toString()).equals("0000ff02-0000-1000-8000-00805f9b34fb") ) {
            byte[] value = pCharacteristic.getValue();
            if ( (value != null) && (value.length >= (1)) ) {
                int data0 = value[0];
                changes.fireIndexedPropertyChange(newPhotoNotificationChracteristicString, 1, String.valueOf(0), String.valueOf(data0));
                Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsNewPhotoNotificationChracteristicUUID: " +  String.valueOf(0) + " " + String.valueOf(data0));
            }
        }  else if ( (pCharacteristic.getUuid().toString()).equals("0000ff03-0000-1000-8000-00805f9b34fb") ) {
            // The payload is not read at all; any notification on ff03 is reported with new value
            // "1".
            changes.fireIndexedPropertyChange(photoFullNotificationChracteristicString, 1,  String.valueOf(0), String.valueOf(1));
            Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsListPhotosChracteristicUUID: " +  String.valueOf(0) + " " + String.valueOf(1));
        } else if ( (pCharacteristic.getUuid().toString()).equals("0000ff04-0000-1000-8000-00805f9b34fb") ) {
            byte[] value = pCharacteristic.getValue();
            if ( (value != null) && (value.length >= (1)) ) {
                int data0 = value[0];
                changes.fireIndexedPropertyChange(listPhotosChracteristicString, 1, String.valueOf(-1), String.valueOf(data0));
                Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsListPhotosChracteristicUUID: " +  String.valueOf(-1) + " " + String.valueOf(data0));
            }
        } else if ( (pCharacteristic.getUuid().toString()).equals("0000ff05-0000-1000-8000-00805f9b34fb") ) {
            byte[] data = pCharacteristic.getValue();
            if ( (data != null) && (data.length >= 4) ) {
                // Photo length arrives as a big-endian 32-bit integer
                int photoLength = ((data[0] << 24) & 0xFF000000)
                        | ((data[1] << 16) & 0xFF0000)
                        | ((data[2] << 8)  & 0xFF00)
                        | ((data[3] << 0)  & 0xFF);
                // A length is taken only when no transfer is pending (capacitySize 0), so a second
                // length mid-transfer is ignored. Values with the top bit set decode negative and
                // are rejected. Example: bytes 00 00 10 00 give 4096. A length of 0 is still fired
                // but leaves the state idle, and every chunk is then refused because it cannot fit
                // in zero remaining bytes.
                if (capacitySize == 0 && photoLength >= 0) {
                    dataSize = 0;
                    capacitySize = photoLength;
                    // A fresh array replaces the old one rather than reusing it, so an array
                    // already handed to listeners is never written by a later transfer.
                    bytesArray = new byte[0];
                    // No old value, so that a length of 0 is not taken for an unchanged one and dropped.
                    changes.fireIndexedPropertyChange(getPhotosLengthChracteristicString, 1, null, photoLength);
                }
            }
        } else if ( (pCharacteristic.getUuid().toString()).equals("0000ff06-0000-1000-8000-00805f9b34fb") ) {
            byte[] data = pCharacteristic.getValue();
            // A chunk that would overrun the announced length is dropped whole, not truncated.
            // Chunks before any length are dropped because bytesArray is still null. Chunks after
            // a transfer completes are dropped because capacitySize is back to 0.
            if ( (data != null) && (data.length >= 1) && (bytesArray != null)
                    && (dataSize >= 0) && (dataSize <= capacitySize) && (data.length <= capacitySize - dataSize) ) {
                // Append the chunk; the whole photo is reported once the announced length is reached
                int needed = dataSize + data.length;
                if (bytesArray.length < needed) {
                    // Growth doubles but is capped at capacitySize. With 4096 announced and
                    // 20-byte chunks, the array goes 20, 40, 80, 160 … 4096. The array therefore
                    // ends exactly at the photo length when the last chunk lands, so the fired
                    // array holds no padding.
                    bytesArray = Arrays.copyOf(bytesArray, Math.min(capacitySize, Math.max(needed, bytesArray.length * 2)));
                }
                System.arraycopy(data, 0 , bytesArray, dataSize, data.length);
                dataSize += data.length;
                // Every accepted chunk is also forwarded raw with a null old value, so listeners
                // can show progress before the whole photo is done.
                changes.fireIndexedPropertyChange(photoBlobPartialBytesChracteristicString, 1, null, data);
                if (capacitySize == dataSize) {
                    // Resetting to idle lets the next ff05 length be accepted. bytesArray keeps
                    // the finished photo until that next length replaces it.
                    capacitySize = 0;
                    dataSize = 0;
                    changes.fireIndexedPropertyChange(photoBlobByteArrayChracteristicString, 1, null, bytesArray);
                }
            }
        } else if ( (pCharacteristic.getUuid().toString()).equals("0000ff07-0000-1000-8000-00805f9b34fb") ) {
            byte[] value = pCharacteristic.getValue();
            if ( (value != null) && (value.length >= (1)) ) {
                int data0 = value[0];
                changes.fireIndexedPropertyChange(deletePhotosChracteristicString, 1, String.valueOf(-1), String.valueOf(data0));
                Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsDeletePhotosChracteristicUUID: " +  String.valueOf(-1) + " " + String.valueOf(data0));
            }
        } else if ( (pCharacteristic.getUuid().toString()).equals("0000ff09-0000-1000-8000-00805f9b34fb") ) {
            byte[] value = pCharacteristic.getValue();
            if ( (value != null) && (value.length >= (1)) ) {
                int data0 = value[0];
                changes.fireIndexedPropertyChange(takePhotosSTFChracteristicString, 1, String.valueOf(0), String.valueOf(data0));
                Log.d("BLE", "BRSnapPetsPhotoService " + "receive kSnapPetsTakePhotosSTFChracteristicUUID: " +  String.valueOf(0) + " " + String.valueOf(data0));
            }
        }
    }


    private ByteBuffer bytesData = null;
    private byte[]  bytesArray = null;
    /**
     * Bytes received so far in the current transfer; only meaningful while capacitySize is
     * non-zero.
     */
    int dataSize = 0;
    /**
     * Announced photo length; 0 means no transfer is pending and a new length may be accepted.
     */
    int capacitySize = 0;


    /**
     * Enables or disables ff01 notifications. It does nothing if the service is not yet resolved
     * or the characteristic lacks the notify property, and it gives no return value to tell the
     * caller which happened.
     */
    public void turnButtonPressedNotificationOn(boolean bOn) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support turnButtonPressedNotificationOn characteristic");
            return;
        }

        final int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, bOn);
        }
    }

    /**
     * Same pattern as the button toggle, for the ff02 characteristic handled by the new-photo
     * branch.
     */
    public void turnNewPhotoNotificationOn(boolean bOn) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support turnNewPhotoNotificationOn characteristic");
            return;
        }

        final int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, bOn);
        }
    }

    /**
     * Same pattern for ff03, whose branch ignores the payload.
     */
    public void turnPhotoFullNotificationOn(boolean bOn) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support turnPhotoFullNotificationOn characteristic");
            return;
        }

        final int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, bOn);
        }
    }

    /**
     * Covers the characteristic that carries the announced photo length; getPhoto also enables it
     * on its own.
     */
    public void turnGetPhotoNotificationOn(boolean bOn) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support turnGetPhotoNotificationOn characteristic");
            return;
        }

        final int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, bOn);
        }
    }

    /**
     * The chunk stream on ff06 is not enabled by getPhoto, so it must be turned on here before a
     * download can fill bytesArray.
     */
    public void turnPhotoBlobNotificationOn(boolean bOn) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support turnPhotoBlobNotificationOn characteristic");
            return;
        }

        final int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, bOn);
        }
    }

    /**
     * Reads and notifies when the list of all available photos are read.
     */
    public void readListPhotos() {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support readListPhotos characteristic");
            return;
        }

        // The result reaches listeners only through the ff04 branch of
        // notifyCharacteristicHandler, and only its first byte is reported.
        mBluetoothLeService.readCharacteristic(chracteristic, mBluetoothDeviceAddress);

    }

    public void getPhoto(int photoID) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support getPhoto characteristic");
            return;
        }
        // The ID is truncated to its low 8 bits and sent twice; for example, 300 is sent as 44,
        // 44.
        chracteristic.setValue(new byte[] {(byte) photoID, (byte) photoID});

        int charaProp = chracteristic.getProperties();
        // Notifications are enabled on the same characteristic that is written, so the length
        // reply can come back through the ff05 branch.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, true);
        }
        try {
            // Blocks the calling thread for half a second between enabling notifications and
            // writing. If interrupted, the trace is printed and the write still goes ahead, with
            // the thread's interrupt flag left cleared.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // capacitySize is not reset here, so if an earlier transfer is still pending the new
        // length will be ignored; stopTransfer clears that state.
        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }

    public void deletePhoto(int photoID){
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support deletePhoto characteristic");
            return;
        }
        // The ID is sent as one byte, so it is truncated the same way as in getPhoto. The device's
        // answer is reported through the ff07 branch.
        chracteristic.setValue(new byte[] {(byte) photoID});
        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }


    public void deleteAllPhoto(){
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff08-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support deleteAllPhoto characteristic");
            return;
        }
        // No handler branch exists for ff08, so no event reports completion of this command.
        chracteristic.setValue(new byte[]{0});
        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }

    /**
     * Follows the getPhoto sequence: it enables notifications if supported, waits 500 ms, then
     * writes, and any reply is reported by the ff09 branch.
     */
    public void takePhotoAndSaveToFlash() {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff09-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support takePhotoAndSaveToFlash characteristic");
            return;
        }

        int charaProp = chracteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            mBluetoothLeService.setCharacteristicNotification(chracteristic, mBluetoothDeviceAddress, true);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        chracteristic.setValue(new byte[] {0});
        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }

    public void takePhotoAndSendNow() {
        // Uses resolution 1 and quality 100 as the two command bytes.
        takePhotoAndSendNow((byte)1,(byte)100);
    }

    /**
     * Unlike getPhoto it enables no notifications and does not wait, so any notifications it
     * relies on must already be turned on.
     */
    public void takePhotoAndSendNow(byte resolution, byte quality) {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff0a-0000-1000-8000-00805f9b34fb"));

        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support takePhotoAndSendNow characteristic");
            return;
        }
        // Resolution and quality are sent as exactly two bytes in that order.
        chracteristic.setValue(new byte[]{resolution, quality});

        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }

    public void stopTransfer() {
        if (mBluetoothService == null) { return; }
        BluetoothGattCharacteristic chracteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff0b-0000-1000-8000-00805f9b34fb"));
        if (chracteristic == null) {
            Log.e("BRSnapPetsPhotoService", "This device does not support stopTransfer characteristic");
            return;
        }
        // Clearing capacitySize before the write makes any chunks still in flight fail the size
        // check and get dropped, and lets the next announced length start a new transfer. dataSize
        // is left alone because that length resets it.
        capacitySize = 0;
        chracteristic.setValue(new byte[] {0});
        mBluetoothLeService.writeCharacteristic(chracteristic, mBluetoothDeviceAddress);
    }


}
