package com.cyvetro.bluetoothrobotcontrollib.lumi;

public class LumiRobotConstant {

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
         * Any byte outside 0..6 yields kLumiUnknown, including negative bytes and 7, which is
         * kLumiUnknown's own value.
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
     * Values run from 1 to 21 with none at 0, and RollPitchL and RollPitchR both carry 8.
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

}
