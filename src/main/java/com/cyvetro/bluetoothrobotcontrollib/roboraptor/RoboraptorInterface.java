package com.cyvetro.bluetoothrobotcontrollib.roboraptor;

/**
 * Roboraptor checks for a listener only on connect, ready and disconnect; the other events assume
 * one is set.
 */
public interface RoboraptorInterface {

    void roboraptorDeviceConnected(Roboraptor robot);

    void roboraptorDeviceReady(Roboraptor robot);

    void roboraptorDeviceReconnecting(Roboraptor robot);

    void roboraptorDeviceDisconnected(Roboraptor robot, boolean notify);

    void roboraptorDeviceFailedToConnect(Roboraptor robot, String errorMsg);

    void roboraptorDeviceDidReceivedData(Roboraptor robot, String buffer);

    void roboraptorDeviceDidReceiveBRModuleParameters();

    void roboraptorDeviceDidReceiveActivation(byte status);
}
