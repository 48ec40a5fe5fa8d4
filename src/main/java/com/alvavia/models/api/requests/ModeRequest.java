/*
 * Mode message carrying a mode number m and an optional fs byte, both nullable. A null m marks a
 * get-type request. getM turns the stored number back into a Mode and falls back to UNDEFINED.
 * equals and hashCode look only at m and fs and ignore the base-class fields.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class ModeRequest extends MessageSuperObject {

    private Integer m;
    private Byte fs;

    @Override
    protected JsonType setObjectType() {
        return JsonType.MODE_REQUEST;
    }

    public ModeRequest(Mode mode, byte fs) {
        this.m = mode.getValue();
        this.fs = fs;
    }
    public ModeRequest() {
    }
    public ModeRequest(Mode mode) {
        this.m = mode.getValue();
    }


    public Mode getM() {
        // Indexes values() by m, which relies on each constant's value equaling its ordinal, from
        // UNDEFINED 0 to MANUAL 6. For example, m=4 gives MID, while m=7, m=-1 or null give
        // UNDEFINED.
        return m != null && m <= Mode.values().length - 1 && m >= 0 ? Mode.values()[m] : Mode.UNDEFINED;
    }

    public Byte getFs() {
        return fs;
    }

    public void setFs(Byte fs) {
        this.fs = fs;
    }

    public boolean isGetTypeRequest() {
        return m == null;
    }

    public void setM(Mode mode) {
        this.m = mode.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // ModeRequest.
        if (o == null || getClass() != o.getClass()) return false;
        ModeRequest that = (ModeRequest) o;
        if (m != null ? !m.equals(that.m) : that.m != null) return false;
        return fs != null ? fs.equals(that.fs) : that.fs == null;
    }

    @Override
    public int hashCode() {
        int result = m != null ? m.hashCode() : 0;
        result = 31 * result + (fs != null ? fs.hashCode() : 0);
        return result;
    }

    /**
     * Each constant is one shared instance with mutable fs, defaultFs and isProximity, so the
     * setters change them for every user in the process. fs starts equal to defaultFs, MANUAL has
     * null for both, and isProximity starts false.
     */
    public enum Mode {
        UNDEFINED(0, (byte) 0, (byte) 0),
        OFF(1, (byte) 0, (byte) 0),
        SILENT(2, (byte) 1, (byte) 1),
        LOW(3, (byte) 30, (byte) 30),
        MID(4, (byte) 50, (byte) 50),
        AUTO(5, (byte) 85, (byte) 85),
        MANUAL(6, null, null);

        int value;
        Byte defaultFs;
        Byte fs;
        boolean isProximity;

        Mode(int value, Byte defaultValue, Byte fs) {
            this.value = value;
            this.defaultFs = defaultValue;
            this.fs = fs;
        }

        public Byte getFs() {
            return fs;
        }

        public void setFs(Byte fs) {
            this.fs = fs;
        }

        public boolean isProximity() {
            return isProximity;
        }

        public void setDefaultFs(Byte defaultFs) {
            this.defaultFs = defaultFs;
        }

        public void setProximity(boolean proximity) {
            isProximity = proximity;
        }

        public int getValue() {
            return value;
        }

        public Byte getDefaultFs() {
            return defaultFs;
        }

        public boolean isOff() {
            return value == OFF.value;
        }

        public boolean isManual() {
            return value == MANUAL.value;
        }

        /**
         * True for SILENT, LOW, MID and AUTO; OFF, MANUAL and UNDEFINED give false.
         */
        public boolean isAuto() {
            return value == SILENT.value || value == LOW.value || value == MID.value || value == AUTO.value;
        }
    }

}
