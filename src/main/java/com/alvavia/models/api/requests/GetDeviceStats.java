/*
 * Builds a JsonType.DEVICE_STATS message from three ints gt, af and dc, each set by a setter that
 * returns this so calls chain, as in new GetDeviceStats().setGt(1).setDc(2); unset ones stay 0.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class GetDeviceStats extends MessageSuperObject {

    private int gt;
    private int af;
    private int dc;

    public GetDeviceStats setGt(int gt) {
        this.gt = gt;
        return this;
    }

    public GetDeviceStats setAf(int af) {
        this.af = af;
        return this;
    }

    public GetDeviceStats setDc(int dc) {
        this.dc = dc;
        return this;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.DEVICE_STATS;
    }
}
