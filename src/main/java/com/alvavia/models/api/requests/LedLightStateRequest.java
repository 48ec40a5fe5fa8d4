/*
 * LED message with two nullable integers a and p; either may be left null, and the type id comes
 * from the base constructor.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class LedLightStateRequest extends MessageSuperObject {
    private Integer a;
    private Integer p;

    @Override
    protected JsonType setObjectType() {
        return JsonType.LED;
    }

    public Integer getP() {
        return p;
    }

    public Integer getA() {
        return a;
    }

    public void setP(Integer p) {
        this.p = p;
    }

    public void setA(Integer a) {
        this.a = a;
    }
}
