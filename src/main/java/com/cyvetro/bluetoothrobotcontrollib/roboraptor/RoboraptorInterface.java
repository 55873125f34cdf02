/*
 * Listener events that Roboraptor raises as its link connects, becomes ready, reconnects or drops,
 * and when data, module parameters or activation status arrive.
 */
package com.cyvetro.bluetoothrobotcontrollib.roboraptor;

/**
 * Roboraptor calls each event only when a listener is set.
 */
public interface RoboraptorInterface {

    void roboraptorDeviceConnected(Roboraptor robot);

    void roboraptorDeviceReady(Roboraptor robot);

    void roboraptorDeviceReconnecting(Roboraptor robot);

    /**
     * Roboraptor sends this only when its robot state is not 2, and always with notify set to
     * true.
     */
    void roboraptorDeviceDisconnected(Roboraptor robot, boolean notify);

    void roboraptorDeviceFailedToConnect(Roboraptor robot, String errorMsg);

    /**
     * buffer holds the command's data bytes, or its single command byte when there is no data, as
     * a hex string.
     */
    void roboraptorDeviceDidReceivedData(Roboraptor robot, String buffer);

    void roboraptorDeviceDidReceiveBRModuleParameters();

    void roboraptorDeviceDidReceiveActivation(byte status);
}
