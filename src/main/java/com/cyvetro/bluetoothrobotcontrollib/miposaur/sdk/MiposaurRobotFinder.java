/*
 * Keeps a single shared list of the Miposaur robots that are connected now. Robots are added when
 * they report a connection and removed when they report a disconnection, and readers get the list
 * itself.
 */
package com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connected Miposaur robots.
 */
public class MiposaurRobotFinder extends BluetoothRobotFinder {
    private static MiposaurRobotFinder instance = null;

    private List<MiposaurRobot> mMiposaurRobotConnected = new ArrayList<>();

    public static MiposaurRobotFinder getInstance() {
        // The first call creates the instance, and every later call returns that same one.
        if (instance == null) {
            instance = new MiposaurRobotFinder();
        }
        return instance;
    }

    /**
     * A robot already in the list is not added again.
     */
    public void miposaurRobotDidConnect(MiposaurRobot miposaurRobot) {
        // contains compares with equals, so an equal robot counts as already present.
        if (!mMiposaurRobotConnected.contains(miposaurRobot)) {
            mMiposaurRobotConnected.add(miposaurRobot);
        }
    }

    public void miposaurRobotDidDisconnect(MiposaurRobot miposaurRobot) {
        // Removing a robot that is not in the list leaves the list unchanged.
        mMiposaurRobotConnected.remove(miposaurRobot);
    }

    public List<MiposaurRobot> getMiposaurRobotConnectedList() {
        // This is the live list, so callers see later connects and disconnects.
        return mMiposaurRobotConnected;
    }
}
