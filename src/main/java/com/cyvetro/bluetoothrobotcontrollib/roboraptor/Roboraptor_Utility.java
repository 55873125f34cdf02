/*
 * Vibrates the phone from static code by using the Bluetooth service instance as the context for
 * the system service.
 */
package com.cyvetro.bluetoothrobotcontrollib.roboraptor;

import android.content.Context;
import android.os.Vibrator;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

public class Roboraptor_Utility {

    // Vibrates the phone for the given milliseconds, through the started library service's
    // Vibrator (needs the VIBRATE permission).
    public static void util_vibrateWithDuration(long milliseconds) {
        Vibrator vibrator = (Vibrator) BluetoothLeService.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
