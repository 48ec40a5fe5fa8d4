package com.alvavia.models.api.events;

/**
 * Posted when the sensor pager is closed.
 */
public class SensorPageClosed {
}
