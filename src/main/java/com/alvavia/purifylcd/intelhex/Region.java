/*
 * Holds an inclusive address range: the constructor stores start + length - 1 as the end and
 * getLength adds the 1 back, so Region(0x100, 16) spans 0x100 to 0x10F with length 16. incLength
 * grows the range by moving only the end.
 */
package com.alvavia.purifylcd.intelhex;

/**
 * \brief Service class describing region in flash used by HEX file
 */
public class Region implements Comparable<Region> {

    public Region(long start, long length) {
        this.addressStart = start;
        this.addressEnd = start + length - 1;
    }

    public long getLength() {
        return addressEnd - addressStart + 1;
    }

    /**
     * Region start address
     */
    private long addressStart;

    /**
     * Region end address
     */
    private long addressEnd;

    public long getAddressEnd() {
        return addressEnd;
    }

    public void setAddressEnd(long addressEnd) {
        this.addressEnd = addressEnd;
    }

    public long getAddressStart() {
        return addressStart;
    }

    public void setAddressStart(long addressStart) {
        this.addressStart = addressStart;
    }

    void incLength(long increment) {
        addressEnd += increment;
    }

    @Override
    public String toString() {
        return String.format("0x%08x:0x%08x (%dB 0x%08X)",
                addressStart, addressEnd, getLength(), getLength());
    }

    @Override
    public int compareTo(Region o) {
        // Orders by start address and breaks ties by end address, so of two regions with the same
        // start the shorter sorts first.
        if (addressStart == o.addressStart) {
            return Long.compare(addressEnd, o.addressEnd);
        }
        return Long.compare(addressStart, o.addressStart);
    }
}
