package com.alvavia.models.api.events;

/**
 * Tells that the serial port state changed, so shown port/board info should be refreshed.
 */
public class PortMessage {
}
