/*
 * Message tagged UPDATING holding one int, p, whose setter returns this so calls can be chained.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class UpdatingStatus extends MessageSuperObject {
    private int p;

    public int getP() {
        return p;
    }

    public UpdatingStatus setP(int p) {
        this.p = p;
        return this;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.UPDATING;
    }
}
