/*
 * Builds the fixed-size packets of a firmware update (in-system programming) protocol and turns
 * them into ASCII Base64 bytes for sending. Each static commandWithValue overload packs its int
 * arguments as 4-byte little-endian fields and appends any byte array after them. It then hands
 * that payload to the constructor. The constructor adds the command code and packet number, fixes
 * the result at 136 bytes, sums it into a checksum and Base64-encodes it. The extended subclass
 * reuses this constructor, and code outside the constructor sets totalLengthChecksum afterwards.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.http.util.ByteArrayBuffer;

public class FirmwareUpdateCommand
{
    /**
     * Command codes written into the first four bytes of every packet; kISPCmd_ExtendedPacket (0)
     * marks a continuation packet built by the subclass.
     */
    public enum kISPCmdValue
    {
        kISPCmd_Error(0x11111111),
        kISPCmd_ExtendedPacket(0x00),
        kISPCmd_PlaySound(0x4d),
        kISPCmd_Connect(0xae),
        kISPCmd_Disconnect(0xaf),
        kISPCmd_UpdateAprom(0xa0),
        kISPCmd_ReadConfig(0xa2),
        kISPCmd_SyncPacketNumber(0xa4),
        kISPCmd_GetFirmwareVersion(0xa6),
        kISPCmd_GetDeviceId(0xb1),
        kISPCmd_UpdateDataFlash(0xc3),
        kISPCmd_RunAprom(0xab),
        kISPCmd_RunLdrom(0xac),
        kISPCmd_Reset(0xad),
        kISPCmd_WriteChecksum(0xc9),
        kISPCmd_GetFlashMode(0xca),
        kISPCmd_SetBaudRate(0xfe);
        int value = 0xFF;
        kISPCmdValue(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum kISPFlashModeValue {
        kISPFlashMode_Aprom(0x01),
        kISPFlashMode_Ldrom(0x02);
        int value = 0;
        kISPFlashModeValue(int value)
        {
            this.value = value;
        }
        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over the two modes; returns null when no mode has the given value, so
         * callers must check the result before using it.
         */
        public static kISPFlashModeValue getParamWithValue(int value)
        {
            for (kISPFlashModeValue param : kISPFlashModeValue.values()) {
                if (param.value == value)
                    return param;
            }

            return null;
        }
    }

    public kISPCmdValue cmdValue;
    public int packetNumber;
    /**
     * Payload as passed in, before the header and padding are added; the subclass factory rebuilds
     * a command from it.
     */
    public byte[] commandData;
    /**
     * Unsigned byte sum of the whole 136-byte rawData, not masked to 16 bits.
     */
    protected int commandChecksum;
    /**
     * 16-bit sum over a whole image, set by the batch builders after construction; it stays 0
     * otherwise.
     */
    protected int totalLengthChecksum;
    /**
     * Exact wire packet: command code, packet number, payload, then padding, 136 bytes in all.
     */
    protected byte[] rawData;
    protected String base64String;
    public byte[] asciiBase64EncodedData;

    /**
     * 136 bytes Base64-encode to 184 characters: 136/3 rounds up to 46 groups of 4 characters.
     */
    protected static final int kFirmwareEncodedCommandSize = 184;
    protected static final int kFirmwareDecodedCommandSize = 136;

    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber)
    {
        return new FirmwareUpdateCommand(command, packetNumber, null);
    }

    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber, byte[] data)
    {
        return new FirmwareUpdateCommand(command, packetNumber, data);
    }

    public FirmwareUpdateCommand()
    {

    }

    /**
     * Writes the int low byte first: ByteBuffer yields big-endian bytes and the loop copies them
     * in reverse, so 0x12345678 becomes 78 56 34 12.
     */
    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber, int with4bytes)
    {
        ByteArrayBuffer data = new ByteArrayBuffer(4);
        byte[] with4bytesData = ByteBuffer.allocate(4).putInt(with4bytes).array();
        for (int i = with4bytesData.length - 1; i >=0; --i)
        {
            data.append(with4bytesData, i, 1);
        }

        return new FirmwareUpdateCommand(command, packetNumber, data.toByteArray());
    }

    /**
     * Same little-endian packing for two ints in argument order, giving an 8-byte payload.
     */
    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber, int with4bytes, int second4bytes)
    {
        ByteArrayBuffer data = new ByteArrayBuffer(8);
        byte[] with4bytesData = ByteBuffer.allocate(4).putInt(with4bytes).array();
        for (int i = with4bytesData.length - 1; i >=0; --i)
        {
            data.append(with4bytesData, i, 1);
        }

        byte[] second4bytesData = ByteBuffer.allocate(4).putInt(second4bytes).array();
        for (int i = second4bytesData.length - 1; i >=0; --i)
        {
            data.append(second4bytesData, i, 1);
        }

        return new FirmwareUpdateCommand(command, packetNumber, data.toByteArray());
    }

    /**
     * Three little-endian ints in argument order, a 12-byte payload.
     */
    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber, int with4bytes, int second4bytes, int third4bytes)
    {
        ByteArrayBuffer data = new ByteArrayBuffer(12);
        byte[] with4bytesData = ByteBuffer.allocate(4).putInt(with4bytes).array();
        for (int i = with4bytesData.length - 1; i >=0; --i)
        {
            data.append(with4bytesData, i, 1);
        }

        byte[] second4bytesData = ByteBuffer.allocate(4).putInt(second4bytes).array();
        for (int i = second4bytesData.length - 1; i >=0; --i)
        {
            data.append(second4bytesData, i, 1);
        }

        byte[] third4bytesData = ByteBuffer.allocate(4).putInt(third4bytes).array();
        for (int i = third4bytesData.length - 1; i >=0; --i)
        {
            data.append(third4bytesData, i, 1);
        }

        return new FirmwareUpdateCommand(command, packetNumber, data.toByteArray());
    }

    /**
     * Two little-endian ints followed by the raw bytes; the batch builders pass start address and
     * total size here ahead of the first chunk. data must not be null, since its length sizes the
     * buffer.
     */
    public static FirmwareUpdateCommand commandWithValue(kISPCmdValue command, int packetNumber, int with4bytes, int second4bytes, byte[] data)
    {
        ByteArrayBuffer cmdData = new ByteArrayBuffer(4 + 4 + data.length);
        byte[] with4bytesData = ByteBuffer.allocate(4).putInt(with4bytes).array();
        for (int i = with4bytesData.length - 1; i >=0; --i)
        {
            cmdData.append(with4bytesData, i, 1);
        }

        byte[] second4bytesData = ByteBuffer.allocate(4).putInt(second4bytes).array();
        for (int i = second4bytesData.length - 1; i >=0; --i)
        {
            cmdData.append(second4bytesData, i, 1);
        }

        cmdData.append(data, 0, data.length);

        return new FirmwareUpdateCommand(command, packetNumber, cmdData.toByteArray());
    }

    /**
     * The order of steps matters: rawData must be complete before the checksum and Base64 steps
     * read it.
     */
    public FirmwareUpdateCommand(kISPCmdValue cmd, int pktnum, byte[] cmdData)
    {
        cmdValue = cmd;
        packetNumber = pktnum;
        commandData = cmdData;
        Log.d("Bootloader","Start process firmwareUpdateCommand");

        ByteArrayBuffer data = new ByteArrayBuffer(kFirmwareDecodedCommandSize);
        // Command code and packet number each take 4 little-endian bytes, so the payload starts at
        // offset 8.
        byte[] cmdValueData = ByteBuffer.allocate(4).putInt(cmdValue.getValue()).array();
        for (int i = cmdValueData.length - 1; i >=0; --i)
        {
            data.append(cmdValueData, i, 1);
        }

        byte[] pktNumValueData = ByteBuffer.allocate(4).putInt(packetNumber).array();
        for (int i = pktNumValueData.length - 1; i >=0; --i)
        {
            data.append(pktNumValueData, i, 1);
        }

        // A null or empty payload leaves only the 8-byte header before padding.
        if (cmdData != null && cmdData.length > 0)
        {
            data.append(cmdData, 0, cmdData.length);
        }

        // Forces the packet to exactly 136 bytes: a shorter payload is padded out, and one longer
        // than 128 bytes is cut off.
        data.setLength(kFirmwareDecodedCommandSize);

        rawData = data.toByteArray();

        commandChecksum = calculateChecksum();

        // NO_WRAP keeps all 184 characters on one line with no trailing newline.
        base64String = Base64.encodeToString(rawData, Base64.NO_WRAP);

        // If the charset lookup fails, asciiBase64EncodedData is left null.
        try {
            asciiBase64EncodedData = base64String.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            asciiBase64EncodedData = null;
        }
    }

    /**
     * The extended subclass overrides this to return true.
     */
    public boolean isExtendedCommand()
    {
        return false;
    }

    protected int calculateChecksum()
    {
        return calculateChecksumForData(rawData);
    }

    public static int calculateChecksumForData(byte[] data)
    {
        return calculateChecksumForData(data, false);
    }

    /**
     * Adds each byte as an unsigned value 0..255; with twoBytesOnly the sum is masked to its low
     * 16 bits. Example: bytes FF 01 give 256, and 300 bytes of 0xFF give 76500, masked to 0x2AD4
     * (10964).
     */
    public static int calculateChecksumForData(byte[] data, boolean twoBytesOnly)
    {
        int result = 0;

        for (int i = 0; i < data.length; i++)
        {
            // The mask stops negative Java bytes, such as 0xFF read as -1, from lowering the sum.
            int byteValue = data[i] & 0xFF;
            result += byteValue;
        }

        if (twoBytesOnly)
            result = result & 0xFFFF;

        return result;
    }

    /**
     * Multi-line debug dump with rawData in hex; the totalLengthChecksum line appears only when
     * that value is positive.
     */
    @Override
    public String toString() {
        StringBuilder hexDump = new StringBuilder();

        if (rawData != null)
        {
            for(byte b: rawData)
                hexDump.append(String.format("%02X ", b));
        }

        return "FirmwareUpdateCommand\n" +
                "{\n" +
                "Type: " + cmdValue + "\n" +
                "PacketNumber: " + packetNumber + "\n" +
                "Checksum: " + commandChecksum + (totalLengthChecksum > 0 ? "\ntotalLengthChecksum: " + totalLengthChecksum : "") + "\n" +
                "raw data(" + (rawData != null ? rawData.length : 0) + " bytes): " + hexDump.toString() + "\n" +
                "Base64Data(" + asciiBase64EncodedData.length + " bytes): " + base64String + "\n" +
                "asciiBase64EncodedData: " + "\n" +
                "}";
    }
}
