/*
 * Message tagged SIMULATE_SENSORS with a flag stored as int s, 1 for true and 0 for false; isS
 * tests for exactly 1.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SimulateSensors extends MessageSuperObject {
    private int s;
    public SimulateSensors(boolean simulate) {
        this.s = simulate ? 1 : 0;
    }


    @Override
    protected JsonType setObjectType() {
        return JsonType.SIMULATE_SENSORS;
    }

    public boolean isS() {
        return s == 1;
    }
}
