/*
 * An empty message whose only behaviour is returning JsonType.ACK from setObjectType.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class AckRequest extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.ACK;
    }
}
