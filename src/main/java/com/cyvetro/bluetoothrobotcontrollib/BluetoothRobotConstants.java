/*
 * Groups the codes of the Nuvoton bootloader service and of the module parameter service as enums
 * that keep their wire values. The three bootloader enums also map a received byte back to a
 * constant. When no constant matches, they fall back to their zero-valued constant.
 */
package com.cyvetro.bluetoothrobotcontrollib;

public class BluetoothRobotConstants {

    /**
     * The mode the Nuvoton chip runs in, as read from or written to the bootloader service.
     */
    public enum nuvotonBootloaderMode {
        kNuvotonBootloaderMode_unknown((byte) 0x00),
        kNuvotonBootloaderMode_APROM((byte) 0x01),
        kNuvotonBootloaderMode_LDROM((byte) 0x02);

        byte value;

        nuvotonBootloaderMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * A linear search over values(). A byte that matches nothing, such as 0x07, returns
         * unknown, the same as 0x00 does.
         */
        public static nuvotonBootloaderMode getParamWithValue(byte value) {
            for (nuvotonBootloaderMode param : values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return kNuvotonBootloaderMode_unknown;
        }
    }

    /**
     * Status of the firmware data sent to the bootloader's cache.
     */
    public enum nuvotonFirmwareStatus {
        kNuvotonFirmwareStatus_ready((byte) 0x00),
        kNuvotonFirmwareStatus_HeaderOK((byte) 0x01),
        kNuvotonFirmwareStatus_NextPacket((byte) 0x02),
        kNuvotonFirmwareStatus_DataOK((byte) 0x03),
        kNuvotonFirmwareStatus_BadChecksum((byte) 0x04),
        kNuvotonFirmwareStatus_BadData((byte) 0x05);

        byte value;

        nuvotonFirmwareStatus(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * A byte that matches nothing, such as 0x09, returns ready, so it cannot be told apart
         * from a real 0x00.
         */
        public static nuvotonFirmwareStatus getParamWithValue(byte value) {
            for (nuvotonFirmwareStatus param : values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return kNuvotonFirmwareStatus_ready;
        }
    }

    /**
     * Final status once the chip has written the firmware.
     */
    public enum nuvotonFirmwareCompleteStatus {
        kNuvotonFirmwareCompleteStatus_ready((byte) 0x00),
        kNuvotonFirmwareCompleteStatus_Success((byte) 0x01),
        kNuvotonFirmwareCompleteStatus_BadFirmwareData((byte) 0x02),
        kNuvotonFirmwareCompleteStatus_UpdateFailure((byte) 0x03);

        byte value;

        nuvotonFirmwareCompleteStatus(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Bytes that match nothing also return ready; for example, 0x05 gives
         * kNuvotonFirmwareCompleteStatus_ready.
         */
        public static nuvotonFirmwareCompleteStatus getParamWithValue(byte value) {
            for (nuvotonFirmwareCompleteStatus param : values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return kNuvotonFirmwareCompleteStatus_ready;
        }
    }

    /**
     * UART baud rate between the Bluetooth module and the robot's chip, a module parameter.
     */
    public enum kModuleParameterUARTBaudRateValues {
        /**
         * The values are indexes 0 to 4, not the rates themselves. setBluetoothUARTBuardRate
         * writes the index as one byte, so 115200 is sent as 4.
         */
        kModuleParameterUARTBaudRate9600(0),
        kModuleParameterUARTBaudRate19200(1),
        kModuleParameterUARTBaudRate38400(2),
        kModuleParameterUARTBaudRate57600(3),
        kModuleParameterUARTBaudRate115200(4);

        int value;

        kModuleParameterUARTBaudRateValues(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
