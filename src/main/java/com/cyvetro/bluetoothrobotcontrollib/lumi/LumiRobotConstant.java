/*
 * Maps named robot options to the byte each one is sent or received as, mostly through enums that
 * store the byte in value and return it from getValue. Decoding a byte back to a constant exists
 * in two forms. kLumiNotifyError.toError falls back to kLumiUnknown. The getParamWithValue lookups
 * on the sensor, distance and speed enums return null when no constant matches. The ramp play
 * modes are plain int bit flags rather than an enum.
 */
package com.cyvetro.bluetoothrobotcontrollib.lumi;

public class LumiRobotConstant {

    /**
     * These are the error numbers 0 to 6 that LumiCommandValues defines, plus kLumiUnknown (7) as
     * a catch-all for decoding.
     */
    public enum kLumiNotifyError
    {
        kLumiCrash ((byte)0),
        kLumiStall ((byte)1),
        kLumiBeaconTimeout ((byte)2),
        kLumiBLETimeout ((byte)3),
        kLumiSonarTimeout ((byte)4),
        kLumiSonarStep ((byte)5),
        kLumiTakeoffOnBadFloor ((byte)6),
        kLumiUnknown ((byte)7);

        byte value;

        /**
         * Decodes with an explicit switch, so any byte outside 0 to 6, including negatives such as
         * (byte)0xFF, returns kLumiUnknown. Passing 7 also returns kLumiUnknown, which matches its
         * own value.
         */
        public static kLumiNotifyError toError(byte number)
        {
            switch (number)
            {
                case 0:
                    return kLumiCrash;
                case 1:
                    return kLumiStall;
                case 2:
                    return kLumiBeaconTimeout;
                case 3:
                    return kLumiBLETimeout;
                case 4:
                    return kLumiSonarTimeout;
                case 5:
                    return kLumiSonarStep;
                case 6:
                    return kLumiTakeoffOnBadFloor;
                default:
                    return kLumiUnknown;
            }
        }

        kLumiNotifyError(byte value)
        {
            this.value = value;
        }

        public byte getValue()
        {
            return this.value;
        }
    }

    /**
     * Stunt bytes run from 1 to 21 with no 0. RollPitchL and RollPitchR both carry 8, so getValue
     * returns the same byte for both, and values() lists RollPitchL first.
     */
    public enum kLumiStunt
    {
        YawBackAndForth((byte)1),
        ShortYawLeft((byte)2),
        ShortYawRight((byte)3),
        ShortThrustPulse((byte)4),
        ShortNegThrustPulse((byte)5),
        WobbleRoll((byte)6),
        WobblePitch((byte)7),
        RollPitchL((byte)8),
        RollPitchR((byte)8),
        Pitch((byte)9),
        Roll((byte)10),
        MoonWalk((byte)11),
        SpiralUp((byte)12),
        LeftFlip((byte)13),
        SwayFrontBack((byte)14),
        SwayLeftRight((byte)15),
        ZigZagUp((byte)16),
        ZigZagDown((byte)17),
        SpiralDown((byte)18),
        RightFlip((byte)19),
        BackFlip((byte)20),
        FrontFlip((byte)21);

        byte value;

        kLumiStunt(byte value)
        {
            this.value = value;
        }

        public byte getValue()
        {
            return this.value;
        }
    }

    /**
     * Mode bytes run from 1 to 7. Unlike the sensor, distance and speed enums below, this enum has
     * no lookup from byte to constant.
     */
    public  static enum lumiRobotTrackingMode {
        LUMITrackingUserControl((byte) 0x01),
        LUMITrackingChase((byte) 0x02),
        LUMITrackingTurret((byte) 0x03),
        LUMITrackingAvoid((byte) 0x04),
        LUMITrackingBeacon((byte) 0x05),
        LUMITrackingRamp((byte) 0x06),
        LUMITrackingCircle((byte) 0x07);

        byte value;
        private lumiRobotTrackingMode(byte value)
        {
            this.value = value;

        }
        public byte getValue(){
            return value;
        }
    };
    /**
     * Right is 0 and left is 1, the opposite of LumiCommandValues.kLumiDirection.
     */
    public  static enum lumiRobotTrackingSignalDirection {
        LUMIRobotTrackingSignalRight((byte) 0x00),
        LUMIRobotTrackingSignalLeft((byte) 0x01);

        byte value;
        private lumiRobotTrackingSignalDirection(byte value)
        {
            this.value = value;

        }
        public byte getValue(){
            return value;
        }
    };

    public  static enum lumiRobotRXSensor {
        LUMIRobotRXSensorFront((byte) 0x01),
        LUMIRobotRXSensorRear((byte) 0x02),
        LUMIRobotRXSensorLeft((byte) 0x03),
        LUMIRobotRXSensorRight((byte) 0x04);

        byte value;
        private lumiRobotRXSensor(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
        /**
         * Scans values() in order and returns the constant whose byte equals type. Any other byte,
         * such as 0 or 5, returns null, so callers must check the result before using it.
         */
        public static lumiRobotRXSensor getParamWithValue(byte type)
        {
            for(lumiRobotRXSensor paramType : values())
            {
                if(paramType.value == type)
                {
                    return paramType;
                }
            }
            return null;
        }
    };

    public  static enum lumiRobotTrackingDistance {
        LUMITrackingDistanceFar((byte) 0x01),
        LUMITrackingDistanceMedium((byte) 0x02),
        LUMITrackingDistanceClose((byte) 0x03),
        LUMITrackingDistanceVeryClose((byte) 0x04);

        byte value;
        private lumiRobotTrackingDistance(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
        /**
         * Uses the same scan as lumiRobotRXSensor. Here 1 is Far and 4 is VeryClose, so a larger
         * byte means a shorter distance, and 0 or 5 return null.
         */
        public static lumiRobotTrackingDistance getParamWithValue(byte type)
        {
            for(lumiRobotTrackingDistance paramType : values())
            {
                if(paramType.value == type)
                {
                    return paramType;
                }
            }
            return null;
        }
    };
    public  static enum lumiRobotTrackingSpeed {
        LUMIRobotTrackingSpeed1((byte) 0x01),
        LUMIRobotTrackingSpeed2((byte) 0x02),
        LUMIRobotTrackingSpeed3((byte) 0x03),
        LUMIRobotTrackingSpeed4((byte) 0x04),
        LUMIRobotTrackingSpeed5((byte) 0x05),
        LUMIRobotTrackingSpeed6((byte) 0x06),
        LUMIRobotTrackingSpeed7((byte) 0x07),
        LUMIRobotTrackingSpeed8((byte) 0x08),
        LUMIRobotTrackingSpeed9((byte) 0x09),
        LUMIRobotTrackingSpeed10((byte) 0x0A);

        byte value;
        private lumiRobotTrackingSpeed(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
        /**
         * Bytes 1 to 10 map to Speed1 to Speed10, where 0x0A is 10. Any of 0, 11 or a negative
         * byte returns null.
         */
        public static lumiRobotTrackingSpeed getParamWithValue(byte type)
        {
            for(lumiRobotTrackingSpeed paramType : values())
            {
                if(paramType.value == type)
                {
                    return paramType;
                }
            }
            return null;
        }
    };



    /**
     * The numbering differs from LumiCommandValues.kLumiColor. Here 3 is yellow and 4 is blue,
     * while there 3 is blue and 4 is yellow, and 8 here is black where there it is cyan. A byte
     * from one enum therefore names a different colour in the other.
     */
    public  static enum lumiRobotColor {
        LUMIRobotColorRed((byte) 0x01),
        LUMIRobotColorGreen((byte) 0x02),
        LUMIRobotColorYellow((byte) 0x03),
        LUMIRobotColorBlue((byte) 0x04),
        LUMIRobotColorMagenta((byte) 0x05),
        LUMIRobotColorCyan((byte) 0x06),
        LUMIRobotColorWhite((byte) 0x07),
        LUMIRobotColorBlack((byte) 0x08);

        byte value;
        private lumiRobotColor(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    };


    /**
     * Values start at 1, and this enum has no 0 constant and no lookup from byte to constant.
     */
    public  static enum lumiTXDirection {
        LUMITXFront((byte) 0x01),
        LUMITXAll((byte) 0x02),
        LUMITXPlane((byte)0x03);

        byte value;
        private lumiTXDirection(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }
    /**
     * Standard is 1, high is 2 and low is 3, so the byte order does not follow traction strength.
     */
    public  static enum lumiTraction {
        LUMIStandardTraction((byte)0x01),
        LUMIHighTraction((byte)0x02),
        LUMILowTraction((byte)0x03);

        byte value;
        private lumiTraction(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }

    /**
     * lumiTrackingUpdateStatus
     */
    public  static enum lumiTrackingUpdateStatus {
        /**
         * Lost is 0 and found is 1, so the byte works as a found flag.
         */
        LUMITrackingLostBeacon ((byte) 0x00),
        LUMITrackingFoundBeacon ((byte) 0x01);

        byte value;
        private lumiTrackingUpdateStatus(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }

    /**
     * Each play mode above the zero default has its own bit. Modes can be combined with | and
     * tested with &: EMP | SnowFlake is 0xA, and (0xA & LUMIRampPlayModeEMP) != 0 holds.
     */
    public static final int LUMIRampPlayModeDefault = 0x0;
    public static final int LUMIRampPlayModeInvincibility = 0x1;
    public static final int LUMIRampPlayModeEMP = 0x2;
    public static final int LUMIRampPlayModeHealthBoost = 0x4;
    public static final int LUMIRampPlayModeSnowFlake = 0x8;

    /**
     * Ramp Shoot Commands
     */
    public static enum rampTxDirection{

        /**
         * Ramp transmit bytes run from 1 to 3. The value field is public here, so it can be read
         * directly as well as through getValue.
         */
        RampTXAll((byte) 0x01),
        RampTXAllWithoutFront((byte) 0x02),
        RampTXShooterIR((byte) 0x03);
        public byte value;
        private rampTxDirection(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }



    /**
     * Shoot IDs 0x10 to 0x12 sit together, while EMP is 0x0A, which is decimal 10. These IDs do
     * not match the ramp play mode flags above, where EMP is 0x2.
     */
    public  static enum lumiRampShootID {
        LUMIRampShoot_Invincible((byte) 0x10),
        LUMIRampShoot_HealthPack((byte) 0x11),
        LUMIRampShoot_SnowFlake((byte) 0x12),
        LUMIRampShoot_EMP((byte) 0x0A);

        public byte value;
        private lumiRampShootID(byte value)
        {
            this.value = value;
        }
        public byte getValue(){
            return value;
        }
    }

}
