package com.alvavia.models.commands;

import java.io.Serializable;

/**
 * Message types with fixed numeric ids. Declaration order is not id order:
 * ERROR_NO_CONNECTION_TO_BOARD (400) and ERROR (401) are declared before
 * SET_BLUETOOTH_STATE_REQUEST (70), so values() is not sorted by id.
 */
public enum JsonType implements Serializable {

    DUMMY(0),

    /**
     * Ack message send to board truly confirming that all json was accepted
     */
    ACK(1),
    /**
     * sending to board
     * setMotorDimming request
     */
    SET_MOTOR_DIMMING(10),
    /**
     * sending to board
     * fan speed request
     */
    SET_MOTOR_FREQUENCY(11),
    /**
     * sending to board
     * get sensor_value request
     */
    GET_SENSOR(20),
    /**
     * sending to board
     * get mode request
     */
    MODE_REQUEST(30),
    /**
     * sending to board
     * SRP register request
     */
    SRP_REGISTER(40),
    /**
     * sending to board
     * SRP request
     */
    SRP_STEP1_REQUEST(42),
    /**
     * sending to board
     * SRP request
     */
    SRP_STEP2_REQUEST(43),
    /**
     * sending to board
     * getDeviceFullData request
     */
    GET_DEVICE_FULL_DATA(50),
    /**
     * Id 51 follows GET_DEVICE_FULL_DATA (50); related types share a block of ten, as the SRP
     * steps 40, 42, 43 and UPDATE/UPDATING 140, 141 do.
     */
    GET_STM_DATA(51),
    /**
     * sending to board
     * get disconnect_form_master request
     */
    DISCONNECT_FROM_MASTER_REQUEST(60),
    /**
     * sending to board
     * get connect_to_master request
     */
    CONNECT_TO_MASTER_REQUEST(61),
    /**
     * Get error response from Board
     */
    ERROR_NO_CONNECTION_TO_BOARD(400),
    /**
     * cloud error
     */
    ERROR(401),
    /**
     * sending to board
     * Bluetooth enable(true), disable(false) request
     */
    SET_BLUETOOTH_STATE_REQUEST(70),
    /**
     * sending to board
     * Tethering enable(true), disable(false) request
     * sending to cloud
     * tethering submit(true), disable(false)
     */
    SET_TETHERING_STATE_REQUEST(71),
    /**
     * sending to board
     * wifi credentials
     * <p>
     * sending to cloud
     * wifi credentials
     */
    SET_WIFI_REQUEST(72),
    /**
     * receiving from cloud
     * visible wifi signal
     */
    VISIBLE_WIFI(73),
    /**
     * cloud to mobile
     * Respond to get VOC history
     * mobile to cloud
     * Request VOC history
     */
    GET_VOC_HISTORY_REQUEST(80),
    /**
     * cloud to mobile
     * Respond to get DUST history
     * mobile to cloud
     * Request DUST history
     */
    GET_DUST_HISTORY_REQUEST(81),
    /**
     * cloud to mobile
     * Respond to get CO2 history
     * mobile to cloud
     * Request CO2 history
     */
    GET_CO2_HISTORY_REQUEST(82),
    /**
     * cloud to mobile
     * Respond to get TEMPERATURE history
     * mobile to cloud
     * Request TEMPERATURE history
     */
    GET_TEMP_HISTORY_REQUEST(83),
    /**
     * cloud to mobile
     * Respond to get HUMIDITY history
     * mobile to cloud
     * Request HUMIDITY history
     */
    GET_HUMID_HISTORY_REQUEST(84),
    /**
     * cloud to mobile
     * Respond to get CO history
     * mobile to cloud
     * Request CO history
     */
    GET_CO_HISTORY_REQUEST(85),
    /**
     * sending to cloud
     * Request for key showing
     */
    SHOW_KEY_REQUEST(90),
    /**
     * sending to cloud
     * Request for key dismissing
     */
    DISMISS_KEY_REQUEST(91),
    /**
     * sending to cloud
     * Request for key entered
     */
    KEY_ENTERED_REQUEST(92),
    /**
     * sending to cloud
     * Request for notification
     */
    NOTIFY_REQUEST(93),
    /**
     * sending to board
     * Heart Rate Request
     */
    HR_REQUEST(100),
    /**
     * sending to board
     * Adopt key save request
     */
    ADOPT_KEY(110),
    /**
     * sending to board
     * Simulate sensor values
     */
    SIMULATE_SENSORS(120),
    /**
     * sending to board
     * old/standard/extendet range request
     */
    RANGE_REQUEST(130),
    /**
     * sending to board
     * update
     */
    UPDATE(140),
    /**
     * sending to board
     * get updating stm
     */
    UPDATING(141),
    /**
     * sending to board
     * time , date request
     */
    TIME(150),
    /**
     * sending to board
     * set Silent time to ambient light sensor
     */
    SILENT_TIME(151),
    /**
     * receiving from board
     * lcd on off and brightness
     */
    LCD(160),
    /**
     * sending to board
     * main sensor
     * receiving from board
     * get information about main sensor
     */
    MAIN_SENSOR(170),
    /**
     * sending to board
     * led on off
     * receiving from board
     * get information about set led
     */
    LED(180),
    /**
     * sending to board
     * sound on off
     * receiving from board
     * get information about set sound
     */
    SOUND(190),

    /**
     * sending to board
     * filter setting
     * receiving from board
     */
    FILTER_TIME(200),
    /**
     * sending both directions
     * user auth toke login-logout
     */
    USER_AUTH(210),
    /**
     * sending to board
     * reboot device request
     */
    REBOOT(220),

    /**
     * sending to board
     * factory reset
     */
    FACTORY_RESET(221),
    /**
     * sending to board
     * value display
     * receiving from board
     * get information value display
     */
    VALUE_DISPLAY(230),
    /**
     * sending to board
     * wifi channel value
     * receiving from board
     * get information wifi channel value
     */
    CHANNEL(240),
    /**
     * sending to board
     * device default information settings
     * receiving from board
     * get information device defaul settings values
     */
    DEVICE_STATS(250),
    /**
     * sending to board
     * dream variant
     * sending from board
     * dream variant
     */
    DREAM(260),
    SETUP_LED(270),
    /**
     * Geo location set request
     */
    GEO_SET_REQUEST(280),
    GET_WEATHER_DATA(281),
    OWNER(290),
    LOG_RTC(300),
    ADB_ENABLED(310),

    /**
     * Last constant; the semicolon ends the list, so a new type goes before it, followed by a
     * comma.
     */
    RESET_TO_TEST(320);

    /**
     * Plain int constants on the enum, not JsonType values; they carry no id and play no part in
     * getId().
     */
    public static final int DAYS = 3;

    public static final int HOURS = 2;

    public static final int MINUTES = 1;

    /**
     * Static, so the key is always "t" whichever constant is in hand.
     */
    public static String getTypeName(){
        return "t";
    }

    /**
     * The id, not ordinal(), is the number tied to each type, so reordering constants keeps ids
     * stable. Nothing here checks uniqueness; a new constant must take an unused id.
     */
    private final int id;

    JsonType(int id) {
        this.id = id;
    }


    public int getId(){
        return id;
    }
}
