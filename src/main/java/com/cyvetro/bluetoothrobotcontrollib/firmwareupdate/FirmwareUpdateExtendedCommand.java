/*
 * Splits a firmware image into a queue of packets: a first base packet carrying the start address,
 * total size and up to 120 bytes, then extended packets of up to 128 bytes each. Each extended
 * packet is built through a base factory and then rebuilt as this subclass. It is tagged with the
 * operation it continues and its 1-based position in the batch. Every packet in a batch holds the
 * same 16-bit checksum of the whole image. The returned list is in send order; the two builders
 * number their packets differently, as traced below.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class FirmwareUpdateExtendedCommand extends FirmwareUpdateCommand
{
    /**
     * Operation an extended packet continues, such as UpdateAprom or UpdateDataFlash; set only by
     * the factories below.
     */
    public FirmwareUpdateCommand.kISPCmdValue parentCommand;
    /**
     * 1-based index of this packet within its batch; the first packet is a base command, so
     * extended packets start at 2.
     */
    public int packetCount;

    public static FirmwareUpdateExtendedCommand extendedCommandWithCommand(FirmwareUpdateCommand baseCommand)
    {
        // Runs the constructor again on the base command's values, so rawData, checksum and Base64
        // are rebuilt and the base object is dropped.
        return new FirmwareUpdateExtendedCommand(baseCommand.cmdValue, baseCommand.packetNumber, baseCommand.commandData);
    }

    public static FirmwareUpdateExtendedCommand commandWithValue(kISPCmdValue command, kISPCmdValue parentCommand, int packetNumber, int with4bytes, int second4bytes, byte[] data)
    {
        FirmwareUpdateCommand baseCommand = FirmwareUpdateCommand.commandWithValue(command, packetNumber, with4bytes, second4bytes, data);
        FirmwareUpdateExtendedCommand extendedCommand = extendedCommandWithCommand(baseCommand);
        extendedCommand.parentCommand = parentCommand;
        return extendedCommand;
    }

    public static FirmwareUpdateExtendedCommand extendedCommandWithValue(kISPCmdValue command, kISPCmdValue parentCommand, int packetNumber, byte[] data)
    {
        FirmwareUpdateCommand baseCommand = FirmwareUpdateCommand.commandWithValue(command, packetNumber, data);
        FirmwareUpdateExtendedCommand extendedCommand = extendedCommandWithCommand(baseCommand);
        extendedCommand.parentCommand = parentCommand;
        return extendedCommand;
    }

    public FirmwareUpdateExtendedCommand(kISPCmdValue cmd, int pktnum, byte[] cmdData)
    {
        super(cmd, pktnum, cmdData);
    }


    /**
     * 120 bytes: the first packet spends 16 of its 136 bytes on command, packet number, start
     * address and total size.
     */
    public static final int kFirmwareAPRomFirstChunkSize = (kFirmwareDecodedCommandSize - 16);
    /**
     * 128 bytes: an extended packet has only the 8-byte command and packet number header.
     */
    public static final int kFirmwareAPRomExtraChunkSize = 128;

    /**
     * 65536 bytes; larger images are truncated to this size before splitting.
     */
    public static final int kFirmwareMaxAPRomTotalSize = 64*1024;

    public static ArrayList<FirmwareUpdateCommand> updateApromCommandArrayWithData(byte[] aprom_data_, int packetNumber, int startAddress)
    {
        byte[] aprom_data;
        int aprom_size = aprom_data_.length;

        // Copies the image and then cuts it to 64 KiB, so the size field and the checksum below
        // both describe the truncated image.
        if (aprom_size > kFirmwareMaxAPRomTotalSize)
        {
            ByteArrayBuffer truncData = new ByteArrayBuffer(aprom_size);
            truncData.append(aprom_data_, 0, aprom_size);
            truncData.setLength(kFirmwareMaxAPRomTotalSize);

            aprom_data = truncData.toByteArray();
            aprom_size = aprom_data.length;
        }
        else
            aprom_data = aprom_data_;

        ArrayList<FirmwareUpdateCommand> queue = new ArrayList<FirmwareUpdateCommand>();

        int localPacketNumber = packetNumber;

        int packetCount = 1;

        int firstChunkLength = 0;
        if (aprom_size > kFirmwareAPRomFirstChunkSize)
            firstChunkLength = kFirmwareAPRomFirstChunkSize;
        else
            firstChunkLength = aprom_size;

        ByteArrayBuffer firstChunkDataBuffer = new ByteArrayBuffer(kFirmwareAPRomFirstChunkSize);
        if (aprom_size > kFirmwareAPRomFirstChunkSize)
            firstChunkDataBuffer.append(aprom_data, 0, firstChunkLength);
        else
            firstChunkDataBuffer.append(aprom_data, 0, aprom_size);

        byte[] firstChunkArray = firstChunkDataBuffer.toByteArray();
        StringBuilder builder = new StringBuilder();

        // Hex dump of the first chunk, for the debug log only.
        if (firstChunkArray != null)
        {
            for(byte b: firstChunkArray)
                builder.append(String.format("%02X ", b));
        }

        Log.d("Bootloader", "First packet data: " + builder.toString());
        Log.d("Bootloader", "startAddress = " + startAddress + ", length = " + aprom_size);

        // Example: a 376-byte image gives this packet with 120 bytes, followed by extended packets
        // of 128 and 128 bytes. An image of 120 bytes or fewer goes whole into this packet and is
        // padded by the constructor.
        FirmwareUpdateCommand cmd = FirmwareUpdateCommand.commandWithValue(
                kISPCmdValue.kISPCmd_UpdateAprom,
                packetNumber,
                startAddress,
                aprom_size,
                firstChunkDataBuffer.toByteArray());
        // 16-bit sum over the whole image, not just this chunk; the same value is repeated on
        // every packet of the batch.
        cmd.totalLengthChecksum = FirmwareUpdateCommand.calculateChecksumForData(aprom_data, true);
        queue.add(cmd);

        // With this increment and the ones at both ends of the loop, packet numbers run p, p+2,
        // p+4 and so on: for p = 1, the numbers are 1, then 3, 5, 7.
        localPacketNumber++;

        int currentLocation = kFirmwareAPRomFirstChunkSize;

        // Extended packets carry only the bytes past the first chunk; a shorter image needs none.
        while (currentLocation < aprom_size)
        {
            localPacketNumber++;

            // The last chunk takes whatever remains: 376 bytes leave 256 after the first chunk,
            // split as 128 and 128.
            int packetSize = aprom_size - currentLocation > kFirmwareAPRomExtraChunkSize ? kFirmwareAPRomExtraChunkSize : aprom_size - currentLocation;

            ByteArrayBuffer chunkBuffer = new ByteArrayBuffer(packetSize);
            chunkBuffer.append(aprom_data, currentLocation, packetSize);

            byte[] packetData = chunkBuffer.toByteArray();

            currentLocation += packetSize;

            cmd = FirmwareUpdateExtendedCommand.extendedCommandWithValue(
                    kISPCmdValue.kISPCmd_ExtendedPacket,
                    kISPCmdValue.kISPCmd_UpdateAprom,
                    localPacketNumber,
                    packetData);
            cmd.totalLengthChecksum = FirmwareUpdateCommand.calculateChecksumForData(aprom_data, true);

            queue.add(cmd);

            // The first extended packet gets 2, counting the first packet as 1.
            packetCount++;
            ((FirmwareUpdateExtendedCommand) cmd).packetCount = packetCount;

            localPacketNumber++;
        }

        return queue;
    }

    /**
     * Same split as the APROM builder, but with no 64 KiB cap and with UpdateDataFlash codes. No
     * increment follows the first packet, so numbers run p, p+1, p+3, p+5.
     */
    public static ArrayList<FirmwareUpdateCommand> updateFlashDataCommandArrayWithData(byte[] dataflash_data, int packetNumber, int startAddress)
    {
        ArrayList<FirmwareUpdateCommand> queue = new ArrayList<FirmwareUpdateCommand>();

        int dataflash_size = dataflash_data.length;
        int localPacketNumber = packetNumber;

        int packetCount = 1;

        int packetSize = 0;

        int firstChunkLength = 0;
        if (dataflash_size > kFirmwareAPRomFirstChunkSize)
            firstChunkLength = kFirmwareAPRomFirstChunkSize;
        else
            firstChunkLength = dataflash_size;

        ByteArrayBuffer firstChunkDataBuffer = new ByteArrayBuffer(kFirmwareAPRomFirstChunkSize);
        if (dataflash_size > kFirmwareAPRomFirstChunkSize)
            firstChunkDataBuffer.append(dataflash_data, 0, firstChunkLength);
        else
            firstChunkDataBuffer.append(dataflash_data, 0, dataflash_size);

        FirmwareUpdateCommand cmd = FirmwareUpdateCommand.commandWithValue(
                kISPCmdValue.kISPCmd_UpdateDataFlash,
                packetNumber,
                startAddress,
                dataflash_size,
                firstChunkDataBuffer.toByteArray());
        cmd.totalLengthChecksum = FirmwareUpdateCommand.calculateChecksumForData(dataflash_data, true);
        queue.add(cmd);

        // Starts past the first 120 bytes even when the data is shorter, in which case the loop
        // does not run and the queue holds one packet.
        int currentLocation = kFirmwareAPRomFirstChunkSize;

        while (currentLocation < dataflash_size)
        {
            localPacketNumber++;

            packetSize = dataflash_size - currentLocation > kFirmwareAPRomExtraChunkSize ? kFirmwareAPRomExtraChunkSize : dataflash_size - currentLocation;

            ByteArrayBuffer chunkBuffer = new ByteArrayBuffer(packetSize);
            chunkBuffer.append(dataflash_data, currentLocation, packetSize);

            byte[] packetData = chunkBuffer.toByteArray();

            currentLocation += packetSize;

            cmd = FirmwareUpdateExtendedCommand.extendedCommandWithValue(
                    kISPCmdValue.kISPCmd_ExtendedPacket,
                    kISPCmdValue.kISPCmd_UpdateDataFlash,
                    localPacketNumber,
                    packetData);

            cmd.totalLengthChecksum = FirmwareUpdateCommand.calculateChecksumForData(dataflash_data, true);

            // packetCount is set before the add, but the list holds the same object, so the order
            // does not change the result.
            packetCount++;
            ((FirmwareUpdateExtendedCommand) cmd).packetCount = packetCount;

            queue.add(cmd);

            localPacketNumber++;
        }

        return queue;
    }

    /**
     * Every instance of this subclass reports true, whatever its cmdValue.
     */
    @Override
    public boolean isExtendedCommand()
    {
        return true;
    }
}
