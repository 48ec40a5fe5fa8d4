package com.alvavia.purifylcd.intelhex;

public enum RecordType {
    // Data record
    DATA(0x00),
    // End Of File record
    EOF(0x01),
    // Extended Segment Address
    EXT_SEG(0x02),
    // Start Segment Address
    START_SEG(0x03),
    // Extended Linear Address
    EXT_LIN(0x04),
    // Start Linear Address
    START_LIN(0x05),

    /**
     * Fallback for ids that match no other constant.
     */
    UNKNOWN(0xFF),
    ;

    int id;

    private RecordType(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }

    /**
     * id to RecordType
     *
     * @param id Record type
     *
     * @return RecordType
     */
    static public RecordType fromInt(int id) {
        for (RecordType type : RecordType.values()) {
            if (type.id == id) {
                return type;
            }
        }
        // An id with no matching constant yields UNKNOWN, never null.
        return UNKNOWN;
    }
}
