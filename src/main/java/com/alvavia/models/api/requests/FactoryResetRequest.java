/*
 * An empty message whose only behaviour is returning JsonType.FACTORY_RESET from setObjectType.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class FactoryResetRequest extends MessageSuperObject {

    @Override
    protected JsonType setObjectType() {
        return JsonType.FACTORY_RESET;
    }
}
