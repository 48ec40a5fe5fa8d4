package com.alvavia.purifylcd.events;

public class SerialPortOpen {
    //Event to reopen serial port
}
