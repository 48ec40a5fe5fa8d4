/*
 * Key-entered message carrying one integer k, which is set only in the constructor because there
 * is no setter.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class KeyEnteredRequest extends MessageSuperObject {

    private int k;
    public KeyEnteredRequest(int k) {
        this.k = k;
    }

    public int getK() {
        return k;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.KEY_ENTERED_REQUEST;
    }
}
