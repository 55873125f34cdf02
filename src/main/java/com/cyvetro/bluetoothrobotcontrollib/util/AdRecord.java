/*
 * Splits a BLE scan record into its length-type-data structures, and can rebuild the raw bytes of
 * one structure. parseScanRecord walks the record from the start, jumping from one length byte to
 * the next. Each AdRecord keeps its length, signed type and a copy of its data.
 */
package com.cyvetro.bluetoothrobotcontrollib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One advertising data structure of a scan record: a length byte, a type byte and the data.
 * The type is kept as a signed byte, so manufacturer specific data (0xFF) reads as -1.
 */
public class AdRecord {
    private int mLength;
    private int mType;
    private byte[] mData;

    public AdRecord(int length, int type, byte[] data) {
        mLength = length;
        mType = type;
        mData = data;
    }

    /**
     * Splits a scan record into its structures. Parsing stops at a zero length (the padding at
     * the end of a scan record) or at a structure that runs past the end of the record.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        if (scanRecord == null) {
            return records;
        }
        int index = 0;
        while (index < scanRecord.length) {
            // & 0xFF makes lengths from 128 to 255 positive instead of negative.
            int length = scanRecord[index] & 0xFF;
            // A structure spans index through index + length, so that last byte must exist. With a
            // 10-byte record, index 7 and length 3 give 10 >= 10, which stops the parse.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            byte type = scanRecord[index + 1];
            // Data starts after the type byte and ends at index + length inclusive; a length of 1
            // gives empty data.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
            records.add(new AdRecord(length, type, data));
            // Example: {0x02, 0x01, 0x06, ...} gives length 2, type 0x01 and data {0x06}, and the
            // next structure starts at index 3.
            index += length + 1;
        }
        return records;
    }

    public int getType() {
        return mType;
    }

    public byte[] getmData() {
        return mData;
    }

    /**
     * The structure as it stood in the scan record: length byte, type byte, then the data.
     */
    public static byte[] getRawData(AdRecord record) {
        byte[] raw = new byte[record.mData.length + 2];
        raw[0] = (byte) record.mLength;
        // Casting the stored signed type back restores the original byte, so -1 becomes 0xFF
        // again.
        raw[1] = (byte) record.mType;
        System.arraycopy(record.mData, 0, raw, 2, record.mData.length);
        return raw;
    }
}
