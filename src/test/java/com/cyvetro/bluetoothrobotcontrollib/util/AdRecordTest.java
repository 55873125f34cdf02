/*
 * Checks that AdRecord.parseScanRecord splits a scan record into its length, type and data
 * structures, stops at the zero padding, drops a structure cut short by the end of the array, and
 * gives an empty list for null.
 */
package com.cyvetro.bluetoothrobotcontrollib.util;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AdRecordTest {

    @Test
    public void splitsStructuresAndStopsAtThePadding() {
        byte[] scanRecord = {2, 0x01, 0x06, 3, 0x09, 'a', 'b', 4, (byte) 0xFF, 0x00, 0x05, 0x3A, 0, 0, 0};
        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
        assertEquals(3, records.size());
        assertEquals(1, records.get(0).getType());
        assertArrayEquals(new byte[]{0x06}, records.get(0).getmData());
        assertArrayEquals(new byte[]{'a', 'b'}, records.get(1).getmData());
        // Manufacturer data has type 0xFF, which reads back as the signed byte -1.
        assertEquals(-1, records.get(2).getType());
        assertArrayEquals(new byte[]{4, (byte) 0xFF, 0x00, 0x05, 0x3A}, AdRecord.getRawData(records.get(2)));
    }

    @Test
    public void dropsAStructureThatRunsPastTheEnd() {
        // The second structure claims 9 bytes but only 2 follow, so only the flags record is
        // returned.
        List<AdRecord> records = AdRecord.parseScanRecord(new byte[]{2, 0x01, 0x05, 9, (byte) 0xFF, 0x01});
        assertEquals(1, records.size());
        assertEquals(0, AdRecord.parseScanRecord(null).size());
    }
}
