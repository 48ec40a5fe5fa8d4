/*
 * Carries one sensor value as a String, set once and returned by getValue.
 */
package com.alvavia.purifylcd.events;

public class MainSensorValueEvent {
    private String value;

    public MainSensorValueEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
