/*
 * Carries one int e, set by the constructor and read through getEnabled, and reports its type as
 * JsonType.ADB_ENABLED.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class AdbEnabledRequest extends MessageSuperObject {

    public AdbEnabledRequest(int enabled) {
        this.e = enabled;
    }

    public int getEnabled() {
        return e;
    }

    public int e;

    @Override
    protected JsonType setObjectType() {
        return JsonType.ADB_ENABLED;
    }
}
