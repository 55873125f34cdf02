/*
 * Drives BRNuvotonBootloaderService against a StandInRobot whose write handlers act as the
 * bootloader: a header on ff03 opens a cache, packets on ff09 fill it, a write to ff07 moves it to
 * the chip, ff02 restarts into a mode, and ff01 holds the current mode. Setup connects a
 * LumiRobot, finds the ff00 service and logs every property change as "name value" in events, and
 * the tests compare that list in order. Blocking _im calls run on a worker thread through offMain,
 * while idleUntil pumps the main looper that carries the robot's replies.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader;

import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonBootloaderMode;
import com.cyvetro.bluetoothrobotcontrollib.lumi.LumiRobot;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInRobot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BRNuvotonBootloaderServiceTest {
    private StandInRobot standIn;
    private BRNuvotonBootloaderService service;
    private final List<String> events = new ArrayList<String>();
    /**
     * Bytes received on ff09 since the last header; after a clean transfer it must equal the
     * firmware that was sent.
     */
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
    /**
     * size and checksum come from the latest ff03 header and are judged by the ff09 handler.
     */
    private int size;
    private int checksum;
    /**
     * When set, the ff09 handler flips the lowest bit of the first byte in its copy, so the sum
     * misses the checksum by one and the reply is BadChecksum.
     */
    private boolean corrupt;

    /**
     * Adds bytes as unsigned values: (byte) 200 is -56 in Java, and & 0xFF turns it back into 200.
     */
    private static int sum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    @Before
    public void connectToALumiInDFUMode() {
        // Bluetooth is switched on and BluetoothLeService is created and started before any robot
        // is built or connected.
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        standIn = new StandInRobot("00:11:22:33:44:77", "LUMI", 59).withRobotServices();
        // The ff00 service gets every bootloader characteristic, including ff0a for progress,
        // which the last test leaves out.
        for (String characteristic : "ff01 ff02 ff03 ff04 ff05 ff07 ff08 ff09 ff0a".split(" ")) {
            standIn.addCharacteristic("ff00", characteristic);
        }
        // 2a23 gets a one-byte value; setup below counts the connection as done once bleSystemId
        // is set.
        standIn.setValue("2a23", (byte) 0x01);
        // ff01 starts in LDROM mode, which is what the first status read in the checksum test
        // returns.
        standIn.setValue("ff01", nuvotonBootloaderMode.kNuvotonBootloaderMode_LDROM.getValue());
        // The bootloader: a header (size, checksum) opens its cache, each packet asks for the
        // next until the size is reached, then the sum decides DataOK (3) or BadChecksum (4).
        standIn.onWrite("ff03", (robot, c, value) -> {
            // The header is little-endian: bytes 0 to 3 hold the size and 4 to 7 the checksum, and
            // the first test checks that byte 8 is 1.
            ByteBuffer header = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            size = header.getInt();
            checksum = header.getInt();
            // The reset makes every header start an empty cache, so a new transfer never appends
            // to an earlier one.
            cache.reset();
            robot.notify("ff03", (byte) 0x01);
            robot.notify("ff05", (byte) 0x01);
        });
        standIn.onWrite("ff09", (robot, c, value) -> {
            cache.write(value, 0, value.length);
            byte[] data = cache.toByteArray();
            // Only the copy from toByteArray is altered, so cache keeps the bytes exactly as sent.
            data[0] ^= corrupt ? 1 : 0;
            // With 45 bytes sent as 20, 20 and 5, the replies are 2, 2 and then 3, or 4 when
            // corrupt; the second NextPacket reply adds no event to the expected list.
            robot.notify("ff05", (byte) (data.length < size ? 2 : sum(data) == checksum ? 3 : 4));
        });
        standIn.onWrite("ff07", (robot, c, value) -> {
            // Two progress notifications carry 50 and 100 as four bytes, low byte first, before
            // ff08 reports completion.
            robot.notify("ff0a", (byte) 50, (byte) 0, (byte) 0, (byte) 0);
            robot.notify("ff0a", (byte) 100, (byte) 0, (byte) 0, (byte) 0);
            robot.notify("ff08", (byte) 0x01);
        });
        standIn.onWrite("ff02", (robot, c, value) -> {
            // Storing the requested mode in ff01 makes the next readNuvotonChipStatus_im return
            // it.
            robot.setValue("ff01", value[0]);
            robot.notify("ff02", value[0]);
        });
        final LumiRobot robot = new LumiRobot(standIn.getDevice(), AdRecord.parseScanRecord(standIn.getScanRecord()), null);
        robot.connect();
        // Allows up to 5 s for connecting; the service lookup below needs the connected robot.
        idleUntil(() -> robot.bleSystemId != null, 5000);
        service = (BRNuvotonBootloaderService) robot.findService("0000ff00-0000-1000-8000-00805f9b34fb");
        service.addPropertyChangeListener(event -> events.add(event.getPropertyName() + " " + event.getNewValue()));
    }

    /**
     * Pumps the main looper and sleeps 10 ms each round so worker threads can progress. The
     * condition is checked only after a round, and a timeout returns quietly, leaving the caller's
     * assertions to fail.
     */
    private static void idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /**
     * Runs a blocking _im call on its own thread while the main looper delivers the replies.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        idleUntil(task::isDone, 12000);
        // Waits up to 12 s, longer than the roughly 10 s a missing status takes. get with zero
        // wait throws TimeoutException if the task is still running, and it wraps the call's own
        // exceptions in ExecutionException.
        return task.get(0, TimeUnit.SECONDS);
    }

    private byte[] firmware() throws Exception {
        // Forty-five bytes of (200 + 13 i) mod 256, e.g. 200, 213, 226, 239, 252 and then 9, so
        // many values pass 127 and test the unsigned sum.
        byte[] firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (200 + i * 13);
        }
        // Blocks until sendFirmwareDataToCache_im returns; the chip transfer and its events may
        // still follow, so callers wait on events.
        offMain(() -> {
            service.sendFirmwareDataToCache_im(firmware);
            return null;
        });
        return firmware;
    }

    @Test
    public void firmwareGoesToTheChipPacketByPacket() throws Exception {
        byte[] firmware = firmware();
        idleUntil(() -> events.contains("firmwareCompleteStatus kNuvotonFirmwareCompleteStatus_Success"), 3000);
        assertEquals(Arrays.asList("firmwareDataStatus kNuvotonFirmwareStatus_HeaderOK", "firmwareSentData 20",
                "firmwareDataStatus kNuvotonFirmwareStatus_NextPacket", "firmwareSentData 40", "firmwareSentData 45",
                "firmwareDataStatus kNuvotonFirmwareStatus_DataOK", "firmwareToChip 50", "firmwareToChip 100",
                "firmwareCompleteStatus kNuvotonFirmwareCompleteStatus_Success"), events);
        assertArrayEquals(firmware, cache.toByteArray());
        // Byte 8 is read from the first header written to ff03.
        assertEquals(1, standIn.writes("ff03").get(0)[8]);
        assertArrayEquals(new byte[]{0x01}, standIn.writes("ff07").get(0));
    }

    @Test
    public void badChecksumStopsBeforeTheChipAndStatusFollowsRestart() throws Exception {
        corrupt = true;
        firmware();
        idleUntil(() -> events.contains("firmwareDataStatus kNuvotonFirmwareStatus_BadChecksum"), 3000);
        // All three packets go out before the BadChecksum reply is judged, and nothing is written
        // to ff07.
        assertEquals(3, standIn.writes("ff09").size());
        assertTrue(standIn.writes("ff07").isEmpty());
        // stopTransfer must write [1] to ff04.
        service.stopTransfer();
        idleUntil(() -> !standIn.writes("ff04").isEmpty(), 1000);
        assertArrayEquals(new byte[]{0x01}, standIn.writes("ff04").get(0));

        assertEquals(nuvotonBootloaderMode.kNuvotonBootloaderMode_LDROM, offMain(service::readNuvotonChipStatus_im));
        // The restart goes through the ff02 handler, which rewrites ff01.
        service.restartNuvotonChipToMode(nuvotonBootloaderMode.kNuvotonBootloaderMode_APROM);
        assertEquals(nuvotonBootloaderMode.kNuvotonBootloaderMode_APROM, offMain(service::readNuvotonChipStatus_im));
        // a status that never comes is no status, after about 10 s
        standIn.setValue("ff01");
        assertNull(offMain(service::readNuvotonChipStatus_im));
    }

    @Test
    public void robotInDFUModeWithoutAProgressCharacteristicBecomesReady() {
        // Same as setup but without ff0a; the robot must still report lumiDeviceReady and expose
        // the bootloader service.
        StandInRobot partial = new StandInRobot("00:11:22:33:44:78", "LUMI", 59).withRobotServices();
        for (String characteristic : "ff01 ff02 ff03 ff04 ff05 ff07 ff08 ff09".split(" ")) {
            partial.addCharacteristic("ff00", characteristic);
        }
        final List<String> ready = new ArrayList<String>();
        LumiRobot robot = new LumiRobot(partial.getDevice(), AdRecord.parseScanRecord(partial.getScanRecord()), null);
        // The proxy records each callback's method name and returns null, which is enough for void
        // callbacks.
        robot.setCallbackInterface((LumiRobot.LUMIRobotInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LumiRobot.LUMIRobotInterface.class}, (proxy, method, args) -> {
                    ready.add(method.getName());
                    return null;
                }));
        robot.connect();
        idleUntil(() -> ready.contains("lumiDeviceReady"), 3000);
        assertTrue(ready.contains("lumiDeviceReady"));
        assertNotNull(robot.findService("0000ff00-0000-1000-8000-00805f9b34fb"));
    }
}
