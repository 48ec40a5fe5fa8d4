/*
 * Message with no fields of its own; it carries only the LOG_RTC type id.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class LogRtcRequest extends MessageSuperObject {
    @Override
    protected JsonType setObjectType() {
        return JsonType.LOG_RTC;    }
}
