/*
 * Checks the SnapPets robot end to end against StandInRobot peripherals: SnapPetsFinder's scan
 * filtering and its list of found and connected robots, then the photo, settings, security, module
 * info and module settings services. Each test builds a robot with five services, connects it,
 * registers write handlers that answer like the device, and runs steps through expect. A dynamic
 * proxy records every SnapPetsInterfaces callback as a string, so expect can compare the exact
 * callbacks a step produced, in order. Everything runs on the main looper, so idle alone delivers
 * the replies.
 */
package com.cyvetro.bluetoothrobotcontrollib.snappets;

import android.content.Intent;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleInfoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsModuleSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsPhotoService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSecurityService;
import com.cyvetro.bluetoothrobotcontrollib.services.snappets.BRSnapPetsSettingsService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInRobot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnapPetsTest {
    /**
     * Callback names with "snapPetsDevice" stripped, used as expected entries for settings, module
     * info and security replies.
     */
    private static final String S = "DidReceiveSettings", M = "DidReceiveBRModuleParameters", SEC = "DidReceiveSecurity";
    /**
     * Filled by the recorder proxy and cleared by expect before each step.
     */
    private final List<String> calls = new ArrayList<String>();
    private StandInRobot standIn;
    private SnapPets robot;

    @Before
    public void startLibrary() {
        StandInRobot.bluetoothOn();
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
    }

    /**
     * Disconnects after each test that left a robot; the scan test sets robot to null because it
     * has already disconnected.
     */
    @After
    public void disconnect() {
        if (robot != null) {
            robot.disconnect();
            idle();
        }
    }

    /**
     * Runs the main looper's pending tasks without sleeping; no test here blocks another thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Truncates each int to a byte, e.g. 0x80 becomes -128 and 200 becomes -56.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A stand-in SnapPets with the characteristics of its five services. */
    private static StandInRobot snapPets(String address, String name, int... manufacturerData) {
        // In each string the first UUID names a service and the rest are its characteristics.
        StandInRobot s = new StandInRobot(address, name, StandInRobot.scanRecord(6, name, manufacturerData));
        for (String service : new String[]{"ff00 ff01 ff02 ff03 ff04 ff05 ff06 ff07 ff08 ff09 ff0a ff0b",
                "ff10 ff14 ff15 ff16 ff17 ff19 ff1b ff1c ff1d ff1f", "ff20 ff21 ff22 ff23 ff24", "ff30 ff31",
                "ff90 ff91 ff96 ff98 ff9b"}) {
            String[] uuids = service.split(" ");
            for (int i = 1; i < uuids.length; i++) {
                s.addCharacteristic(uuids[0], uuids[i]);
            }
        }
        return s;
    }

    /** Records each callback as its name (less "snapPetsDevice") and its arguments. */
    private SnapPetsInterfaces recorder() {
        return (SnapPetsInterfaces) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SnapPetsInterfaces.class},
                (proxy, method, args) -> {
                    // Arguments follow the name: byte arrays via Arrays.toString, ByteBuffers as
                    // "buffer" plus their whole backing array, the robot as "robot", and anything
                    // else via toString, e.g. "Disconnected robot true".
                    StringBuilder call = new StringBuilder(method.getName().replace("snapPetsDevice", ""));
                    // A call with no arguments gets null for args, so it is replaced by an empty
                    // array.
                    for (Object a : (args == null) ? new Object[0] : args) {
                        call.append(' ').append(a instanceof byte[] ? Arrays.toString((byte[]) a)
                                : a instanceof ByteBuffer ? "buffer " + Arrays.toString(((ByteBuffer) a).array())
                                : a == robot ? "robot" : a);
                    }
                    calls.add(call.toString());
                    return null;
                });
    }

    private void connect(String address) {
        // Advertises the same manufacturer data that the scan test accepts.
        standIn = snapPets(address, "SnapPets", 0, 2, 12);
        robot = new SnapPets(standIn.getDevice(), AdRecord.parseScanRecord(standIn.getScanRecord()), null);
        robot.setCallbackInterface(recorder());
        robot.connect();
        idle();
    }

    private void echo(String uuids) {
        for (final String c : uuids.split(" ")) {
            // Each write comes back as a notification of the same bytes on the same
            // characteristic, so a write method gets the same callback as a read.
            standIn.onWrite(c, (r, characteristic, value) -> r.notify(c, value));
        }
    }

    private void n(String characteristic, int... values) {
        standIn.notify(characteristic, b(values));
    }

    private byte[] last(String characteristic) {
        List<byte[]> writes = standIn.writes(characteristic);
        // Throws if the characteristic was never written.
        return writes.get(writes.size() - 1);
    }

    /** Runs the step, lets the replies come in and checks the callbacks it gave. */
    private void expect(Runnable step, String... expected) {
        // Clearing first keeps earlier callbacks out; an empty expected list means the step must
        // produce no callback at all.
        calls.clear();
        step.run();
        idle();
        assertEquals(Arrays.asList(expected), calls);
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        // Collects every broadcast the application has sent in this test and keeps those with the
        // given action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void scanFindsSnapPetsByProductIdAndNameAndKeepsConnectedOnes() {
        SnapPetsFinder finder = SnapPetsFinder.getInstance();
        finder.setScanOptionsFlagMask(SnapPetsFinder.RPFScanOptionMask_FilterByProductId | SnapPetsFinder.RPFScanOptionMask_FilterByDeviceName);
        StandInRobot pets = snapPets("5A:00:00:00:00:01", "SnapPets", 0, 2, 12);
        StandInRobot lumi = snapPets("5A:00:00:00:00:02", "SnapPets", 0, 2, 58);
        StandInRobot cam = snapPets("5A:00:00:00:00:03", "Camera", 0, 2, 12);
        finder.scanForSnapPetsRobotsForDuration(5);
        for (StandInRobot s : new StandInRobot[]{pets, lumi, cam, pets}) {
            s.advertise(-50);
        }
        List<Intent> found = broadcasts(SnapPetsFinder.SnapPetsFinder_SnapPetsFound);
        assertEquals(1, found.size());
        assertEquals(pets.getDevice(), found.get(0).getParcelableExtra("BluetoothDevice"));
        robot = finder.findSnapPetsRobot(pets.getDevice());
        // Color and product id come from the manufacturer data that pets advertised.
        assertEquals(SnapPetsCommandValues.kSnapPetsColorPink, robot.getColorID());
        assertEquals("12", robot.getProductID());
        assertNull(finder.findSnapPetsRobot(lumi.getDevice()));
        assertNull(finder.findSnapPetsRobot(cam.getDevice()));

        // Advancing the clock by the 5 s scan duration ends the scan, which sends one stopped
        // broadcast and removes the scan callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, broadcasts(SnapPetsFinder.SnapPetsFinder_BluetoothStoppedScanning).size());
        assertTrue(shadowOf(StandInRobot.adapter()).getLeScanCallbacks().isEmpty());

        robot.setCallbackInterface(recorder());
        expect(robot::connect, "Connected robot", "Ready robot");
        assertSame(robot, finder.firstConnectedSnapPets());
        // Clearing the list keeps a connected robot, and once the robot is disconnected the next
        // clear drops it; each clear sends one broadcast.
        finder.clearFoundSnapPetsRobotList();
        assertSame(robot, finder.findSnapPetsRobot(pets.getDevice()));
        expect(robot::disconnect, "Disconnected robot true");
        assertNull(finder.firstConnectedSnapPets());
        finder.clearFoundSnapPetsRobotList();
        assertNull(finder.findSnapPetsRobot(pets.getDevice()));
        assertEquals(2, broadcasts(SnapPetsFinder.SnapPetsFinder_SnapPetsListCleared).size());
        // Already disconnected, so @After skips it.
        robot = null;
    }

    @Test
    public void photosAreTakenListedFetchedAndDeleted() {
        connect("5A:00:00:00:00:10");
        final BRSnapPetsPhotoService photos = (BRSnapPetsPhotoService) robot.findService(SnapPetsConstants.kSnapPetsPhotoServiceUUID);
        // ff04 holds the photo count that readListPhotos reports.
        standIn.setValue("ff04", b(3));
        standIn.onWrite("ff09", (r, c, v) -> n("ff09", 4));
        // Asking for photo 4 announces a length of 5 and sends it in chunks of 3 and 2. Any other
        // id announces 0, so getPhoto(5) gives only a length callback.
        standIn.onWrite("ff05", (r, c, v) -> {
            if (v[0] == 4) {
                // The length is four bytes, most significant first: 0, 0, 0, 5 reads as 5.
                n("ff05", 0, 0, 0, 5);
                n("ff06", 1, 2, 3);
                n("ff06", 4, 5);
            } else {
                n("ff05", 0, 0, 0, 0);
            }
        });
        echo("ff07");

        // takePhotoAndSendNow must produce no callback, while saving to flash gets the ff09 reply
        // 4.
        expect(photos::takePhotoAndSendNow);
        expect(photos::takePhotoAndSaveToFlash, "DidTakenPhoto 4");
        expect(photos::readListPhotos, "DidListPhotos 3");
        photos.turnPhotoBlobNotificationOn(true);
        expect(() -> photos.getPhoto(4), "DidReceivePhotoLength 5", "DidReceivePhotoPartialBytes [1, 2, 3]",
                "DidReceivePhotoPartialBytes [4, 5]", "DidReceivePhoto buffer [1, 2, 3, 4, 5]", "DidReceivePhotoInByteArray [1, 2, 3, 4, 5]");
        assertTrue(standIn.notificationsEnabled("ff05") && standIn.notificationsEnabled("ff06"));
        expect(() -> photos.getPhoto(5), "DidReceivePhotoLength 0");
        expect(() -> photos.deletePhoto(4), "DidDeletedPhoto 4");
        photos.deleteAllPhoto();
        photos.stopTransfer();
        // Last bytes written to ff0a, ff09, ff05, ff07, ff08 and ff0b, checked together in one
        // string.
        assertEquals("[1, 100] [0] [5, 5] [4] [0] [0]", Arrays.toString(last("ff0a")) + " " + Arrays.toString(last("ff09")) + " "
                + Arrays.toString(last("ff05")) + " " + Arrays.toString(last("ff07")) + " " + Arrays.toString(last("ff08")) + " "
                + Arrays.toString(last("ff0b")));

        photos.turnButtonPressedNotificationOn(true);
        photos.turnNewPhotoNotificationOn(true);
        photos.turnPhotoFullNotificationOn(true);
        idle();
        assertTrue(standIn.notificationsEnabled("ff01") && standIn.notificationsEnabled("ff02") && standIn.notificationsEnabled("ff03"));
        expect(() -> {
            n("ff01", 2);
            n("ff02", 6);
            n("ff03");
        }, "DidButtonPressedNotification 2", "DidNewPhotoNotification 6", "DidPhotoFullNotification");
    }

    @Test
    public void photoReassemblyKeepsToTheAnnouncedLength() {
        connect("5A:00:00:00:00:11");
        final BRSnapPetsPhotoService photos = (BRSnapPetsPhotoService) robot.findService(SnapPetsConstants.kSnapPetsPhotoServiceUUID);
        // c1, c2 and c3 total 20 + 20 + 5 = 45 bytes, the announced length, and photo is their
        // concatenation.
        final byte[] c1 = new byte[20], c2 = new byte[20], c3 = new byte[5], photo = new byte[45];
        Arrays.fill(c1, (byte) 1);
        Arrays.fill(c2, (byte) 2);
        Arrays.fill(c3, (byte) 3);
        System.arraycopy(c1, 0, photo, 0, 20);
        System.arraycopy(c2, 0, photo, 20, 20);
        System.arraycopy(c3, 0, photo, 40, 5);
        // chunks without an open transfer and a negative length are dropped
        expect(() -> {
            n("ff06", 9);
            // 0x80 in the most significant byte makes the length negative.
            n("ff05", 0x80, 0, 0, 45);
            n("ff06", 9);
        });
        // a second length while a transfer is open is ignored; a chunk past the length is dropped whole
        expect(() -> {
            n("ff05", 0, 0, 0, 45);
            n("ff05", 0, 0, 0, 3);
            // 46 bytes would overrun the 45 announced.
            standIn.notify("ff06", new byte[46]);
            standIn.notify("ff06", c1);
        }, "DidReceivePhotoLength 45", "DidReceivePhotoPartialBytes " + Arrays.toString(c1));
        // stop closes the transfer; the next length starts a photo afresh
        photos.stopTransfer();
        expect(() -> {
            n("ff06", 9);
            n("ff05", 0, 0, 0, 45);
            standIn.notify("ff06", c1);
            standIn.notify("ff06", c2);
            standIn.notify("ff06", c3);
            // The 9 after a complete photo is dropped, because the transfer closed when the 45th
            // byte arrived.
            n("ff06", 9);
        }, "DidReceivePhotoLength 45", "DidReceivePhotoPartialBytes " + Arrays.toString(c1),
                "DidReceivePhotoPartialBytes " + Arrays.toString(c2), "DidReceivePhotoPartialBytes " + Arrays.toString(c3),
                "DidReceivePhoto buffer " + Arrays.toString(photo), "DidReceivePhotoInByteArray " + Arrays.toString(photo));
    }

    @Test
    public void settingsReadsWritesAndChargingReachTheCallbacks() {
        connect("5A:00:00:00:00:20");
        final BRSnapPetsSettingsService s = (BRSnapPetsSettingsService) robot.findService(SnapPetsConstants.kSnapPetsSettingsServiceUUID);
        // Each entry gives a characteristic and its initial bytes, which the reads report.
        String[] values = {"ff14 100 1", "ff15 1", "ff16 1", "ff17 1", "ff19 1", "ff1b 0", "ff1c 60", "ff1d 5 30", "ff1f 1"};
        for (String v : values) {
            String[] parts = v.split(" ");
            standIn.setValue(parts[0], b(Arrays.stream(parts, 1, parts.length).mapToInt(Integer::parseInt).toArray()));
        }
        echo("ff14 ff15 ff16 ff17 ff19 ff1b ff1c ff1d");

        expect(s::readLargeSizePhotoInfo, S);
        expect(s::readIsAppendPhotoHeaderEnabled, S);
        expect(s::readIsOverridePhotosOnFlashEnabled, S);
        expect(s::readShortPressed, S);
        expect(s::readIsLEDEnabled, S);
        expect(s::readActivationStatus, "DidReceiveProductActivationStatus 0");
        expect(s::readCMOSSensorFrequency, S);
        expect(s::readChargingStatus, S);
        // Reads and writes of the timeout setting both give two settings callbacks.
        expect(s::readTimeoutSetting, S, S);
        expect(() -> s.writeLargeSizePhotoInfo(SnapPetsCommandValues.kSnapPetsSetLargeSizePhotoInfoQVGA), S);
        expect(() -> s.writeIsAppendPhotoHeaderEnabled(false), S);
        expect(() -> s.writeIsOverridePhotosOnFlashEnabled(false), S);
        expect(() -> s.writeShortPressed(SnapPetsCommandValues.kSnapPetsSetShortPressBluetoothNotify), S);
        expect(() -> s.writeLEDEnabled(false), S);
        expect(() -> s.writeActivationStatus(SnapPetsCommandValues.kSnapPetsSetActivationStatusActivated), "DidReceiveProductActivationStatus 1");
        expect(() -> s.writeCMOSSensorFrequency(50), S);
        expect(() -> s.writeTimeoutSetting(10, 60), S, S);
        StringBuilder written = new StringBuilder();
        for (String c : "ff14 ff15 ff16 ff17 ff19 ff1b ff1c ff1d".split(" ")) {
            written.append(Arrays.toString(last(c)));
        }
        // ff14 is written as two bytes and the timeout as [10, 60]; every other setting is a
        // single byte.
        assertEquals("[100, 2][0][0][2][0][1][50][10, 60]", written.toString());

        s.turnChargingStatusOn(true);
        idle();
        assertTrue(standIn.notificationsEnabled("ff1f"));
        // Charging changes arrive as ff1f notifications once they are turned on.
        expect(() -> n("ff1f", SnapPetsCommandValues.kSnapPetsSetChargingStatusBatteryFull), S);
    }

    @Test
    public void settingsOfTheWrongLengthAreIgnored() {
        connect("5A:00:00:00:00:21");
        // ff14 takes exactly two bytes, ff1d two, and ff15, ff16, ff17, ff19 and ff1f one each;
        // ff1b and ff1c take at least one byte, so every payload here is dropped.
        expect(() -> {
            n("ff14", 1);
            n("ff14", 100, 3, 0);
            n("ff15", 1, 1);
            n("ff16");
            n("ff17", 1, 1);
            n("ff19", 1, 1);
            n("ff1b");
            n("ff1c");
            n("ff1f", 2, 0);
            n("ff1d", 7);
        });
        // activation status and CMOS frequency take the first byte of a longer payload
        expect(() -> {
            n("ff1b", 1, 9);
            n("ff1c", 60, 9);
        }, "DidReceiveProductActivationStatus 1", S);
    }

    @Test
    public void pinCodeIsEnabledSetAuthenticatedAndReset() {
        connect("5A:00:00:00:00:30");
        final BRSnapPetsSecurityService sec = (BRSnapPetsSecurityService) robot.findService(SnapPetsConstants.kSnapPetsSecurityServiceUUID);
        // ff21 holds the enabled flag; ff23 answers 1 only for the bytes of "1234".
        standIn.setValue("ff21", b(1));
        echo("ff21 ff22");
        standIn.onWrite("ff23", (r, c, v) -> n("ff23", Arrays.equals(v, "1234".getBytes(UTF_8)) ? 1 : 0));

        expect(sec::readAsciiPinCodeEnabled, SEC);
        expect(() -> sec.setAsciiPinCodeEnabled(false), SEC);
        expect(() -> sec.writePinCode("1234"), SEC);
        // pinCode follows the echoed write on ff22.
        assertEquals("1234", sec.pinCode);
        expect(() -> sec.authenticatePinCode("1234"), "DidAuthenticatePinCode true");
        expect(() -> sec.authenticatePinCode("0000"), "DidAuthenticatePinCode false");
        sec.resetAsciiPinCodeAndEraseFlash();
        // Last writes to ff21, ff22, ff23 and ff24; resetting must write [1] to ff24.
        assertEquals("[0] 1234 0000 [1]", Arrays.toString(last("ff21")) + " " + new String(last("ff22"), UTF_8) + " "
                + new String(last("ff23"), UTF_8) + " " + Arrays.toString(last("ff24")));
    }

    @Test
    public void pinCodesAndNamesAreCutToTheirLimits() {
        connect("5A:00:00:00:00:31");
        final BRSnapPetsSecurityService sec = (BRSnapPetsSecurityService) robot.findService(SnapPetsConstants.kSnapPetsSecurityServiceUUID);
        final BRSnapPetsModuleInfoService info = (BRSnapPetsModuleInfoService) robot.findService(SnapPetsConstants.kSnapPetsModuleInfoServiceUUID);
        echo("ff22 ff91 ff96 ff98 ff9b");
        standIn.onWrite("ff23", (r, c, v) -> n("ff23", 0));

        // a pin keeps four characters; the robot's own pin updates and longer replies are ignored
        expect(() -> sec.writePinCode("123456"), SEC);
        expect(() -> sec.authenticatePinCode("98765"), "DidAuthenticatePinCode false");
        expect(() -> {
            n("ff22", '5', '5', '5', '5');
            n("ff23", 1, 1);
        });
        // Writes keep four characters: "123456" is sent as "1234" and "98765" as "9876". The
        // stored values ignore the notifications above.
        assertEquals("1234 9876 1234 9876", new String(last("ff22"), UTF_8) + " " + new String(last("ff23"), UTF_8) + " "
                + sec.pinCode + " " + sec.authenicatePinCode);

        // names keep 15 characters and a terminating zero; the product id two characters
        String twenty = "ABCDEFGHIJKLMNOPQRST", accents = "é".repeat(15);
        expect(() -> info.writeModuleInfoSnappetDisplayName(twenty), M);
        expect(() -> info.writeModuleInfoCustomBroadcastData(twenty), M);
        expect(() -> info.writeModuleInfoProductID("ABC"), M);
        expect(() -> info.writeModuleInfoUserDeviceName(accents + "é"), M);
        // ASCII names keep 15 characters plus a zero, while the product id keeps two characters
        // and gets no terminator.
        assertEquals("ABCDEFGHIJKLMNO\0 ABCDEFGHIJKLMNO\0 AB " + "é".repeat(7) + "\0", new String(last("ff91"), UTF_8) + " "
                + new String(last("ff98"), UTF_8) + " " + new String(last("ff96"), UTF_8) + " " + new String(last("ff9b"), UTF_8));
        assertEquals("ABCDEFGHIJKLMNO AB " + "é".repeat(7), info.displayName + " " + info.productID + " " + info.userDeviceName);
        // a product id read back shows the hex of its bytes
        expect(info::readModuleInfoProductID, M);
        // The bytes 0x41 and 0x42 written for "AB" come back as their hex digits.
        assertEquals("4142", info.productID);
    }

    @Test
    public void moduleInfoIsReadAndWrittenAndTheModuleReboots() {
        connect("5A:00:00:00:00:40");
        final BRSnapPetsModuleInfoService info = (BRSnapPetsModuleInfoService) robot.findService(SnapPetsConstants.kSnapPetsModuleInfoServiceUUID);
        standIn.setValue("ff91", "Cam".getBytes(UTF_8));
        // Product id bytes 0x01 and 0x2A read back as "012a": two lowercase hex digits per byte.
        standIn.setValue("ff96", b(0x01, 0x2A));
        standIn.setValue("ff98", "Data".getBytes(UTF_8));
        standIn.setValue("ff9b", "Kätzchen".getBytes(UTF_8));
        echo("ff91 ff96 ff98 ff9b");

        expect(info::readModuleInfoSnappetDisplayName, M);
        expect(info::readModuleInfoProductID, M);
        expect(info::readModuleInfoCustomBroadcastData, M);
        expect(info::readModuleInfoUserDeviceName, M);
        assertEquals("Cam 012a Data Kätzchen", info.displayName + " " + info.productID + " " + info.customBoardcastData + " " + info.userDeviceName);
        expect(() -> info.writeModuleInfoSnappetDisplayName("MyCam"), M);
        expect(() -> info.writeModuleInfoProductID("0C"), M);
        expect(() -> info.writeModuleInfoCustomBroadcastData("Hi"), M);
        expect(() -> info.writeModuleInfoUserDeviceName("Mia"), M);
        assertEquals("MyCam 0C Hi Mia", info.displayName + " " + info.productID + " " + info.customBoardcastData + " " + info.userDeviceName);
        // Written names carry a terminating zero, which the stored displayName leaves out.
        assertEquals("MyCam\0", new String(last("ff91"), UTF_8));

        ((BRSnapPetsModuleSettingsService) robot.findService(SnapPetsConstants.kSnapPetsModuleSettingsServiceUUID)).writeModuleSettingsReboot("3");
        // The string "3" is written as the single byte 3.
        assertArrayEquals(b(3), last("ff31"));
    }
}
