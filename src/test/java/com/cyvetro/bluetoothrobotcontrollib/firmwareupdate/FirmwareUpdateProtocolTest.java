/*
 * Runs whole firmware updates through FirmwareUpdateProtocol against a LumiRobot connected to a
 * StandInRobot. Every value the robot writes to ffe9 goes to bootloader, which logs each command
 * value in commands, rebuilds the flashed image and answers on ffe4. The fields errorOn, badAckOn,
 * rubbishOn and silent each make it fail at one chosen command. The tests compare the command
 * sequence, the progress steps and the single success or failure callback. They also check that a
 * status notification reaches the robot's own callback once the protocol has finished.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.kModuleParameterUARTBaudRateValues;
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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInRobot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateProtocolTest {
    private StandInRobot standIn;
    private FirmwareUpdateProtocol protocol;
    private final List<Integer> commands = new ArrayList<Integer>();
    private final List<Integer> progress = new ArrayList<Integer>();
    /**
     * Polled by idleUntil to tell when an update has ended; each update adds one entry.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object> statuses = new ArrayList<Object>();
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageSize;
    /**
     * Command values on which the bootloader misbehaves; -1 matches none of the commands these
     * tests send, so the fault is off.
     */
    private int errorOn = -1;
    private int badAckOn = -1;
    private int rubbishOn = -1;
    private boolean silent;

    @Before
    public void connectToTheRobot() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        standIn = new StandInRobot("00:11:22:33:44:66", "LUMI", 58).withRobotServices();
        standIn.addCharacteristic("ff90", "ff93");
        standIn.setValue("2a23", (byte) 0x01);
        standIn.onWrite("ffe9", this::bootloader);
        final LumiRobot robot = new LumiRobot(standIn.getDevice(), AdRecord.parseScanRecord(standIn.getScanRecord()), null);
        // Records only the status argument of lumiDidReceiveQuadcopterStatus, so the tests can see
        // ordinary replies reaching the robot after an update.
        robot.setCallbackInterface((LumiRobot.LUMIRobotInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LumiRobot.LUMIRobotInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lumiDidReceiveQuadcopterStatus")) {
                        statuses.add(args[1]);
                    }
                    return null;
                }));
        robot.connect();
        // Waits up to 5 s for the system id from 2a23 to be read, so the protocol is built on a
        // connected robot.
        idleUntil(() -> robot.bleSystemId != null, 5000);
        protocol = new FirmwareUpdateProtocol(robot);
    }

    /**
     * Unsigned byte sum, used for both reply checksums and the image checksum; callers cut it to
     * 16 bits.
     */
    static int sum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /**
     * The bootloader: it reassembles the base64 text of a command, keeps the APROM image it is
     * sent, and acknowledges each command with its packet number + 1 and its checksum, or with
     * the error number 0xFFFF when a sync or checksum command disagrees with what it holds.
     */
    private void bootloader(StandInRobot robot, BluetoothGattCharacteristic characteristic, byte[] value) {
        text.write(value, 0, value.length);
        // A 136-byte command is 184 base64 characters and may arrive over several writes, so
        // nothing is parsed until a whole one is buffered.
        if (text.size() < 184) {
            return;
        }
        byte[] raw = Base64.getDecoder().decode(text.toByteArray());
        // Clearing here keeps the next command's text from being appended to this one.
        text.reset();
        ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Four little-endian ints: the command value, the packet number, and two parameters whose
        // meaning depends on the command.
        int cmd = in.getInt(), number = in.getInt(), first = in.getInt(), second = in.getInt();
        commands.add(cmd);
        if (silent) {
            return;
        }
        // 0xA0 opens the image: its second parameter is the length, and the first 120 data bytes
        // start at offset 16; Math.min keeps a shorter image, like the 100-byte one, free of
        // padding.
        if (cmd == 0xA0) {
            imageSize = second;
            image.reset();
            image.write(raw, 16, Math.min(120, imageSize));
        } else if (cmd == 0x00) {
            // Extended packets carry 128 bytes from offset 8, capped at what remains so padding is
            // dropped: for 300 bytes that is 120, 128, then 52.
            image.write(raw, 8, Math.min(128, imageSize - image.size()));
        }
        // 0xA4 fails when its first parameter differs from its packet number, and 0xC9 fails when
        // its length or 16-bit sum differs from the image rebuilt so far.
        boolean error = cmd == errorOn || (cmd == 0xA4 && first != number)
                || (cmd == 0xC9 && (first != imageSize || second != (sum(image.toByteArray()) & 0xFFFF)));
        if (cmd == rubbishOn) {
            robot.notify("ffe4", "AAAAAAAAAAAAAA==".getBytes());
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // A good reply echoes packet number + 1 and the command's byte sum, cut to 16 bits by the
        // short cast; an error puts 0xFFFF in place of the number, and badAckOn adds 1 to the sum.
        out.putShort((short) (error ? 0xFFFF : number + 1)).putShort((short) (sum(raw) + (cmd == badAckOn ? 1 : 0)));
        // Bytes 4-7 carry device id 0x2140 for 0xB1 and zero otherwise, filling the 12 bytes a
        // FirmwareUpdateResponse needs.
        out.putInt(cmd == 0xB1 ? 0x2140 : 0);
        robot.notify("ffe4", Base64.getEncoder().encode(out.array()));
    }

    /**
     * Runs queued main-looper work and sleeps 10 ms between checks. It runs at least once and
     * returns at the deadline without failing, so the asserts that follow are what catch a
     * timeout.
     */
    static void idleUntil(BooleanSupplier done, long millis) {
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
     * Progress fractions are stored as whole percentages, so 0.85 becomes 85.
     */
    private void update(byte[] firmware) {
        protocol.updateFirmwareWithData(firmware, new Date(), (byte) 3, () -> results.add("success"),
                () -> results.add("failure"), value -> progress.add(Math.round(value * 100)));
    }

    @Test
    public void updateFlashesTheImageAndRunsAprom() {
        byte[] firmware = new byte[300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        update(firmware);
        idleUntil(() -> !results.isEmpty(), 5000);
        assertEquals(Arrays.asList("success"), results);
        // A 300-byte image travels as 0xA0 with 120 bytes, then two 0x00 packets of 128 and 52,
        // before the 0xC9 check.
        assertEquals(Arrays.asList(0xAE, 0xA4, 0xB1, 0xA2, 0xA6, 0xA0, 0x00, 0x00, 0xC9, 0xAE, 0xA4, 0xAB), commands);
        assertArrayEquals(firmware, image.toByteArray());
        assertEquals(Arrays.asList(5, 10, 15, 20, 60, 80, 85, 95, 100), progress);
        // the update is over: the robot's own replies reach its callbacks again
        standIn.notify("ffe4", (byte) 0x06, (byte) 0x02);
        assertEquals(Arrays.asList(2), statuses);
    }

    @Test
    public void imageThatFitsTheFirstPacketIsChecksummedAndRun() {
        byte[] firmware = new byte[100];
        Arrays.fill(firmware, (byte) 9);
        update(firmware);
        idleUntil(() -> !results.isEmpty(), 5000);
        assertEquals(Arrays.asList("success"), results);
        assertEquals(Arrays.asList(0xAE, 0xA4, 0xB1, 0xA2, 0xA6, 0xA0, 0xC9, 0xAE, 0xA4, 0xAB), commands);
        assertArrayEquals(firmware, image.toByteArray());
    }

    @Test
    public void silentBootloaderIsReconnectedThenTheUpdateFails() {
        silent = true;
        update(new byte[200]);
        // five connect watchdogs of 2 s
        idleUntil(() -> !results.isEmpty(), 12000);
        assertEquals(Arrays.asList("failure"), results);
        // Each connect attempt is recorded but never answered.
        assertEquals(Arrays.asList(0xAE, 0xAE, 0xAE, 0xAE, 0xAE), commands);
        standIn.notify("ffe4", (byte) 0x06, (byte) 0x02);
        assertEquals(Arrays.asList(2), statuses);
    }

    @Test
    public void errorReplyWrongAckChecksumOrRubbishReplyFailsTheUpdate() {
        errorOn = 0xB1;
        update(new byte[200]);
        idleUntil(() -> !results.isEmpty(), 5000);
        errorOn = -1;
        badAckOn = 0xA2;
        update(new byte[200]);
        idleUntil(() -> results.size() > 1, 5000);
        badAckOn = -1;
        rubbishOn = 0xA2;
        update(new byte[200]);
        idleUntil(() -> results.size() > 2, 5000);
        // The extra 50 ms lets any command sent after a failure show up before commands is
        // checked.
        idleUntil(() -> false, 50);
        assertEquals(Arrays.asList("failure", "failure", "failure"), results);
        // Each run stops at the command its fault targets (0xB1 error, 0xA2 wrong ack checksum,
        // 0xA2 rubbish); a correct packet number alone is not accepted.
        assertEquals(Arrays.asList(0xAE, 0xA4, 0xB1, 0xAE, 0xA4, 0xB1, 0xA2, 0xAE, 0xA4, 0xB1, 0xA2), commands);
    }

    @Test
    public void cancelledUpdateSendsNothingMore() {
        update(new byte[200]);
        protocol.cancelFirmwareUpdate();
        // longer than the 2 s watchdog of the connect command
        idleUntil(() -> false, 2300);
        assertEquals(Arrays.asList(0xAE), commands);
        assertTrue(results.isEmpty() && progress.isEmpty());
    }

    @Test
    public void baudRateSwitchesOnceAcknowledged() {
        badAckOn = 0xFE;
        protocol.setBaudRate(kModuleParameterUARTBaudRateValues.kModuleParameterUARTBaudRate115200, () -> { });
        idleUntil(() -> false, 50);
        // With a wrong ack checksum on 0xFE, nothing is written to ff93.
        assertTrue(standIn.writes("ff93").isEmpty());
        badAckOn = -1;
        protocol.setBaudRate(kModuleParameterUARTBaudRateValues.kModuleParameterUARTBaudRate115200, () -> { });
        idleUntil(() -> !standIn.writes("ff93").isEmpty(), 2000);
        assertEquals(Arrays.asList(0xFE, 0xFE), commands);
        // Once 0xFE is acknowledged, ff93 gets one write of 4 for the 115200 setting.
        assertArrayEquals(new byte[]{4}, standIn.writes("ff93").get(0));
        standIn.notify("ffe4", (byte) 0x06, (byte) 0x02);
        assertEquals(Arrays.asList(2), statuses);
    }
}
