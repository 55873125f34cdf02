/*
 * Pins down the byte layout of bootloader commands and replies. A command is a fixed 136-byte
 * little-endian frame, sent as base64 text and carrying a sum of its bytes. An APROM image is
 * split into a first command and numbered extended packets, and every one of them carries the
 * image's 16-bit sum. A reply must decode to 12 bytes whose fields depend on the command it
 * answers; other input is flagged as rubbish.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand.kISPCmdValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateCommandTest {

    /**
     * Builds a reply as it arrives from the device: the ints are narrowed to bytes so values such
     * as 0xCD fit, then base64-encoded before parsing.
     */
    private static FirmwareUpdateResponse response(kISPCmdValue type, int... decoded) {
        byte[] bytes = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) {
            bytes[i] = (byte) decoded[i];
        }
        return FirmwareUpdateResponse.responseWithBase64EncodedData(Base64.getEncoder().encode(bytes), type);
    }

    @Test
    public void commandIs136LittleEndianBytesWithTheirSumInBase64() {
        FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_SyncPacketNumber, 0x0102, 0x0A0B0C0D, 0xFF);
        // Layout traced: bytes 0-3 hold the command value, 4-7 packet number 0x0102 as 2, 1, 0, 0,
        // 8-11 the first value low byte first, 12-15 the second value 0xFF, and zeros fill the
        // frame up to 136.
        byte[] expected = Arrays.copyOf(new byte[]{(byte) 0xA4, 0, 0, 0, 2, 1, 0, 0, 0x0D, 0x0C, 0x0B, 0x0A, (byte) 0xFF}, 136);
        assertArrayEquals(expected, command.rawData);
        // 136 bytes make 46 base64 groups of three (the last one short), so 46 × 4 = 184
        // characters.
        assertEquals(184, command.asciiBase64EncodedData.length);
        assertArrayEquals(expected, Base64.getDecoder().decode(command.asciiBase64EncodedData));
        // The checksum is the plain sum of all 136 unsigned bytes; the 3 is the packet number's
        // bytes, 2 + 1.
        assertEquals(0xA4 + 3 + 0x0D + 0x0C + 0x0B + 0x0A + 0xFF, command.commandChecksum);

        byte[] tooLong = new byte[130];
        Arrays.fill(tooLong, (byte) 0x80);
        // Only 128 data bytes fit after the 8-byte header, so 128 of the 130 bytes of 0x80 enter
        // both the frame and the checksum.
        FirmwareUpdateCommand cut = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_PlaySound, 1, tooLong);
        assertEquals(136, cut.rawData.length);
        assertEquals(0x4D + 1 + 128 * 0x80, cut.commandChecksum);
    }

    @Test
    public void apromImageSplitsIntoNumberedPacketsCarryingItsChecksum() {
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        int checksum = FirmwareUpdateProtocolTest.sum(image) & 0xFFFF;
        ArrayList<FirmwareUpdateCommand> queue = FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(image, 11, 0x100);
        assertEquals(3, queue.size());
        FirmwareUpdateCommand first = queue.get(0);
        assertEquals(kISPCmdValue.kISPCmd_UpdateAprom, first.cmdValue);
        assertEquals(11, first.packetNumber);
        // Bytes 8-15 of the first command carry 0x100 and the image length 300 (0x012C), both
        // little-endian; its data area starts at 16 and holds the first 120 image bytes.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 44, 1, 0, 0}, Arrays.copyOfRange(first.rawData, 8, 16));
        assertArrayEquals(Arrays.copyOf(image, 120), Arrays.copyOfRange(first.rawData, 16, 136));
        int[] numbers = {11, 13, 15};
        // Each extended packet carries 128 bytes from offset 8: image bytes 120-247, then 248-299
        // zero-padded to 128.
        int[][] chunks = {{}, {120, 248}, {248, 300}};
        for (int i = 1; i < 3; i++) {
            FirmwareUpdateExtendedCommand packet = (FirmwareUpdateExtendedCommand) queue.get(i);
            assertEquals(kISPCmdValue.kISPCmd_ExtendedPacket, packet.cmdValue);
            assertEquals(kISPCmdValue.kISPCmd_UpdateAprom, packet.parentCommand);
            // Packet numbers rise by two from the first command's 11, and packetCount is the
            // packet's 1-based position in the queue.
            assertEquals(numbers[i], packet.packetNumber);
            assertEquals(i + 1, packet.packetCount);
            assertEquals(checksum, packet.totalLengthChecksum);
            assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(image, chunks[i][0], chunks[i][1]), 128),
                    Arrays.copyOfRange(packet.rawData, 8, 136));
        }
        assertEquals(checksum, first.totalLengthChecksum);
        // an image past 64 KiB is cut to 64 KiB: 120 bytes, 511 packets of 128 and one of 8
        assertEquals(513, FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(new byte[65537], 1, 0).size());
        // data that fits the first command needs no extended packet
        assertEquals(1, FirmwareUpdateExtendedCommand.updateFlashDataCommandArrayWithData(new byte[50], 1, 0).size());
    }

    @Test
    public void responseReadsLittleEndianFieldsAndRejectsOtherSizes() {
        FirmwareUpdateResponse id = response(kISPCmdValue.kISPCmd_GetDeviceId, 0x34, 0x12, 0xCD, 0xAB, 0x40, 0x21, 0, 0, 0, 0, 0, 0);
        assertFalse(id.isRubbishData);
        // Bytes 0-1 are the packet number and 2-3 the ack checksum, both little-endian; for
        // GetDeviceId, bytes 4-5 hold the device id.
        assertEquals(0x1234, id.packetNumber);
        assertEquals(0xABCD, id.ackChecksum);
        assertEquals(0x2140, id.deviceId);
        FirmwareUpdateResponse config = response(kISPCmdValue.kISPCmd_ReadConfig, 2, 0, 0, 1, 0x7F, 0xFF, 0xFF, 0xFF, 0, 0xF0, 1, 0);
        // For ReadConfig, bytes 4-7 and 8-11 are read as two little-endian ints.
        assertEquals(0xFFFFFF7F, config.config0);
        assertEquals(0x0001F000, config.config1);
        FirmwareUpdateResponse version = response(kISPCmdValue.kISPCmd_GetFirmwareVersion, 2, 0, 0, 1, 23, 4, 30, 7, 0, 0, 0, 0);
        assertArrayEquals(new byte[]{23, 4, 30, 7}, new byte[]{version.firmwareDateYear, version.firmwareDateMonth,
                version.firmwareDateDay, version.firmwareVerRevision});

        // A null payload, fifteen decoded bytes, and text with a character outside the base64
        // alphabet each still yield a response object, flagged as rubbish.
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData(null, kISPCmdValue.kISPCmd_Connect).isRubbishData);
        assertTrue(response(kISPCmdValue.kISPCmd_Connect, new int[15]).isRubbishData);
        // 16 characters that decode to 10 bytes
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData("AAAAAAAAAAAAAA==".getBytes(), kISPCmdValue.kISPCmd_Connect).isRubbishData);
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData("AAAA*AAAAAAAAAAA".getBytes(), kISPCmdValue.kISPCmd_Connect).isRubbishData);
    }
}
