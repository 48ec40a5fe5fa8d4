/*
 * Holds a command byte, a data array and a separate length. dataLen is not checked against the
 * array length, and getData returns the stored array itself rather than a copy.
 */
package com.alvavia.purifylcd.events;

public class ValidPacket {
    private byte command;
    private byte data[];
    private int dataLen;

    public ValidPacket(byte command, byte[] data, int dataLen) {
        this.command = command;
        this.data = data;
        this.dataLen = dataLen;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return dataLen;
    }
}
