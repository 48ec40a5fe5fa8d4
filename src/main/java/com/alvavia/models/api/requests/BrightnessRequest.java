/*
 * Holds a brightness percent p and an active flag a under JsonType.LCD; the Boolean constructor
 * and setA store true as 1 and false or null as 0, and isA turns that number back into a Boolean.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class BrightnessRequest extends MessageSuperObject {

    public BrightnessRequest(Integer percent) {
        this.p = percent;
        a=0;
    }

    public BrightnessRequest() {
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.LCD;
    }

    public BrightnessRequest(Boolean active) {
        if (active != null && active) {
            this.a = 1;
        } else {
            this.a = 0;
        }
    }

    private Integer p;
    // Flag sent as 1 or 0
    private Integer a;

    public Integer getP() {
        return p;
    }

    /**
     * Returns null only while a was never set, as after the no-arg constructor; the percent
     * constructor stores 0 in a, so isA then gives false.
     */
    public Boolean isA() {
        Boolean x = null;
        if (a != null) {
            x = (a != null && a == 1);
        }
        return x;
    }

    public void setP(Integer percent) {
        this.p = percent;
    }

    public void setA(Boolean active) {
        if (active != null && active) {
            this.a = 1;
        } else {
            this.a = 0;
        }
    }
}
