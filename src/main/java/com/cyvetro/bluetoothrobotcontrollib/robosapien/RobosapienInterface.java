/*
 * Listener contract that Robosapien uses to report connection changes, received command data as
 * hex text, the arrival of module parameters and the activation status.
 */
package com.cyvetro.bluetoothrobotcontrollib.robosapien;

public interface RobosapienInterface {
    void robosapienDeviceConnected(Robosapien robosapien);

    void robosapienDeviceReady(Robosapien robosapien);

    void robosapienDeviceReconnecting(Robosapien robosapien);

    /**
     * Robosapien always passes true for the flag.
     */
    void robosapienDeviceDisconnected(Robosapien robosapien, boolean flag);

    void robosapienDeviceFailedToConnect(Robosapien robosapien, String message);

    void robosapienDeviceDidReceivedData(Robosapien robosapien, String data);

    void robosapienDeviceDidReceiveBRModuleParameters();

    void robosapienDeviceDidReceiveActivation(byte status);
}
