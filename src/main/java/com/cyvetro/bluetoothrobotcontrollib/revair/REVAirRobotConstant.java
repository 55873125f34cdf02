/*
 * Holds the byte codes for REV Air stunts and for the errors the robot can report, each exposed
 * through getValue. toError turns a received byte into an error constant and falls back to
 * kREVAirUnknown for any unmatched byte.
 */
package com.cyvetro.bluetoothrobotcontrollib.revair;

public class REVAirRobotConstant {

    public enum kREVAirStunt {
        YawBackAndForth      ((byte)0x01),
        ShortYawLeft         ((byte)0x02),
        ShortYawRight        ((byte)0x03),
        ShortThrustPulse     ((byte)0x04),
        ShortNegThrustPulse  ((byte)0x05),
        WobbleRoll           ((byte)0x06),
        WobblePitch          ((byte)0x07),
        RollPitchL           ((byte)0x08),
        RollPitchR           ((byte)0x08),
        Pitch                ((byte)0x09),
        Roll                 ((byte)0x0A),
        MoonWalk             ((byte)0x0B),
        SpiralUp             ((byte)0x0C),
        LeftFlip             ((byte)0x0D),
        SwayFrontBack        ((byte)0x0E),
        SwayLeftRight        ((byte)0x0F),
        ZigZagUp             ((byte)0x10),
        ZigZagDown           ((byte)0x11),
        SpiralDown           ((byte)0x12),
        RightFlip            ((byte)0x13),
        BackFlip             ((byte)0x14),
        FrontFlip            ((byte)0x15);

        /**
         * Set only by the enum constructor from the byte given with each constant.
         */
        byte value;

        kREVAirStunt(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum kREVAirNotifyError {
        kREVAirCrash                          ((byte)0x0 ),
        kREVAirStall                          ((byte)0x1 ),
        kREVAirBeaconTimeout                  ((byte)0x2 ),
        kREVAirBLETimeout                     ((byte)0x3 ),
        kREVAirSonarTimeout                   ((byte)0x4 ),
        kREVAirSonarStep                      ((byte)0x5 ),
        kREVAirTakeoffOnBadFloor              ((byte)0x6 ),
        kREVAirUnknown                        ((byte)0x7 );

        byte value;

        /**
         * Bytes 0x0 to 0x6 map to the constant with that value. Any other byte, such as 0x7, 0x20
         * or a negative byte, gives kREVAirUnknown. That constant carries 0x7, so
         * toError(e.getValue()) returns e for every constant.
         */
        public static kREVAirNotifyError toError(byte value){
            switch ( value ){
                case 0x0:
                    return kREVAirNotifyError.kREVAirCrash;
                case 0x1:
                    return kREVAirNotifyError.kREVAirStall;
                case 0x2:
                    return kREVAirNotifyError.kREVAirBeaconTimeout;
                case 0x3:
                    return kREVAirNotifyError.kREVAirBLETimeout;
                case 0x4:
                    return kREVAirNotifyError.kREVAirSonarTimeout;
                case 0x5:
                    return kREVAirNotifyError.kREVAirSonarStep;
                case 0x6:
                    return kREVAirNotifyError.kREVAirTakeoffOnBadFloor;
                default:
                    return kREVAirNotifyError.kREVAirUnknown;
            }
        }

        kREVAirNotifyError(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

    }
}
