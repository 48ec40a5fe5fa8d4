/*
 * Main-sensor message that stores the chosen sensor as its integer id. The Sensors enum pairs ids
 * 0 to 5 with sensor kinds and can look a kind up by id.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class MainSensorRequest extends MessageSuperObject {
    private Integer mS;

    /**
     * A null sensor throws here, because its id is read directly.
     */
    public MainSensorRequest(Sensors sen) {
        this.mS = sen.id;
    }

    public Integer getS() {
        return mS;
    }

    public void setS(Integer s) {
        this.mS = s;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.MAIN_SENSOR;
    }


    public enum Sensors {
        DUST(0),
        VOC(1),
        CO2(2),
        CO(3),
        TEMP(4),
        HUMID(5);

        public final int id;

        Sensors(int id) {
            this.id = id;
        }
        /**
         * Scans every constant in turn; an id outside 0 to 5 returns null, so callers must check
         * the result.
         */
        public static Sensors getTypeById(int id) {
            for (Sensors sen : Sensors.values()) {
                if (sen.id == id) {
                    return sen;
                }
            }
            return null;
        }
    }
}
