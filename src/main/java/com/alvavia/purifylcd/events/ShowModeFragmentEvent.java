package com.alvavia.purifylcd.events;

/**
 * Event to be handled for showing modes screen
 * (E.g. Auto mode, silent mode etc...)
 */
public class ShowModeFragmentEvent {
}
