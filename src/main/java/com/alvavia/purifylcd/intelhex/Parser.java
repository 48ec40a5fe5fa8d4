package com.alvavia.purifylcd.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads Intel HEX records (":LLAAAATT<data>CC" lines) from a stream and reports each data record
 * to the DataListener with its absolute address (the 16-bit record address plus the current
 * extended segment or linear base). Parsing stops at the EOF record. A malformed line, a bad
 * checksum, an unknown record type or a missing EOF record throws IntelHexException.
 */
public class Parser {

    private final BufferedReader reader;
    private DataListener dataListener;

    /**
     * Base added to every data record address, set by extended segment (02) and extended linear
     * (04) address records.
     */
    private long baseAddress = 0;

    public Parser(InputStream is) {
        this.reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void parse() throws IntelHexException, IOException {
        String line;
        int lineNumber = 0;
        baseAddress = 0;

        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (parseRecord(line, lineNumber)) {
                return;
            }
        }
        throw new IntelHexException("No EOF record");
    }

    /**
     * Handles one record line; returns true when it was the EOF record.
     */
    private boolean parseRecord(String line, int lineNumber) throws IntelHexException {
        if (line.charAt(0) != ':' || line.length() < 11 || (line.length() - 1) % 2 != 0) {
            throw new IntelHexException("Invalid record at line " + lineNumber);
        }

        byte[] bytes = new byte[(line.length() - 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(line.charAt(1 + i * 2), 16);
            int lo = Character.digit(line.charAt(2 + i * 2), 16);
            if (hi < 0 || lo < 0) {
                throw new IntelHexException("Invalid hex digit at line " + lineNumber);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }

        int length = bytes[0] & 0xFF;
        if (bytes.length != length + 5) {
            throw new IntelHexException("Invalid record length at line " + lineNumber);
        }

        // All bytes of a record, checksum included, add up to 0 modulo 256.
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        if ((sum & 0xFF) != 0) {
            throw new IntelHexException("Invalid checksum at line " + lineNumber);
        }

        int address = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        RecordType type = RecordType.fromInt(bytes[3] & 0xFF);
        byte[] data = new byte[length];
        System.arraycopy(bytes, 4, data, 0, length);

        switch (type) {
            case DATA:
                if (dataListener != null) {
                    dataListener.data(baseAddress + address, data);
                }
                return false;
            case EOF:
                if (dataListener != null) {
                    dataListener.eof();
                }
                return true;
            case EXT_SEG:
                checkLength(data, 2, lineNumber);
                baseAddress = (long) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) << 4;
                return false;
            case EXT_LIN:
                checkLength(data, 2, lineNumber);
                baseAddress = (long) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) << 16;
                return false;
            case START_SEG:
            case START_LIN:
                // The start address (CS:IP or EIP) is not needed to program the flash.
                checkLength(data, 4, lineNumber);
                return false;
            default:
                throw new IntelHexException("Unknown record type at line " + lineNumber);
        }
    }

    private static void checkLength(byte[] data, int expected, int lineNumber) throws IntelHexException {
        if (data.length != expected) {
            throw new IntelHexException("Invalid record length at line " + lineNumber);
        }
    }
}
