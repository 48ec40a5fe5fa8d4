/*
 * Message with no fields of its own; it carries only the notify-request type id.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class NotifyRequest extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.NOTIFY_REQUEST;
    }
}
