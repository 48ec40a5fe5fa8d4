package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

/**
 * Has no payload fields; SHOW_KEY_REQUEST alone defines the message.
 */
public class ShowKeyRequest extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.SHOW_KEY_REQUEST;
    }
}
