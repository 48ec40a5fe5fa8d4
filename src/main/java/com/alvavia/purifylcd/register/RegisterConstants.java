/*
 * Holds only compile-time constants and no methods: one-byte command codes for each direction of
 * the bus, register addresses, status bit masks, device, state, motor frequency and LED values,
 * and error codes grouped by module. Because every field is a static final primitive set from a
 * constant expression, Java copies its value into each class that uses it at compile time, so
 * changing a value means recompiling those classes. Values above 0x7F are cast to byte and are
 * stored as negative numbers.
 */
package com.alvavia.purifylcd.register;

/**
 *  This class contains the register addresses
 *  and dynamic bus control register addresses used by
 *  Purifi ensure naming consistency of variables
 */
public class RegisterConstants {

    /////////////////////////////////////////////////////////////
    // BUS COMMANDS
    /////////////////////////////////////////////////////////////


    public final static byte COM_PROTOCOL_VERSION_1 = 0x01;

    // in command packet
    public final static byte COM_OUT_AP_CMD_SYNCE           = 0x01;
    /**
     * Outgoing codes run from 0x01 to 0x07 and then jump to 0x0C, so 0x08 to 0x0B are unassigned
     * in this direction.
     */
    public final static byte COM_OUT_AP_CMD_GET_VERSION     = 0x02;
    public final static byte COM_OUT_AP_CMD_RESET_TO_LOADER = 0x03;
    public final static byte COM_OUT_AP_CMD_RESET           = 0x04;
    public final static byte COM_OUT_AP_CMD_SEND_STRING     = 0x05;
    public final static byte COM_OUT_AP_CMD_SET_REG         = 0x06;
    public final static byte COM_OUT_AP_CMD_GET_REG         = 0x07;
    public final static byte COM_OUT_AP_CMD_END_COMMUNICATION = 0x0C;

    // in send command packet
    public final static byte COM_IN_AP_CMD_VERSION              = 0x01;
    /**
     * Incoming codes start again at 0x01 and overlap the outgoing set, so a code means something
     * only together with its direction. For example, 0x02 is GET_VERSION going out but
     * REG_RESPONSE coming in.
     */
    public final static byte COM_IN_AP_CMD_REG_RESPONSE         = 0x02;
    public final static byte COM_IN_AP_CMD_SEND_STRING          = 0x03;
    public final static byte COM_IN_AP_CMD_FLOW_ASSERT          = 0x04;
    public final static byte COM_IN_AP_CMD_FLOW_RELEASE         = 0x05;
    public final static byte COM_IN_AP_CMD_IRQ_ASSERT           = 0x06;
    public final static byte COM_IN_AP_CMD_IRQ_RELEASE          = 0x07;
    public final static byte COM_IN_AP_CMD_END_COMMUNICATION    = 0x08;
    /**
     * This has the same value, 0x08, as COM_IN_AP_CMD_END_COMMUNICATION. Java rejects two case
     * labels with equal constant values in one switch, so a switch on incoming codes can name only
     * one of them.
     */
    public final static byte COM_IN_AP_CMD_RESET_SETTINGS       = 0x08;
    public final static byte COM_IN_AP_CMD_FACTORY_RESET_STATISTICS = 0x09;
    public final static byte COM_IN_AP_CMD_RESET_FILTER_STATISTICS = 0x0A;
    public final static byte COM_IN_AP_CMD_RESET_ALL_STATISTICS = 0x0B;

    // command responses
    public final static byte COM_IN_BL_CMD_ACK                 = (byte) 0xFD;
    /**
     * The (byte) casts are needed because 0xFC to 0xFE exceed the byte maximum of 127. The stored
     * values are -4 to -2, with 0xFE becoming -2. They therefore match a received byte only when
     * it is compared as a byte, not as an unsigned int such as the 0 to 255 result of
     * InputStream.read().
     */
    public final static byte COM_IN_BL_CMD_PONG                = (byte) 0xFE;
    public final static byte COM_IN_BL_CMD_ERROR               = (byte) 0xFC;

    // commands
    public final static byte COM_OUT_BL_CMD_PING       = (byte) 0xFE;
    /**
     * The outgoing values reuse the response values: 0xFE is both PING and PONG, and 0xFD is both
     * APP_FORMAT and ACK. END_UPDATE, at 0xFB, has no response with the same value.
     */
    public final static byte COM_OUT_BL_CMD_APP_FORMAT = (byte) 0xFD;
    public final static byte COM_OUT_BL_CMD_APP_WRITE  = (byte) 0xFC;
    public final static byte COM_OUT_BL_CMD_END_UPDATE  = (byte) 0xFB;

    /////////////////////////////////////////////////////////////
    // STATIC BUS COMMANDS
    /////////////////////////////////////////////////////////////

    public final static int REG_STATUS_ERROR_MASK                   = 0x0001;
    /**
     * Each mask sets exactly one bit, doubling from 0x0001 up to 0x0100, so flags combine with |
     * and are tested with (status & MASK) != 0. These masks are int rather than byte because
     * 0x0100, bit 8, does not fit in a byte.
     */
    public final static int REG_STATUS_BUTTON_SHORT_PRESS_MASK      = 0x0002;
    public final static int REG_STATUS_BUTTON_LONG_PRESS_MASK       = 0x0004;
    public final static int REG_STATUS_BUTTON_LONG_LONG_PRESS_MASK  = 0x0008;
    public final static int REG_STATUS_PROXIMITY_CHANGED_MASK       = 0x0010;
    public final static int REG_STATUS_FILTER_DOOR_CHANGED_MASK     = 0x0020;
    public final static int REG_STATUS_LED_PATTERN_CHANGED_MASK     = 0x0040;
    public final static int REG_STATUS_BUTTON_CHANGED_MASK          = 0x0080;
    public final static int REG_STATUS_CO_CALI_UPDATED_MASK         = 0x0100;

    /**
     * The register addresses from here through REG_LED_RING_OVERRIDE_OFF use every value from 0x00
     * to 0x2D exactly once, with no gaps or repeats, and all of them are positive bytes.
     */
    public final static byte REG_STATUS                 = 0x00;
    public final static byte REG_ERROR_CODE             = 0x01;
    public final static byte REG_UPTIME                 = 0x02;
    public final static byte REG_MOTOR_SPEED            = 0x03;
    public final static byte REG_MOTOR_DIMMING          = 0x04;
    public final static byte REG_MOTOR_FREQ             = 0x05;
    public final static byte REG_MOTOR_RPM              = 0x06;

    // sensor registers
    public final static byte REG_DUST_VALUE             = 0x07;
    public final static byte REG_DUST_UPDATE_RATE       = 0x08;
    public final static byte REG_TEMPERATURE_VALUE      = 0x09;
    public final static byte REG_HUMIDITY_VALUE         = 0x0A;
    public final static byte REG_T_H_UPDATE_RATE        = 0x0B;
    public final static byte REG_CO_STATUS              = 0x0C;
    public final static byte REG_CO_VALUE               = 0x0D;
    public final static byte REG_CO_UPDATE_RATE         = 0x0E;
    public final static byte REG_VOC_STATUS             = 0x0F;
    public final static byte REG_VOC_UPDATE_RATE        = 0x10;
    public final static byte REG_VOC_1_VALUE            = 0x11;
    public final static byte REG_VOC_2_VALUE            = 0x12;
    public final static byte REG_VOC_3_VALUE            = 0x13;
    public final static byte REG_CO2_STATUS             = 0x14;
    public final static byte REG_CO2_UPDATE_RATE        = 0x15;
    public final static byte REG_CO2_1_VALUE            = 0x16;
    public final static byte REG_CO2_2_VALUE            = 0x17;
    public final static byte REG_CO2_3_VALUE            = 0x18;
    public final static byte REG_PROXIMITY_STATE        = 0x19;
    public final static byte REG_LUX_VALUE              = 0x1A;
    public final static byte REG_FILTER_DOOR_STATE      = 0x1B;
    public final static byte REG_LED_SET_RGB            = 0x1C;
    public final static byte REG_LED_PATTERN            = 0x1D;
    public final static byte REG_BUTTON_STATE           = 0x1E;
    public final static byte REG_CO_CALI_GET            = 0x1F;
    public final static byte REG_CO_CALI_DATA           = 0x20;
    public final static byte REG_CO_CALI_STAGE_1        = 0x21;
    public final static byte REG_CO_CALI_STAGE_2        = 0x22;
    public final static byte REG_WORKING_TIME           = 0x23;
    public final static byte REG_FILTER_TIME            = 0x24;
    public final static byte REG_AIR_FILTERED_M3        = 0x25;
    public final static byte REG_DUST_CAPTURED_UG       = 0x26;

    /**
     * This block continues at 0x27, straight after REG_DUST_CAPTURED_UG at 0x26. Its SET registers
     * are numbered 1 to 4 in the same order as the LED_LITE_MASK bits below.
     */
    public final static byte REG_LED_LITE_STATE                 = 0x27;
    public final static byte REG_LED_LITE_SET_1_OFF             = 0x28;
    public final static byte REG_LED_LITE_SET_2_SILENT          = 0x29;
    public final static byte REG_LED_LITE_SET_3_AUTO            = 0x2A;
    public final static byte REG_LED_LITE_SET_4_MANUAL          = 0x2B;
    public final static byte REG_LED_LITE_PLAY_MANUAL_PATTERN   = 0x2C;
    public final static byte REG_LED_RING_OVERRIDE_OFF          = 0x2D;

    // device id
    public final static byte PURIFI_1_ID_SAFE_MODE  = 0x0;
    /**
     * The safe-mode identifier, written as 0x0, is the byte 0x00. The two identifiers therefore
     * differ only in the lowest bit.
     */
    public final static byte PURIFI_1_ID            = 0x01;

    // states
    public final static byte BOOTLOADER_STATE   = 0x01;
    /**
     * The states run from 0x01 to 0x03 and none of them is zero, so a byte field left at its
     * default of 0 never equals a state constant.
     */
    public final static byte APP_STATE          = 0x02;
    public final static byte TEST_STATE         = 0x03;

    // motor frequencies
    public final static byte MOTOR_FREQ_NONE    = (byte) 0xFF;
    /**
     * In these values, each halving of the frequency in the name sets one more low bit, giving 2^n
     * - 1 for 240K divided by 2^n. For example, 0x1F is 2^5 - 1 and pairs with 240K / 32 = 7.5K,
     * and 0x7F is 2^7 - 1 and pairs with 240K / 128 = 1.875K. MOTOR_FREQ_NONE, at 0xFF, is outside
     * this pattern and is stored as -1.
     */
    public final static byte MOTOR_FREQ_7_5K    = (byte) 0x1F;
    public final static byte MOTOR_FREQ_15K     = (byte) 0x0F;
    public final static byte MOTOR_FREQ_30K     = (byte) 0x07;
    public final static byte MOTOR_FREQ_60K     = (byte) 0x03;
    public final static byte MOTOR_FREQ_120K    = (byte) 0x01;
    public final static byte MOTOR_FREQ_240K    = (byte) 0x00;
    public final static byte MOTOR_FREQ_1_875K  = (byte) 0x7F;
    public final static byte MOTOR_FREQ_3_75K   = (byte) 0x3F;

    // led states and patterns
    public final static byte LED_PATTERN_OFF                = 0x01;
    public final static byte LED_PATTERN_STARTUP            = 0x02;
    public final static byte LED_PATTERN_LAUNCH             = 0x03;
    public final static byte LED_PATTERN_WORKING_MODE_1     = 0x04;
    public final static byte LED_PATTERN_WORKING_MODE_2     = 0x05;
    public final static byte LED_PATTERN_IDENTIFY           = 0x06;
    public final static byte LED_PATTERN_SETTINGS_ACK       = 0x07;
    public final static byte LED_PATTERN_UPGRADE            = 0x08;
    public final static byte LED_PATTERN_CO_ALARM           = 0x09;
    public final static byte LED_PATTERN_SETUP_MODE         = 0x0A;

    /**
     * These are single-bit masks 0x01, 0x02, 0x04 and 0x08, in the same 1 to 4 order as the
     * REG_LED_LITE_SET registers. Several of them can be combined with | and tested with &, and
     * all of them fit in the low four bits.
     */
    public final static byte LED_LITE_MASK_1_OFF            = 0x01;
    public final static byte LED_LITE_MASK_2_SILENT         = 0x02;
    public final static byte LED_LITE_MASK_3_AUTO           = 0x04;
    public final static byte LED_LITE_MASK_4_MANUAL         = 0x08;

    // errors
    public final static byte ERR_CODE_UNKNOWN_COMMAND   = 0x05;
    public final static byte ERR_CODE_ANDROID_UP_TIMEOUT         = 0x01;

    // errors per module
    public final static byte ERR_MODULE_UART_DRIVER         = 0x01;
    /**
     * The module identifiers run from 0x01 to 0x0D with no gaps. The error groups that follow each
     * restart at 0x01, so the same number names a different error in the T_H, VOC, dust and other
     * groups, and a code byte alone does not identify an error.
     */
    public final static byte ERR_MODULE_COM_DRIVER          = 0x02;
    public final static byte ERR_MODULE_REG_DRIVER          = 0x03;
    public final static byte ERR_MODULE_DUST_DRIVER         = 0x04;
    public final static byte ERR_MODULE_I2C_DRIVER          = 0x05;
    public final static byte ERR_MODULE_VOC_DRIVER          = 0x06;
    public final static byte ERR_MODULE_CO2_MH_Z19         = 0x07;
    public final static byte ERR_MODULE_T_H_DRIVER          = 0x08;
    public final static byte ERR_MODULE_CO_DRIVER           = 0x09;
    public final static byte ERR_MODULE_MOTOR_DRIVER        = 0x0A;
    public final static byte ERR_MODULE_PROXI_DRIVER        = 0x0B;
    public final static byte ERR_MODULE_EEPROM_DRIVER       = 0x0C;
    public final static byte ERR_MODULE_ANDROID_IO_DRIVER   = 0x0D;

    // temperature & humidity sensor error codes
    public final static byte ERR_CODE_T_H_INIT_FAILED           = 0x01;
    public final static byte ERR_CODE_T_H_CMD_FAILED            = 0x02;
    public final static byte ERR_CODE_T_H_MEASURE_TIMEOUT       = 0x03;
    public final static byte ERR_CODE_T_H_CRC_FAILED            = 0x04;
    public final static byte ERR_CODE_T_H_TEMP_READ_FAILED      = 0x05;

    // voc sensor error codes
    public final static byte ERR_CODE_VOC_MiCS_READ_FAILED      = 0x01;
    public final static byte ERR_CODE_VOC_iAQ_READ_FAILED       = 0x02;
    public final static byte ERR_CODE_VOC_iAQ_SENSOR_ERROR      = 0x03;
    public final static byte ERR_CODE_VOC_CDM_SENSOR_ERROR      = 0x04;
    public final static byte ERR_CODE_VOC_UBNT_READ_FAILED      = 0x05;
    public final static byte ERR_CODE_VOC_UBNT_SENSOR_ERROR     = 0x06;
    public final static byte ERR_CODE_VOC_TGS_ADC_RANGE_ERROR   = 0x07;
    public final static byte ERR_CODE_VOC_MP901_ADC_RANGE_ERROR = 0x08;

    // dust sensor error codes
    public final static byte ERR_CODE_DUST_SIGNAL_OVERRUN  = 0x01;
    public final static byte ERR_CODE_DUST_SIGNAL_STOPPED  = 0x02;

    // communication error codes
    public final static byte ERR_CODE_RX_PACKET_OVERRUN     = 0x01;
    public final static byte ERR_CODE_RX_START_CHARACTER    = 0x02;
    /**
     * In this group, RX_PACKET_OVERRUN and RX_PROTOCOL are both 0x01, and RX_START_CHARACTER and
     * RX_MFC_MISMATCH are both 0x02. Mapping a received 0x01 or 0x02 back to a name therefore
     * yields either constant of the pair.
     */
    public final static byte ERR_CODE_RX_PROTOCOL           = 0x01;
    public final static byte ERR_CODE_RX_MFC_MISMATCH       = 0x02;
    public final static byte ERR_CODE_RX_LENGTH_BYTE_OVERFLOW = 0x03;
    public final static byte ERR_CODE_RX_COM_VALIDATION     = 0x04;
    public final static byte ERR_CODE_RX_CRC_CHECK          = 0x05;
    public final static byte ERR_CODE_RX_TIMEOUT            = 0x06;
    public final static byte ERR_CODE_TX_LENGTH             = 0x07;


    // board errors
    public final static byte ERR_CODE_PROXI_RESET_FAILED    = 0x01;
    public final static byte ERR_CODE_PROXI_SETUP_FAILED    = 0x02;
    public final static byte ERR_CODE_PROXI_START_FAILED    = 0x03;
    public final static byte ERR_CODE_PROXI_READ_FAILED     = 0x04;
    public final static byte ERR_CODE_PROXI_DATA_IN_TIMEOUT = 0x05;
    public final static byte ERR_CODE_PROXI_ALS_TIMEOUT     = 0x06;
    public final static byte ERR_CODE_PROXI_WRONG_ADDRESS     = 0x07;
    public final static byte ERR_CODE_PROXI_RESET_MISSED     = 0x08;

    public final static byte ERR_CODE_MOTOR_RPM_OVERRUN     = 0x01;
    public final static byte ERR_CODE_MOTOR_JAM             = 0x02;
    public final static byte ERR_CODE_MOTOR_CALIBRATION     = 0x03;

    // eeprom error codes
    public final static byte ERR_CODE_EEPROM_WRITE_FAILED = 0x01;
    public final static byte ERR_CODE_EEPROM_READ_FAILED  = 0x02;

    // I2C error codes
    public final static byte ERR_CODE_I2C_CH1_EVENT_TIMEOUT    = 0x01;
    /**
     * The I2C codes alternate by channel: each CH1 code is odd, and the matching CH2 code is one
     * higher, running from 0x01/0x02 for event timeouts to 0x09/0x0A for error interrupts.
     */
    public final static byte ERR_CODE_I2C_CH2_EVENT_TIMEOUT    = 0x02;
    public final static byte ERR_CODE_I2C_CH1_FLAG_TIMEOUT     = 0x03;
    public final static byte ERR_CODE_I2C_CH2_FLAG_TIMEOUT     = 0x04;
    public final static byte ERR_CODE_I2C_CH1_POLL_TIMEOUT     = 0x05;
    public final static byte ERR_CODE_I2C_CH2_POLL_TIMEOUT     = 0x06;
    public final static byte ERR_CODE_I2C_CH1_STOP_TIMEOUT     = 0x07;
    public final static byte ERR_CODE_I2C_CH2_STOP_TIMEOUT     = 0x08;
    public final static byte ERR_CODE_I2C_CH1_ERROR_IRQ        = 0x09;
    public final static byte ERR_CODE_I2C_CH2_ERROR_IRQ        = 0x0A;

    // Co sensor codes
    public final static byte ERR_CODE_CO_UBNT_SENSOR_ERROR      = 0x03;
    /**
     * The CO codes are listed out of order. Sorted by value, they run from 0x01 to 0x04 with no
     * gap.
     */
    public final static byte ERR_CODE_CO_AECL_READ_FAILED       = 0x01;
    public final static byte ERR_CODE_CO_UBNT_READ_FAILED       = 0x02;
    public final static byte ERR_CODE_CO_UBNT_CRC_ERROR         = 0x04;

    // register read / set error codes
    public final static byte ERR_CODE_REG_SET_MOTOR_SPEED       = 0x01;
    public final static byte ERR_CODE_REG_SET_MOTOR_DIMMING     = 0x02;
    public final static byte ERR_CODE_REG_SET_MOTOR_FREQ_CODE   = 0x03;
    /**
     * Set and get codes share values here: SET_MOTOR_FREQ_CODE and SET_FAILED are both 0x03, and
     * SET_DUST_UPDATE_RATE and GET_FAILED are both 0x04. A switch over this group can name only
     * one constant per value.
     */
    public final static byte ERR_CODE_REG_SET_FAILED            = 0x03;
    public final static byte ERR_CODE_REG_SET_DUST_UPDATE_RATE  = 0x04;
    public final static byte ERR_CODE_REG_GET_FAILED            = 0x04;
    public final static byte ERR_CODE_REG_SET_VOC_UPDATE_RATE   = 0x05;
    public final static byte ERR_CODE_REG_SET_T_H_UPDATE_RATE   = 0x06;
    public final static byte ERR_CODE_REG_SET_CO_UPDATE_RATE    = 0x07;
    public final static byte ERR_CODE_REG_SET_LED_RGB           = 0x08;
    public final static byte ERR_CODE_REG_SET_LED_PATTERN       = 0x09;
    public final static byte ERR_CODE_REG_SET_UNKNOWN_REG    = 0x0A;
    public final static byte ERR_CODE_REG_GET_UNKNOWN_REG    = 0x0B;

    // Co2 sensor codes
    public final static byte ERR_CODE_CO2_MH_Z19_REQUEST_TIMEOUT  = 0x01;
    /**
     * The two CO2 name prefixes share one numbering: the MH_Z19 codes take 0x01 to 0x05, and the
     * T_200_3V codes continue from 0x06 to 0x08.
     */
    public final static byte ERR_CODE_CO2_MH_Z19_UNEXPECTED_RX_BYTE = 0x02;
    public final static byte ERR_CODE_CO2_MH_Z19_UART_ERROR       = 0x03;
    public final static byte ERR_CODE_CO2_MH_Z19_VALIDATION_ERROR = 0x04;
    public final static byte ERR_CODE_CO2_MH_Z19_CRC_ERROR        = 0x05;
    public final static byte ERR_CODE_CO2_T_200_3V_UART_ERROR     = 0x06;
    public final static byte ERR_CODE_CO2_T_200_3V_PACKET_ERROR   = 0x07;
    public final static byte ERR_CODE_CO2_T_200_3V_PACKET_TIMEOUT = 0x08;

    // bootloader error codes
    public final static byte ERROR_BL_NONE                       = 0x00;
    /**
     * ERROR_BL_NONE is the only error constant in this class whose value is zero. The remaining
     * bootloader codes run from 0x01 to 0x0C with no gaps.
     */
    public final static byte ERROR_BL_WR_DATA_ALIGNMENT          = 0x01;
    public final static byte ERROR_BL_WR_ADDRESS_TOO_HIGH        = 0x02;
    public final static byte ERROR_BL_WR_ADDRESS_TOO_LOW         = 0x03;
    public final static byte ERROR_BL_WR_OPERATION_FAIL          = 0x04;
    public final static byte ERROR_BL_WR_WRONG_DATA              = 0x05;
    public final static byte ERROR_BL_ERASE_OPERATION_FAIL       = 0x06;
    public final static byte ERROR_BL_UART_RX_PACKET             = 0x07;
    public final static byte ERROR_BL_UART_RX_TIMEOUT            = 0x08;
    public final static byte ERROR_BL_CMD_UNKNOWN_COMMAND        = 0x09;
    public final static byte ERROR_BL_CMD_RX_MFC_MISMATCH        = 0x0A;
    public final static byte ERROR_BL_EEPROM_ACCSESS             = 0x0B;
    public final static byte ERROR_BL_I2C_ACCSESS                = 0x0C;


}
