/*
 * An empty message that only supplies JsonType.DISCONNECT_FROM_MASTER_REQUEST through its
 * setObjectType override.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class DisconnectFromMasterRequest extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.DISCONNECT_FROM_MASTER_REQUEST;
    }
}
