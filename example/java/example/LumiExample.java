/*
 * Drives one Robolectric test through the library's whole flow. A StandInRobot is set up to answer
 * writes on ffe9, BluetoothLeService is created and started, and a receiver for the finder's found
 * broadcast connects the device it carries. The main looper is idled in a bounded loop until the
 * callback proxy sees lumiDeviceReady. Then a land-or-take-off command is sent and the looper is
 * idled once more so the reply notification and its callbacks are delivered. Nothing is asserted;
 * each step is printed.
 */
package example;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.lumi.LumiRobot;
import com.cyvetro.bluetoothrobotcontrollib.lumi.LumiRobotFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import standin.StandInRobot;

import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the library as an app would: starts it, finds a Lumi through LumiRobotFinder and its
 * broadcast, connects it, takes off and shows the robot's reply as a callback. The Lumi is the
 * stand-in robot on Robolectric's Bluetooth shadows; it answers a take-off with its status.
 */
@RunWith(RobolectricTestRunner.class)
public class LumiExample {
    private LumiRobot lumi;
    private volatile boolean ready;

    @Test
    public void findConnectAndTakeOff() throws InterruptedException {
        StandInRobot.bluetoothOn();
        StandInRobot standIn = new StandInRobot("00:00:00:00:3A:3A", "LUMI", 58).withRobotServices();
        standIn.onWrite("ffe9", (robot, characteristic, value) -> {
            System.out.println("Lumi received: " + RobotCommand.byteArrayToHexString(value));
            // Only a write whose first byte is 0x07 gets a reply, a two-byte notification on ffe4;
            // every other write is only printed.
            if (value[0] == 0x07) {
                robot.notify("ffe4", (byte) 0x06, (byte) 0x02);
            }
        });

        // What Android does when the app calls startService(new Intent(context, BluetoothLeService.class))
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);

        // Every callback of the Lumi is printed; on lumiDeviceReady the app may fly it.
        LumiRobot.LUMIRobotInterface callbacks = (LumiRobot.LUMIRobotInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LumiRobot.LUMIRobotInterface.class}, (proxy, method, args) -> {
                    // The printout leaves out the first argument of every callback.
                    System.out.println("Callback: " + method.getName() + " " + Arrays.asList(args).subList(1, args.length));
                    // Once any lumiDeviceReady call arrives, ready stays true, because it is only
                    // ever ORed with true and never cleared.
                    ready |= method.getName().equals("lumiDeviceReady");
                    return null;
                });

        final LumiRobotFinder finder = LumiRobotFinder.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!LumiRobotFinder.LUMIRobotFinder_LUMIFound.equals(intent.getAction())) {
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra("BluetoothDevice");
                System.out.println("Found " + device.getName() + " at " + device.getAddress());
                finder.stopScanForLUMI();
                // lumi is assigned only here, inside the receiver, so it stays null until a found
                // broadcast has been delivered by idling the main looper.
                lumi = finder.findLUMI(device);
                lumi.setCallbackInterface(callbacks);
                lumi.connect();
            }
        }, LumiRobotFinder.getLumiRobotFinderIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        // Scanning starts before the device advertises, so the advertisement arrives while the
        // finder is scanning.
        finder.scanForLUMI();
        standIn.advertise(-45);
        // Waits at most 250 rounds of 20 ms, about 5 seconds, and ends early once ready is set.
        // Idling the main looper each round is what runs the queued broadcasts and callbacks.
        for (int i = 0; i < 250 && !ready; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Connected: " + (finder.firstConnectedLUMI() == lumi));

        lumi.lumiLandOrTakeOff(false);
        // This last idle delivers the ffe4 notification that the write handler above sends in
        // reply.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
