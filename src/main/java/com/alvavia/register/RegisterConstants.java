/*
 * Byte codes for the device port registers, numbered 1 to 9, and the motor frequency values.
 */
package com.alvavia.register;

/**
 * Port register information, functionality, possible values etc.
 */
public class RegisterConstants {
  public static final byte REG_MOTOR_SPEED = 0b00000001;
  public static final byte REG_MOTOR_DIMMING = 0b00000010;
  public static final byte REG_MOTOR_FREQ = 0b00000011;
  /**
   * Written with seven binary digits but equal to 4, between REG_MOTOR_FREQ at 3 and
   * REG_DUST_VALUE at 5.
   */
  public static final byte REG_MOTOR_RPM = 0b0000100;
  public static final byte REG_DUST_VALUE = 0b00000101;
  public static final byte REG_DUST_UPDATE_RATE = 0b00000110;
  public static final byte REG_CO2_VALUE = 0b00000111;
  public static final byte REG_VOC_VALUE = 0b00001000;
  public static final byte REG_VOC_UPDATE_RATE = 0b00001001;

  //motor freq values:
  public static final byte MOTOR_FREQ_NONE = (byte) 0b11111111;
  /**
   * Each lower frequency sets one more low bit, from 0x00 up to 0x7F, while NONE has all eight
   * bits set, which is -1 as a signed byte.
   */
  public static final byte MOTOR_FREQ_240K = 0x00;
  public static final byte MOTOR_FREQ_120K = 0x1;
  public static final byte MOTOR_FREQ_60K = 0x3;
  public static final byte MOTOR_FREQ_30K = 0x7;
  public static final byte MOTOR_FREQ_15K = 0x0F;
  public static final byte MOTOR_FREQ_7_5K = 0x1F;
  public static final byte MOTOR_FREQ_3_75K = 0x3F;
  public static final byte MOTOR_FREQ_1_875K = (byte) 0b01111111;
}
