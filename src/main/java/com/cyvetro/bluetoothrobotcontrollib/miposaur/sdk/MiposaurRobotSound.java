/*
 * Wraps a sound number and turns it into a play-sound command.
 */
package com.cyvetro.bluetoothrobotcontrollib.miposaur.sdk;

import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;

/**
 * A sound that the robot plays: its number on the robot.
 */
public class MiposaurRobotSound {
    private byte soundValue;

    public MiposaurRobotSound(byte soundValue) {
        this.soundValue = soundValue;
    }

    public RobotCommand robotCommand() {
        // The command has a single data byte, so sound 5 becomes the frame {0x21, 0x05}.
        return RobotCommand.create(MiposaurCommandValues.kMiposaurPlaySound, soundValue);
    }
}
