/*
 * Message tagged OWNER that carries one string, o, which is public and also reachable through its
 * getter and setter.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class RemoteOwnerRequest extends MessageSuperObject {
    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public String o;

    @Override
    protected JsonType setObjectType() {
        return JsonType.OWNER;
    }
}
