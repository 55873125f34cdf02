/*
 * Shares one Context and one Bluetooth adapter among all finders through static fields; both stay
 * null until BluetoothLeService.onCreate calls setUp.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Base of the robot finders. BluetoothLeService sets the Context that finders broadcast with and
 * the Bluetooth adapter that they scan with when it starts.
 */
public class BluetoothRobotFinder {
    protected static Context mContext;
    protected static BluetoothAdapter mBluetoothAdapter;

    static void setUp(Context context, BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
    }
}
