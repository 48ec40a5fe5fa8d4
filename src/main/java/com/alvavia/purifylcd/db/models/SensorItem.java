/*
 * Bundles one sensor entry for display: a value as a CharSequence, a name, an extension string, a
 * status, a speed, and a timeLeft and maxTime pair. The constructor sets all of them, and the
 * getters only read them.
 */
package com.alvavia.purifylcd.db.models;

public class SensorItem {
    private CharSequence value;
    private String name;
    private String extension;
    /**
     * Only status is boxed, so getStatus may return null while the int fields cannot.
     */
    private Integer status;
    private int speed;
    private int timeLeft;
    private int maxTime;

    public SensorItem(CharSequence value, String name, String extension, Integer status, int speed, int timeLeft, int maxTime) {
        this.value = value;
        this.name = name;
        this.extension = extension;
        this.status = status;
        this.speed = speed;
        this.timeLeft = timeLeft;
        this.maxTime = maxTime;
    }

    public int getSpeed() {
        return speed;
    }

    public CharSequence getValue() {
        return value;
    }

    public Integer getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public String getExtension() {
        return extension;
    }

    public int getMaxTime() {
        return maxTime;
    }
}
