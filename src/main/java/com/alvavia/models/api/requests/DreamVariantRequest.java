/*
 * Carries a dream variant as the string v under JsonType.DREAM; the enum constructor stores a
 * constant's label in v, and getDream turns v back into a constant.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class DreamVariantRequest extends MessageSuperObject {

    public String v;

    public DreamVariantRequest(DreamVariantRequest.Dream dream) {
        this.v = dream.getLabel();
    }

    public DreamVariantRequest() {}

    public void setV(String v) {
        this.v = v;
    }

    public String getV() {
        return v;
    }

    public DreamVariantRequest.Dream getDream() {
        if (this.v == null) {
            return null;
        }

        // The variant string holds the ordinal of the dream
        try {
            // The lookup indexes values() directly, so it only works while each label equals its
            // constant's position: "3" gives values()[3], AIR_PURIFIED, while "9" or "abc" throws
            // and is mapped to null.
            return DreamVariantRequest.Dream.values()[Integer.valueOf(this.v)];
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.DREAM;
    }

    /**
     * Labels run "0" to "5" in declaration order, which is what lets getDream find a constant by
     * position.
     */
    public enum Dream {LOGO("0"), WATCH("1"), SENSORS("2"), AIR_PURIFIED("3"), DUST_LEVEL("4"), WEATHER("5");

        private final String label;

        Dream(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
