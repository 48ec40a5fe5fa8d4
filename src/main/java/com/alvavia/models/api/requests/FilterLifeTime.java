/*
 * Carries a reset value rt, set only by the int constructor, and a value m, set only through setM,
 * under JsonType.FILTER_TIME; the no-arg constructor leaves rt null and m at 0.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class FilterLifeTime extends MessageSuperObject {

    public FilterLifeTime(int reset) {
        this.rt = reset;
    }

    public FilterLifeTime() {
    }

    public long getM() {
        return m;
    }

    public Integer getRt() {
        return rt;
    }

    private long m;
    private Integer rt;

    public void setM(long m) {
        this.m = m;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.FILTER_TIME;
    }
}
