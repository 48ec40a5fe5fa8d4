package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

/**
 * Sent by the master device: its name and uuid, stored as MasterInfo.
 */
public class ConnectToMasterRequest extends MessageSuperObject {
    private String name;
    private String uuid;

    public ConnectToMasterRequest() {

    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.CONNECT_TO_MASTER_REQUEST;
    }
}
