/*
 * Message with no payload of its own, tagged with the REBOOT type.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class RebootRequest extends MessageSuperObject {
    @Override
    protected JsonType setObjectType() {
        return JsonType.REBOOT;
    }
}
