/*
 * Models a robot message as one command byte plus a list of data bytes. The message can be built
 * from separate bytes with create, or parsed from a received frame with commandWithData.
 * getCommandData turns it back into the frame to send, and the hex helpers format bytes for logs.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One command to or from a robot: a command byte followed by its data bytes.
 */
public class RobotCommand {
    private byte cmdByte;
    /**
     * getDataArray hands out this list itself, so changes made through it show up in later
     * getCommandData calls.
     */
    private ArrayList<Byte> dataArray;

    private RobotCommand(byte cmdByte, ArrayList<Byte> dataArray) {
        this.cmdByte = cmdByte;
        this.dataArray = dataArray;
    }

    public static RobotCommand create(byte cmd, byte... data) {
        ArrayList<Byte> dataArray = new ArrayList<Byte>();
        for (byte b : data) {
            dataArray.add(b);
        }
        return new RobotCommand(cmd, dataArray);
    }

    /**
     * Reads a command from received bytes: the first byte is the command, the rest its data.
     * Returns null for no bytes.
     */
    public static RobotCommand commandWithData(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // A one-byte frame yields an empty data list. For example, {0x1A, 0x02} gives command 0x1A
        // with data [0x02].
        return create(data[0], Arrays.copyOfRange(data, 1, data.length));
    }

    public byte getCmdByte() {
        return cmdByte;
    }

    public ArrayList<Byte> getDataArray() {
        return dataArray;
    }

    /**
     * The bytes sent to the robot: the command byte, then the data.
     */
    public byte[] getCommandData() {
        // The frame has one byte more than the data. For example, create(0x07, 0x01, 0x3C) gives
        // {0x07, 0x01, 0x3C}.
        byte[] bytes = new byte[dataArray.size() + 1];
        bytes[0] = cmdByte;
        for (int i = 0; i < dataArray.size(); i++) {
            bytes[i + 1] = dataArray.get(i);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so 0xAB becomes "AB" rather than
            // a sign-extended form.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public String description() {
        // substring(2) drops the command byte's two hex digits, leaving only the data; with no
        // data the data part is empty.
        return "RobotCommand cmd: " + byteArrayToHexString(new byte[]{cmdByte})
                + " data: " + byteArrayToHexString(getCommandData()).substring(2);
    }
}
