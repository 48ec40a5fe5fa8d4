package com.alvavia.models.api.events;

/**
 * A simulated sensor reading: the value event class (e.g. Co2Value.class) and its int value,
 * handled like a register reply.
 */
public class OnSimulatedData {
    private Class clazz;
    private int value;

    public OnSimulatedData(Class<?> clazz, int value) {
        this.clazz = clazz;
        this.value = value;
    }

    public Class getClazz() {
        return clazz;
    }

    public int getValue() {
        return value;
    }
}
