/*
 * Checks RobotCommand's byte framing both ways: create puts the command byte first and the data
 * after it, commandWithData splits received bytes back into a command byte and a data list, and
 * byteArrayToHexString writes each byte as two upper-case hex digits.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RobotCommandTest {

    @Test
    public void sendsTheCommandByteThenTheData() {
        // (byte) -60 is stored in two's complement as 0xC4, which is what the expected array
        // holds.
        RobotCommand command = RobotCommand.create((byte) 0x20, (byte) -60, (byte) 0x00, (byte) 0x7F);
        assertArrayEquals(new byte[]{0x20, (byte) 0xC4, 0x00, 0x7F}, command.getCommandData());
        assertArrayEquals(new byte[]{0x04}, RobotCommand.create((byte) 0x04).getCommandData());
    }

    @Test
    public void readsReceivedBytesBackIntoCommandAndData() {
        RobotCommand command = RobotCommand.commandWithData(new byte[]{(byte) 0xFB, 0x01, (byte) 0x80});
        assertEquals((byte) 0xFB, command.getCmdByte());
        assertEquals(Arrays.asList((byte) 0x01, (byte) 0x80), command.getDataArray());
        assertEquals(0, RobotCommand.commandWithData(new byte[]{0x37}).getDataArray().size());
        // An empty array yields no command at all, only null.
        assertNull(RobotCommand.commandWithData(new byte[0]));
    }

    @Test
    public void hexStringHasTwoDigitsABytePadded() {
        assertEquals("00FF0A", RobotCommand.byteArrayToHexString(new byte[]{0x00, (byte) 0xFF, 0x0A}));
    }
}
