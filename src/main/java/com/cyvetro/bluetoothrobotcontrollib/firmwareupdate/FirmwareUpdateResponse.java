/*
 * Parses a firmware-update reply that arrives as 16 ASCII Base64 characters into fields for one
 * command type. The decoding constructor checks the encoded length, builds a string,
 * Base64-decodes it and requires exactly 12 bytes. Any failure sets isRubbishData and returns
 * early, leaving the reply fields at their defaults. Bytes 0-3 hold a little-endian packet number
 * and ack checksum, and bytes from offset 4 are read according to the response type the caller
 * passed in.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateResponse extends FirmwareUpdateCommand {
    /**
     * Twelve raw bytes encode to exactly sixteen Base64 characters with no padding, which is why
     * these two sizes are paired.
     */
    public static int kFirmwareResponseDecodedCommandSize = 12;
    public static int kFirmwareResponseEncodedCommandSize = 16;
    /**
     * True when any validation step fails, in which case the reply fields below were never filled.
     */
    public boolean isRubbishData;
    public int ackChecksum;
    public int config0;   /* kISPCmd_ReadConfig */
    public int config1;   /* kISPCmd_ReadConfig */
    public int syncedPacketNumber; /* kISPCmd_SyncPacketNumber */
    public byte firmwareDateYear;  /* kISPCmd_GetFirmwareVersion */
    public byte firmwareDateMonth;
    public byte firmwareDateDay;
    public byte firmwareVerRevision;
    public int deviceId;  /* kISPCmd_GetDeviceId */
    public kISPFlashModeValue bootMode;   /* kISPCmd_GetFlashMode */
    public int apRomLength;

    public static FirmwareUpdateResponse responseWithBase64EncodedData(byte[] base64ResponseData, kISPCmdValue responseType) {
        return new FirmwareUpdateResponse(base64ResponseData, "US-ASCII", responseType);
    }

    public FirmwareUpdateResponse(kISPCmdValue cmd, int pktnum, byte[] cmdData) {
        super(cmd, pktnum, cmdData);
    }

    public FirmwareUpdateResponse(byte[] base64ResponseData, String characterEncoding, kISPCmdValue responseType) {
        isRubbishData = false;
        // Assigned before validation so even a rejected reply records which command it answers.
        cmdValue = responseType;
        if (base64ResponseData == null || base64ResponseData.length != kFirmwareResponseEncodedCommandSize) {
            Log.e("Bootloader", "FirmwareUpdateResponse base64ResponseData == null");
            isRubbishData = true;
            return;
        }
        this.asciiBase64EncodedData = base64ResponseData;
        try {
            base64String = new String(this.asciiBase64EncodedData, characterEncoding);
        } catch (UnsupportedEncodingException e1) {
            // The exception is only printed, so rejection of an unsupported charset relies on the
            // null-or-empty check that follows.
            e1.printStackTrace();
        }
        if (base64String == null || base64String.length() == 0) {
            Log.e("Bootloader", "FirmwareUpdateResponse base64String == null");
            isRubbishData = true;
            return;
        }
        byte[] decodedData;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught below
            // and marks the reply as rubbish.
            decodedData = Base64.decode(base64String, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.e("Bootloader", "FirmwareUpdateResponse base64String is not Base64");
            isRubbishData = true;
            return;
        }
        if (decodedData.length != kFirmwareResponseDecodedCommandSize) {
            Log.e("Bootloader", "FirmwareUpdateResponse decodedData.length != kFirmwareResponseDecodedCommandSize");
            isRubbishData = true;
            return;
        }
        this.rawData = decodedData;
        StringBuilder hexDump = new StringBuilder();
        for (byte b : decodedData) {
            hexDump.append(String.format("%02X ", b));
        }
        Log.d("Bootloader", "Base64 decoded data: (" + decodedData.length + " bytes) " + hexDump.toString());

        // put leaves the position at 12, so it must be moved back to 4 before reading; setting the
        // byte order after put does not matter because single bytes have no order.
        ByteBuffer dataBuffer = ByteBuffer.allocate(decodedData.length);
        dataBuffer.put(decodedData);
        // The fields of each reply follow the packet number and ack checksum, little-endian like them.
        dataBuffer.position(4);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The mask on each byte stops sign extension, so bytes 0x34, 0x12 give packet number
        // 0x1234.
        this.packetNumber = (decodedData[1] & 0xff) << 8 | (decodedData[0] & 0xff);
        this.ackChecksum = (decodedData[3] & 0xff) << 8 | (decodedData[2] & 0xff);
        Log.d("Bootloader", "FirmwareUpdateResponse packetNumber = " + this.packetNumber + ", ackChecksum = " + this.ackChecksum);
        // Each case reads from offset 4 in little-endian order: one getInt consumes bytes 4-7,
        // ReadConfig's two ints use bytes 4-11, firmware version reads single bytes 4-7, and
        // unlisted commands keep only the packet number and checksum.
        switch (cmdValue) {
            case kISPCmd_UpdateAprom:
                totalLengthChecksum = dataBuffer.getInt();
                break;
            case kISPCmd_ReadConfig:
                this.config0 = dataBuffer.getInt();
                this.config1 = dataBuffer.getInt();
                break;
            case kISPCmd_SyncPacketNumber:
                this.syncedPacketNumber = dataBuffer.getInt();
                break;
            case kISPCmd_GetFirmwareVersion:
                this.firmwareDateYear = dataBuffer.get();
                this.firmwareDateMonth = dataBuffer.get();
                this.firmwareDateDay = dataBuffer.get();
                this.firmwareVerRevision = dataBuffer.get();
                break;
            case kISPCmd_GetDeviceId:
                deviceId = dataBuffer.getInt();
                break;
            case kISPCmd_UpdateDataFlash:
                totalLengthChecksum = dataBuffer.getInt();
                break;
            case kISPCmd_GetFlashMode:
                bootMode = kISPFlashModeValue.getParamWithValue(dataBuffer.getInt());
                break;
            default:
                break;
        }
    }

    public Date firmwareVerDate() {
        Calendar c = Calendar.getInstance();
        // The year is an offset from 2000 and the month byte goes straight to Calendar, whose
        // months count from zero, so year 21, month 3, day 15 yields 15 April 2021; seconds and
        // milliseconds keep the current time's values because this set call leaves them untouched.
        c.set(2000 + firmwareDateYear, firmwareDateMonth, firmwareDateDay, 0, 0);
        return c.getTime();
    }

    public String bootModeString() {
        // bootMode is set only for GetFlashMode replies, and switching on a null enum throws
        // NullPointerException.
        switch (bootMode) {
            case kISPFlashMode_Aprom:
                return "APRom";
            case kISPFlashMode_Ldrom:
                return "LDRom";
            default:
                return "Unknown";
        }
    }

    /**
     * Widens to long and masks off the high word, so -1 becomes 4294967295.
     */
    public static long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }
}
